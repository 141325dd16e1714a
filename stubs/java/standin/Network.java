// Stand-in for the game's network between the client and the integrated server: each payload is encoded
// with the StreamCodec registered for its type and decoded before the other side's handler runs.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class Network {
    private record Channel<T>(StreamCodec<? super FriendlyByteBuf, T> codec, Object handler) {
    }

    private static final Map<ResourceLocation, Channel<?>> TO_SERVER = new HashMap<>();
    private static final Map<ResourceLocation, Channel<?>> TO_CLIENT = new HashMap<>();
    /** The server player whose client is this one; null while no client is connected. */
    public static ServerPlayer clientPlayer;

    private Network() {}

    public static <T extends CustomPacketPayload> void registerToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, BiConsumer<T, ServerPlayer> handler) {
        register(TO_SERVER, type, new Channel<>(codec, handler));
    }

    public static <T extends CustomPacketPayload> void registerToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, Consumer<T> handler) {
        register(TO_CLIENT, type, new Channel<>(codec, handler));
    }

    /** A type's codec and its receiver may come in two calls (Fabric); each part is kept. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void register(Map<ResourceLocation, Channel<?>> map, CustomPacketPayload.Type<?> type, Channel<?> channel) {
        Channel<?> old = map.get(type.id());
        StreamCodec codec = channel.codec() != null || old == null ? channel.codec() : old.codec();
        Object handler = channel.handler() != null || old == null ? channel.handler() : old.handler();
        map.put(type.id(), new Channel(codec, handler));
    }

    @SuppressWarnings("unchecked")
    public static void sendToServer(CustomPacketPayload payload) {
        if (clientPlayer == null) return;
        Object decoded = transfer(TO_SERVER, payload, "server");
        ((BiConsumer<Object, ServerPlayer>) TO_SERVER.get(payload.type().id()).handler()).accept(decoded, clientPlayer);
    }

    /** Only the connected client's player receives anything; other players have no client here. */
    @SuppressWarnings("unchecked")
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Object decoded = transfer(TO_CLIENT, payload, "client");
        if (player != clientPlayer || Minecraft.getInstance() == null) return;
        ((Consumer<Object>) TO_CLIENT.get(payload.type().id()).handler()).accept(decoded);
    }

    @SuppressWarnings("unchecked")
    private static Object transfer(Map<ResourceLocation, Channel<?>> map, CustomPacketPayload payload, String side) {
        Channel<Object> channel = (Channel<Object>) map.get(payload.type().id());
        if (channel == null || channel.codec() == null || channel.handler() == null) {
            throw new IllegalStateException("No " + side + " receiver for payload " + payload.type().id());
        }
        FriendlyByteBuf out = new FriendlyByteBuf();
        ((StreamCodec<FriendlyByteBuf, Object>) channel.codec()).encode(out, payload);
        FriendlyByteBuf in = new FriendlyByteBuf(out.toByteArray());
        Object decoded = ((StreamCodec<FriendlyByteBuf, Object>) channel.codec()).decode(in);
        if (in.readableBytes() != 0) throw new IllegalStateException("Payload " + payload.type().id() + " left " + in.readableBytes() + " bytes unread");
        return decoded;
    }
}
