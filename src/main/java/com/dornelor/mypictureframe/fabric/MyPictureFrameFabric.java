/*
 * Sets up the picture-frame mod on the shared side when it initializes. It loads the config, then
 * creates the frame block, its item and its block entity type, in that order because the later two
 * read MyPictureFrameBlock.BLOCK_FRAME. It hooks in the command, declares the five payload types,
 * and attaches server receivers to the three client-to-server ones. It also plugs the server send
 * function into NetworkHelper and guards breaking of frames through the frame entity's permission
 * check.
 */
package com.dornelor.mypictureframe.fabric;

import com.dornelor.mypictureframe.block.MyPictureFrameBlock;
import com.dornelor.mypictureframe.block.entity.MyPictureFrameBlockEntity;
import com.dornelor.mypictureframe.command.MyPictureFrameCommand;
import com.dornelor.mypictureframe.config.MyPictureFrameConfig;
import com.dornelor.mypictureframe.network.NetworkHelper;
import com.dornelor.mypictureframe.network.PacketLocalImageDataChunk;
import com.dornelor.mypictureframe.network.PacketLocalImageUploadChunk;
import com.dornelor.mypictureframe.network.PacketLocalImageUploadResult;
import com.dornelor.mypictureframe.network.PacketMyPictureFrameUpdate;
import com.dornelor.mypictureframe.network.PacketRequestLocalImage;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_2246;
import net.minecraft.class_2378;
import net.minecraft.class_2498;
import net.minecraft.class_2561;
import net.minecraft.class_2591;
import net.minecraft.class_2960;
import net.minecraft.class_4970;
import net.minecraft.class_7706;
import net.minecraft.class_7923;

public class MyPictureFrameFabric implements ModInitializer {
	/**
	 * Namespace used for every identifier created here; the client side builds its texture ids
	 * with the same literal "mpf".
	 */
	public static final String MOD_ID = "mpf";
	
	@Override
	public void onInitialize() {
		MyPictureFrameConfig.load();
		MyPictureFrameBlock.BLOCK_FRAME = class_2378.method_10230(class_7923.field_41175, class_2960.method_60655(MOD_ID, "mypictureframe"), new MyPictureFrameBlock(class_4970.class_2251.method_9630(class_2246.field_10161).method_9618()
				.method_22488().method_9634().method_9626(class_2498.field_11547)
				.method_9631((blockState) -> {
					// A state without the LIGHT_LEVEL property counts as 0 and so gives no light;
					// a setting of 2, for example, falls to case 2 and yields luminance 12.
					int lightLevel = blockState.method_28498(MyPictureFrameBlock.LIGHT_LEVEL) ? blockState.method_11654(MyPictureFrameBlock.LIGHT_LEVEL) : 0;
					// map the frame's light setting (0-3) to block luminance
					switch (lightLevel) {
						case 1:
							return 9;
						case 2:
							return 12;
						case 3:
							return 15;
						default:
							return 0;
					}
				})));
		// The item wraps BLOCK_FRAME, so it must be created after the block assignment above; it
		// is then appended to a creative item group.
		class_1747 item = class_2378.method_10230(class_7923.field_41178, class_2960.method_60655(MOD_ID, "mypictureframe"), new class_1747(MyPictureFrameBlock.BLOCK_FRAME, new class_1792.class_1793()));
		ItemGroupEvents.modifyEntriesEvent(class_7706.field_40197).register(content -> {
			content.method_45421(item);
		});
	    
		// Built from the entity constructor and BLOCK_FRAME, so it too depends on the block having
		// been stored first.
		MyPictureFrameBlockEntity.BE_FRAME = class_2378.method_10230(class_7923.field_41181,
				class_2960.method_60655(MOD_ID, "mypictureframe"), class_2591.class_2592.method_20528(MyPictureFrameBlockEntity::new, MyPictureFrameBlock.BLOCK_FRAME).method_11034(null));
		CommandRegistrationCallback.EVENT.register(
				(dispatcher, buildContext, environment) -> MyPictureFrameCommand.register(dispatcher)
		);
		
		// register network payloads
		PayloadTypeRegistry.playC2S().register(PacketMyPictureFrameUpdate.TYPE, PacketMyPictureFrameUpdate.STREAM_CODEC);
		// Each payload type gets its codec here; receivers below and sends through NetworkHelper
		// use these same TYPE keys.
		PayloadTypeRegistry.playC2S().register(PacketLocalImageUploadChunk.TYPE, PacketLocalImageUploadChunk.STREAM_CODEC);
		PayloadTypeRegistry.playC2S().register(PacketRequestLocalImage.TYPE, PacketRequestLocalImage.STREAM_CODEC);
		PayloadTypeRegistry.playS2C().register(PacketLocalImageUploadResult.TYPE, PacketLocalImageUploadResult.STREAM_CODEC);
		PayloadTypeRegistry.playS2C().register(PacketLocalImageDataChunk.TYPE, PacketLocalImageDataChunk.STREAM_CODEC);
		
		// register server-side packet receivers
		ServerPlayNetworking.registerGlobalReceiver(PacketMyPictureFrameUpdate.TYPE, (payload, context) -> {
			// Receivers run off the main server thread, so the handler is queued with execute to
			// touch world state on the server thread.
			context.server().execute(() -> payload.handleServer(context.player()));
		});
		ServerPlayNetworking.registerGlobalReceiver(PacketLocalImageUploadChunk.TYPE, (payload, context) -> {
			context.server().execute(() -> payload.handleServer(context.player()));
		});
		ServerPlayNetworking.registerGlobalReceiver(PacketRequestLocalImage.TYPE, (payload, context) -> {
			context.server().execute(() -> payload.handleServer(context.player()));
		});
		
		// wire S2C send implementation
		NetworkHelper.S2C_SENDER = ServerPlayNetworking::send;
		
		// block break permission check
		PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, blockEntity) -> {
			// Only frames whose entity refuses this player are stopped; every other block falls
			// through to true.
			if (blockEntity instanceof MyPictureFrameBlockEntity frameBe && !frameBe.canPlayerBreak(player)) {
				if (!world.method_8608()) {
					player.method_43496(class_2561.method_43471("chat.mypictureframe.no_break_permission"));
				}
				// Returning false cancels the break, so the frame stays in place.
				return false;
			}
			return true;
		});
	}
}
