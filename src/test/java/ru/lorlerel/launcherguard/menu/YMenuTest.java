/*
 * Checks YMenu's static helpers: Russian plural choice, word wrapping by pixel width and line
 * limit, and ARGB alpha and blend math.
 */
package ru.lorlerel.launcherguard.menu;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.client.gui.Font;
import org.junit.jupiter.api.Test;

/** The stand-in Font measures 6 px per character. */
class YMenuTest {

    static final Font F = new Font();

    @Test
    void pluralPicksRussianFormByLastDigits() {
        for (int n : new int[] {1, 21, 101}) {
            assertEquals("игрок", YMenu.plural(n, "игрок", "игрока", "игроков"), "n=" + n);
        }
        for (int n : new int[] {2, 4, 22, 24, 102}) {
            assertEquals("игрока", YMenu.plural(n, "игрок", "игрока", "игроков"), "n=" + n);
        }
        // Teens such as 11-14 and 111-114 take the third form, and so do -1 and -2.
        for (int n : new int[] {0, 5, 11, 12, 14, 20, 111, 114, -1, -2}) {
            assertEquals("игроков", YMenu.plural(n, "игрок", "игрока", "игроков"), "n=" + n);
        }
    }

    @Test
    void wrapPacksWordsUpToWidth() {
        // A 30 px line holds five 6 px characters, so "aa bb" fits and "cc" starts the next line;
        // extra spaces collapse and blank text gives no lines.
        assertEquals(List.of("aa bb", "cc"), YMenu.wrap(F, "  aa   bb cc ", 30, 5));
        assertEquals(List.of(), YMenu.wrap(F, "   ", 30, 5));
    }

    @Test
    void wrapCutsWordLongerThanLine() {
        // At three characters per line the long word is cut into chunks on lines of their own, and
        // "x" keeps its own line.
        assertEquals(List.of("x", "abc", "def", "gh"), YMenu.wrap(F, "x abcdefgh", 18, 5));
    }

    @Test
    void wrapEndsLastKeptLineWithEllipsis() {
        // With four characters per line "aa b…" would overflow, so the word that no longer fits
        // gives way to the ellipsis.
        assertEquals(List.of("aa…"), YMenu.wrap(F, "aa b cc", 24, 1));
        assertEquals(List.of("aa b", "cc…"), YMenu.wrap(F, "aa b cc dd", 24, 2));
    }

    @Test
    void cScalesOnlyAlphaByClampedFactor() {
        // 0x80 alpha times 0.5 is 0x40; a factor above 1 acts as 1 and one below 0 as 0, and the
        // RGB bits stay as they were.
        assertEquals(0x40FFFFFF, YMenu.c(0x80FFFFFF, 0.5f));
        assertEquals(0x80123456, YMenu.c(0x80123456, 2f));
        assertEquals(0x00123456, YMenu.c(0xFF123456, -1f));
    }

    @Test
    void mixBlendsEveryChannelWithClampedT() {
        assertEquals(0x80808080, YMenu.mix(0, 0xFFFFFFFF, 0.5f));
        // Channels round to nearest: 255 x 0.75 = 191.25 gives 0xBF and 255 x 0.25 = 63.75 gives
        // 0x40.
        assertEquals(0xBF400000, YMenu.mix(0xFF000000, 0x00FF0000, 0.25f));
        assertEquals(0x11223344, YMenu.mix(0x11223344, 0x55667788, -1f));
        assertEquals(0x55667788, YMenu.mix(0x11223344, 0x55667788, 2f));
    }
}
