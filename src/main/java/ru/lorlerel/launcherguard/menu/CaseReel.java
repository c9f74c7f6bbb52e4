package ru.lorlerel.launcherguard.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Барабан открытия кейса: полоса плиток, которая прокручивается с замедлением
 * и останавливается на выигрышной ячейке.
 */
final class CaseReel {
    /** Плиток на полосе. */
    static final int SIZE = 60;
    /** Позиция выигрышной плитки на полосе. */
    static final int WIN_SLOT = 50;
    /** Длительность прокрутки в миллисекундах. */
    static final long DURATION_MS = 4500L;

    private CaseReel() {
    }

    /**
     * Заполняет полосу {@link #SIZE} плиток случайными призами (взвешенно, по
     * полю {@code percent} ячейки; нечисловой вес считается за 1) и кладёт на
     * {@link #WIN_SLOT} выигрыш с индексом {@code winIndex}. Пустой {@code reel}
     * даёт пустой список.
     */
    static List<YCases.Cell> build(List<YCases.Cell> reel, int winIndex, Random rnd) {
        List<YCases.Cell> out = new ArrayList<>(SIZE);
        if (reel.isEmpty()) {
            return out;
        }
        double[] weights = new double[reel.size()];
        double total = 0;
        for (int i = 0; i < reel.size(); i++) {
            double w;
            try {
                w = Double.parseDouble(reel.get(i).percent());
            } catch (NumberFormatException ignored) {
                w = 1.0;
            }
            // Zero, negative and tiny weights are raised to 0.0001. Such prizes stay rare, and
            // total stays above zero.
            weights[i] = Math.max(0.0001, w);
            total += weights[i];
        }
        for (int i = 0; i < SIZE; i++) {
            if (i == WIN_SLOT) {
                // winIndex is clamped into the list, so any value still puts a real prize on
                // WIN_SLOT.
                out.add(reel.get(Math.max(0, Math.min(reel.size() - 1, winIndex))));
                continue;
            }
            double roll = rnd.nextDouble() * total;
            // Defaulting to the last prize covers rounding that leaves roll slightly above zero
            // after the loop.
            int pick = reel.size() - 1;
            for (int j = 0; j < reel.size(); j++) {
                roll -= weights[j];
                if (roll <= 0) {
                    pick = j;
                    break;
                }
            }
            out.add(reel.get(pick));
        }
        return out;
    }

    /**
     * Кубическое замедление: быстрый старт и плавная остановка. {@code t}
     * ограничивается отрезком [0, 1].
     */
    static float offset(float t) {
        float x = Math.max(0f, Math.min(1f, t));
        float inv = 1f - x;
        // Example: t = 0.5 gives 1 - 0.125 = 0.875, so most of the distance is covered in the
        // first half.
        return 1f - inv * inv * inv;
    }
}
