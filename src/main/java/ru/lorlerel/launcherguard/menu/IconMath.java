/*
 * Checks icon addresses against the site and shrinks ARGB images, with no I/O and no shared state.
 * resolve accepts either a relative path or an absolute http(s) URL, and returns the full address
 * only when its scheme, host and effective port match the site base. The lower and port helpers
 * make that comparison case-insensitive and fill in default ports. downscale fits an image into a
 * square box, averaging each source block with alpha weighting.
 */
package ru.lorlerel.launcherguard.menu;

import java.net.URI;
import java.util.Locale;

/**
 * Чистая математика иконок без ввода-вывода: проверка адреса и уменьшение картинки.
 */
final class IconMath {
    /** Уменьшенная картинка: пиксели ARGB и размеры. */
    record Scaled(int[] pixels, int width, int height) {
    }

    private IconMath() {
    }

    /**
     * Полный адрес иконки. Относительный путь приклеивается к {@code site};
     * абсолютный http(s)-адрес принимается, только если схема, хост и порт
     * совпадают с сайтом. Иначе — {@code null}.
     */
    static String resolve(String site, String url) {
        if (site == null || url == null || url.isBlank()) {
            return null;
        }
        String base = site.endsWith("/") ? site.substring(0, site.length() - 1) : site;
        String full;
        // A "//" prefix is a protocol-relative address that could name another host, so it is
        // rejected here.
        if (url.startsWith("/") && !url.startsWith("//")) {
            full = base + url;
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            full = url;
        } else {
            return null;
        }
        try {
            URI target = new URI(full);
            URI home = new URI(base);
            if (target.getHost() == null || home.getHost() == null
                    || !lower(target.getScheme()).equals(lower(home.getScheme()))
                    || !lower(target.getHost()).equals(lower(home.getHost()))
                    || port(target) != port(home)) {
                return null;
            }
            return target.toString();
        } catch (Exception bad) {
            return null;
        }
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    private static int port(URI u) {
        if (u.getPort() >= 0) {
            return u.getPort();
        }
        return "https".equalsIgnoreCase(u.getScheme()) ? 443 : 80;
    }

    /**
     * Вписывает картинку в {@code max}×{@code max} с сохранением пропорций,
     * усредняя по площади. Цвет усредняется с весом альфы, чтобы прозрачные
     * пиксели не затемняли края; округление — к ближайшему.
     */
    static Scaled downscale(int[] argb, int w, int h, int max) {
        // Images that already fit come back as a copy, so the caller's array is never shared with
        // the result.
        if (w <= max && h <= max) {
            return new Scaled(argb.clone(), w, h);
        }
        // The smaller ratio keeps the aspect. For 64×32 with max 16, k = 0.25, which gives 16×8.
        float k = Math.min(max / (float) w, max / (float) h);
        int nw = Math.max(1, Math.round(w * k));
        int nh = Math.max(1, Math.round(h * k));
        int[] out = new int[nw * nh];
        for (int y = 0; y < nh; y++) {
            // With h = 32 and nh = 8, output row 0 averages source rows 0 to 3.
            int y0 = y * h / nh;
            int y1 = Math.max(y0 + 1, (y + 1) * h / nh);
            for (int x = 0; x < nw; x++) {
                int x0 = x * w / nw;
                int x1 = Math.max(x0 + 1, (x + 1) * w / nw);
                long sa = 0;
                long sr = 0;
                long sg = 0;
                long sb = 0;
                int n = 0;
                for (int yy = y0; yy < y1; yy++) {
                    for (int xx = x0; xx < x1; xx++) {
                        int p = argb[yy * w + xx];
                        // Colour sums are weighted by alpha, so fully transparent pixels add
                        // nothing to the colour.
                        int alpha = p >>> 24;
                        sa += alpha;
                        sr += (p >> 16 & 0xff) * (long) alpha;
                        sg += (p >> 8 & 0xff) * (long) alpha;
                        sb += (p & 0xff) * (long) alpha;
                        n++;
                    }
                }
                if (sa == 0) {
                    out[y * nw + x] = 0;
                } else {
                    // Adding half the divisor rounds to nearest. Alpha is averaged over all n
                    // pixels, while colours are averaged over the alpha sum sa.
                    int alpha = (int) ((sa + n / 2) / n);
                    int r = (int) ((sr + sa / 2) / sa);
                    int g = (int) ((sg + sa / 2) / sa);
                    int b = (int) ((sb + sa / 2) / sa);
                    out[y * nw + x] = alpha << 24 | r << 16 | g << 8 | b;
                }
            }
        }
        return new Scaled(out, nw, nh);
    }
}
