// Stand-in for Fabric Loader: reads every fabric.mod.json on the classpath and runs its "main", then its
// "client" entrypoints; Fabric API's events are fired where the game would fire them.
package standin;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroupEntries;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class FabricLoader implements Loader {
    @Override
    public void load() throws Exception {
        List<JsonObject> mods = new ArrayList<>();
        // Only fabric.mod.json files on the classpath are read; Fabric Loader also finds mods as
        // jars in the game's mods folder.
        for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mods.add(JsonParser.parseReader(in).getAsJsonObject());
            }
        }
        for (JsonObject mod : mods) {
            for (String name : entrypoints(mod, "main")) {
                ((ModInitializer) Class.forName(name).getDeclaredConstructor().newInstance()).onInitialize();
            }
        }
        for (JsonObject mod : mods) {
            for (String name : entrypoints(mod, "client")) {
                ((ClientModInitializer) Class.forName(name).getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        }
    }

    private static List<String> entrypoints(JsonObject mod, String kind) {
        List<String> names = new ArrayList<>();
        JsonObject all = mod.getAsJsonObject("entrypoints");
        JsonArray list = all == null ? null : all.getAsJsonArray(kind);
        // Each entry is read as a plain class name, so the object form that Fabric Loader also
        // accepts, with an adapter and a value, throws here.
        if (list != null) list.forEach(e -> names.add(e.getAsString()));
        return names;
    }

    @Override
    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext() {},
                Commands.CommandSelection.INTEGRATED);
    }

    @Override
    public boolean allowBreak(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity) {
        return PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos, state, blockEntity);
    }

    @Override
    public List<ItemStack> fillCreativeTab(ResourceKey<CreativeModeTab> tab) {
        List<ItemStack> entries = new ArrayList<>();
        ItemGroupEvents.modifyEntriesEvent(tab).invoker().modifyEntries(new FabricItemGroupEntries(entries));
        return entries;
    }
}
