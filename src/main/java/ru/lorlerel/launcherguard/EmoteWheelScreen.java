/*
 * Shows a radial menu of the entries from YEmotes. The ring and sector textures are scaled from
 * 256-pixel texture space, and one icon and number are placed per entry. Each frame
 * extractRenderState recomputes the hovered entry from the cursor angle and stores it in hover,
 * which keyReleased reads because key events carry no mouse position. An entry can also be picked
 * by left click or by keys 1–9, and activate runs it and closes. Releasing the wheel key within
 * 250 ms with nothing hovered switches to toggle mode, where another press of that key closes the
 * screen.
 */
package ru.lorlerel.launcherguard;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.lwjgl.glfw.GLFW;

/**
 * Колесо эмоций. Открывается клавишей колеса: при удержании выбор происходит по отпусканию,
 * короткое нажатие переводит колесо в режим переключателя.
 *
 * Кольцо и сектор рисуются в пикселях текстуры 256×256 и масштабируются к размеру колеса.
 */
@Environment(EnvType.CLIENT)
public final class EmoteWheelScreen extends Screen {

    private static final Identifier RING =
            Identifier.fromNamespaceAndPath("launcherguard", "textures/gui/wheel_ring.png");
    private static final Identifier SECTOR =
            Identifier.fromNamespaceAndPath("launcherguard", "textures/gui/wheel_sector.png");

    /** Размер текстуры кольца. */
    private static final float TEX = 256;
    /** Радиус центральной втулки в пикселях текстуры. */
    private static final float R_HUB = 52;
    /**
     * Icon and number radii are in texture pixels like R_HUB and are multiplied by k at draw time.
     */
    private static final float R_ICON = 92;
    private static final float R_NUMBER = 114;
    /** Радиус мёртвой зоны у центра в пикселях текстуры. */
    private static final float R_DEAD = 48;
    /** Предельный размер кольца. */
    private static final float FULL = 240;

    private static final long TAP_NANOS = 250_000_000L; // 250 мс — быстрое нажатие = переключатель

    /**
     * Set at construction; it drives both the tap test in keyReleased and the opening animation.
     */
    private final long openedAt = System.nanoTime();
    /**
     * Set only by a quick release. Once true, releases of the wheel key are ignored and a press
     * closes instead.
     */
    private boolean toggleMode;
    /**
     * Hovered index from the last frame, or -1 in the dead zone.
     */
    private int hover = -1;

    public EmoteWheelScreen() {
        super(Component.literal("Эмоции"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Capped at 240 screen units, otherwise 80% of screen height; a height of 200 gives 160.
     */
    private float wheelSize() {
        return Math.min(FULL, height * 0.8f);
    }

    /**
     * Maps a cursor position to an entry index, or -1 inside the dead zone. On screen, atan2 gives
     * 0° to the right, growing clockwise. Adding 90 puts 0° at the top, and rounding centres each
     * sector on its entry. With 8 entries, a cursor straight to the right gives 90/45 = 2, so
     * index 2. An angle of 350 rounds to 8, and % n wraps it to 0.
     */
    private int hovered(double mx, double my) {
        double dx = mx - width / 2.0;
        double dy = my - height / 2.0;
        double dead = R_DEAD * wheelSize() / TEX; // мёртвая зона в масштабе экрана
        if (dx * dx + dy * dy < dead * dead) {
            return -1;
        }
        int n = YEmotes.entries().size();
        double angle = Math.toDegrees(Math.atan2(dy, dx)) + 90;
        if (angle < 0) {
            angle += 360;
        }
        return (int) Math.round(angle / (360.0 / n)) % n;
    }

    /**
     * Indices outside the entry list are ignored; the screen closes only after an entry has run.
     */
    private void activate(int index) {
        if (index >= 0 && index < YEmotes.entries().size()) {
            YEmotes.run(YEmotes.entries().get(index), minecraft);
            onClose();
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // Only the left button selects; other buttons go to the default handling.
        if (event.button() == 0) {
            int index = hovered(event.x(), event.y());
            if (index >= 0) {
                activate(index);
            }
            return true; // клик в пустоту поглощается — колесо остаётся открытым
        }
        return super.mouseClicked(event, doubled);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.input();
        // Повторное нажатие клавиши колеса в режиме переключателя закрывает его.
        if (YEmotes.matchesWheel(event)) {
            if (toggleMode) {
                onClose();
            }
            return true;
        }
        // GLFW codes for 1–9 are consecutive, so key minus GLFW_KEY_1 is the zero-based index; key
        // 3 gives index 2. Keys past the entry count fall through.
        if (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_9
                && key - GLFW.GLFW_KEY_1 < YEmotes.entries().size()) {
            activate(key - GLFW.GLFW_KEY_1);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        // Only acts while holding. A hovered entry is chosen on release; otherwise a quick release
        // enables toggle mode and a slow one closes.
        if (!toggleMode && YEmotes.matchesWheel(event)) {
            if (hover >= 0) {
                activate(hover);
            } else if (System.nanoTime() - openedAt < TAP_NANOS) {
                toggleMode = true; // короткий тап — переключатель, не удержание
            } else {
                onClose();
            }
            return true;
        }
        return super.keyReleased(event);
    }

    /**
     * Dims the whole screen with a vertical gradient behind the wheel.
     */
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        g.fillGradient(0, 0, width, height, 0x700A0816, 0x900A0816);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        var entries = YEmotes.entries();
        int n = entries.size();
        float cx = width / 2f;
        float cy = height / 2f;
        // Refreshing hover here makes both the highlight and keyReleased follow the cursor.
        hover = hovered(mouseX, mouseY);

        // Появление: колесо растёт с 0.85 до полного размера за ~120 мс (easeOutCubic).
        float t = Math.min(1f, (System.nanoTime() - openedAt) / 120_000_000f);
        // Cubic ease-out: at t = 0.5 ease is 0.875, so the wheel is already at 0.85 + 0.15 × 0.875
        // ≈ 0.98 of its size.
        float ease = 1f - (1f - t) * (1f - t) * (1f - t);
        float size = wheelSize() * (0.85f + 0.15f * ease);
        // At full size 240, k is 0.9375.
        float k = size / TEX; // пиксели текстуры → пиксели экрана

        // Translating to the centre and then scaling by k lets textures be drawn from -128 to 128
        // in texture pixels, centred on screen.
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        g.pose().scale(k, k);

        // Кольцо и подсвеченный сектор, повёрнутый к наведённому пункту.
        g.blit(RenderPipelines.GUI_TEXTURED, RING, -128, -128, 0, 0, 256, 256, 256, 256);
        if (hover >= 0) {
            g.pose().pushMatrix();
            // The rotation step hover × 360/n is the same step that separates the icons; index 0
            // leaves the texture unrotated.
            g.pose().rotate((float) Math.toRadians(hover * 360.0 / n));
            g.blit(RenderPipelines.GUI_TEXTURED, SECTOR, -128, -128, 0, 0, 256, 256, 256, 256);
            g.pose().popMatrix();
        }
        // Popped before the hatching, so the dots below use plain screen coordinates.
        g.pose().popMatrix();

        // Штриховка от втулки к курсору — в координатах экрана.
        double dx = mouseX - cx;
        double dy = mouseY - cy;
        double len = Math.sqrt(dx * dx + dy * dy);
        // len > 0 guards the division. Dots start 4 units past the hub edge, sit 5 apart and stop
        // at the cursor. With k = 0.9375 the hub edge is 48.75, so dots fall at 52.75, 57.75,
        // 62.75 and 67.75.
        if (hover >= 0 && len > 0) {
            float hub = R_HUB * k; // граница втулки в масштабе экрана
            for (int i = 0; i < 4; i++) {
                float d = hub + 4 + i * 5;
                if (d > len) {
                    break;
                }
                int px = Math.round(cx + (float) (dx / len) * d);
                int py = Math.round(cy + (float) (dy / len) * d);
                g.fill(px - 1, py - 1, px + 1, py + 1, 0xFFA78BFA);
            }
        }

        // Иконки и цифры рисуются в координатах экрана; масштаб иконок — от размера колеса.
        float iconScale = 2f * size / FULL;
        for (int i = 0; i < n; i++) {
            // Starting at -90 degrees puts entry 0 at the top, with entries running clockwise to
            // match hovered().
            double a = Math.toRadians(-90 + i * 360.0 / n);
            float ix = cx + (float) Math.cos(a) * R_ICON * k;
            float iy = cy + (float) Math.sin(a) * R_ICON * k;
            float s = iconScale * (i == hover ? 1.18f : 1f);
            g.pose().pushMatrix();
            g.pose().translate(ix, iy);
            g.pose().scale(s, s);
            g.blit(RenderPipelines.GUI_TEXTURED, entries.get(i).icon(), -8, -8, 0, 0, 16, 16, 16, 16);
            g.pose().popMatrix();
            // Цифра — чуть сдвинута по кругу от иконки.
            double na = a + Math.toRadians(20.0);
            int nx = Math.round(cx + (float) Math.cos(na) * R_NUMBER * k);
            int ny = Math.round(cy + (float) Math.sin(na) * R_NUMBER * k);
            // Labels are 1-based to match the number keys.
            g.centeredText(font, String.valueOf(i + 1), nx, ny - 4, i == hover ? 0xFFC4B5FD : 0xFF6F6890);
        }

        // Центральная надпись.
        int icx = Math.round(cx);
        int icy = Math.round(cy);
        g.centeredText(font, "Эмоции", icx, icy - 12, 0xFF8B5CF6);
        if (hover >= 0) {
            g.centeredText(font, entries.get(hover).title(), icx, icy + 2, 0xFFFFFFFF);
        } else {
            g.centeredText(font, "наведи", icx, icy + 2, 0xFF6F6890);
        }
        // The hint switches with the mode and sits 10 units below the wheel's current edge.
        String hint = toggleMode
                ? "клик или 1-" + n + " - выбрать  ·  G - закрыть"
                : "отпусти G - выбрать  ·  Esc - отмена";
        g.centeredText(font, hint, icx, Math.round(cy + size / 2) + 10, 0xFF6F6890);
    }
}
