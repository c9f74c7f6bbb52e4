/*
 * Tests PassLayout. fit sizes the battle pass track and info area for a screen, focus picks which
 * reward the info area shows, and state gives that reward's status label. The helpers build Track,
 * Line and Level values with only the fields these tests vary; everything else stays fixed.
 */
package ru.lorlerel.launcherguard.menu;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import ru.lorlerel.launcherguard.menu.PassLayout.Focus;
import ru.lorlerel.launcherguard.menu.PassLayout.Size;
import ru.lorlerel.launcherguard.menu.YPassTrack.Level;
import ru.lorlerel.launcherguard.menu.YPassTrack.Line;
import ru.lorlerel.launcherguard.menu.YPassTrack.Track;

class PassLayoutTest {

    /**
     * Only the premium flag and the level list change between tests.
     */
    static Track track(boolean premium, Level... levels) {
        return new Track("", 1, 0, -1, true, 0, 0, 0, -1, 10, premium, 0, List.of(levels), "");
    }

    static Line line(String title, boolean claimed) {
        return new Line(List.of(title), "item", "", claimed);
    }

    static Level lv(int n, boolean reached, Line free, Line premium) {
        return new Level(n, 0, reached, free, premium);
    }

    @Test
    void fitMatchesDocumentedExample() {
        // The whole Size is compared at once for an 854 by 480 screen with 40 and 10 as the last
        // two arguments.
        assertEquals(new Size(107, 72, 96, 180, true, 313, 157), PassLayout.fit(854, 480, 40, 10));
    }

    @Test
    void infoPrefIsRaisedToMinimumAndCappedBySpace() {
        // In all three rows the last two fields add up to 470 and the sixth minus the first stays
        // 206, so only the split moves. A preference of 10 is raised to 151, and 500 is capped at
        // 224.
        assertEquals(new Size(52, 72, 96, 180, true, 258, 212), PassLayout.fit(854, 480, 40, 10, 200));
        assertEquals(new Size(113, 72, 96, 180, true, 319, 151), PassLayout.fit(854, 480, 40, 10, 10));
        assertEquals(new Size(40, 72, 96, 180, true, 246, 224), PassLayout.fit(854, 480, 40, 10, 500));
    }

    @Test
    void tileScaleIsCappedOnLargeScreens() {
        // On a 3000 by 2000 screen the tile values grow only to 75, 100 and 186.
        assertEquals(new Size(849, 75, 100, 186, true, 1061, 939), PassLayout.fit(3000, 2000, 0, 0));
    }

    @Test
    void narrowScreenHidesInfoAndKeepsBaseTile() {
        // The last two fields add to 290, the height minus the final argument, as in the rows
        // above.
        assertEquals(new Size(94, 30, 40, 96, false, 216, 74), PassLayout.fit(400, 300, 20, 10));
        // a block taller than the screen starts at topY instead of above it
        assertEquals(10, PassLayout.fit(300, 100, 10, 10).top());
    }

    @Test
    void infoNeedsMinimumRowsBelowTrack() {
        // At height 200 there isn't room for the info area below the track; at height 220 there
        // is.
        assertEquals(new Size(39, 30, 40, 96, false, 161, 29), PassLayout.fit(600, 200, 10, 10));
        assertEquals(new Size(10, 30, 40, 96, true, 132, 78), PassLayout.fit(600, 220, 10, 10));
    }

    @Test
    void focusPicksLowestReachedUnclaimedFreeBeforePremium() {
        // l1 has its free reward claimed but its premium one open, and l2 has an open free reward.
        Line p1 = line("p1", false);
        Level l1 = lv(1, true, line("f1", true), p1), l2 = lv(2, true, line("f2", false), null);
        // The lowest level with an open reached reward wins, even when that reward is premium.
        assertEquals(new Focus(l1, p1, "premium"), PassLayout.focus(track(true, l1, l2)));
        Level both = lv(1, true, line("f3", false), line("p3", false));
        // Within one level the free reward is chosen before the premium one.
        assertEquals(new Focus(both, both.free(), "free"), PassLayout.focus(track(true, both)));
    }

    @Test
    void withoutPremiumFocusFallsToFirstUnreachedLevel() {
        Line p2 = line("p2", false);
        // Without a premium pass, l1's premium reward is skipped, and the first unreached level's
        // reward is chosen over the later free one on l3.
        Level l1 = lv(1, true, null, line("p1", false)), l2 = lv(2, false, null, p2),
                l3 = lv(3, false, line("f3", false), null);
        assertEquals(new Focus(l2, p2, "premium"), PassLayout.focus(track(false, l1, l2, l3)));
        Level l4 = lv(4, false, line("f4", false), line("p4", false));
        // On an unreached level with both rewards, free is still chosen first.
        assertEquals(new Focus(l4, l4.free(), "free"), PassLayout.focus(track(false, l4)));
    }

    @Test
    void focusIsNullWhenNothingFits() {
        // Every reached reward is claimed and the unreached level has none, so there is nothing to
        // focus.
        assertNull(PassLayout.focus(track(true, lv(1, true, line("a", true), line("b", true)),
                lv(2, false, null, null))));
    }

    @Test
    void stateReadsClaimedThenLockedPremiumThenLevelThenClaimable() {
        // Each assert covers one step in the order the method name gives: claimed, locked premium,
        // level not reached, claimable.
        Track noPass = track(false), pass = track(true);
        Level unreached = lv(7, false, null, null), reached = lv(7, true, null, null);
        Line claimed = line("a", true), open = line("b", false);
        String soon = "\u043e\u0442\u043a\u0440\u043e\u0435\u0442\u0441\u044f \u043d\u0430 7 \u0443\u0440.";
        assertEquals("\u043f\u043e\u043b\u0443\u0447\u0435\u043d\u043e",
                PassLayout.state(noPass, unreached, claimed, "premium"));
        assertEquals("\u043d\u0443\u0436\u0435\u043d Premium", PassLayout.state(noPass, unreached, open, "premium"));
        assertEquals(soon, PassLayout.state(pass, unreached, open, "premium"));
        assertEquals(soon, PassLayout.state(noPass, unreached, open, "free"));
        assertEquals("\u043d\u0430\u0436\u043c\u0438, \u0447\u0442\u043e\u0431\u044b \u0437\u0430\u0431\u0440\u0430\u0442\u044c",
                PassLayout.state(noPass, reached, open, "free"));
    }
}
