/*
 * Tests CaseReel: build fills a strip of SIZE cells with prizes drawn at random by their percent
 * weight and puts the server's winning cell at WIN_SLOT, and offset gives the eased progress of
 * the spin.
 */
package ru.lorlerel.launcherguard.menu;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

class CaseReelTest {

    /**
     * Only the title and percent vary; the other Cell fields are left blank or zero.
     */
    static YCases.Cell cell(String title, String percent) {
        return new YCases.Cell(title, "", "", 0, "", "", percent, "");
    }

    /** A Random whose every roll is {@code v}. */
    static Random fixed(double v) {
        // Overrides only nextDouble, so any roll build makes through it returns v.
        return new Random() {
            @Override
            public double nextDouble() {
                return v;
            }
        };
    }

    @Test
    void buildsFullStripWithClampedWinnerOnWinSlot() {
        List<YCases.Cell> reel = List.of(cell("a", "50"), cell("b", "30"), cell("c", "20"));
        // A fixed seed keeps the random fill the same on every run.
        List<YCases.Cell> out = CaseReel.build(reel, 1, new Random(7));
        assertEquals(CaseReel.SIZE, out.size());
        assertSame(reel.get(1), out.get(CaseReel.WIN_SLOT));
        // An index past the end is clamped to the last cell, and a negative one to the first.
        assertSame(reel.get(2), CaseReel.build(reel, 99, new Random(7)).get(CaseReel.WIN_SLOT));
        assertSame(reel.get(0), CaseReel.build(reel, -5, new Random(7)).get(CaseReel.WIN_SLOT));
        // An empty reel gives an empty strip, not SIZE cells.
        assertEquals(List.of(), CaseReel.build(List.of(), 0, new Random(7)));
    }

    @Test
    void picksByPercentWeightWithUnparsableAsOne() {
        // "abc" doesn't parse, so it weighs 1, against b's 3; rolls are scaled by the total of 4.
        YCases.Cell a = cell("a", "abc"), b = cell("b", "3");
        // total 4: a roll of 1.0 still lands on a, 1.2 moves on to b
        assertSame(a, CaseReel.build(List.of(a, b), 0, fixed(0.25)).get(0));
        assertSame(b, CaseReel.build(List.of(a, b), 0, fixed(0.3)).get(0));
        // a roll past the total falls back to the last prize
        assertSame(b, CaseReel.build(List.of(a, b), 0, fixed(1.5)).get(0));
    }

    @Test
    void negativeWeightIsRaisedToTiny() {
        // y's weight of -5 is raised to a tiny positive value, so the total stays near 2. A roll
        // of 0.75 scales to 1.5, which passes x's 1 and y's near-zero share and lands on z.
        YCases.Cell x = cell("x", "1"), y = cell("y", "-5"), z = cell("z", "1");
        assertSame(z, CaseReel.build(List.of(x, y, z), 0, fixed(0.75)).get(0));
    }

    @Test
    void offsetEasesOutCubicWithinZeroToOne() {
        // Ease-out cubic is 1 − (1 − t)³: at t = 0.5 that is 1 − 0.125 = 0.875.
        assertEquals(0.875f, CaseReel.offset(0.5f), 1e-6f);
        assertEquals(0f, CaseReel.offset(0f));
        assertEquals(1f, CaseReel.offset(1f));
        // Inputs outside 0 to 1 are clamped before easing.
        assertEquals(0f, CaseReel.offset(-2f));
        assertEquals(1f, CaseReel.offset(3f));
    }
}
