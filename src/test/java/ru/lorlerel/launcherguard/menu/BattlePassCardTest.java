/*
 * Checks BattlePassCard's text helpers: timer turns an end time in epoch millis and a server clock
 * offset into a countdown label, and fit trims text to a pixel width, ending it with an ellipsis.
 */
package ru.lorlerel.launcherguard.menu;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.gui.Font;
import org.junit.jupiter.api.Test;

/** Times carry a 30 s margin so a slow run cannot shift the shown minute. */
class BattlePassCardTest {

    @Test
    void timerShowsDaysHoursOrUnderAnHour() {
        long now = System.currentTimeMillis();
        // 90,000,000 ms is 25 hours, and past a day only whole days are shown.
        assertEquals("1 дн", BattlePassCard.timer(now + 90_000_000L, 0));
        // 5,430,000 ms is 1 h 30 min plus the 30 s margin, shown as hours and minutes.
        assertEquals("1 ч 30 мин", BattlePassCard.timer(now + 5_430_000L, 0));
        // 1,800,000 ms is half an hour, under the one-hour label.
        assertEquals("< 1 ч", BattlePassCard.timer(now + 1_800_000L, 0));
    }

    @Test
    void timerIsBlankWithoutEndAndFinishedAfterIt() {
        // An end of -1 means no end is known, so the label is empty.
        assertEquals("", BattlePassCard.timer(-1, 0));
        assertEquals("завершён", BattlePassCard.timer(System.currentTimeMillis() - 1000, 0));
    }

    @Test
    void timerCountsAgainstServerClock() {
        long now = System.currentTimeMillis();
        // An offset of +3,600,000 puts the server clock an hour ahead, so an end 30 minutes away
        // has already passed.
        assertEquals("завершён", BattlePassCard.timer(now + 1_800_000L, 3_600_000L));
        // An offset of -7,230,000 puts the server clock 2 h 0 min 30 s behind, so an end at now is
        // about two hours away.
        assertEquals("2 ч 0 мин", BattlePassCard.timer(now, -7_230_000L));
    }

    @Test
    void fitKeepsFittingTextAndTrimsWithEllipsis() {
        Font f = new Font();
        assertEquals("abc", BattlePassCard.fit(f, "abc", 18));
        assertEquals("ab…", BattlePassCard.fit(f, "ab cdef", 24));
        // When nothing fits, the ellipsis alone is returned, not an empty string.
        assertEquals("…", BattlePassCard.fit(f, "abcdef", 3));
    }
}
