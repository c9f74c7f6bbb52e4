/*
 * Tests IconMath. resolve turns an icon reference from site data into a full URL, but only for a
 * rooted path or for an absolute URL with the site's scheme, host and port; any other shape gives
 * null. downscale shrinks a pixel array to fit a maximum side, keeps the aspect ratio and averages
 * colour by alpha.
 */
package ru.lorlerel.launcherguard.menu;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class IconMathTest {

    static final String SITE = "https://site.example";

    @Test
    void relativePathJoinsSiteWithOneSlash() {
        // A trailing slash on the site and a leading slash on the path are merged into one.
        assertEquals("https://site.example/i/a.png", IconMath.resolve(SITE + "/", "/i/a.png"));
        assertEquals("https://site.example/i/a.png", IconMath.resolve(SITE, "/i/a.png"));
    }

    @Test
    void absoluteUrlMustShareSchemeHostAndPort() {
        // Host case and an explicit default port 443 don't matter, and the URL comes back as
        // given.
        assertEquals("https://SITE.example:443/x.png", IconMath.resolve(SITE, "https://SITE.example:443/x.png"));
        // Port 80 on the site equals no port on an http URL.
        assertEquals("http://site.example/x", IconMath.resolve("http://site.example:80", "http://site.example/x"));
        // These differ in host, scheme and port in turn.
        for (String bad : new String[] {"https://evil.example/x", "http://site.example/x",
                "https://site.example:8443/x"}) {
            assertNull(IconMath.resolve(SITE, bad), bad);
        }
    }

    @Test
    void otherShapesAreRejected() {
        assertNull(IconMath.resolve(null, "/a.png"));
        assertNull(IconMath.resolve(SITE, null));
        // Blank, protocol-relative, bare relative, another scheme and an unescaped space are all
        // refused.
        for (String bad : new String[] {"  ", "//evil.example/x", "x.png", "ftp://site.example/x", "/a b.png"}) {
            assertNull(IconMath.resolve(SITE, bad), bad);
        }
    }

    @Test
    void smallImageIsReturnedAsCopy() {
        int[] src = {1, 2, 3, 4};
        IconMath.Scaled s = IconMath.downscale(src, 2, 2, 2);
        assertArrayEquals(src, s.pixels());
        // An image already within the limit still comes back in a new array, so callers can't
        // alter the source through it.
        assertNotSame(src, s.pixels());
        assertEquals(2, s.width());
        assertEquals(2, s.height());
    }

    @Test
    void largeImageFitsMaxKeepingAspect() {
        // 64 by 32 with a limit of 16 scales by 4 to 16 by 8.
        IconMath.Scaled s = IconMath.downscale(new int[64 * 32], 64, 32, 16);
        assertEquals(16, s.width());
        assertEquals(8, s.height());
        // A one-pixel-high line keeps a height of 1 while its width drops to 10.
        IconMath.Scaled line = IconMath.downscale(new int[100], 100, 1, 10);
        assertEquals(10, line.width());
        assertEquals(1, line.height());
    }

    @Test
    void blocksAverageColourWeightedByAlpha() {
        int red = 0xFFFF0000, clearBlue = 0x000000FF, clearWhite = 0x00FFFFFF;
        // 4 by 2 into a limit of 2 gives two 2 by 2 blocks.
        IconMath.Scaled s = IconMath.downscale(new int[] {red, clearBlue, clearWhite, clearWhite,
                red, clearBlue, clearWhite, clearWhite}, 4, 2, 2);
        // Left block: alpha averages (255 + 0 + 255 + 0) / 4 = 127.5, rounded to 0x80, and colour
        // is weighted by alpha, so the transparent blue adds nothing and red stays. The right
        // block is fully transparent and gives 0.
        assertArrayEquals(new int[] {0x80FF0000, 0}, s.pixels());
    }

    @Test
    void unevenBlocksCoverEveryPixelAndRoundToNearest() {
        // Three pixels into two: the first block holds pixel 0 alone, the second pixels 1 and 2,
        // whose blue (0 + 1) / 2 = 0.5 rounds up to 1.
        IconMath.Scaled s = IconMath.downscale(new int[] {0xFF0000AA, 0xFF000000, 0xFF000001}, 3, 1, 2);
        assertArrayEquals(new int[] {0xFF0000AA, 0xFF000001}, s.pixels());
    }
}
