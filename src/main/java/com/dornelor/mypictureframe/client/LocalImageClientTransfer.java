package com.dornelor.mypictureframe.client;

import com.dornelor.mypictureframe.network.NetworkHelper;
import com.dornelor.mypictureframe.network.PacketLocalImageDataChunk;
import com.dornelor.mypictureframe.network.PacketLocalImageUploadChunk;
import com.dornelor.mypictureframe.network.PacketLocalImageUploadResult;
import com.dornelor.mypictureframe.network.PacketRequestLocalImage;
import com.dornelor.mypictureframe.util.LocalImageConstants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Lado cliente del modo Local: mantiene la carpeta mypictureframe_local/
 * y gestiona el envío y la recepción por paquetes (en trozos de 28672 bytes).
 */
public class LocalImageClientTransfer {

	private static final Logger LOGGER = LogManager.getLogger("mypictureframe");

	/** Máximo aceptado al leer un archivo local. */
	private static final long CLIENT_MAX_READ_BYTES = 64L * 1024L * 1024L; // 64 MB

	// ===== Estado pendiente =====

	/** Subidas en curso: uploadId -> callback que recibirá el resultado del servidor. */
	private static final Map<UUID, Consumer<PacketLocalImageUploadResult>> PENDING_UPLOADS = new ConcurrentHashMap<>();

	/** Descargas en curso por clave "sha.ext" -> Future con los bytes. */
	private static final Map<String, CompletableFuture<byte[]>> PENDING_DOWNLOADS = new ConcurrentHashMap<>();

	/** Ensamblado de descargas (requestId -> buffer parcial) para recibir chunks. */
	private static final Map<UUID, DownloadBuffer> DOWNLOAD_BUFFERS = new ConcurrentHashMap<>();
	/** "sha.ext" -> requestId, para resolver un chunk de vuelta a su Future. */
	private static final Map<String, UUID> HASH_TO_REQUEST_ID = new ConcurrentHashMap<>();

	private static class DownloadBuffer {
		final byte[] data;
		final boolean[] received;
		/** SHA-256 esperado según el servidor, para verificar al terminar de recibir. */
		final byte[] expectedSha256;
		/** Clave "sha.ext" de este request, para completar su Future al terminar. */
		final String hashExtKey;

		DownloadBuffer(int totalBytes, byte[] expectedSha256, String hashExtKey) {
			this.data = new byte[totalBytes];
			// Chunk count rounds up and is at least 1, so even an empty payload waits for one
			// chunk. For example, 60000 bytes gives 3 chunks: 28672, 28672 and 2656.
			int count = Math.max(1, (totalBytes + 28672 - 1) / 28672);
			this.received = new boolean[count];
			this.expectedSha256 = expectedSha256;
			this.hashExtKey = hashExtKey;
		}

		boolean isComplete() {
			for (boolean b : received) {
				if (!b) {
					return false;
				}
			}
			return true;
		}
	}

	private LocalImageClientTransfer() {
	}

	/** Ruta de la carpeta local única de imágenes. */
	public static File getLocalFolder() {
		File dir = new File(Minecraft.getInstance().gameDirectory, "mypictureframe_local");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/** Lista los archivos de imagen disponibles en la carpeta local. */
	public static List<String> listLocalImages() {
		File dir = getLocalFolder();
		File[] files = dir.listFiles();
		// listFiles returns null when the folder is missing or unreadable, for example if mkdirs
		// failed.
		if (files == null) {
			return List.of();
		}
		return Arrays.stream(files)
				.filter(File::isFile)
				.map(File::getName)
				.filter(name -> LocalImageConstants.isAllowedExtension(LocalImageConstants.extensionOf(name)))
				.sorted(String.CASE_INSENSITIVE_ORDER)
				.collect(Collectors.toList());
	}

	// ===== Enviar imagen local al servidor =====

	/**
	 * Lee un archivo local por nombre y lo envía al servidor. El resultado
	 * (éxito con la referencia a la imagen o un error) se entrega por el callback.
	 */
	public static void upload(BlockPos pos, String fileName, Consumer<UploadResult> onResult) {
		File file = new File(getLocalFolder(), fileName);
		String extension = LocalImageConstants.extensionOf(fileName);
		if (!file.isFile() || !LocalImageConstants.isAllowedExtension(extension)) {
			onResult.accept(UploadResult.fail("chat.mypictureframe.local_bad_extension"));
			return;
		}
		// Empty files are rejected too, with the same reason key as oversized ones.
		if (file.length() <= 0 || file.length() > CLIENT_MAX_READ_BYTES) {
			onResult.accept(UploadResult.fail("chat.mypictureframe.local_too_large"));
			return;
		}

		final byte[] data;
		final byte[] sha256;
		try {
			data = Files.readAllBytes(file.toPath());
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			sha256 = digest.digest(data);
		} catch (IOException | NoSuchAlgorithmException e) {
			LOGGER.error("[My Picture Frame] Error leyendo archivo local para subir", e);
			onResult.accept(UploadResult.fail("chat.mypictureframe.local_upload_failed"));
			return;
		}

		UUID uploadId = UUID.randomUUID();
		int totalBytes = data.length;
		// Same chunking as DownloadBuffer. Data is capped at 64 MB, so seq * 28672 fits in an int.
		int totalChunks = Math.max(1, (totalBytes + 28672 - 1) / 28672);

		PENDING_UPLOADS.put(uploadId, result -> {
			if (result.success()) {
				onResult.accept(UploadResult.ok(LocalImageConstants.buildRef(result.sha256Hex(), result.extension())));
			} else {
				onResult.accept(UploadResult.fail(result.reasonKey()));
			}
		});

		// Every chunk carries the full upload metadata, and only the last chunk may be shorter
		// than 28672.
		for (int seq = 0; seq < totalChunks; seq++) {
			int start = seq * 28672;
			int end = Math.min(start + 28672, totalBytes);
			byte[] chunk = Arrays.copyOfRange(data, start, end);
			NetworkHelper.sendToServer(new PacketLocalImageUploadChunk(
					uploadId, pos, fileName, extension, totalBytes, sha256, seq, totalChunks, chunk));
		}
	}

	/** Entrega la respuesta del servidor al callback de la subida correspondiente. */
	public static void handleUploadResult(PacketLocalImageUploadResult pkt) {
		// Runs on the client main thread. Removing the callback makes a repeated result for the
		// same uploadId do nothing.
		Minecraft.getInstance().execute(() -> {
			Consumer<PacketLocalImageUploadResult> callback = PENDING_UPLOADS.remove(pkt.uploadId());
			if (callback != null) {
				callback.accept(pkt);
			}
		});
	}

	/** Resultado de una subida. */
	public record UploadResult(boolean success, String urlOrReasonKey) {
		static UploadResult ok(String url) {
			return new UploadResult(true, url);
		}

		static UploadResult fail(String reasonKey) {
			return new UploadResult(false, reasonKey);
		}
	}

	// ===== Recibir imagen local desde el servidor =====

	/** Pide al servidor una imagen local concreta; devuelve un Future con sus bytes. */
	public static CompletableFuture<byte[]> requestImage(String sha256Hex, String extension) {
		String key = sha256Hex + "." + extension;
		// Concurrent requests for the same "sha.ext" share one Future and send only one request
		// packet. The requestId is mapped before sending so incoming chunks can be resolved.
		return PENDING_DOWNLOADS.computeIfAbsent(key, k -> {
			UUID requestId = UUID.randomUUID();
			HASH_TO_REQUEST_ID.put(k, requestId);
			NetworkHelper.sendToServer(new PacketRequestLocalImage(requestId, sha256Hex, extension));
			return new CompletableFuture<>();
		});
	}

	/** Recibe un chunk y completa el Future cuando la imagen entera ya llegó. */
	public static void handleDataChunk(PacketLocalImageDataChunk pkt) {
		Minecraft.getInstance().execute(() -> {
			// A negative size is treated as failure, and the Future completes with null.
			if (pkt.totalBytes() < 0) {
				completeByRequestId(pkt.requestId(), null);
				return;
			}
			if (pkt.totalBytes() > CLIENT_MAX_READ_BYTES) {
				DOWNLOAD_BUFFERS.remove(pkt.requestId());
				completeByRequestId(pkt.requestId(), null);
				return;
			}
			// The first chunk of a request fixes the buffer size and expected hash, and later
			// chunks' values are ignored. Chunks whose requestId has no pending key are dropped.
			DownloadBuffer buffer = DOWNLOAD_BUFFERS.get(pkt.requestId());
			if (buffer == null) {
				String key = findKeyForRequestId(pkt.requestId());
				if (key == null) {
					return;
				}
				buffer = new DownloadBuffer(pkt.totalBytes(), pkt.sha256(), key);
				DOWNLOAD_BUFFERS.put(pkt.requestId(), buffer);
			}
			// Any chunk with a negative offset, data past the declared size, or a sequence beyond
			// the chunk count aborts the whole download with null. A repeated chunk just
			// overwrites the same bytes.
			int offset = pkt.sequence() * 28672;
			if (offset < 0 || offset + pkt.data().length > buffer.data.length
					|| pkt.sequence() >= buffer.received.length) {
				DOWNLOAD_BUFFERS.remove(pkt.requestId());
				completeByRequestId(pkt.requestId(), null);
				return;
			}
			System.arraycopy(pkt.data(), 0, buffer.data, offset, pkt.data().length);
			buffer.received[pkt.sequence()] = true;

			// The buffer is removed before hashing, so stray chunks that arrive later find no
			// buffer and no key and are dropped.
			if (buffer.isComplete()) {
				DOWNLOAD_BUFFERS.remove(pkt.requestId());
				try {
					MessageDigest digest = MessageDigest.getInstance("SHA-256");
					byte[] actual = digest.digest(buffer.data);
					// The Future gets the bytes only when their SHA-256 equals the hash the server
					// declared. Otherwise it completes with null.
					if (Arrays.equals(actual, buffer.expectedSha256)) {
						completeByKey(buffer.hashExtKey, buffer.data);
					} else {
						LOGGER.error("[My Picture Frame] Hash no coincide al recibir imagen local relayada");
						completeByKey(buffer.hashExtKey, null);
					}
				} catch (NoSuchAlgorithmException e) {
					completeByKey(buffer.hashExtKey, null);
				}
			}
		});
	}

	/** Busca la clave "sha.ext" que corresponde a un requestId ya registrado. */
	private static String findKeyForRequestId(UUID requestId) {
		// Linear scan. Returns null once the request has been completed or if it was never made.
		for (Map.Entry<String, UUID> e : HASH_TO_REQUEST_ID.entrySet()) {
			if (e.getValue().equals(requestId)) {
				return e.getKey();
			}
		}
		return null;
	}

	private static void completeByRequestId(UUID requestId, byte[] result) {
		String key = findKeyForRequestId(requestId);
		if (key != null) {
			completeByKey(key, result);
		}
	}

	private static void completeByKey(String key, byte[] result) {
		if (key == null) {
			return;
		}
		// Clearing both maps lets a later requestImage for the same key send a fresh request.
		CompletableFuture<byte[]> future = PENDING_DOWNLOADS.remove(key);
		HASH_TO_REQUEST_ID.remove(key);
		if (future != null) {
			future.complete(result);
		}
	}
}
