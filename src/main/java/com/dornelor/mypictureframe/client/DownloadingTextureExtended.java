package com.dornelor.mypictureframe.client;

import com.dornelor.mypictureframe.block.entity.MyPictureFrameBlockEntity;
import com.dornelor.mypictureframe.gif.GifDecoder;
import com.dornelor.mypictureframe.util.LocalImageConstants;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.spi.IIORegistry;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DownloadingTextureExtended extends SimpleTexture {
    private static final Logger LOGGER = LogManager.getLogger("mypictureframe");
    /**
     * Raw image bytes are read from and saved to this file. It may be null, and then nothing is
     * cached on disk and a failed download has no fallback.
     */
    private final File cacheFile;
    private final String imageUrl;
    /**
     * Runs on every setImage call, before the upload is queued, so it also fires for each GIF
     * frame that tick() shows.
     */
    private final Runnable processTask;
    /**
     * Set once load() has started a download, a relay or a cached-GIF load, and load() does
     * nothing while it is set. close() cancels it.
     */
    @Nullable
    private CompletableFuture<?> future;
    /**
     * Index of the next GIF frame to show; it wraps to 0 after the last one.
     */
    private int frameIndex = 0;
    /**
     * Ticks counted since the last frame change; it resets to 0 once it passes the per-frame
     * delay.
     */
    private int delayTimer = 0;
    /**
     * Supplies the animation speed read by tick() and the url that is hashed into the frame-cache
     * file name.
     */
    private final MyPictureFrameBlockEntity frame;

    /**
     * Decoded GIF frames, which stay open and are uploaded in turn. The field is null before the
     * GIF thread runs and again after close(); it is volatile because the GIF thread writes it
     * while tick() reads it.
     */
    private volatile ArrayList<NativeImage> nativeFrames;
    /**
     * PNG bytes of each frame, in the same order as nativeFrames; this list is what gets
     * serialized to the frame cache.
     */
    private volatile ArrayList<byte[]> framesBytes;

    /**
     * Set by close(). The relay callback and the GIF thread check it so they stop working on a
     * texture that is already released.
     */
    private volatile boolean closed = false;

    // Estado público
    public volatile boolean error;
    /**
     * True once a still image or the whole GIF frame list is ready; tick() only counts its delay
     * after this.
     */
    public volatile boolean loaded = false;
    /**
     * Width and height of the still image or of the first GIF frame; both stay -1 until decoding
     * succeeds.
     */
    public int imageWidth = -1;
    public int imageHeight = -1;

    // Seguridad
    private static final long MAX_IMAGE_BYTES = 25L * 1024 * 1024; // 25 MB
    private static final String USER_AGENT = "Mozilla/5.0 (compatible; MyPictureFrame-Minecraft-Mod)";

    // Re-escanea el classpath para registrar plugins adicionales de ImageIO
    static {
        // Any Throwable is caught here, so a failed scan cannot stop the class from loading;
        // ImageIO then keeps the readers it already had registered.
        try {
            IIORegistry.getDefaultInstance().registerApplicationClasspathSpis();
        } catch (Throwable t) {
            LOGGER.warn("[My Picture Frame] No se pudo re-escanear los plugins de ImageIO", t);
        }
    }

    /**
     * Queues an upload of the image onto this texture's id. The task first hops to the client
     * thread through Minecraft.execute, so callers on the background executor or the GIF thread
     * are fine, and if that thread is not the render thread the upload is recorded as a render
     * call instead.
     */
    private void setImage(NativeImage nativeImage) {
        if (this.processTask != null) {
            this.processTask.run();
        }

        Minecraft.getInstance().execute(() -> {
            if (!RenderSystem.isOnRenderThread()) {
                RenderSystem.recordRenderCall(() -> upload(nativeImage));
            } else {
                upload(nativeImage);
            }
        });
    }

    /**
     * Sizes the GL storage of this texture id to the image, then uploads it at mip level 0, offset
     * 0,0.
     */
    private void upload(NativeImage imageIn) {
        TextureUtil.prepareImage(this.getId(), imageIn.getWidth(), imageIn.getHeight());
        // GIF frames stay open for the next cycle; close() frees them. A still image is freed once uploaded.
        imageIn.upload(0, 0, 0, !this.isGif());
    }

    /**
     * Only stores its arguments; nothing is read or fetched until load() is called.
     */
    public DownloadingTextureExtended(@Nullable File cacheFileIn, String imageUrlIn,
                                      ResourceLocation textureResourceLocation,
                                      @Nullable Runnable processTaskIn,
                                      MyPictureFrameBlockEntity frame) {
        super(textureResourceLocation);
        this.cacheFile  = cacheFileIn;
        this.imageUrl   = imageUrlIn;
        this.processTask = processTaskIn;
        this.frame      = frame;
    }

    /**
     * Only starts work while future is null. On a cache hit of a still image future stays null, so
     * a repeated call reads the file again.
     */
    public void load(@NotNull ResourceManager manager) throws IOException {
        if (this.future == null) {
            NativeImage nativeimage = null;
            boolean cachedGif = false;

            // The cache is tried first; any read failure is logged and falls through to a fresh
            // fetch below.
            if (this.cacheFile != null && this.cacheFile.isFile()) {
                LOGGER.debug("[My Picture Frame] Cargando textura desde cache local ({})", this.cacheFile);
                try (FileInputStream stream = new FileInputStream(this.cacheFile)) {
                    nativeimage = this.loadTexture(stream);
                    // A GIF gives null without an error: its frames are decoded on their own thread.
                    cachedGif = nativeimage == null && !this.error;
                } catch (Exception e) {
                    LOGGER.error("[My Picture Frame] Error al leer archivo en cache, reintentando descarga", e);
                }
            }

            // A still image from the cache is uploaded directly, and future stays null.
            if (nativeimage != null) {
                this.setImage(nativeimage);
            } else if (cachedGif) {
                // The cached GIF is a hit too; the completed future marks the load as started, so
                // neither a download nor a second frame thread follows.
                this.future = CompletableFuture.completedFuture(null);
            } else if (imageUrl.startsWith(LocalImageConstants.PREFIX)) {
                // "mpf-local://" references are requested from the server instead of
                // being fetched over HTTP.
                this.future = fetchLocalRelay();
            } else {
                //  descarga en el Util background executor
                this.future = CompletableFuture.runAsync(() -> {
                    HttpURLConnection httpurlconnection = null;
                    LOGGER.debug("[My Picture Frame] Descargando textura desde {} a {}", imageUrl, cacheFile);

                    try {
                        // The connection goes through the proxy the game is configured with.
                        httpurlconnection = (HttpURLConnection) (new URL(imageUrl))
                                .openConnection(Minecraft.getInstance().getProxy());

                        // Timeouts finitos para no dejar workers bloqueados
                        httpurlconnection.setDoInput(true);
                        httpurlconnection.setDoOutput(false);
                        // It allows 10 s to connect and 15 s for each read, and either timeout
                        // throws into the catch below.
                        httpurlconnection.setConnectTimeout(10_000);
                        httpurlconnection.setReadTimeout(15_000);
                        httpurlconnection.setInstanceFollowRedirects(true);
                        httpurlconnection.setRequestProperty("User-Agent", USER_AGENT);
                        httpurlconnection.setRequestProperty("Accept", "image/*,*/*;q=0.8");

                        httpurlconnection.connect();

                        // Tamaño declarado (si existe) lo usamos como primera barrera
                        long declaredLength = httpurlconnection.getContentLengthLong();
                        if (declaredLength > MAX_IMAGE_BYTES) {
                            throw new IOException("Image too large (" + declaredLength + " bytes, max " + MAX_IMAGE_BYTES + ")");
                        }

                        // Any 2xx status counts as success: 200 or 204 pass, while 304 or 404
                        // throw.
                        if (httpurlconnection.getResponseCode() / 100 == 2) {
                            try (InputStream inputStream = httpurlconnection.getInputStream()) {
                                // The body is read here, up to one byte past the cap, so that a
                                // body without a declared length is capped too and the queued
                                // task decodes bytes that outlive this connection.
                                byte[] body = inputStream.readNBytes((int) MAX_IMAGE_BYTES + 1);
                                // With a cap of 26214400 bytes, a body of exactly that size is
                                // accepted, and 26214401 bytes read means the limit was passed.
                                if (body.length > MAX_IMAGE_BYTES) {
                                    throw new IOException("Image too large (more than " + MAX_IMAGE_BYTES + " bytes)");
                                }
                                // With a cache file the body is saved to disk too; either way it
                                // is decoded from the bytes in memory.
                                if (cacheFile != null) {
                                    LOGGER.debug("[My Picture Frame] Guardando en cache de disco {}", cacheFile);
                                    FileUtils.writeByteArrayToFile(cacheFile, body);
                                }
                                // Decoding is only queued here, so this task returns before the
                                // image exists; error and loaded are set later by the queued task.
                                addLoadTextureTask(new ByteArrayInputStream(body));
                            }
                            return;
                        } else {
                            throw new IOException("Server returned status code: " + httpurlconnection.getResponseCode());
                        }
                    } catch (Exception exception) {
                        // Timeouts, oversized bodies, bad URLs and non-2xx statuses all end here.
                        LOGGER.error("[My Picture Frame] No se pudo descargar la textura", exception);
                        // Fallback a cache local si la descarga falla
                        if (cacheFile != null && cacheFile.isFile()) {
                            LOGGER.info("[My Picture Frame] Intentando recuperar desde cache local tras fallo de red...");
                            // The cached copy is decoded on this background thread, unlike the
                            // normal path, which decodes on the client thread.
                            try (FileInputStream stream = new FileInputStream(cacheFile)) {
                                NativeImage backupImg = this.loadTexture(stream);
                                if (backupImg != null) {
                                    this.setImage(backupImg);
                                    return;
                                }
                            } catch (Exception ex) {
                                LOGGER.error("[My Picture Frame] Fallo al recuperar de cache local", ex);
                            }
                        }
                        // Reached when there is no usable cached still image to fall back on.
                        this.error = true;
                    } finally {
                        // Runs on every exit, including the early returns, so the connection is
                        // always released.
                        if (httpurlconnection != null) {
                            httpurlconnection.disconnect();
                        }
                    }
                }, Util.backgroundExecutor());
            }
        }
    }

    /**
     * Requests the "mpf-local://" image from the server. The received bytes are
     * handled on the background executor; the decode is re-dispatched onto the
     * client thread the same way the HTTP path does it.
     */
    private CompletableFuture<Void> fetchLocalRelay() {
        // Both parts of the parsed reference are passed on to requestImage. A null result is
        // reported as an error, with an already completed future, so load() does not start another
        // attempt.
        String[] ref = LocalImageConstants.parseRef(imageUrl);
        if (ref == null) {
            this.error = true;
            return CompletableFuture.completedFuture(null);
        }
        // The handler runs on the background executor once the server's bytes arrive.
        return LocalImageClientTransfer.requestImage(ref[0], ref[1]).thenAcceptAsync(bytes -> {
            // If the texture was closed while waiting, the bytes are dropped without caching or
            // decoding.
            if (closed) return;

            if (bytes == null) {
                LOGGER.error("[My Picture Frame] No se pudo obtener la imagen local compartida por el servidor ({})", imageUrl);
                this.error = true;
                return;
            }

            // A failure to cache is only logged, and decoding still goes ahead from memory.
            if (cacheFile != null) {
                try {
                    FileUtils.writeByteArrayToFile(cacheFile, bytes);
                } catch (IOException e) {
                    LOGGER.error("[My Picture Frame] Error guardando imagen local relayada en cache", e);
                }
            }

            addLoadTextureTask(new ByteArrayInputStream(bytes));
        }, Util.backgroundExecutor()).exceptionally(ex -> {
            // Reached when the request fails or the handler above throws. Returning null still
            // completes the future that load() stored.
            LOGGER.error("[My Picture Frame] Error al procesar imagen local relayada", ex);
            this.error = true;
            return null;
        });
    }

    /**
     * Queues decoding on the client thread and closes the stream afterwards. A still image then
     * goes to setImage, while a GIF (null result) carries on in its own thread.
     */
    private void addLoadTextureTask(InputStream inputStream) {
        Minecraft.getInstance().execute(() -> {
            try (InputStream toClose = inputStream) {
                NativeImage image = this.loadTexture(toClose);
                if (image != null) {
                    this.setImage(image);
                }
            } catch (Exception e) {
                LOGGER.error("[My Picture Frame] Error en tarea de carga de textura", e);
                // Only exceptions that loadTexture does not catch itself reach this point, because
                // it handles IOException on its own.
                this.error = true;
            }
        });
    }

    /**
     * Reads the whole stream and detects the format. A still image is decoded here and returned.
     * For a GIF, a thread is started that fills nativeFrames, and the method returns null. Width,
     * height, loaded and error are set as side effects, and null is also returned when decoding
     * fails.
     */
    @Nullable
    private NativeImage loadTexture(InputStream inputStreamIn) {
        NativeImage nativeimage = null;
        try {
            // The bytes are held in memory so that readType and each decoder can read them from
            // the start.
            byte[] data = IOUtils.toByteArray(inputStreamIn);
            String type = readType(data);

            if (type.equalsIgnoreCase("gif")) {
                // Decoding every frame can be slow, so it runs off the calling thread and the
                // method returns right away.
                new Thread(() -> {
                    if (closed) return;
                    try {
                        GifDecoder gifDecoder = new GifDecoder();
                        int status = gifDecoder.read(new ByteArrayInputStream(data));
                        if (closed) return;
                        if (status == GifDecoder.STATUS_OK) {
                            // Fresh lists are published before any frame is added. isGif() stays
                            // false until the first frame is in, so tick() idles until then.
                            this.framesBytes = new ArrayList<>();
                            this.nativeFrames = new ArrayList<>();

                            File cacheDir = ClientHelper.INSTANCE.getCacheDir();
                            // The frame cache is keyed by the 40-character SHA-1 hex of the url,
                            // so block entities with the same url share one .pgc file.
                            final String urlHash = DigestUtils.sha1Hex(this.frame.url);
                            File pgcFile = new File(cacheDir, urlHash + ".pgc");

                            // Even on this path the GIF has already been decoded above; only the
                            // per-frame PNG encoding is skipped.
                            if (pgcFile.isFile()) {
                                try {
                                    LOGGER.debug("[My Picture Frame] Cargando PGC de cache de disco ({})", pgcFile);
                                    try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(pgcFile))) {
                                        // This expects the list written at the end of this thread.
                                        // Other content fails at this cast or at the byte[] loop
                                        // below, and either failure lands in the regenerating
                                        // catch.
                                        this.framesBytes = (ArrayList<byte[]>) ois.readObject();
                                    }
                                    for (byte[] frameData : this.framesBytes) {
                                        NativeImage natImg = NativeImage.read(new ByteArrayInputStream(frameData));
                                        synchronized (this) {
                                            // close() frees the frames under the same lock; a frame
                                            // read after it is freed here and the thread stops.
                                            if (closed) {
                                                natImg.close();
                                                return;
                                            }
                                            this.nativeFrames.add(natImg);
                                        }
                                    }
                                    if (!this.nativeFrames.isEmpty()) {
                                        this.imageWidth = nativeFrames.get(0).getWidth();
                                        this.imageHeight = nativeFrames.get(0).getHeight();
                                    }
                                    // Returning here skips rewriting the frame cache.
                                    this.loaded = true;
                                    return;
                                } catch (Exception e) {
                                    LOGGER.error("[My Picture Frame] Error al cargar PGC, regenerando", e);
                                    // Frees the frames read so far and leaves both lists empty, so
                                    // regeneration below starts from scratch.
                                    synchronized (this) {
                                        if (closed) return;
                                        this.nativeFrames.forEach(NativeImage::close);
                                        this.nativeFrames.clear();
                                        this.framesBytes.clear();
                                    }
                                }
                            }

                            // Each frame is encoded as PNG so that NativeImage.read can decode it,
                            // as in the still-image fallback below, and the PNG bytes are kept for
                            // the cache file.
                            for (int i = 0; i < gifDecoder.getFrameCount(); i++) {
                                try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
                                    ImageIO.write(gifDecoder.getFrame(i), "png", stream);
                                    stream.flush();
                                    byte[] pngBytes = stream.toByteArray();
                                    NativeImage natImg = NativeImage.read(new ByteArrayInputStream(pngBytes));
                                    synchronized (this) {
                                        // As above: close() may have freed the frames already.
                                        if (closed) {
                                            natImg.close();
                                            return;
                                        }
                                        this.framesBytes.add(pngBytes);
                                        this.nativeFrames.add(natImg);
                                    }
                                } catch (Exception e) {
                                    // A frame that fails is skipped and error is set, but the
                                    // remaining frames are still added.
                                    LOGGER.warn("[My Picture Frame] Error al parsear fotograma del GIF", e);
                                    this.error = true;
                                }
                            }

                            if (!this.nativeFrames.isEmpty()) {
                                this.imageWidth = nativeFrames.get(0).getWidth();
                                this.imageHeight = nativeFrames.get(0).getHeight();
                            }

                            try {
                                LOGGER.debug("[My Picture Frame] Guardando PGC a cache ({})", pgcFile);
                                // Creates the cache directory before the file is written.
                                pgcFile.getParentFile().mkdirs();
                                try (ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(pgcFile))) {
                                    // Under the lock of close(), so that the list close() empties
                                    // is never saved.
                                    synchronized (this) {
                                        // The stream header is already written, so returning here
                                        // leaves a file with no list in it. A later load then
                                        // fails to read a list and regenerates.
                                        if (closed) return;
                                        stream.writeObject(this.framesBytes);
                                    }
                                }
                                // loaded is set only after the frame list has been saved.
                                this.loaded = true;
                            } catch (Exception e) {
                                LOGGER.error("[My Picture Frame] Error al guardar PGC", e);
                                this.error = true;
                            }

                        } else {
                            LOGGER.error("[My Picture Frame] Fallo al leer el GIF. Codigo de estado: {}", status);
                            this.error = true;
                        }
                    } catch (Exception e) {
                        LOGGER.error("[My Picture Frame] Error critico procesando GIF", e);
                        this.error = true;
                    }
                }).start();

            } else {
                // PNG/JPG/WebP/TGA… 
                try {
                    // NativeImage is tried first, and any failure leaves null so that the ImageIO
                    // route below is used.
                    nativeimage = NativeImage.read(new ByteArrayInputStream(data));
                } catch (Exception e) {
                    nativeimage = null;
                }

                // Formats NativeImage cannot read are decoded by ImageIO and re-encoded to PNG for
                // NativeImage.
                if (nativeimage == null) {
                    try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(data));

                        if (decoded == null) {
                            // type is empty when no ImageIO reader recognized the data, and then
                            // the message names no format. The throw ends in the outer catch.
                            throw new IOException("Unsupported or unrecognized image format" +
                                    (type.isEmpty() ? "" : " (" + type + ")"));
                        }

                        ImageIO.write(decoded, "png", baos);
                        nativeimage = NativeImage.read(new ByteArrayInputStream(baos.toByteArray()));
                    }
                }

                if (nativeimage != null) {
                    this.imageWidth  = nativeimage.getWidth();
                    this.imageHeight = nativeimage.getHeight();
                }
                // Reached only if no IOException was thrown above.
                this.loaded = true;
            }
        } catch (IOException e) {
            // Only IOException is caught here; other exceptions go to the caller, and every caller
            // in this class catches Exception.
            LOGGER.warn("[My Picture Frame] Error cargando la imagen", e);
            this.error = true;
        }

        return nativeimage;
    }

    // --- Detección de tipo ---

    private static String readType(byte[] input) throws IOException {
        // A ByteArrayInputStream supports mark and reset, which the other overload uses.
        try (ByteArrayInputStream stream = new ByteArrayInputStream(input)) {
            return readType(stream);
        }
    }

    private static String readType(InputStream input) throws IOException {
        // Returns the format name of the first ImageIO reader that matches the stream, or "" if
        // none matches. For formats other than GIF it also tries to read the first image and only
        // logs a failure. The mark and reset return the stream to its start for the caller.
        input.mark(1024); 
        try (ImageInputStream stream = ImageIO.createImageInputStream(input)) {
            Iterator<ImageReader> imageReaders = ImageIO.getImageReaders(stream);
            if (!imageReaders.hasNext()) return "";

            // Only the first matching reader decides the type.
            ImageReader reader = imageReaders.next();
            String formatName = reader.getFormatName();

            // A GIF returns before the trial decode, because GifDecoder decodes it later.
            if (formatName.equalsIgnoreCase("gif")) {
                input.reset();
                return "gif";
            }

            // Intenta decodificar la primera imagen; los errores solo se registran
            ImageReadParam param = reader.getDefaultReadParam();
            reader.setInput(stream, true, true);
            try {
                // The result is discarded: this read only brings a decode error into the log, and
                // the type is returned regardless.
                reader.read(0, param);
            } catch (IOException e) {
                LOGGER.error("[My Picture Frame] Error leyendo cabecera de formato", e);
            } finally {
                // Frees the reader's resources whether or not the read succeeded.
                reader.dispose();
            }

            input.reset();
            return formatName;
        }
    }

    /**
     * True only once the GIF thread has added at least one frame and before close(). A still
     * image, or a GIF that has not decoded yet, gives false.
     */
    public boolean isGif() {
        return this.nativeFrames != null && !this.nativeFrames.isEmpty();
    }

    /**
     * Meant to be called once per game tick. Ticks are counted until the delay is exceeded; then
     * the current frame is uploaded and the index moves on, wrapping after the last frame.
     */
    public void tick() {
        if (!this.isGif()) return;

        // Worked numbers: speed 0.5 gives |10-20| = 10, and since the check is strictly greater, a
        // frame changes every 12 ticks. Speed 1 gives 0, so a frame changes every 2 ticks. Speed
        // 1.5 also gives 10, because abs makes the delay symmetric around 1.
        float ticksPerFrame = Math.abs(this.frame.speed * 20f - 20f);

        if (this.delayTimer > ticksPerFrame) {
            this.delayTimer = 0;
            try {
                // Any failure here, such as a bad index, is caught below and only sets error.
                NativeImage nextFrame = this.nativeFrames.get(this.frameIndex);
                this.setImage(nextFrame);

                if (this.frameIndex == this.nativeFrames.size() - 1) {
                    this.frameIndex = 0;
                } else {
                    this.frameIndex++;
                }
            } catch (Exception e) {
                LOGGER.error("[My Picture Frame] Error al cambiar frame del GIF", e);
                this.error = true; 
            }
        } else if (loaded) {
            // Counting waits for loaded, so no frame is shown while the GIF thread is still adding
            // frames.
            this.delayTimer++;
        }
    }

    /**
     * This method is synchronized on the same lock the GIF thread holds while it adds frames or
     * saves the list. Each frame is therefore either in the list when it is freed here, or freed
     * by that thread once it sees closed.
     */
    @Override
    public synchronized void close() {
        // Releases the GL texture id first.
        super.close();
        this.closed = true;
        if (this.future != null) {
            // On a CompletableFuture, cancel does not interrupt a task that is already running; it
            // only completes the future as cancelled.
            this.future.cancel(true);
        }
        if (this.nativeFrames != null) {
            for (NativeImage img : this.nativeFrames) {
                // Frames are released here and the list is set to null, so isGif() turns false and
                // tick() stops. The GIF thread adds frames under this same lock.
                if (img != null) img.close();
            }
            this.nativeFrames.clear();
            // Setting the list to null makes isGif() false, so tick() stops.
            this.nativeFrames = null;
        }
        if (this.framesBytes != null) {
            this.framesBytes.clear();
            this.framesBytes = null;
        }
    }
}
