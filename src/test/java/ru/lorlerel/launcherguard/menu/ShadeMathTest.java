/*
 * Checks ShadeMath.alpha against a radius scaled to 0 to 1: CORE density from the centre through
 * PLATEAU, a fall over the ramp, and zero from radius 1 outward.
 */
package ru.lorlerel.launcherguard.menu;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ShadeMathTest {

    @Test
    void plateauKeepsCoreDensity() {
        assertEquals(ShadeMath.CORE, ShadeMath.alpha(0f), 1e-6f);
        assertEquals(ShadeMath.CORE, ShadeMath.alpha(ShadeMath.PLATEAU), 1e-6f);
    }

    @Test
    void midRampGivesHalfDensity() {
        assertEquals(0.23f, ShadeMath.alpha(0.61f), 1e-4f);
    }

    @Test
    void zeroFromRadiusOneOutward() {
        assertEquals(0f, ShadeMath.alpha(1f));
        assertEquals(0f, ShadeMath.alpha(1.41f));
    }
}
