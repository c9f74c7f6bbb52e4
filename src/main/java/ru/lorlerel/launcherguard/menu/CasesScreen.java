/*
 * Shows the player's cases in a Minecraft screen, lets them pick one, asks the server to open it,
 * and animates the result on a horizontal reel. A small phase machine drives it. LIST shows the
 * catalogue and contents board. start moves to WAITING and sends a case.open request, onOpened
 * switches to SPINNING with a strip that lands on the server's index, and landed moves to PRIZE.
 * finishPrize or fail return to LIST. Each frame, extractRenderState hides the action buttons and
 * lets body or prize re-show those the current phase needs. The listing comes from YCases.load, is
 * patched locally after a win, and is reloaded when the prize is dismissed.
 */
package ru.lorlerel.launcherguard.menu;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * The in-game cases screen.
 *
 * <p>The case catalogue on the left (with the on-hand count), the selected
 * case's contents beside it, and the reel drawn over both while a case is
 * being opened.</p>
 *
 * <p><b>Reel.</b> The strip and the easing come from {@link CaseReel}. While
 * the server answers the strip drifts idle at 0,35 px/ms; on a reply it
 * decelerates for 4,5 s from the live position and lands on the reported
 * {@code index} (cell 50 of the strip) with up to ±35 % of a cell of jitter.
 * A click or space skips to the result. No reply within 30 s is reported as
 * an error.</p>
 */
public final class CasesScreen extends Screen {

    /**
     * Height of one catalogue row in pixels. The row fill stops 2 px short so rows stay separated,
     * and click hit-testing divides by this same value.
     */
    private static final int ROW_H = 26;
    /**
     * Width of one reel cell in pixels, also used as the strip's height. pos is measured in these
     * pixels, so cell i spans pos values i*64 up to (i+1)*64.
     */
    private static final int CELL = 64;
    /** Idle drift of the reel, pixels per millisecond. */
    private static final float IDLE_SPEED = 0.35f;
    /**
     * Cells in the repeating idle pattern. The idle strip tiles 20 base cells three times into 60,
     * so moving pos back by 20 cells while waiting shows the same picture and the wrap cannot be
     * seen.
     */
    private static final int IDLE_PERIOD = 20;
    /**
     * Toast lifetime in milliseconds; the last 400 ms of it fade out.
     */
    private static final long TOAST_MS = 6000;

    /**
     * Phases run LIST, WAITING, SPINNING, PRIZE and back to LIST. WAITING drops straight back to
     * LIST on a failed reply or a timeout.
     */
    private enum Phase { LIST, WAITING, SPINNING, PRIZE }

    private final Screen parent;
    private final Random rnd = new Random();

    /**
     * Last catalogue from the server, null until the first successful load. landed replaces it
     * with a copy carrying the new count.
     */
    private YCases.Listing listing;
    private String loadError;
    /**
     * True while a load request is outstanding, so a re-init does not fire a second one.
     */
    private boolean loading;

    /**
     * Selected case id, -1 for none. It is kept across reloads only if the new listing still
     * contains that id.
     */
    private int selectedId = -1;
    /**
     * Catalogue scroll offset in pixels. mouseScrolled may push it out of range, and list clamps
     * it back on every frame.
     */
    private float listScroll;

    // reel animation state
    private Phase phase = Phase.LIST;
    /**
     * Case being opened; openAgain also uses it to repeat the same case.
     */
    private YCases.CaseKind spinCase;
    /**
     * Cells currently on the reel; empty until the first start.
     */
    private List<YCases.Cell> strip = List.of();
    /**
     * Strip pixel under the centre marker. Cell i is drawn at cx - pos + i*CELL, so pos = 3232
     * puts the marker at the middle of cell 50.
     */
    private float pos;
    /**
     * Endpoints of the eased spin: startPos is where the idle drift stood when the reply came,
     * targetPos is the landing point.
     */
    private float startPos;
    private float targetPos;
    /**
     * Time the current phase began. It drives the 30 s timeout and the spin progress, and skip
     * rewinds it.
     */
    private long phaseAt;
    /**
     * Timestamp of the previous frame; 0 means no frame has been drawn yet.
     */
    private long lastFrame;
    /**
     * Cell under the marker when the last tick played. It starts at -1 so the first cell always
     * ticks.
     */
    private int lastTickCell = -1;

    /**
     * Server reply for the current open, null while waiting. prize and landed read item, ok,
     * message and left from it.
     */
    private JsonObject result;

    // toast and geometry
    private String toast = "";
    private boolean toastOk;
    /**
     * Wall-clock millis at which the toast disappears.
     */
    private long toastUntil;
    /**
     * Layout values computed in init, and recomputed whenever init runs again on a resize.
     */
    private int margin;
    private int listX;
    private int listY;
    private int listW;
    private int listH;
    private int panelX;
    private int panelW;

    /**
     * Buttons are recreated on each init; their visibility is decided per frame in
     * extractRenderState, prize and body.
     */
    private YButton back;
    private YButton buy;
    private YButton open;
    private YButton retry;
    private YButton again;
    private YButton toStorage;
    private YButton done;

    public CasesScreen(Screen parent) {
        super(Component.literal("Кейсы"));
        this.parent = parent;
    }

    @Override
    public boolean isPauseScreen() {
        // Pauses a single-player game while the screen is open.
        return true;
    }

    @Override
    public void onClose() {
        // Returns to the screen this one was opened from rather than closing to the game.
        if (minecraft != null) {
            minecraft.gui.setScreen(parent);
        }
    }

    @Override
    protected void init() {
        // Margin is 4 % of the width clamped to 10..28. At 854 px wide that is 34, which clamps to
        // 28.
        margin = Math.max(10, Math.min(28, Math.round(width * 0.04f)));
        listX = margin;
        listY = margin + 34;
        // Catalogue width is 28 % of the screen clamped to 130..220; for example 239 becomes 220
        // at 854 px. The board takes the rest after an 8 px gap.
        listW = Math.max(130, Math.min(220, Math.round(width * 0.28f)));
        listH = height - listY - margin;
        panelX = listX + listW + 8;
        panelW = width - panelX - margin;

        back = addRenderableWidget(new YButton(margin, margin, 70, 18,
                Component.literal("← НАЗАД"), YButton.Style.NORMAL, 1f, this::onClose));

        buy = addRenderableWidget(new YButton(width - margin - 120, margin, 120, 18,
                Component.literal("КУПИТЬ КЕЙСЫ"), YButton.Style.NORMAL, 1f, this::openShop));

        // Sits at the bottom right of the board; contents narrows its caption while this button
        // shows.
        open = addRenderableWidget(new YButton(panelX + panelW - 150, height - margin - 22, 150, 22,
                Component.literal("ОТКРЫТЬ"), YButton.Style.GOLD, 1f, this::openSelected));

        retry = addRenderableWidget(new YButton(width / 2 - 60, height / 2 + 14, 120, 18,
                Component.literal("ПОВТОРИТЬ"), YButton.Style.NORMAL, 1f, this::reload));

        // prize sets the real positions of the prize buttons each frame; these coordinates only
        // hold until the first PRIZE frame.
        int cy = height / 2 + 52;
        again = addRenderableWidget(new YButton(width / 2 - 155, cy, 150, 20,
                Component.literal("ОТКРЫТЬ ЕЩЁ"), YButton.Style.GOLD, 1f, this::openAgain));
        toStorage = addRenderableWidget(new YButton(width / 2 + 5, cy, 150, 20,
                Component.literal("ЗАБРАТЬ В /STORAGE"), YButton.Style.NORMAL, 1f, this::takeStorage));
        done = addRenderableWidget(new YButton(width / 2 - 50, cy + 24, 100, 18,
                Component.literal("ГОТОВО"), YButton.Style.NORMAL, 1f, this::finishPrize));

        // init runs again on every resize. This guard keeps the loaded listing and avoids a
        // duplicate request.
        if (listing == null && !loading) {
            reload();
        }
    }

    private void reload() {
        // With no action channel nothing is requested and loading stays false. body then shows
        // this error without a retry button.
        if (!YActions.available()) {
            loadError = "Кейсы в игре недоступны на этом сервере";
            return;
        }
        loading = true;
        loadError = null;
        YCases.load(res -> {
            loading = false;
            if (res.listing() != null) {
                listing = res.listing();
                loadError = null;
                // A selection that vanished from the new listing falls back to the first case, or
                // to -1 when the list is empty.
                if (find(selectedId) == null) {
                    selectedId = listing.cases().isEmpty() ? -1
                            : listing.cases().get(0).caseId();
                }
            } else {
                // On failure the previous listing is kept, so body shows the error only if nothing
                // was ever loaded.
                loadError = res.error();
            }
        });
    }

    /**
     * Linear search by id; returns null when there is no listing or no match.
     */
    private YCases.CaseKind find(int caseId) {
        if (listing == null) {
            return null;
        }
        for (YCases.CaseKind c : listing.cases()) {
            if (c.caseId() == caseId) {
                return c;
            }
        }
        return null;
    }

    // ======================================================================= background

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        g.fillGradient(0, 0, width, height, 0xC00C0A1A, 0xE00A0816);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        long now = System.currentTimeMillis();
        // Frame time in ms for the idle drift. It is taken as 16 on the first frame and capped at
        // 100 so a stall does not jump the reel; a 400 ms hitch moves it only 35 px.
        long dt = lastFrame == 0 ? 16 : Math.min(100, now - lastFrame);
        lastFrame = now;

        // Only the state's own controls stay alive.
        for (YButton b : List.of(buy, open, retry, again, toStorage, done)) {
            b.visible = false;
        }
        // The back button exists only in LIST, so it cannot leave the screen mid-open.
        back.visible = phase == Phase.LIST;

        g.text(font, Component.literal("КЕЙСЫ"), margin + 80, margin,
                YMenu.c(0xFF8B5CF6, 1f), false);
        if (listing != null) {
            g.text(font, Component.literal("В хранилище: " + listing.storageCount()),
                    margin + 80, margin + 11, YMenu.c(0xFF9D97B5, 1f), false);
        }

        if (phase == Phase.LIST) {
            buy.visible = true;
            body(g, mx, my);
        } else {
            body(g, -1, -1);        // the board stays behind the reel
            overlay(g, now, dt);
        }

        toast(g, now);
        super.extractRenderState(g, mx, my, delta);
    }

    // ======================================================================= catalogue + board

    private void body(GuiGraphicsExtractor g, int mx, int my) {
        // Three empty states are checked in order: a load error (retry only in LIST when actions
        // exist), still loading, and an empty catalogue. Each returns before the list is drawn.
        if (listing == null) {
            if (loadError != null) {
                center(g, loadError, "Проверь связь и попробуй ещё раз", height / 2 - 16);
                retry.visible = phase == Phase.LIST && YActions.available();
            } else {
                center(g, "Загрузка…", null, height / 2 - 8);
            }
            return;
        }
        if (listing.cases().isEmpty()) {
            center(g, "У тебя пока нет кейсов", "Купить их можно в магазине на сайте",
                    height / 2 - 16);
            return;
        }
        list(g, mx, my);
        YCases.CaseKind c = find(selectedId);
        if (c != null) {
            contents(g, c, mx, my);
            if (phase == Phase.LIST) {
                // The label carries the on-hand count. At zero the button stays visible but
                // inactive.
                open.setMessage(Component.literal(
                        ("Открыть (" + c.count() + ")").toUpperCase(Locale.ROOT)));
                open.visible = true;
                open.active = c.count() > 0;
            }
        }
    }

    private void list(GuiGraphicsExtractor g, int mx, int my) {
        frame(g, listX, listY, listW, listH);

        List<YCases.CaseKind> cases = listing.cases();
        // Scroll limit is content height minus the usable height (listH less 8 px padding), never
        // below 0. Ten 26 px rows in a 200 px list give 260 - 192 = 68.
        float max = Math.max(0, cases.size() * ROW_H - (listH - 8));
        listScroll = Math.max(0, Math.min(max, listScroll));

        // The scissor clips rows partly scrolled past the frame, and finally releases it even if
        // drawing throws.
        g.enableScissor(listX + 1, listY + 1, listX + listW - 1, listY + listH - 1);
        try {
            for (int i = 0; i < cases.size(); i++) {
                YCases.CaseKind c = cases.get(i);
                int y = listY + 4 + Math.round(i * ROW_H - listScroll);
                // Rows lying wholly above or below the frame are skipped.
                if (y + ROW_H < listY || y > listY + listH) {
                    continue;
                }
                boolean sel = c.caseId() == selectedId;
                // Hover also requires the pointer to be inside the frame, so a clipped-off part of
                // a row does not highlight.
                boolean over = mx >= listX && mx < listX + listW
                        && my >= y && my < y + ROW_H - 2
                        && my >= listY && my < listY + listH;
                g.fill(listX + 4, y, listX + listW - 4, y + ROW_H - 2,
                        YMenu.c(sel ? 0xFF2A2050 : (over ? 0xFF1E1A36 : 0xFF141029), 1f));
                if (sel) {
                    g.fill(listX + 4, y, listX + 6, y + ROW_H - 2, c.color());
                }

                // When YIcons cannot draw, an item stack is built from the first reel cell, or a
                // default stack is used for an empty reel.
                if (!YIcons.draw(g, c.icon(), listX + 10, y + 3, 16)) {
                    ItemStack icon = c.reel().isEmpty()
                            ? CaseIcons.stack("", "")
                            : CaseIcons.stack(c.reel().get(0).material(), c.reel().get(0).kind());
                    g.item(icon, listX + 10, y + 3);
                }

                String count = "×" + c.count();
                int cw = font.width(count);
                // Title is trimmed to the row width minus the icon column and the count width, so
                // the two never overlap.
                g.text(font, Component.literal(BattlePassCard.fit(font, c.title(),
                                listW - 44 - cw)),
                        listX + 30, y + 8, YMenu.c(sel ? 0xFFFFFFFF : 0xFFE4E1F5, 1f), false);
                g.text(font, Component.literal(count), listX + listW - 10 - cw, y + 8,
                        YMenu.c(0xFFF5B942, 1f), false);
            }
        } finally {
            g.disableScissor();
        }
    }

    private void contents(GuiGraphicsExtractor g, YCases.CaseKind c, int mx, int my) {
        int x = panelX;
        int y = listY;
        int w = panelW;
        int h = listH;
        frame(g, x, y, w, h);

        YMenu.textAt(g, c.title(), x + 10, y + 8, 1.5f, c.color(), true);
        g.text(font, Component.literal("Что может выпасть"), x + 10, y + 24,
                YMenu.c(0xFF9D97B5, 1f), false);

        int tile = 34;
        int gap = 6;
        // Columns that fit the inner width, at least 1. Each tile takes 34 px plus a 6 px gap, and
        // one extra gap is added because the last tile needs none. For w = 400 this gives 386 / 40
        // = 9.
        int cols = Math.max(1, (w - 20 + gap) / (tile + gap));
        int gx = x + 10;
        int gy = y + 38;
        // The grid stops 34 px above the frame bottom, leaving room for the caption line.
        int bottom = y + h - 34;

        String hover = null;
        List<YCases.Cell> reel = c.reel();
        for (int i = 0; i < reel.size(); i++) {
            int col = i % cols;
            int row = i / cols;
            int tx = gx + col * (tile + gap);
            // Rows are 48 px apart: the 34 px tile plus room for the percent label under it.
            int ty = gy + row * (tile + 14);
            // When the next tile would cross the bottom, a count of the remaining cells is drawn
            // in its place and the grid stops.
            if (ty + tile + 10 > bottom) {
                String more = "и ещё " + (reel.size() - i);
                g.text(font, Component.literal(more), gx, ty, YMenu.c(0xFF6F6890, 1f), false);
                break;
            }
            YCases.Cell cell = reel.get(i);
            g.fill(tx, ty, tx + tile, ty + tile, YMenu.c(0xFF120F24, 1f));
            g.outline(tx, ty, tile, tile, cell.color());
            g.fill(tx + 1, ty + tile - 3, tx + tile - 1, ty + tile - 1, cell.color());

            // Icons are drawn at 16 px and scaled 1.5x inside a pushed matrix, so the scale does
            // not leak into later drawing.
            g.pose().pushMatrix();
            g.pose().translate(tx + 5f, ty + 4f);
            g.pose().scale(1.5f, 1.5f);
            cellIcon(g, cell);
            g.pose().popMatrix();

            YMenu.text(g, Component.literal(percent(cell.percent())),
                    tx + tile / 2f, ty + tile + 2, 1f, YMenu.c(0xFF9D97B5, 1f), false);

            if (mx >= tx && mx < tx + tile && my >= ty && my < ty + tile) {
                g.outline(tx - 1, ty - 1, tile + 2, tile + 2, YMenu.c(0xFFFFFFFF, 0.7f));
                hover = cell.title() + "  ·  " + cell.rarityLabel()
                        + "  ·  " + percent(cell.percent());
            }
        }

        String caption = hover != null ? hover
                : "Наведи на предмет, чтобы увидеть название";
        // In LIST the caption leaves 160 px on the right, where the open button sits on the same
        // line.
        int capW = w - 20 - (phase == Phase.LIST ? 160 : 0);
        g.text(font, Component.literal(BattlePassCard.fit(font, caption, capW)),
                x + 10, y + h - 20,
                YMenu.c(hover != null ? 0xFFFFFFFF : 0xFF6F6890, 1f), false);
    }

    // ======================================================================= the reel

    private void overlay(GuiGraphicsExtractor g, long now, long dt) {
        g.fill(0, 0, width, height, 0xD00A0816);

        int cx = width / 2;
        int stripH = CELL;
        // The strip is vertically centred, then raised 14 px to leave room for the text under it.
        int sy = height / 2 - stripH / 2 - 14;

        // Kept for the whole reveal: the player always sees which case rolled.
        String title = spinCase == null ? "" : spinCase.title();
        YMenu.text(g, Component.literal(title), cx, sy - 26, 1.5f,
                spinCase == null ? 0xFFFFFFFF : spinCase.color(), true);

        if (phase == Phase.WAITING) {
            // Idle drift of 0,35 px per ms, about 5,6 px per 16 ms frame.
            pos += IDLE_SPEED * dt;
            // Past 30 cells (1920 px), pos steps back 20 cells (1280 px) to about 640. The idle
            // strip repeats every 20 cells, so the view is unchanged and pos stays inside the
            // 60-cell strip.
            if (pos > IDLE_PERIOD * 3 / 2 * CELL) {
                pos -= IDLE_PERIOD * CELL;
            }
            // The timeout is checked only while drawing, so it fires on the first frame after 30
            // s.
            if (now - phaseAt > 30_000) {
                fail("Сервер не ответил - попробуй ещё раз.");
                return;
            }
        } else if (phase == Phase.SPINNING) {
            // Progress t runs from 0 to 1 over CaseReel.DURATION_MS, and CaseReel.offset turns it
            // into the eased fraction of the distance. skip makes t reach 1 at once.
            float t = (now - phaseAt) / (float) CaseReel.DURATION_MS;
            pos = startPos + (targetPos - startPos) * CaseReel.offset(t);
            // Landing snaps exactly onto targetPos. landed runs only once, because it leaves
            // SPINNING.
            if (t >= 1f) {
                pos = targetPos;
                landed();
            }
        }

        g.fill(0, sy, width, sy + stripH, 0xFF0C0A1A);
        g.fill(0, sy - 1, width, sy, 0xFF2B2549);
        g.fill(0, sy + stripH, width, sy + stripH + 1, 0xFF2B2549);

        // Screen x of cell 0, placing strip pixel pos under the marker at cx.
        int left = cx - Math.round(pos);
        // Only cells touching the screen, plus one spare on each side, are drawn, clamped to the
        // strip. With pos 3232 and cx 427 that is cells 42 to 59.
        int first = Math.max(0, (int) Math.floor((pos - cx) / CELL) - 1);
        int last = Math.min(strip.size() - 1, (int) Math.ceil((pos + cx) / CELL) + 1);
        for (int i = first; i <= last; i++) {
            YCases.Cell cell = strip.get(i);
            int x = left + i * CELL;
            // The winning cell gets a lighter background only after landing.
            boolean win = phase == Phase.PRIZE && i == CaseReel.WIN_SLOT;
            g.fill(x + 3, sy + 4, x + CELL - 3, sy + stripH - 4,
                    YMenu.c(win ? 0xFF2A2050 : 0xFF141029, 1f));
            g.fill(x + 3, sy + stripH - 7, x + CELL - 3, sy + stripH - 4, cell.color());
            g.pose().pushMatrix();
            g.pose().translate(x + CELL / 2f - 16, sy + stripH / 2f - 19);
            g.pose().scale(2f, 2f);
            cellIcon(g, cell);
            g.pose().popMatrix();
        }

        // Soft edges so the strip melts in and out of the dark.
        for (int k = 0; k < 8; k++) {
            // Eight bands per side, each 3 % of the width. Alpha starts at 0xC0 at the screen edge
            // and drops by 24 per band toward the centre.
            int alpha = 0xC0 - k * 24;
            int w = Math.round(width * 0.03f);
            g.fill(k * w, sy, (k + 1) * w, sy + stripH, (alpha << 24) | 0x0A0816);
            g.fill(width - (k + 1) * w, sy, width - k * w, sy + stripH, (alpha << 24) | 0x0A0816);
        }

        // The marker is a 2 px line through the centre, with 8 px caps above and below the strip.
        g.fill(cx - 1, sy - 6, cx + 1, sy + stripH + 6, 0xFFF5B942);
        g.fill(cx - 4, sy - 8, cx + 4, sy - 6, 0xFFF5B942);
        g.fill(cx - 4, sy + stripH + 6, cx + 4, sy + stripH + 8, 0xFFF5B942);

        // Tick per passing cell, only while actually spinning.
        int under = (int) Math.floor(pos / CELL);
        // lastTickCell is updated only while spinning, so the idle drift is silent.
        if (phase == Phase.SPINNING && under != lastTickCell) {
            lastTickCell = under;
            sound(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_HAT.value(), 1.6f, 0.35f));
        }

        if (phase == Phase.WAITING) {
            YMenu.text(g, Component.literal("Открываем…"), cx, sy + stripH + 14, 1f,
                    YMenu.c(0xFF9D97B5, 1f), false);
        } else if (phase == Phase.SPINNING) {
            YMenu.text(g, Component.literal("Клик или пробел - пропустить"), cx, sy + stripH + 14, 1f,
                    YMenu.c(0xFF6F6890, 1f), false);
        } else if (phase == Phase.PRIZE) {
            prize(g, cx, sy + stripH + 12);
        }
    }

    /**
     * Draws a cell icon at the current pose origin, falling back to an item stack when YIcons
     * cannot draw it. Callers set the translation and scale.
     */
    private static void cellIcon(GuiGraphicsExtractor g, YCases.Cell cell) {
        if (!YIcons.draw(g, cell.icon(), 0, 0, 16)) {
            g.item(CaseIcons.stack(cell.material(), cell.kind()), 0, 0);
        }
    }

    private void prize(GuiGraphicsExtractor g, int cx, int top) {
        // A missing result or a non-object item yields an empty object, so the lookups below have
        // something to read.
        JsonObject item = result == null ? new JsonObject()
                : result.get("item") != null && result.get("item").isJsonObject()
                        ? result.getAsJsonObject("item") : new JsonObject();
        boolean ok = YCases.bool(result, "ok");
        int color = YCases.color(YCases.str(item, "color"));
        String title = YCases.str(item, "title");
        String label = YCases.str(item, "rarity_label");
        String message = YCases.str(result, "message");

        YMenu.text(g, Component.literal(title), cx, top, 1.5f, color, true);
        YMenu.text(g, Component.literal(label), cx, top + 15, 1f, color, false);

        // The server message is wrapped to at most 360 px (or screen width minus 40) and two
        // lines. Its colour tells success from failure.
        List<String> lines = YMenu.wrap(font, message, Math.min(width - 40, 360), 2);
        for (int i = 0; i < lines.size(); i++) {
            YMenu.text(g, Component.literal(lines.get(i)), cx, top + 28 + i * 10, 1f,
                    YMenu.c(ok ? 0xFFC4B5FD : 0xFFFF8A8A, 1f), false);
        }

        int left = YCases.num(result, "left");
        // A repeat is offered only when the reply says cases remain.
        if (left > 0) {
            again.setMessage(Component.literal(
                    ("Открыть ещё (" + left + ")").toUpperCase(Locale.ROOT)));
            again.visible = true;
        }
        // Won items and set parts land in the storage; offer to go there.
        String kind = YCases.str(item, "kind");
        if (ok && ("item".equals(kind) || "set_part".equals(kind))) {
            toStorage.visible = true;
        }
        done.visible = true;

        // Buttons go 8 px below the last message line, with the done button one row lower.
        int by = top + 28 + lines.size() * 10 + 8;
        again.setY(by);
        toStorage.setY(by);
        done.setY(by + 24);
        // With both buttons shown they sit side by side: again at cx-155, storage at cx+5, each
        // 150 px with a 10 px gap. When only one shows, it is centred at cx-75.
        if (!again.visible) {
            toStorage.setX(cx - 75);
        } else {
            toStorage.setX(cx + 5);
        }
        if (!toStorage.visible && again.visible) {
            again.setX(cx - 75);
        } else {
            again.setX(cx - 155);
        }
    }

    private void toast(GuiGraphicsExtractor g, long now) {
        if (now >= toastUntil || toast.isEmpty()) {
            return;
        }
        // Fades over the last 400 ms: the remaining time divided by 400, capped at 1, so 200 ms
        // left gives alpha 0.5.
        float alpha = Math.min(1f, (toastUntil - now) / 400f);
        int w = Math.min(width - 40, 380);
        int x = (width - w) / 2;
        int y = height - margin - 50;
        g.fill(x, y, x + w, y + 18, YMenu.c(0xEE141029, alpha));
        g.outline(x, y, w, 18, YMenu.c(toastOk ? 0xFF4ADE80 : 0xFFEF4444, alpha));
        YMenu.text(g, Component.literal(BattlePassCard.fit(font, toast, w - 12)),
                x + w / 2f, y + 5, 1f, YMenu.c(toastOk ? 0xFFE4FFE9 : 0xFFFFD4D4, alpha), false);
    }

    /**
     * Panel background, outline and corner accents shared by the catalogue and the board.
     */
    private void frame(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        g.fillGradient(x, y, x + w, y + h, YMenu.c(0xE6141029, 1f), YMenu.c(0xE60C0A1A, 1f));
        g.outline(x, y, w, h, YMenu.c(0xFF2B2549, 1f));
        YMenu.corners(g, x, y, w, h, YMenu.c(0xFF6C3FF5, 1f));
    }

    private void center(GuiGraphicsExtractor g, String a, String b, int y) {
        YMenu.text(g, Component.literal(a), width / 2f, y, 1.25f, YMenu.c(0xFFFFFFFF, 1f), true);
        if (b != null) {
            YMenu.text(g, Component.literal(b), width / 2f, y + 16, 1f, YMenu.c(0xFF9D97B5, 1f), false);
        }
    }

    // ======================================================================= actions

    private void openSelected() {
        // Does nothing with no selection or none on hand; the open button is inactive in that case
        // too.
        YCases.CaseKind c = find(selectedId);
        if (c != null && c.count() > 0) {
            start(c);
        }
    }

    private void openAgain() {
        // Reopens the case just rolled, not the current selection.
        YCases.CaseKind c = spinCase;
        if (c != null) {
            start(c);
        }
    }

    private void start(YCases.CaseKind c) {
        // Re-entry guard so a second click cannot send another request mid-open. An empty reel is
        // refused because Random.nextInt(0) throws.
        if (phase == Phase.WAITING || phase == Phase.SPINNING || c.reel().isEmpty()) {
            return;
        }
        spinCase = c;
        result = null;
        // The idle strip is built around a throwaway random index. Only its first 20 cells are
        // used, tiled three times into 60.
        List<YCases.Cell> base = CaseReel.build(c.reel(), rnd.nextInt(c.reel().size()), rnd);
        List<YCases.Cell> idle = new ArrayList<>(IDLE_PERIOD * 3);
        for (int i = 0; i < IDLE_PERIOD * 3; i++) {
            idle.add(base.get(i % IDLE_PERIOD));
        }
        strip = idle;
        pos = 0;
        lastTickCell = -1;
        phase = Phase.WAITING;
        phaseAt = System.currentTimeMillis();

        JsonObject args = new JsonObject();
        args.addProperty("case_id", c.caseId());
        // onOpened handles the reply. phaseAt, set just above, starts the 30 s timeout.
        YActions.send("case.open", args, this::onOpened);
    }

    private void onOpened(JsonObject answer) {
        if (phase != Phase.WAITING) {
            return;             // the wait already ended (timeout)
        }
        JsonElement idx = answer.get("index");
        // A usable reply needs an item object and a primitive index; anything else is treated as a
        // failure.
        boolean hasItem = answer.get("item") != null && answer.get("item").isJsonObject()
                && idx != null && idx.isJsonPrimitive();
        if (!hasItem) {
            // A failure is shown at once, without a spin.
            String msg = YCases.str(answer, "message");
            fail(msg.isEmpty() ? "Не получилось открыть кейс" : msg);
            reload();           // refresh the counts
            return;
        }
        result = answer;
        int win = idx.getAsInt();

        // Keep the cells already on screen so the slowdown departs from the
        // idle position instead of snapping.
        List<YCases.Cell> real = new ArrayList<>(CaseReel.build(spinCase.reel(), win, rnd));
        // The idle cells from index 0 up to one screen width past pos, at most 44, are copied over
        // the real strip. With pos 640 and width 854 that keeps 25 cells. The cap leaves the cells
        // around the winning slot from the real build.
        int keep = Math.min(44,
                (int) ((pos + width) / CELL) + 2);
        for (int i = 0; i < keep && i < strip.size() && i < real.size(); i++) {
            real.set(i, strip.get(i));
        }
        strip = real;
        // The spin starts from wherever the idle drift left pos.
        startPos = pos;
        // Jitter is uniform in about ±22,4 px, so targetPos falls between about 3209,6 and 3254,4,
        // always inside cell 50 (3200 to 3264).
        float jitter = (rnd.nextFloat() - 0.5f) * CELL * 0.7f;
        // centre of the winning cell (index 50)
        targetPos = (CaseReel.WIN_SLOT + 0.5f) * CELL + jitter;
        phase = Phase.SPINNING;
        phaseAt = System.currentTimeMillis();
    }

    /** The landing: a sound by rarity and the updated on-hand count. */
    private void landed() {
        // The phase changes first, so overlay stops moving pos and playing ticks.
        phase = Phase.PRIZE;
        JsonObject item = result == null ? null : result.getAsJsonObject("item");
        // The sound depends on rank: 5 and up (legendary and beyond), 3 to 4 (rare, epic), or the
        // rest, which includes unknown rarities.
        int rank = rank(YCases.str(item, "rarity"));
        if (rank >= 5) {
            sound(SimpleSoundInstance.forUI(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1f, 0.8f));
        } else if (rank >= 3) {
            sound(SimpleSoundInstance.forUI(SoundEvents.PLAYER_LEVELUP, 1.2f, 0.7f));
        } else {
            sound(SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP, 1f, 0.7f));
        }
        // The count comes from the reply itself - the player sees it change
        // without waiting for a reload.
        int left = YCases.num(result, "left");
        // The listing is rebuilt with the spun case's count replaced by left. Other cases and the
        // storage count stay as they were.
        if (listing != null && spinCase != null) {
            List<YCases.CaseKind> cases = new ArrayList<>();
            for (YCases.CaseKind c : listing.cases()) {
                cases.add(c.caseId() != spinCase.caseId() ? c
                        : new YCases.CaseKind(c.caseId(), c.title(), c.rarity(), c.color(),
                                left, c.reel(), c.icon()));
            }
            listing = new YCases.Listing(List.copyOf(cases),
                    listing.storageCount(), listing.shopUrl());
        }
    }

    /**
     * Any failure returns to the catalogue and shows a red toast for TOAST_MS.
     */
    private void fail(String message) {
        phase = Phase.LIST;
        showToast(false, message);
    }

    private void finishPrize() {
        phase = Phase.LIST;
        // The counters are reloaded from the server.
        reload();
    }

    private void takeStorage() {
        // Sends the storage command when a connection exists, then closes to the game rather than
        // to the parent screen.
        if (minecraft != null && minecraft.getConnection() != null) {
            minecraft.getConnection().sendCommand("storage");
        }
        if (minecraft != null) {
            minecraft.gui.setScreen(null);
        }
    }

    private void openShop() {
        String url = listing != null ? listing.shopUrl() : "";
        // The listing's shop link is used only when it starts with the site prefix plus a slash;
        // otherwise the site's shop page opens.
        YMenu.open(url.startsWith(YMenu.SITE + "/") ? url : YMenu.SITE + "/shop/");
    }

    private void skip() {
        if (phase == Phase.SPINNING) {
            // Moves phaseAt back by the full duration, so the next frame computes t ≥ 1 and lands
            // at once.
            phaseAt = System.currentTimeMillis() - CaseReel.DURATION_MS;
        }
    }

    private void showToast(boolean ok, String text) {
        toastOk = ok;
        // A null text is stored as empty, which toast() treats as nothing to show.
        toast = text == null ? "" : text;
        toastUntil = System.currentTimeMillis() + TOAST_MS;
    }

    private void sound(SimpleSoundInstance instance) {
        // Sound failures are swallowed so they cannot break the screen.
        try {
            if (minecraft != null) {
                minecraft.getSoundManager().play(instance);
            }
        } catch (Throwable ignored) {
        }
    }

    // ======================================================================= input

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // During the spin, any click skips and is consumed before widgets see it.
        if (phase == Phase.SPINNING) {
            skip();
            return true;
        }
        if (super.mouseClicked(event, doubled)) {
            return true;
        }
        // The row is found with the same formula list uses to place rows: row i starts at listY +
        // 4 + i*ROW_H - listScroll.
        if (phase == Phase.LIST && listing != null && event.button() == 0) {
            double x = event.x();
            double y = event.y();
            if (x >= listX && x < listX + listW && y >= listY && y < listY + listH) {
                int i = (int) Math.floor((y - listY - 4 + listScroll) / ROW_H);
                if (i >= 0 && i < listing.cases().size()) {
                    selectedId = listing.cases().get(i).caseId();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Only the horizontal range is checked. One notch moves one row, wheel up goes toward the
        // top, and list clamps the result on the next frame.
        if (phase == Phase.LIST && x >= listX && x < listX + listW) {
            listScroll -= (float) (scrollY * ROW_H);
            return true;
        }
        return super.mouseScrolled(x, y, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.input() == GLFW.GLFW_KEY_SPACE && phase == Phase.SPINNING) {
            skip();
            return true;
        }
        // Escape outside LIST never closes the screen: it skips a spin, dismisses a prize, and is
        // swallowed while waiting.
        if (event.input() == GLFW.GLFW_KEY_ESCAPE && phase != Phase.LIST) {
            if (phase == Phase.SPINNING) {
                skip();
            } else if (phase == Phase.PRIZE) {
                finishPrize();
            }
            return true;
        }
        return super.keyPressed(event);
    }

    // ======================================================================= helpers

    private static String percent(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        // "12.00" becomes "12%" and "0.50" becomes "0,50%", with the decimal point shown as a
        // comma. null or empty input gives an empty label.
        String s = value.endsWith(".00") ? value.substring(0, value.length() - 3) : value;
        return s.replace('.', ',') + "%";
    }

    /**
     * Orders rarities for the landing sound; null and unlisted names get rank 1.
     */
    private static int rank(String rarity) {
        return switch (rarity == null ? "" : rarity) {
            case "junk" -> 0;
            case "uncommon" -> 2;
            case "rare" -> 3;
            case "epic" -> 4;
            case "legendary" -> 5;
            case "mythic" -> 6;
            case "artifact" -> 7;
            case "relic" -> 8;
            default -> 1;
        };
    }
}
