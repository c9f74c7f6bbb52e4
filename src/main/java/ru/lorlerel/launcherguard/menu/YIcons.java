package ru.lorlerel.launcherguard.menu;

import com.mojang.blaze3d.platform.NativeImage;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads, decodes and caches remote item icons.
 *
 * <p>GUI rule: never block a frame. Each URL is fetched in the background
 * ({@code java.net.http}), decoded, downscaled on the CPU, and uploaded as a
 * {@link DynamicTexture} on the render thread. Until it lands, {@link #draw}
 * returns false so the caller can fall back.
 */
public final class YIcons {

    private YIcons() {
    }

    /**
     * id set means ready. loading means a fetch is running. Otherwise failedAt is when the last
     * attempt failed.
     */
    private record Entry(Identifier id, int width, int height, long failedAt, boolean loading) {
    }

    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();
    private static final AtomicInteger IN_FLIGHT = new AtomicInteger();
    private static final AtomicInteger SEQ = new AtomicInteger();

    static final int MAX_SIDE = 64;
    static final int PARALLEL = 4;
    static final int MAX_BYTES = 4 * 1024 * 1024;
    static final long RETRY_MS = 60_000;

    /**
     * Redirects are not followed; a 3xx status is not 200, so decode rejects it.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(4))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    private static final Logger LOG = LoggerFactory.getLogger("launcherguard/icons");

    /**
     * Draws this icon centred in a {@code size} square if it is already decoded,
     * kicking off a download on first sight. False = caller should fall back.
     */
    public static boolean draw(GuiGraphicsExtractor g, String url, int x, int y, int size) {
        Entry e = ready(url);
        if (e == null) {
            return false;
        }
        // Fits the longer side into size. A 32x16 icon in 24 gives k = 0.75, is drawn 24x12 and
        // sits 6 px down.
        float k = size / (float) Math.max(e.width, e.height);
        float dw = e.width * k;
        float dh = e.height * k;
        g.pose().pushMatrix();
        g.pose().translate(x + (size - dw) / 2f, y + (size - dh) / 2f);
        g.pose().scale(k, k);
        // Blits at native pixel size; the pose scale does the resizing.
        g.blit(RenderPipelines.GUI_TEXTURED, e.id, 0, 0, 0, 0, e.width, e.height, e.width, e.height);
        g.pose().popMatrix();
        return true;
    }

    /** The cached texture, or null after kicking off the one-time background fetch. */
    private static Entry ready(String url) {
        String full = IconMath.resolve(YMenu.SITE, url);
        if (full == null) {
            return null;
        }
        Entry e = CACHE.get(full);
        if (e != null && e.id != null) {
            return e;
        }
        // In-flight URLs are not re-requested; failed ones wait RETRY_MS before another try.
        if (e != null && (e.loading || System.currentTimeMillis() - e.failedAt < RETRY_MS)) {
            return null;
        }
        // At most PARALLEL fetches at once. A turned-away URL caches nothing, so a later frame
        // tries again.
        if (IN_FLIGHT.get() >= PARALLEL) {
            return null;
        }

        // The loading marker goes in before sending, so the next frame does not start a second
        // download of the same URL.
        CACHE.put(full, new Entry(null, 0, 0, 0, true));
        IN_FLIGHT.incrementAndGet();
        HttpRequest req = HttpRequest.newBuilder(URI.create(full))
                .timeout(Duration.ofSeconds(8))
                .GET()
                .build();
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofByteArray())
                .thenApply(resp -> decode(full, resp))
                .whenComplete((scaled, err) -> {
                    // Frees the slot on success and failure alike.
                    IN_FLIGHT.decrementAndGet();
                    if (err != null || scaled == null) {
                        if (err != null) {
                            LOG.debug("icon {} failed: {}", full, err.toString());
                        }
                        CACHE.put(full, new Entry(null, 0, 0, System.currentTimeMillis(), false));
                        return;
                    }
                    // The texture must be created on the client thread, so registration is handed
                    // over to it.
                    Minecraft.getInstance().execute(() -> register(full, scaled));
                });
        return null;
    }

    /** Background thread: decode and downscale to CPU pixels (no GL here). */
    private static IconMath.Scaled decode(String url, HttpResponse<byte[]> resp) {
        byte[] body = resp.body();
        // Non-200, empty, or larger than MAX_BYTES (4 MiB) is treated as a failure.
        if (resp.statusCode() != 200 || body == null || body.length == 0 || body.length > MAX_BYTES) {
            LOG.debug("icon {}: HTTP {}, {} bytes", url, resp.statusCode(), body == null ? 0 : body.length);
            return null;
        }
        // try-with-resources releases the native image memory even when decoding fails.
        try (NativeImage img = NativeImage.read(body)) {
            int w = img.getWidth();
            int h = img.getHeight();
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    px[y * w + x] = img.getPixel(x, y);
                }
            }
            return IconMath.downscale(px, w, h, MAX_SIDE);
        } catch (Exception bad) {
            LOG.debug("icon {} is not a readable PNG: {}", url, bad.toString());
            return null;
        }
    }

    /** Render thread: upload the pixels and make them drawable. */
    private static void register(String url, IconMath.Scaled s) {
        NativeImage img = new NativeImage(s.width(), s.height(), false);
        for (int y = 0; y < s.height(); y++) {
            for (int x = 0; x < s.width(); x++) {
                img.setPixel(x, y, s.pixels()[y * s.width() + x]);
            }
        }
        // A fresh id per upload, so textures for different URLs never collide.
        Identifier id = Identifier.fromNamespaceAndPath("launcherguard", "dyn/icon_" + SEQ.incrementAndGet());
        Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(() -> "yagermine icon " + url, img));
        CACHE.put(url, new Entry(id, s.width(), s.height(), 0, false));
    }
}
