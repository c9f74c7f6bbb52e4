/*
 * Draws a custom menu button in one of three looks, eased by a hover value that extractContents
 * advances every frame before painting. The style's draw method paints the body first, then
 * drawLabel paints the label and optional subline on top. Every colour passes through YMenu.c with
 * the same YMenu.fade() value. hover is the weight given to YMenu.mix between idle and hovered
 * colours.
 */
package ru.lorlerel.launcherguard.menu;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Premium button: tech body, corner ticks, hover-fill, animated label.
 */
public class YButton extends Button {

    /**
     * Anything but PRIMARY and GOLD takes the NORMAL draw path and label colour.
     */
    public enum Style { NORMAL, PRIMARY, GOLD }

    private final Style style;
    private final float textScale;
    private Supplier<Component> subline;
    /**
     * Eased hover amount moved toward 0 or 1 each frame; it stays in that range because a step
     * never covers more than the remaining gap.
     */
    private float hover;
    /**
     * Set at construction, so the first frame's step is measured from then and capped like any
     * other.
     */
    private long lastFrame = System.nanoTime();

    public YButton(int x, int y, int w, int h, Component label, Style style, float textScale, Runnable action) {
        // The click handler does nothing when action is null.
        super(x, y, w, h, label, b -> {
            if (action != null) {
                action.run();
            }
        }, DEFAULT_NARRATION);
        this.style = style;
        this.textScale = textScale;
    }

    /** A second, smaller muted line below the label. */
    public YButton subline(Supplier<Component> line) {
        // The supplier is read every frame in drawLabel, so the subline can change without
        // rebuilding the button.
        this.subline = line;
        return this;
    }

    @Override
    public void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        long now = System.nanoTime();
        // Seconds since the last frame, capped at 0.1. At 60 frames per second dt is about 0.0167,
        // so hover covers about 23% of the gap. After a long pause 0.1 times 14 exceeds 1, and
        // hover lands on the target at once.
        float dt = Math.min(0.1f, (now - lastFrame) / 1_000_000_000f);
        lastFrame = now;
        // A disabled button always eases back to 0, even under the mouse or with focus.
        float target = (isActive() && isHoveredOrFocused()) ? 1f : 0f;
        hover += (target - hover) * Math.min(1f, dt * 14f);

        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        float a = YMenu.fade();

        switch (style) {
            case PRIMARY -> drawPrimary(g, x, y, w, h, a);
            case GOLD -> drawGold(g, x, y, w, h, a);
            default -> drawNormal(g, x, y, w, h, a);
        }
        drawLabel(g, x, y, w, h, a);
    }

    private void drawNormal(GuiGraphicsExtractor g, int x, int y, int w, int h, float a) {
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, YMenu.c(0xFF07060F, a));
        int top = YMenu.mix(0xFF221D40, 0xFF2E2468, hover);
        int bot = YMenu.mix(0xFF16122C, 0xFF1D1648, hover);
        g.fillGradient(x, y, x + w, y + h, YMenu.c(top, a), YMenu.c(bot, a));
        g.fill(x, y, x + w, y + 1, YMenu.c(YMenu.mix(0xFF3A3366, 0xFF8B5CF6, hover), a));
        g.outline(x, y, w, h, YMenu.c(YMenu.mix(0xFF2B2549, 0xFF6C3FF5, hover), a));
        // The accent bar grows up to h minus 6 pixels and stays centred. With h 20 and hover 0.5,
        // bar is 7 and spans cy minus 3 to cy plus 4, since bar / 2 and (bar + 1) / 2 split odd
        // heights.
        int bar = Math.round((h - 6) * hover);
        if (bar > 0) {
            int cy = y + h / 2;
            g.fill(x + 2, cy - bar / 2, x + 4, cy + (bar + 1) / 2, YMenu.c(0xFF8B5CF6, a));
        }
        ticks(g, x, y, w, h, YMenu.mix(0xFF4A4380, 0xFFA78BFA, hover), a);
    }

    private void drawPrimary(GuiGraphicsExtractor g, int x, int y, int w, int h, float a) {
        int glow = 0x006C3FF5;
        // Glow strength runs from 0.55 idle to 1 hovered, so the halo alphas 22 and 48 become 12
        // and 26 when idle. The shift binds before the OR, which puts that alpha into the top byte
        // over the glow's RGB.
        float gk = 0.55f + 0.45f * hover;
        g.outline(x - 3, y - 3, w + 6, h + 6, YMenu.c((int) (22 * gk) << 24 | glow, a));
        g.outline(x - 2, y - 2, w + 4, h + 4, YMenu.c((int) (48 * gk) << 24 | glow, a));
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, YMenu.c(0xFF07060F, a));
        int top = YMenu.mix(0xFF1F1658, 0xFF2B1D80, hover);
        int bot = YMenu.mix(0xFF120C35, 0xFF1A1150, hover);
        g.fillGradient(x, y, x + w, y + h, YMenu.c(top, a), YMenu.c(bot, a));
        int edge = YMenu.mix(0xFF5A2BF0, 0xFF8B5CF6, hover);
        g.outline(x, y, w, h, YMenu.c(edge, a));
        g.outline(x + 1, y + 1, w - 2, h - 2, YMenu.c(edge, a));
        g.fill(x + 2, y + 2, x + w - 2, y + 3, YMenu.c(0x40FFFFFF, a));
        ticks(g, x + 1, y + 1, w - 2, h - 2, 0xFFA78BFA, a);
    }

    private void drawGold(GuiGraphicsExtractor g, int x, int y, int w, int h, float a) {
        int glow = 0x00E0A33C;
        // Same scheme with one ring: alpha 44 scaled from 0.45 to 1, giving 19 when idle.
        float gk = 0.45f + 0.55f * hover;
        g.outline(x - 2, y - 2, w + 4, h + 4, YMenu.c((int) (44 * gk) << 24 | glow, a));
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, YMenu.c(0xFF0E0904, a));
        int top = YMenu.mix(0xFF4A3209, 0xFF684610, hover);
        int bot = YMenu.mix(0xFF2C1D05, 0xFF3E2908, hover);
        g.fillGradient(x, y, x + w, y + h, YMenu.c(top, a), YMenu.c(bot, a));
        int edge = YMenu.mix(0xFFC98A26, 0xFFFFC266, hover);
        g.outline(x, y, w, h, YMenu.c(edge, a));
        g.outline(x + 1, y + 1, w - 2, h - 2, YMenu.c(edge, a));
        g.fill(x + 2, y + 2, x + w - 2, y + 3, YMenu.c(0x50FFE2A8, a));
        ticks(g, x + 1, y + 1, w - 2, h - 2, 0xFFFFD9A8, a);
    }

    /**
     * Draws two one-pixel dots near the top-right corner and two near the bottom-left, each pair
     * two pixels apart.
     */
    private static void ticks(GuiGraphicsExtractor g, int x, int y, int w, int h, int color, float a) {
        int c = YMenu.c(color, a);
        g.fill(x + w - 4, y + 3, x + w - 3, y + 4, c);
        g.fill(x + w - 4, y + 5, x + w - 3, y + 6, c);
        g.fill(x + 3, y + h - 4, x + 4, y + h - 3, c);
        g.fill(x + 3, y + h - 6, x + 4, y + h - 5, c);
    }

    private void drawLabel(GuiGraphicsExtractor g, int x, int y, int w, int h, float a) {
        Font font = Minecraft.getInstance().font;
        Component label = getMessage();
        int color = switch (style) {
            case PRIMARY -> 0xFFFFFFFF;
            case GOLD -> YMenu.mix(0xFFFFD08A, 0xFFFFF1D6, hover);
            default -> YMenu.mix(0xFFD9D5EE, 0xFFFFFFFF, hover);
        };
        if (!isActive()) {
            color = 0xFF6F6890;
        }
        Component sub = subline == null ? null : subline.get();
        // Label and subline are centred as one block, with the subline at 0.75 scale after a
        // 3-pixel gap and the block nudged down one pixel. With line height 9, textScale 1 and h
        // 20, top is y + 6.5 alone and y + 1.625 with a subline.
        float labelH = font.lineHeight * textScale;
        float subH = sub == null ? 0 : font.lineHeight * 0.75f + 3;
        float top = y + (h - labelH - subH) / 2f + 1f;
        YMenu.text(g, label, x + w / 2f, top, textScale, YMenu.c(color, a), true);
        if (sub != null) {
            YMenu.text(g, sub, x + w / 2f, top + labelH + 3f, 0.75f, YMenu.c(YMenu.mix(0xFF9C8CF0, 0xFFC4B5FD, hover), a), false);
        }
    }
}
