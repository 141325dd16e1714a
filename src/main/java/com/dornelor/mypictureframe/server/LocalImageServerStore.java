/*
 * Puts together image uploads that clients send in chunks. Each upload is kept in a shared
 * concurrent map keyed by the upload id from the packet until every chunk slot is filled. Then the
 * bytes are checked against the declared SHA-256 and, for a new file, against the player's byte
 * quota and an image-format check. The bytes are written under the world folder, named by hash and
 * extension. Per-player ledger files list the hashes a player owns, and quota usage is the sum of
 * the sizes of the files named by those hashes. readImage serves stored files back by hash and
 * extension.
 */
package com.dornelor.mypictureframe.server;

import com.dornelor.mypictureframe.config.MyPictureFrameConfig;
import com.dornelor.mypictureframe.network.PacketLocalImageUploadChunk;
import com.dornelor.mypictureframe.util.LocalImageConstants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Almacén server-side de imágenes locales subidas por los clientes.
 *
 * Directorio: mundo/mypictureframe_uploads/
 * Ledger de cuota: mundo/mypictureframe_uploads/.quota/<uuid>.txt
 *   → un hash SHA-256 por línea; determina qué archivos de imagen le pertenecen
 *     a cada jugador para calcular su uso real.
 */
public class LocalImageServerStore {

    private static final Logger LOGGER = LogManager.getLogger("mypictureframe");
    /**
     * Exactly 64 lowercase hex digits, which is the form toHex produces, so a hash accepted here
     * can contain no path separators when it is used in a file name.
     */
    private static final Pattern HASH_PATTERN = Pattern.compile("^[a-f0-9]{64}$");
    /**
     * Measured from startedAt, which is set when the upload is created, not from the last chunk;
     * stale entries are only purged when some later chunk from any player reaches handleChunk.
     */
    private static final long PENDING_UPLOAD_TIMEOUT_MS = 300_000L; // 5 min
    /**
     * Counts entries in PENDING owned by the player; this is checked only when a packet opens a
     * new upload id.
     */
    private static final int MAX_CONCURRENT_UPLOADS_PER_PLAYER = 3;

    /**
     * Shared by all players and keyed by the client-chosen upload id, so ownership is checked
     * against playerId on every chunk.
     */
    private static final Map<UUID, PendingUpload> PENDING = new ConcurrentHashMap<>();

    private LocalImageServerStore() {}

    // ── Almacenamiento de subidas en curso ─────────────────────────────────────

    private static class PendingUpload {
        final byte[] buffer;
        /**
         * One flag per chunk slot; a repeated chunk just overwrites its bytes and leaves its flag
         * set.
         */
        final boolean[] received;
        final int totalBytes;
        final byte[] declaredSha256;
        final String extension;
        final UUID playerId;
        final long startedAt;

        PendingUpload(int totalBytes, byte[] declaredSha256, String extension, UUID playerId) {
            this.buffer = new byte[totalBytes];
            // Ceiling division with at least one slot, e.g. totalBytes 60000 gives (60000 + 28671)
            // / 28672 = 3 slots.
            this.received = new boolean[Math.max(1,
                    (totalBytes + 28672 - 1) / 28672)];
            this.totalBytes = totalBytes;
            this.declaredSha256 = declaredSha256;
            this.extension = extension;
            this.playerId = playerId;
            this.startedAt = System.currentTimeMillis();
        }

        /**
         * True only once every slot flag is set, whatever order the chunks arrived in.
         */
        boolean isComplete() {
            for (boolean b : received) if (!b) return false;
            return true;
        }
    }

    // ── API pública ────────────────────────────────────────────────────────────

    public record UploadOutcome(boolean success, String reasonKey, String sha256Hex, String extension) {
        static UploadOutcome fail(String reasonKey) {
            return new UploadOutcome(false, reasonKey, "", "");
        }
        static UploadOutcome ok(String sha256Hex, String extension) {
            return new UploadOutcome(true, "", sha256Hex, extension);
        }
    }

    /**
     * Procesa un chunk entrante del paquete de subida.
     * Devuelve UploadOutcome con éxito al completar la subida, error si algo falla,
     * o null si todavía quedan chunks pendientes.
     */
    public static UploadOutcome handleChunk(ServerPlayer player, PacketLocalImageUploadChunk pkt) {
        boolean isOp = player.hasPermissions(2);
        if (!MyPictureFrameConfig.isLocalImageUploadAllowed(isOp)) {
            // Every rejection drops the pending entry, so its buffer is freed and no longer counts
            // toward the concurrency limit.
            PENDING.remove(pkt.uploadId());
            return UploadOutcome.fail("chat.mypictureframe.local_not_allowed");
        }

        String extension = pkt.extension().toLowerCase();
        if (!LocalImageConstants.isAllowedExtension(extension)) {
            PENDING.remove(pkt.uploadId());
            return UploadOutcome.fail("chat.mypictureframe.local_bad_extension");
        }

        // Bounds totalBytes before it is used to size the buffer.
        if (pkt.totalBytes() <= 0 || pkt.totalBytes() > MyPictureFrameConfig.getMaxLocalImageBytes()) {
            PENDING.remove(pkt.uploadId());
            return UploadOutcome.fail("chat.mypictureframe.local_too_large");
        }

        // A declared hash must have the 32-byte SHA-256 length to be comparable with the computed
        // digest.
        if (pkt.sha256().length != 32) {
            PENDING.remove(pkt.uploadId());
            return UploadOutcome.fail("chat.mypictureframe.local_upload_failed");
        }

        // Limpiar subidas expiradas
        PENDING.entrySet().removeIf(entry ->
                System.currentTimeMillis() - entry.getValue().startedAt > PENDING_UPLOAD_TIMEOUT_MS);

        // The limit only blocks starting a new upload; chunks for ids already in progress pass
        // straight through.
        if (!PENDING.containsKey(pkt.uploadId())) {
            long inFlightForPlayer = PENDING.values().stream()
                    .filter(p -> p.playerId.equals(player.getUUID()))
                    .count();
            if (inFlightForPlayer >= MAX_CONCURRENT_UPLOADS_PER_PLAYER) {
                return UploadOutcome.fail("chat.mypictureframe.local_upload_failed");
            }
        }

        // The first chunk fixes size, declared hash, extension and owner; the hash and extension
        // in later packets are ignored.
        PendingUpload pending = PENDING.computeIfAbsent(pkt.uploadId(),
                id -> new PendingUpload(pkt.totalBytes(), pkt.sha256(), extension, player.getUUID()));

        // A chunk from another player or with a different size cancels the whole upload, not just
        // that packet.
        if (!pending.playerId.equals(player.getUUID())
                || pending.totalBytes != pkt.totalBytes()) {
            PENDING.remove(pkt.uploadId());
            return UploadOutcome.fail("chat.mypictureframe.local_upload_failed");
        }

        int offset = pkt.sequence() * 28672;
        // Keeps the copy inside buffer and the flag index inside received. With totalBytes 60000,
        // sequence 2 starts at 57344 and may carry at most 2656 bytes; sequence 3 is rejected.
        if (offset < 0 || offset + pkt.data().length > pending.totalBytes
                || pkt.sequence() >= pending.received.length) {
            PENDING.remove(pkt.uploadId());
            return UploadOutcome.fail("chat.mypictureframe.local_upload_failed");
        }
        System.arraycopy(pkt.data(), 0, pending.buffer, offset, pkt.data().length);
        pending.received[pkt.sequence()] = true;

        // null tells the caller that more chunks are awaited, as distinct from success or failure.
        if (!pending.isComplete()) return null;

        // ── Todos los chunks recibidos: validar y guardar ──────────────────────
        PENDING.remove(pkt.uploadId());
        // The entry was already removed above, so any failure from here on ends the upload and the
        // client must resend it from the start.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] actualHash = digest.digest(pending.buffer);
            if (!Arrays.equals(actualHash, pending.declaredSha256)) {
                return UploadOutcome.fail("chat.mypictureframe.local_hash_mismatch");
            }

            // Read before writing, so the usage covers only files the player already owns.
            long quotaUsed = currentQuotaUsage(player.server, player.getUUID());
            String hashHex = toHex(actualHash);
            File uploads = uploadsDir(player.server);
            // Named by content hash, so identical bytes from any player map to the same file.
            File target = new File(uploads, hashHex + "." + pending.extension);

            // Dedup: si ya existe en disco, no repetir
            if (!target.isFile()) {
                // Quota and format are checked only when the file is new. Re-uploading existing
                // bytes skips both checks but still adds the hash to this player's ledger.
                if (quotaUsed + pending.totalBytes > MyPictureFrameConfig.getMaxLocalImageQuotaBytes()) {
                    return UploadOutcome.fail("chat.mypictureframe.local_quota_exceeded");
                }
                if (!isRecognizableImage(pending.buffer, pending.extension)) {
                    return UploadOutcome.fail("chat.mypictureframe.local_bad_extension");
                }
                Files.write(target.toPath(), pending.buffer);
            }

            // Registrar en el ledger si no estaba ya
            Set<String> ledger = readLedger(quotaLedgerFile(player.server, player.getUUID()));
            // Avoids duplicate ledger lines; readLedger collapses duplicates into a set anyway.
            if (!ledger.contains(hashHex)) {
                appendLedger(quotaLedgerFile(player.server, player.getUUID()), hashHex);
            }

            return UploadOutcome.ok(hashHex, pending.extension);
        } catch (Exception e) {
            LOGGER.error("[My Picture Frame] Error al finalizar subida de imagen local", e);
            return UploadOutcome.fail("chat.mypictureframe.local_upload_failed");
        }
    }

    /**
     * Lee los bytes de un archivo de imagen ya subido en este servidor.
     * Devuelve null si no existe o los parámetros son inválidos.
     */
    public static byte[] readImage(MinecraftServer server, String hashHex, String extension) {
        // Rejects malformed hashes and disallowed extensions before any path is built.
        if (hashHex == null || !HASH_PATTERN.matcher(hashHex).matches()
                || !LocalImageConstants.isAllowedExtension(extension)) {
            return null;
        }
        // Stored names use the lowercased extension that handleChunk writes.
        File file = new File(uploadsDir(server), hashHex + "." + extension.toLowerCase());
        if (!file.isFile()) return null;
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            LOGGER.error("[My Picture Frame] Error leyendo imagen local almacenada", e);
            return null;
        }
    }

    // ── Helpers privados ───────────────────────────────────────────────────────

    private static File uploadsDir(MinecraftServer server) {
        // The world's root save folder; the directory is created on demand on every call.
        File dir = new File(server.getWorldPath(LevelResource.ROOT).toFile(),
                "mypictureframe_uploads");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /** Ledger por jugador: lista de hashes cuya imagen le pertenece. */
    private static File quotaLedgerFile(MinecraftServer server, UUID playerId) {
        // The directory name starts with a dot and so can never begin with a hex hash, so the
        // prefix scan in currentQuotaUsage never matches it.
        File dir = new File(uploadsDir(server), ".quota");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, playerId.toString() + ".txt");
    }

    /**
     * Synchronized on the class together with appendLedger, so reads and appends from this class
     * never interleave. A missing file or a read error yields an empty set.
     */
    private static synchronized Set<String> readLedger(File ledgerFile) {
        Set<String> hashes = new LinkedHashSet<>();
        if (!ledgerFile.isFile()) return hashes;
        try {
            for (String line : Files.readAllLines(ledgerFile.toPath(), StandardCharsets.UTF_8)) {
                String trimmed = line.trim();
                if (!trimmed.isEmpty()) hashes.add(trimmed);
            }
        } catch (IOException e) {
            LOGGER.error("[My Picture Frame] Error leyendo cuota de imagenes locales", e);
        }
        return hashes;
    }

    private static synchronized void appendLedger(File ledgerFile, String hashHex) {
        try {
            // CREATE with APPEND creates the ledger on the player's first hash and adds one line
            // per call after that.
            Files.writeString(ledgerFile.toPath(), hashHex + System.lineSeparator(),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            LOGGER.error("[My Picture Frame] Error guardando cuota de imagenes locales", e);
        }
    }

    /**
     * Sums the size of every file whose name starts with a ledger hash plus a dot. A ledger
     * holding files of 100000 and 50000 bytes gives 150000. A file shared with other players
     * counts in full for each of them.
     */
    private static long currentQuotaUsage(MinecraftServer server, UUID playerId) {
        File uploads = uploadsDir(server);
        long total = 0;
        for (String hash : readLedger(quotaLedgerFile(server, playerId))) {
            File[] matches = uploads.listFiles((dir, name) -> name.startsWith(hash + "."));
            if (matches != null) {
                for (File f : matches) total += f.length();
            }
        }
        return total;
    }

    /**
     * Comprueba que los datos sean una imagen reconocible.
     * Para WebP solo se comprueban las cabeceras RIFF/WEBP.
     * Para el resto se decodifica con ImageIO sin conservar el BufferedImage.
     */
    private static boolean isRecognizableImage(byte[] data, String extension) {
        // WebP files are not decoded. The data needs at least 13 bytes, with "RIFF" at offsets 0–3
        // and "WEBP" at offsets 8–11.
        if (extension.equals("webp")) {
            return data.length > 12
                    && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F'
                    && data[8] == 'W' && data[9] == 'E' && data[10] == 'B' && data[11] == 'P';
        }
        try {
            // ImageIO.read returns null when no installed reader recognizes the data, which counts
            // as not an image.
            return ImageIO.read(new ByteArrayInputStream(data)) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first, e.g. 0x0a becomes "0a", which
     * matches HASH_PATTERN.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
