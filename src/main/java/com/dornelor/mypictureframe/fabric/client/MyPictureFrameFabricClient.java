/*
 * Wires the client half of the mod into Fabric. It installs a GUI opener that shows the frame
 * screen on the client thread, an implementation of ClientHelper, the client send functions, and
 * two receivers that forward server replies to LocalImageClientTransfer through NetworkHelper
 * fields. It also registers the frame renderer. ClientHelperImpl chooses a per-world or per-server
 * cache folder held in a static field. Frame textures are keyed by a SHA-1 of the URL, and each
 * worker is stored on the block entity so it can be ticked and released later.
 */
package com.dornelor.mypictureframe.fabric.client;

import com.dornelor.mypictureframe.block.entity.MyPictureFrameBlockEntity;
import com.dornelor.mypictureframe.client.ClientAccess;
import com.dornelor.mypictureframe.client.ClientHelper;
import com.dornelor.mypictureframe.client.DownloadingTextureExtended;
import com.dornelor.mypictureframe.client.LocalImageClientTransfer;
import com.dornelor.mypictureframe.client.gui.MyPictureFrameScreen;
import com.dornelor.mypictureframe.client.renderer.MyPictureFrameRenderer;
import com.dornelor.mypictureframe.network.NetworkHelper;
import com.dornelor.mypictureframe.network.PacketLocalImageDataChunk;
import com.dornelor.mypictureframe.network.PacketLocalImageUploadResult;

import java.io.File;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5218;
import net.minecraft.class_5616;

import org.apache.commons.codec.digest.DigestUtils;

public class MyPictureFrameFabricClient implements ClientModInitializer {
	/**
	 * Shared by every frame; set by initCacheDir or lazily by getCacheDir, and replaced each time
	 * initCacheDir runs.
	 */
	private static File cacheDir;
	
	@Override
	public void onInitializeClient() {
		ClientAccess.GUI_OPENER = (be) -> class_310.method_1551().execute(() -> {
			class_310.method_1551().method_1507(new MyPictureFrameScreen(be));
		});
		
		ClientHelper.INSTANCE = new ClientHelperImpl();
		
		// wire client network send implementations
		NetworkHelper.PACKET_SENDER = (payload) -> ClientPlayNetworking.send(payload);
		NetworkHelper.UPLOAD_CHUNK_SENDER = ClientPlayNetworking::send;
		NetworkHelper.REQUEST_IMAGE_SENDER = ClientPlayNetworking::send;
		NetworkHelper.UPLOAD_RESULT_HANDLER = LocalImageClientTransfer::handleUploadResult;
		NetworkHelper.DATA_CHUNK_HANDLER = LocalImageClientTransfer::handleDataChunk;
		
		// register client-side packet receivers
		ClientPlayNetworking.registerGlobalReceiver(PacketLocalImageUploadResult.TYPE, (payload, context) -> {
			// The handler field is read when each packet arrives, so reassigning it later changes
			// where results go.
			NetworkHelper.UPLOAD_RESULT_HANDLER.accept(payload);
		});
		ClientPlayNetworking.registerGlobalReceiver(PacketLocalImageDataChunk.TYPE, (payload, context) -> {
			NetworkHelper.DATA_CHUNK_HANDLER.accept(payload);
		});
		
		class_5616.method_32144(MyPictureFrameBlockEntity.BE_FRAME, MyPictureFrameRenderer::new);
	}
	
	private static class ClientHelperImpl implements ClientHelper.IClientHelper {
		@Override
		public void initCacheDir(class_1937 level) {
			class_310 mc = class_310.method_1551();
			// When a local server exists the cache lives inside that world's folder; otherwise a
			// folder per multiplayer server is used.
			if (mc.method_1576() != null) {
				File worldDir = mc.method_1576().method_27050(class_5218.field_24188).toFile();
				cacheDir = new File(worldDir, "mypictureframe_cache");
			} else {
				String serverName = "default";
				if (mc.method_1558() != null) {
					// Characters other than letters, digits, dots and hyphens become underscores,
					// so "My Server:25565" turns into "My_Server_25565".
					serverName = mc.method_1558().field_3761.replaceAll("[^a-zA-Z0-9.-]", "_");
				}
				cacheDir = new File(mc.field_1697, "mypictureframe_cache/multiplayer/" + serverName);
			}
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
		}

		@Override
		public File getCacheDir() {
			if (cacheDir == null) {
				// Fallback when initCacheDir has not run yet, so callers always get a directory.
				cacheDir = new File(class_310.method_1551().field_1697, "mypictureframe_cache/temp");
				cacheDir.mkdirs();
			}
			return cacheDir;
		}
		
		@Override
		public void loadTexture(MyPictureFrameBlockEntity be) {
			// A null or empty URL leaves the entity without a worker, so shouldLoadTexture stays
			// true.
			if (be.url == null || be.url.isEmpty()) return;
			be.oldUrl = be.url;
			String hash = DigestUtils.sha1Hex(be.url);
			// The id adds a value taken from the block entity to the URL hash, while the cache
			// file below uses the hash alone, so frames with the same URL share one downloaded
			// file.
			be.textureLocation = class_2960.method_60655("mpf", "textures/gui/frames/" + hash + be.method_11016().method_10063());
			File destFile = new File(getCacheDir(), hash);
			DownloadingTextureExtended worker = new DownloadingTextureExtended(
					destFile, be.url, be.textureLocation, null, be);
			be.textureWorker = worker;
			class_310.method_1551().method_1531().method_4616(be.textureLocation, worker);
		}

		@Override
		public void releaseTexture(MyPictureFrameBlockEntity be) {
			if (be.textureLocation != null) {
				class_310.method_1551().method_1531().method_4615(be.textureLocation);
				be.textureLocation = null;
			}
			// Both fields are cleared, which makes shouldLoadTexture return true again for a later
			// reload.
			if (be.textureWorker instanceof DownloadingTextureExtended tex) {
				tex.close();
				be.textureWorker = null;
			}
		}

		@Override
		public void tickTexture(MyPictureFrameBlockEntity be) {
			if (be.textureWorker instanceof DownloadingTextureExtended tex) {
				tex.tick();
			}
		}
		
		@Override
		public boolean isClient() {
			return true;
		}

		@Override
		public boolean isTextureLoaded(MyPictureFrameBlockEntity be) {
			// This only reports whether a worker has been assigned, not anything about the
			// worker's own state.
			return be.textureWorker != null;
		}

		@Override
		public boolean shouldLoadTexture(MyPictureFrameBlockEntity be) {
			return be.textureWorker == null;
		}
	}
}
