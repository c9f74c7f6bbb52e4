/*
 * Draws an in-game battle pass screen that pauses the game. It shows a header with the season name
 * and buttons, a level and XP bar, a horizontally scrolling panel of reward tiles in a free row
 * and a premium row, and, when space allows, a quests and reward summary underneath. init computes
 * the layout once through PassLayout.fit into fields that drawing, hit-testing and click handling
 * all share, so the tile positions used in track and tile must match the arithmetic in clickTile.
 * Each frame extractRenderState polls YPassTrack for a snapshot, hides the state-specific buttons,
 * and lets the current status show the ones it needs again. Claims go out through YActions.send,
 * and a busy flag blocks repeats until onResult clears it, shows a toast and requests fresh data.
 */
package ru.lorlerel.launcherguard.menu;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** Боевой пропуск - экран в игре. Дорожка наград по уровням,
 *  под ней сводка заданий и ближайшей награды.
 *
 *  Листается колёсиком, перетаскиванием или стрелками. Забрать можно
 *  кликом по плитке или кнопкой "Забрать всё"; если из игры выдача
 *  недоступна - отправляем на сайт. */
public final class BattlePassScreen extends Screen {

    /** Левая колонка с названиями дорожек. */
    private static final int LABEL_W = 64;
    /** Как долго держится всплывашка о результате выдачи. */
    private static final long TOAST_MS = 6000L;

    /**
     * Screen restored by onClose when this one is dismissed.
     */
    private final Screen parent;

    /**
     * Layout returned by PassLayout.fit in init; info(), infoTop() and infoH() are read again
     * every frame by extractRenderState, info and toast.
     */
    private PassLayout.Size size;
    /**
     * Side of a square reward tile; col is the horizontal step per level. Level i starts at viewX
     * + i * col - scroll, and track, tile and clickTile all rely on this formula.
     */
    private int tile = PassLayout.BASE_TILE;
    private int col = PassLayout.BASE_COL;
    /**
     * Outer padding, about 4% of the width clamped to 10..28; width 480 gives round(19.2) = 19,
     * and width 854 gives 34, which is clamped to 28.
     */
    private int margin;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    /**
     * viewX and viewW bound the scrolling viewport to the right of the label column; they also
     * serve as the scissor rectangle and the hit-test area.
     */
    private int viewX;
    private int viewW;
    /**
     * Vertical positions of the level-number strip, the free row and the premium row, all derived
     * from panelY and tile in init.
     */
    private int numY;
    private int freeY;
    private int premY;

    /** Плитка под курсором - в нижней сводке покажем её подробно. */
    private PassLayout.Focus hovered;

    /** Фактическое смещение и целевое - между ними анимируем, чтобы
     *  листать было плавно, а не скачками. */
    private float scroll;
    private float target;
    /**
     * Set after the first automatic jump to a focus level; init never resets it, so running init
     * again keeps the player's position.
     */
    private boolean scrolledOnce;

    /** Маленькое перетаскивание = клик, большое = пролистывание. */
    private boolean pressed;
    /**
     * pressX and pressScroll record the cursor x and the scroll target at press time, so a drag
     * offsets the target from where it began.
     */
    private boolean dragged;
    private double pressX;
    private float pressScroll;

    /** Идёт выдача: показываем спиннер и не даём нажать ещё раз. */
    private boolean busy;
    /**
     * -1 and an empty string mean no single claim is running; busyAll marks a claim-all, during
     * which every claimable tile shows the spinner.
     */
    private int busyLevel = -1;
    private String busyTier = "";
    private boolean busyAll;

    /** Результат последней выдачи. */
    private String toastTitle = "";
    private String toastLine = "";
    private boolean toastOk;
    /**
     * Absolute time in milliseconds when the toast disappears; it fades during its last 400 ms.
     */
    private long toastUntil;

    private YButton back;
    private YButton claimAll;
    private YButton premium;
    private YButton action;
    private YButton left;
    private YButton right;

    public BattlePassScreen(Screen parent) {
        super(Component.literal("Боевой пропуск"));
        this.parent = parent;
    }

    /** Под экраном игра встаёт на паузу. */
    @Override
    public boolean isPauseScreen() {
        return true;
    }

    @Override
    public void onClose() {
        // onClose is a no-op until the screen has a minecraft instance.
        if (minecraft != null) {
            minecraft.gui.setScreen(parent);
        }
    }

    /**
     * Computes margins, asks PassLayout.fit for the panel geometry, derives the row positions from
     * it, then creates all six buttons at fixed places. Button text and visibility are rewritten
     * each frame by hideAll and place, so the labels given here are placeholders.
     */
    @Override
    protected void init() {
        // Поля и размеры дорожки подбираются под окно; место под сводку
        // учитывается при расчёте раскладки.
        margin = Math.max(10, Math.min(28, Math.round(width * 0.04f)));
        panelX = margin;
        panelW = width - margin * 2;
        panelY = margin + 56;
        // The first panelY (margin + 56) is only a hint for PassLayout.fit. The real top, tile, column
        // and panel height all come from the returned size, and the summary height requested
        // through infoNeed affects them.
        size = PassLayout.fit(width, height, panelY, margin, infoNeed(BattlePassCard.playerUuid()));
        panelY = size.top();
        tile = size.tile();
        col = size.col();
        // Example: panelY 100 and tile 30 give numY 106, freeY 122 and premY 158, so the premium
        // row sits 6px below the free row.
        numY = panelY + 6;
        freeY = panelY + 22;
        premY = freeY + tile + 6;
        panelH = size.panelH();
        // The viewport starts after the 64px label column and leaves 6px of padding before the
        // right border.
        viewX = panelX + LABEL_W;
        viewW = panelW - LABEL_W - 6;

        back = addRenderableWidget(new YButton(margin, margin, 70, 18,
                Component.literal("← НАЗАД"), YButton.Style.NORMAL, 1f, this::onClose));
        claimAll = addRenderableWidget(new YButton(width - margin - 132, margin, 132, 18,
                Component.literal("ЗАБРАТЬ ВСЁ"), YButton.Style.GOLD, 1f, this::claimAll));
        // The premium button sits 6px left of claimAll, at x = width - margin - 258; header
        // compares this fixed x against the title space.
        premium = addRenderableWidget(new YButton(width - margin - 132 - 6 - 120, margin, 120, 18,
                Component.literal("КУПИТЬ PREMIUM"), YButton.Style.NORMAL, 1f, this::openPassSite));
        // Placed 10px below the panel's vertical centre, just under the second line drawn by
        // center, for the retry and link states.
        action = addRenderableWidget(new YButton(width / 2 - 60, panelY + panelH / 2 + 10, 120, 18,
                Component.literal("ПОВТОРИТЬ"), YButton.Style.NORMAL, 1f, this::onAction));

        // The arrows sit 4px below the panel, and the caption line at +8 runs between them; this
        // is why track narrows the caption by 56px when they are visible.
        left = addRenderableWidget(new YButton(panelX, panelY + panelH + 4, 22, 16,
                Component.literal("‹"), YButton.Style.NORMAL, 1f, () -> nudge(-1)));
        right = addRenderableWidget(new YButton(panelX + panelW - 22, panelY + panelH + 4, 22, 16,
                Component.literal("›"), YButton.Style.NORMAL, 1f, () -> nudge(1)));

        // A null UUID leaves the snapshot unrequested; extractRenderState then shows the
        // server-only message instead of a track.
        UUID uuid = BattlePassCard.playerUuid();
        if (uuid != null) {
            YPassTrack.request(uuid, true);
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Dark vertical gradient over the whole window, drawn behind the widgets.
        g.fillGradient(0, 0, width, height, 0xC00C0A1A, 0xE00A0816);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // Пока окно открыто - подтягиваем свежие данные.
        // Пока принесут, дорожку рисуем по тому, что уже лежит в кэше.
        UUID uuid = BattlePassCard.playerUuid();
        if (uuid != null) {
            YPassTrack.request(uuid, false);
        }
        // snap is only read when uuid is non-null; the null branch never touches it.
        YPassTrack.Snapshot snap = YPassTrack.snapshot(uuid);
        // hideAll runs every frame, so a button stays visible only while the current status keeps
        // calling place or setting visible.
        hideAll();
        back.visible = true;

        g.text(font, Component.literal("БОЕВОЙ ПРОПУСК"),
                margin + 80, margin, YMenu.c(0xFF8B5CF6, 1f), false);

        if (uuid == null) {
            center(g, "Пропуск доступен на сервере LorlerelMine", null);
        } else {
            // Statuses not listed fall to default and draw nothing besides the title, the back
            // button and the toast.
            switch (snap.status()) {
                case LOADING -> center(g, "Загрузка…", null);
                case OFFLINE -> {
                    center(g, "Нет связи с сайтом", "Проверь интернет и попробуй ещё раз");
                    place(action, "ПОВТОРИТЬ");
                }
                case HIDDEN -> center(g, "Сейчас нет активного сезона", "Новый сезон скоро");
                case READY -> {
                    YPassTrack.Track t = snap.track();
                    // For an unlinked track, header skips its button block, because that block
                    // requires linked(), and draws only the season line.
                    if (!t.linked()) {
                        header(g, t, snap);
                        center(g, "Привяжите персонажа на сайте", "Тогда награды можно будет забирать прямо в игре");
                        place(action, "ПРИВЯЗАТЬ");
                    } else {
                        header(g, t, snap);
                        progress(g, t);
                        // track must run before info, because it sets hovered, which reward reads
                        // in the same frame to choose which reward to describe.
                        track(g, t, mx, my);
                        if (size.info()) {
                            // Сводку под дорожкой рисуем, только если для неё хватило места.
                            info(g, t, uuid);
                        }
                    }
                }
                default -> {
                }
            }
        }

        // The toast goes after the page content and before super, so the widgets drawn by super
        // end up above it.
        toast(g);
        super.extractRenderState(g, mx, my, delta);
    }

    // === Шапка ===

    private void header(GuiGraphicsExtractor g, YPassTrack.Track t, YPassTrack.Snapshot snap) {
        // Заголовок сезона заканчивается левее самой левой видимой кнопки справа.
        if (t.linked()) {
            // When claiming from the game is available but n is zero, claimAll stays hidden.
            boolean can = YActions.available();
            int n = t.claimable();
            if (!can) {
                // Из игры забрать нельзя - прямо говорим куда идти.
                place(claimAll, "ЗАБРАТЬ НА САЙТЕ");
            } else if (n > 0) {
                place(claimAll, "ЗАБРАТЬ ВСЁ (" + n + ")");
                // Disabled only while a claim is running; hideAll sets active back to true on the
                // next frame.
                claimAll.active = !busy;
            }
            // The premium button is shown only when its left edge leaves more than 200px for the
            // title. For example, width 480 with margin 19 puts it at 203, which is less than 219, so
            // it stays hidden.
            if (!t.premium() && premium.getX() > margin + 200) {
                premium.visible = true;
            }
        }

        // The title must end before the leftmost visible right-hand button, or before the right
        // margin when neither button is shown.
        int rightEdge = premium.visible ? premium.getX()
                : claimAll.visible ? claimAll.getX() : width - margin;

        String name = t.name().isBlank() ? "Сезон " + t.season() : t.name();
        String left = timer(t);
        String line = left.isEmpty() ? name : name + "  ·  осталось " + left;
        // Width left for the title, never below 40. Example: width 480 and margin 19 with only
        // claimAll visible at 329 give 329 - 10 - 99 = 220.
        int maxW = Math.max(40, rightEdge - 10 - (margin + 80));
        g.text(font, Component.literal(fit(line, maxW)),
                margin + 80, margin + 11, YMenu.c(0xFFFFFFFF, 1f), true);

        // Если данные освежить не вышло, показываем, насколько они старые.
        if (snap.lastFailed() && snap.okAtMs() > 0) {
            // Minutes since the last good fetch, at least 1. A gap of 150000 ms shows 2; a gap of
            // 20000 ms rounds down to 0 and shows 1.
            long min = Math.max(1, (System.currentTimeMillis() - snap.okAtMs()) / 60_000L);
            String stale = "обновлено " + min + " мин назад";
            g.text(font, Component.literal(stale), width - margin - font.width(stale),
                    margin + 22, YMenu.c(0xFF6F6890, 1f), false);
        }
    }

    // === Уровень и полоска опыта ===

    private void progress(GuiGraphicsExtractor g, YPassTrack.Track t) {
        // The level line is drawn 24px above the panel top, between the header and the track.
        int y = panelY - 24;
        String lvl = "Ур. " + t.level();
        YMenu.textAt(g, lvl, margin, y, 1.5f, YMenu.c(0xFFFFFFFF, 1f), true);
        // The level label is drawn at scale 1.5, so its font width is scaled the same way to find
        // where the next element starts.
        int after = margin + Math.round(font.width(lvl) * 1.5f) + 8;

        if (t.premium()) {
            g.text(font, Component.literal("PREMIUM"), after, y + 3, YMenu.c(0xFFF5B942, 1f), false);
            after += font.width("PREMIUM") + 8;
        }

        // A negative nextXp marks the maximum level; k then stays 1 and the bar is drawn full.
        boolean max = t.nextXp() < 0;
        String right = max ? "Макс. уровень" : t.xp() + " / " + t.nextXp() + " опыта";
        int rw = font.width(right);
        g.text(font, Component.literal(right), width - margin - rw, y + 3, YMenu.c(0xFF9D97B5, 1f), false);

        // The bar starts at least 70px past the margin and ends 10px before the XP text; it is
        // skipped entirely when 20px or less would remain.
        int bx = Math.max(after, margin + 70);
        int bw = width - margin - rw - 10 - bx;
        if (bw <= 20) {
            return;
        }
        float k = 1f;
        if (!max) {
            // k is the progress inside the current level. Example: levelXp 100, nextXp 300 and xp
            // 250 give span 200 and k 0.75. span is at least 1 so the division never hits zero,
            // and k is clamped to 0..1.
            int span = Math.max(1, t.nextXp() - t.levelXp());
            k = Math.max(0f, Math.min(1f, (float) (t.xp() - t.levelXp()) / span));
        }
        g.fill(bx, y + 4, bx + bw, y + 10, YMenu.c(0xFF1E1A36, 1f));
        // Example: bw 200 with k 0.75 fills 150px; the fill is skipped when it rounds to zero.
        int fw = Math.round(bw * k);
        if (fw > 0) {
            g.fillGradient(bx, y + 4, bx + fw, y + 10, YMenu.c(0xFFA78BFA, 1f), YMenu.c(0xFF6C3FF5, 1f));
        }
    }

    // === Сама дорожка ===

    private void track(GuiGraphicsExtractor g, YPassTrack.Track t, int mx, int my) {
        // hovered is cleared each frame so a tile left by the cursor stops driving the reward
        // panel; tile sets it again when it is hovered.
        hovered = null;

        List<YPassTrack.Level> levels = t.levels();
        // Example: 50 levels with col 36 span 1800px, and a 600px view gives a maxScroll of 1200.
        // maxScroll is zero when every level fits.
        float maxScroll = Math.max(0, levels.size() * col - viewW);

        // При первом показе встаём на уровень, где есть что забрать,
        // или на текущий. Дальше позицией управляет игрок.
        if (!scrolledOnce && !levels.isEmpty()) {
            // Puts the focus level about a third of the way into the view. Example: index 10, col
            // 36 and viewW 600 give 360 - 200 = 160.
            target = Math.max(0, Math.min(maxScroll, focusIndex(t) * col - viewW / 3f));
            scroll = target;
            scrolledOnce = true;
        }
        // Clamping every frame absorbs overshoot from the wheel, the arrows and dragging, which
        // all change target without limits.
        target = Math.max(0, Math.min(maxScroll, target));
        // scroll moves 30% of the remaining distance each frame and snaps once within half a
        // pixel, so it settles exactly on target.
        scroll += (target - scroll) * 0.3f;
        if (Math.abs(target - scroll) < 0.5f) {
            scroll = target;
        }

        g.fillGradient(panelX, panelY, panelX + panelW, panelY + panelH,
                YMenu.c(0xE6141029, 1f), YMenu.c(0xE60C0A1A, 1f));
        g.outline(panelX, panelY, panelW, panelH, YMenu.c(0xFF2B2549, 1f));
        YMenu.corners(g, panelX, panelY, panelW, panelH, YMenu.c(0xFF6C3FF5, 1f));

        // Лейблы дорожек - статичные, рисуем поверх неподвижной левой колонки.
        g.text(font, Component.literal("Бесплатно"), panelX + 8, freeY + tile / 2 - 4,
                YMenu.c(0xFFC4B5FD, 1f), false);
        g.text(font, Component.literal("Premium"), panelX + 8, premY + tile / 2 - 4,
                YMenu.c(0xFFF5B942, 1f), false);

        // If more than one tile reports a hover, the one drawn later (the premium row, then the
        // higher index) supplies the caption.
        String hover = null;
        long now = System.currentTimeMillis();
        // pulse swings between 0 and 1 with a period of about 2π·160 ≈ 1005 ms; it drives the glow
        // of claimable tiles.
        float pulse = 0.5f + 0.5f * (float) Math.sin(now / 160.0);

        // Drawing is clipped to the viewport minus the 1px panel border; finally makes sure the
        // scissor is removed even if drawing throws.
        g.enableScissor(viewX, panelY + 1, viewX + viewW, panelY + panelH - 1);
        try {
            // Only the visible columns plus one spare on each side are drawn. Example: scroll 160,
            // col 36 and viewW 600 draw indices 3 to 22, capped at the last level. An empty list
            // gives last = -1, so the loop is skipped.
            int first = Math.max(0, (int) (scroll / col) - 1);
            int last = Math.min(levels.size() - 1, (int) ((scroll + viewW) / col) + 1);
            for (int i = first; i <= last; i++) {
                YPassTrack.Level lv = levels.get(i);
                int cx = viewX + Math.round(i * col - scroll);

                // A 2px connector under each number, highlighted for reached levels so the strip
                // shows progress.
                g.fill(cx, numY + 11, cx + col, numY + 13,
                        YMenu.c(lv.reached() ? 0xFF8B5CF6 : 0xFF2B2549, 1f));
                boolean current = lv.level() == t.level();
                int numColor = current ? 0xFFFFFFFF : lv.reached() ? 0xFFC4B5FD : 0xFF6F6890;
                YMenu.text(g, Component.literal(String.valueOf(lv.level())),
                        cx + col / 2f, numY, 1f, YMenu.c(numColor, 1f), current);

                // The tile is centred horizontally inside its column; clickTile repeats this
                // offset.
                int tx = cx + (col - tile) / 2;
                String h1 = tile(g, t, lv, lv.free(), "free", tx, freeY, mx, my, pulse);
                String h2 = tile(g, t, lv, lv.premium(), "premium", tx, premY, mx, my, pulse);
                if (h1 != null) {
                    hover = h1;
                }
                if (h2 != null) {
                    hover = h2;
                }
            }
        } finally {
            g.disableScissor();
        }

        if (levels.isEmpty()) {
            YMenu.text(g, Component.literal("В сезоне пока нет уровней"),
                    viewX + viewW / 2f, panelY + panelH / 2f - 4, 1f, YMenu.c(0xFF9D97B5, 1f), false);
        }

        // The arrows appear only when there is something to scroll, and each is disabled at its
        // end of the range.
        boolean scrollable = maxScroll > 0;
        left.visible = scrollable;
        right.visible = scrollable;
        left.active = target > 0;
        right.active = target < maxScroll;

        // Одна строка внизу делает два дела: подсказывает, что можно
        // листать, а когда на плитке висит курсор - расшифровывает её.
        String caption = hover != null ? hover
                : !YActions.available() ? "Сервер пока не выдаёт награды из игры - забрать можно на сайте"
                : t.claimable() > 0 ? "Светящиеся награды можно забрать - нажми на них"
                : "Колесо мыши или перетаскивание - листать уровни";
        // Если видны стрелки, строку сужаем, чтобы она не налезала на них.
        int cw = panelW - (scrollable ? 56 : 0);
        // The caption is white while it describes a hovered tile and grey while it shows a hint.
        YMenu.text(g, Component.literal(fit(caption, cw)), panelX + panelW / 2f,
                panelY + panelH + 8, 1f, YMenu.c(hover != null ? 0xFFFFFFFF : 0xFF9D97B5, 1f), false);
    }

    /** Одна плитка. Возвращает подпись для нижней строки, если на
     *  ней стоит курсор. */
    private String tile(GuiGraphicsExtractor g, YPassTrack.Track t, YPassTrack.Level lv,
                        YPassTrack.Line line, String tier, int x, int y, int mx, int my, float pulse) {
        // tier is "free" or "premium"; the same string is compared with busyTier and sent as the
        // claim argument.
        boolean premiumRow = "premium".equals(tier);
        // The hover test also requires the cursor to be inside the viewport, so a tile cut off by
        // the scissor does not react outside its visible part.
        boolean over = mx >= x && mx < x + tile && my >= y && my < y + tile
                && mx >= viewX && mx < viewX + viewW;

        // A level with no reward in this row draws a faint frame and never produces a caption or
        // focus.
        if (line == null) {
            // Пустая ячейка: в этой дорожке на уровне награды нет.
            g.outline(x, y, tile, tile, YMenu.c(0x30FFFFFF, 1f));
            return null;
        }

        boolean locked = premiumRow && !t.premium();
        boolean claimable = claimable(t, lv, line, tier);
        // During claim-all every claimable tile shows the spinner; a single claim marks only the
        // tile whose level and tier match.
        boolean pending = busy && (busyAll
                ? claimable : busyLevel == lv.level() && busyTier.equals(tier));

        g.fill(x, y, x + tile, y + tile, YMenu.c(0xFF120F24, 1f));
        int frame = premiumRow ? 0xFFF5B942 : 0xFF4A4468;
        // The pulsing gold frame and outer glow appear only while nothing is being claimed, so
        // tiles stop inviting clicks during a claim.
        if (claimable && !busy) {
            frame = YMenu.c(0xFFFFD36B, 0.55f + 0.45f * pulse);
            g.outline(x - 1, y - 1, tile + 2, tile + 2, YMenu.c(0xFFF5B942, 0.35f + 0.4f * pulse));
        }
        g.outline(x, y, tile, tile, frame);
        // A 2px strip along the bottom edge takes its colour from the reward's rarity.
        g.fill(x + 1, y + tile - 3, x + tile - 1, y + tile - 1, BattlePassCard.rarity(line.rarity()));

        // Иконка масштабируется вместе с плиткой (базовый размер плитки - 30).
        g.pose().pushMatrix();
        // Example: tile 36 gives k 1.2, an item scale of 1.8 and an offset of (3.6, 2.4); at the
        // base size the 16px item is drawn at 24px.
        float k = tile / (float) PassLayout.BASE_TILE;
        g.pose().translate(x + 3f * k, y + 2f * k);
        g.pose().scale(1.5f * k, 1.5f * k);
        g.item(BattlePassCard.icon(line.kind()), 0, 0);
        g.pose().popMatrix();

        // Only one overlay applies, in priority order: claimed with a check mark, locked premium
        // with a padlock, then merely unreached.
        if (line.claimed()) {
            g.fill(x + 1, y + 1, x + tile - 1, y + tile - 1, 0x88000000);
            BattlePassCard.check(g, x + tile - 8, y + 2, 1f);
        } else if (locked) {
            g.fill(x + 1, y + 1, x + tile - 1, y + tile - 1, 0x99000000);
            BattlePassCard.lock(g, x + tile / 2, y + tile / 2, 1f);
        } else if (!lv.reached()) {
            g.fill(x + 1, y + 1, x + tile - 1, y + tile - 1, 0x66000000);
        }

        if (pending) {
            spinner(g, x + tile / 2, y + tile / 2);
        }

        // Claimable tiles already glow, so the white hover outline is kept for the rest.
        if (over && !claimable) {
            g.outline(x, y, tile, tile, YMenu.c(0xFFFFFFFF, 0.6f));
        }
        if (!over) {
            return null;
        }

        // Stored so reward can describe this tile in the summary later in the same frame.
        hovered = new PassLayout.Focus(lv, line, tier);
        String names = String.join(", ", line.titles());
        return names + "  ·  " + rarityName(line.rarity()) + "  ·  " + PassLayout.state(t, lv, line, tier);
    }

    // === Детали под дорожкой: задания слева и разбор награды справа ===

    private void info(GuiGraphicsExtractor g, YPassTrack.Track t, UUID uuid) {
        // Example: panelW 442 gives questW round(434 * 0.58) = 252, and the reward box gets 442 -
        // 252 - 8 = 182.
        int y = size.infoTop();
        int h = PassLayout.infoHeight(size.infoH(), infoNeed(uuid));
        int gap = 8;
        int questW = Math.round((panelW - gap) * 0.58f);
        int rewardX = panelX + questW + gap;
        int rewardW = panelW - questW - gap;

        quests(g, uuid, panelX, y, questW, h);
        reward(g, t, rewardX, y, rewardW, h);
    }

    /** Сколько высоты просит сводка: по строке на задание, но не меньше
     *  минимума. Пока данные не пришли, держим запас. */
    private static int infoNeed(UUID uuid) {
        // init and toast also call this, so the layout and the toast position use the same
        // requested height. Example: 4 quests ask for 30 + 80 = 110; 1 or 0 quests ask for 50,
        // which is raised to 82.
        YBattlePass.Data d = uuid == null ? null : YBattlePass.snapshot(uuid).data();
        if (d == null) {
            return PassLayout.DEFAULT_NEED;
        }
        int rows = Math.max(1, d.quests().size());
        return Math.max(30 + rows * 20, 82);
    }

    /**
     * Panel frame shared by the quest box and the reward box, with the title in the top-left
     * corner.
     */
    private void box(GuiGraphicsExtractor g, int x, int y, int w, int h, String title) {
        g.fillGradient(x, y, x + w, y + h, YMenu.c(0xE6141029, 1f), YMenu.c(0xE60C0A1A, 1f));
        g.outline(x, y, w, h, YMenu.c(0xFF2B2549, 1f));
        YMenu.corners(g, x, y, w, h, YMenu.c(0xFF6C3FF5, 1f));
        g.text(font, Component.literal(title), x + 10, y + 8, YMenu.c(0xFF8B5CF6, 1f), false);
    }

    private void quests(GuiGraphicsExtractor g, UUID uuid, int x, int y, int w, int h) {
        box(g, x, y, w, h, "ЗАДАНИЯ");
        // Фоном подтягиваем свежие задания, пока окно открыто.
        YBattlePass.request(uuid, false);

        // A null data object means nothing has arrived yet and shows the loading text; an empty
        // list means there are no quests.
        YBattlePass.Data d = YBattlePass.snapshot(uuid).data();
        List<YBattlePass.Quest> list = d == null ? List.of() : d.quests();
        if (list.isEmpty()) {
            g.text(font, Component.literal(d == null ? "Загрузка…" : "Сейчас заданий нет - загляни позже"),
                    x + 10, y + 26, YMenu.c(0xFF9D97B5, 1f), false);
            return;
        }

        // Сколько строк влезет - зависит от высоты сводки; остальное - на сайте.
        int rowH = 20;
        // Example: h 110 gives (110 - 30) / 20 = 4 rows; at least one row is always shown.
        int rows = Math.max(1, (h - 30) / rowH);
        int shown = Math.min(rows, list.size());
        for (int i = 0; i < shown; i++) {
            BattlePassCard.quest(g, font, x + 10, y + 24 + i * rowH, w - 20, list.get(i), 1f);
        }
        // The overflow note goes in the box's title row, right-aligned, so it takes no quest row.
        if (list.size() > shown) {
            String more = "и ещё " + (list.size() - shown) + " - на сайте";
            g.text(font, Component.literal(more), x + w - 10 - font.width(more),
                    y + 8, YMenu.c(0xFF6F6890, 1f), false);
        }
    }

    private void reward(GuiGraphicsExtractor g, YPassTrack.Track t, int x, int y, int w, int h) {
        // A tile hovered this frame wins; otherwise PassLayout.focus picks the nearest reward, and
        // the box title reflects which of the two is shown.
        PassLayout.Focus f = hovered != null ? hovered : PassLayout.focus(t);
        box(g, x, y, w, h, f == hovered && f != null ? "НАГРАДА" : "БЛИЖАЙШАЯ НАГРАДА");

        // No focus means there is nothing left to show, so the box shows only a closing message.
        if (f == null) {
            g.text(font, Component.literal("Все награды сезона уже твои"),
                    x + 10, y + 26, YMenu.c(0xFF9D97B5, 1f), false);
            return;
        }

        YPassTrack.Line line = f.line();
        boolean premiumRow = "premium".equals(f.tier());

        // The icon square is at most 48px and shrinks with the box. Example: h 82 gives 48 and h
        // 70 gives 36. The scale s = (icon - 8) / 16 fits the 16px item with a 4px inset, so 48
        // gives 2.5, a 40px item.
        int icon = Math.min(48, h - 34);
        int iy = y + 22;
        g.fill(x + 10, iy, x + 10 + icon, iy + icon, YMenu.c(0xFF120F24, 1f));
        g.outline(x + 10, iy, icon, icon, premiumRow ? 0xFFF5B942 : 0xFF4A4468);
        g.fill(x + 11, iy + icon - 3, x + 9 + icon, iy + icon - 1, BattlePassCard.rarity(line.rarity()));

        float s = (icon - 8) / 16f;
        g.pose().pushMatrix();
        g.pose().translate(x + 14f, iy + 3f);
        g.pose().scale(s, s);
        g.item(BattlePassCard.icon(line.kind()), 0, 0);
        g.pose().popMatrix();

        // Text starts 8px right of the icon; ty moves 10px per wrapped name line, so the meta and
        // state lines follow the names.
        int tx = x + 18 + icon;
        int tw = x + w - 10 - tx;
        List<String> names = YMenu.wrap(font, String.join(", ", line.titles()), tw, 2);
        int ty = iy;
        for (String n : names) {
            g.text(font, Component.literal(n), tx, ty, YMenu.c(0xFFFFFFFF, 1f), true);
            ty += 10;
        }

        String meta = rarityName(line.rarity()) + "  ·  " + f.level().level() + " ур.  ·  "
                + (premiumRow ? "Premium" : "бесплатно");
        g.text(font, Component.literal(fit(meta, tw)), tx, ty + 2,
                BattlePassCard.rarity(line.rarity()), false);

        String state = PassLayout.state(t, f.level(), line, f.tier());
        // The state line is gold when the reward can be claimed now, green when it is claimed, and
        // grey otherwise.
        boolean can = claimable(t, f.level(), line, f.tier());
        g.text(font, Component.literal(fit(state, tw)), tx, ty + 14,
                YMenu.c(can ? 0xFFFFD36B : line.claimed() ? 0xFF4ADE80 : 0xFF9D97B5, 1f), false);
    }

    /** Три точки, которые по очереди загораются, пока идёт выдача. */
    private void spinner(GuiGraphicsExtractor g, int cx, int cy) {
        // An 18x8 dark backdrop; the lit dot advances every 160 ms through three 2px dots spaced
        // 5px apart.
        g.fill(cx - 9, cy - 4, cx + 9, cy + 4, 0xAA000000);
        int phase = (int) ((System.currentTimeMillis() / 160L) % 3L);
        for (int i = 0; i < 3; i++) {
            int c = i == phase ? 0xFFFFFFFF : 0xFF6F6890;
            g.fill(cx - 6 + i * 5, cy - 1, cx - 4 + i * 5, cy + 1, c);
        }
    }

    /** Всплывашка с результатом; позицию считаем каждый кадр - под
     *  дорожкой или под сводкой, если она показана. */
    private void toast(GuiGraphicsExtractor g) {
        long now = System.currentTimeMillis();
        // Nothing is drawn after expiry or before any toast has been set, since the title starts
        // empty.
        if (now >= toastUntil || toastTitle.isEmpty()) {
            return;
        }
        // Alpha is 1 until the last 400 ms, then falls linearly; 200 ms left gives 0.5.
        float a = Math.min(1f, (toastUntil - now) / 400f);
        int w = Math.min(panelW, 380);
        int x = (width - w) / 2;
        boolean two = !toastLine.isEmpty();
        int h = two ? 30 : 18;
        // The toast goes below the caption line by default; with the summary shown it moves under
        // it, but never past 4px from the window bottom.
        int y = panelY + panelH + 26;
        if (size.info()) {
            int infoBottom = size.infoTop() + PassLayout.infoHeight(size.infoH(), infoNeed(BattlePassCard.playerUuid()));
            y = Math.min(height - h - 4, infoBottom + 8);
        }

        g.fill(x, y, x + w, y + h, YMenu.c(0xEE141029, a));
        g.outline(x, y, w, h, YMenu.c(toastOk ? 0xFF4ADE80 : 0xFFEF4444, a));
        YMenu.text(g, Component.literal(fit(toastTitle, w - 12)), x + w / 2f, y + 5,
                1f, YMenu.c(toastOk ? 0xFFE4FFE9 : 0xFFFFD4D4, a), false);
        if (two) {
            YMenu.text(g, Component.literal(fit(toastLine, w - 12)), x + w / 2f, y + 17,
                    1f, YMenu.c(0xFF9D97B5, a), false);
        }
    }

    // === Вспомогательные штуки ===

    private void center(GuiGraphicsExtractor g, String line1, String line2) {
        // Two centred lines around the panel's middle: a larger first line and an optional grey
        // second one 14px lower.
        int cy = panelY + panelH / 2 - 14;
        YMenu.text(g, Component.literal(line1), width / 2f, cy, 1.25f, YMenu.c(0xFFFFFFFF, 1f), true);
        if (line2 != null) {
            YMenu.text(g, Component.literal(line2), width / 2f, cy + 14, 1f, YMenu.c(0xFF9D97B5, 1f), false);
        }
    }

    // === Выдача наград ===

    private void claimOne(YPassTrack.Level lv, String tier) {
        // A running claim ignores further clicks; busy and the matching level and tier are set
        // before sending so the spinner appears at once.
        if (busy) {
            return;
        }
        if (!YActions.available()) {
            showToast(false, "Забрать можно на сайте", "Сервер пока не выдаёт награды из игры");
            return;
        }
        busy = true;
        busyAll = false;
        busyLevel = lv.level();
        busyTier = tier;
        JsonObject args = new JsonObject();
        args.addProperty("level", lv.level());
        args.addProperty("tier", tier);
        YActions.send("bp.claim", args, this::onResult);
    }

    /**
     * Availability is checked before busy, so the site still opens while a claim is in flight.
     */
    private void claimAll() {
        if (!YActions.available()) {
            // Из игры забрать нельзя - открываем страницу пропуска на сайте.
            openPassSite();
            return;
        }
        if (busy) {
            return;
        }
        busy = true;
        busyAll = true;
        busyLevel = -1;
        busyTier = "";
        YActions.send("bp.claim_all", new JsonObject(), this::onResult);
    }

    /** Разбирает ответ на выдачу и показывает всплывашку с результатом. */
    private void onResult(JsonObject answer) {
        // The busy state is cleared before the answer is parsed, so the screen unlocks whatever
        // the server returns.
        busy = false;
        busyAll = false;
        busyLevel = -1;
        busyTier = "";

        // A missing or non-primitive "ok" counts as a failure.
        boolean ok = answer.has("ok") && answer.get("ok").isJsonPrimitive() && answer.get("ok").getAsBoolean();
        String message = text(answer, "message");

        // Collects every primitive title from claimed[].titles[] and skips entries that are not
        // objects.
        List<String> got = new ArrayList<>();
        JsonElement claimed = answer.get("claimed");
        if (claimed != null && claimed.isJsonArray()) {
            for (JsonElement e : claimed.getAsJsonArray()) {
                if (!e.isJsonObject()) {
                    continue;
                }
                JsonElement titles = e.getAsJsonObject().get("titles");
                if (titles != null && titles.isJsonArray()) {
                    for (JsonElement x : titles.getAsJsonArray()) {
                        if (x.isJsonPrimitive()) {
                            got.add(x.getAsString());
                        }
                    }
                }
            }
        }

        // Three outcomes: a success with titles lists them and puts the message on the second
        // line; a plain success shows the message or a default; a failure shows the message or a
        // default error.
        if (ok && !got.isEmpty()) {
            showToast(true, "Получено: " + String.join(", ", got), message);
        } else if (ok) {
            showToast(true, message.isEmpty() ? "Готово" : message, "");
        } else {
            showToast(false, message.isEmpty() ? "Не получилось забрать награду" : message, "");
        }

        // Both sources are refreshed after any answer, including a failure, so the tiles and the
        // quest data reflect the server.
        UUID uuid = BattlePassCard.playerUuid();
        if (uuid != null) {
            // Обновляем и дорожку, и данные карточки пропуска.
            YPassTrack.request(uuid, true);
            YBattlePass.requestNow(uuid);
        }
    }

    /**
     * A null title or line becomes empty, and each call replaces the current toast and restarts
     * its 6 s timer.
     */
    private void showToast(boolean ok, String title, String line) {
        toastOk = ok;
        toastTitle = title == null ? "" : title;
        toastLine = line == null ? "" : line;
        toastUntil = System.currentTimeMillis() + TOAST_MS;
    }

    private void onAction() {
        // «Привязать» ведёт в кабинет, остальное - просто другая попытка.
        UUID uuid = BattlePassCard.playerUuid();
        YPassTrack.Snapshot snap = YPassTrack.snapshot(uuid);
        // A ready but unlinked track opens the account page; any other state re-requests the
        // track, and with no UUID nothing happens.
        if (snap.status() == YPassTrack.Status.READY && !snap.track().linked()) {
            YMenu.open(YMenu.SITE + "/cabinet/");
        } else if (uuid != null) {
            YPassTrack.request(uuid, true);
        }
    }

    private void openPassSite() {
        // Ссылку берём из данных пропуска, если она ведёт на наш сайт;
        // иначе открываем общую страницу событий.
        YPassTrack.Snapshot snap = YPassTrack.snapshot(BattlePassCard.playerUuid());
        // Only a track URL that starts with SITE followed by a slash is opened; anything else,
        // including an empty URL, falls back to the events page.
        String url = snap.track() != null ? snap.track().url() : "";
        YMenu.open(url.startsWith(YMenu.SITE + "/") ? url : YMenu.SITE + "/community/events/");
    }

    private void nudge(int dir) {
        // The step is at least one column, or 60% of the view when that is wider; viewW 600 moves
        // 360px. track clamps the result.
        target += dir * Math.max(col, viewW * 0.6f);
    }

    // === Ввод ===

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // The dominant axis wins; the vertical wheel is inverted, so scrolling down moves right.
        // Example: scrollY -1 with col 36 adds 54px.
        double d = Math.abs(scrollX) > Math.abs(scrollY) ? scrollX : -scrollY;
        target += (float) (d * col * 1.5);
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // Widgets get the click first, so the buttons over the panel area keep working.
        if (super.mouseClicked(event, doubled)) {
            return true;
        }
        // Only a left press inside the viewport starts tracking; whether it is a click or a drag
        // is decided in mouseDragged and mouseReleased.
        if (event.button() == 0 && inView(event.x(), event.y())) {
            pressed = true;
            dragged = false;
            pressX = event.x();
            pressScroll = target;
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (pressed) {
            double moved = event.x() - pressX;
            // Once movement passes 3px it stays a drag until release; scroll is set with target,
            // so the track follows the cursor without easing.
            if (Math.abs(moved) > 3) {
                dragged = true;
            }
            if (dragged) {
                target = pressScroll - (float) moved;
                scroll = target;
            }
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (pressed && event.button() == 0) {
            pressed = false;
            // A press that never became a drag is handled as a click at the release position.
            if (!dragged) {
                clickTile(event.x(), event.y());
            }
            dragged = false;
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The key code is compared with the GLFW arrow constants; other keys go to the base
        // screen.
        int key = event.input();
        if (key == GLFW.GLFW_KEY_LEFT) {
            nudge(-1);
            return true;
        }
        if (key == GLFW.GLFW_KEY_RIGHT) {
            nudge(1);
            return true;
        }
        // Esc и остальное отдаём ваниле.
        return super.keyPressed(event);
    }

    private boolean inView(double x, double y) {
        return x >= viewX && x < viewX + viewW && y >= panelY && y < panelY + panelH;
    }

    private void clickTile(double x, double y) {
        YPassTrack.Snapshot snap = YPassTrack.snapshot(BattlePassCard.playerUuid());
        if (snap.status() != YPassTrack.Status.READY || !snap.track().linked() || !inView(x, y)) {
            return;
        }
        YPassTrack.Track t = snap.track();
        // floor picks the column under the cursor. Example: x = viewX + 100, scroll 160 and col 36
        // give 260 / 36 = 7.2, which is index 7.
        int i = (int) Math.floor((x - viewX + scroll) / col);
        if (i < 0 || i >= t.levels().size()) {
            return;
        }
        YPassTrack.Level lv = t.levels().get(i);

        // Same offset as track and tile, so a click lands on the tile actually drawn; a click in
        // the gap between tiles is ignored.
        int tx = viewX + Math.round(i * col - scroll) + (col - tile) / 2;
        if (x < tx || x >= tx + tile) {
            return; // мимо плитки
        }
        // The row follows from the vertical band; the number strip and the gaps belong to neither
        // row.
        String tier = y >= freeY && y < freeY + tile ? "free"
                : y >= premY && y < premY + tile ? "premium" : null;
        if (tier == null) {
            return;
        }
        YPassTrack.Line line = "free".equals(tier) ? lv.free() : lv.premium();
        if (line == null) {
            return;
        }
        // A claimable tile is claimed; a locked premium reward that is not yet claimed explains
        // why; anything else does nothing.
        if (claimable(t, lv, line, tier)) {
            claimOne(lv, tier);
        } else if ("premium".equals(tier) && !t.premium() && !line.claimed()) {
            showToast(false, "Эта награда - для владельцев Premium", "Premium можно купить на сайте");
        }
    }

    // === Состояние ===

    private static boolean claimable(YPassTrack.Track t, YPassTrack.Level lv, YPassTrack.Line line, String tier) {
        // A reward is claimable when its level is reached, it is not yet claimed, and it is free
        // or the player has premium.
        return line != null && lv.reached() && !line.claimed()
                && ("free".equals(tier) || t.premium());
    }

    /** На какой уровень встать при открытии: первый, что даст забрать,
     *  иначе текущий, иначе самый первый. */
    private static int focusIndex(YPassTrack.Track t) {
        // Returns a list index, not a level number; the first loop checks both rows of each level,
        // in order.
        List<YPassTrack.Level> levels = t.levels();
        for (int i = 0; i < levels.size(); i++) {
            YPassTrack.Level lv = levels.get(i);
            if (claimable(t, lv, lv.free(), "free") || claimable(t, lv, lv.premium(), "premium")) {
                return i;
            }
        }
        for (int i = 0; i < levels.size(); i++) {
            if (levels.get(i).level() == t.level()) {
                return i;
            }
        }
        return 0;
    }

    /** Прячем кнопки состояний; каждое состояние показывает нужные заново. */
    private void hideAll() {
        // claimAll.active is restored because header disables it only while busy.
        claimAll.visible = false;
        claimAll.active = true;
        premium.visible = false;
        action.visible = false;
        left.visible = false;
        right.visible = false;
    }

    /** Показать кнопку с понятной подписью. Ширину не трогаем - её
     *  задал расчёт в {@link #init}. */
    private static void place(YButton b, String text) {
        // Locale.ROOT keeps the upper-casing independent of the default locale.
        b.setMessage(Component.literal(text.toUpperCase(Locale.ROOT)));
        b.visible = true;
    }

    private static String timer(YPassTrack.Track t) {
        // header treats an empty result as no remaining time and shows only the name.
        return BattlePassCard.timer(t.endsAtMs(), t.skewMs());
    }

    private String fit(String s, int maxW) {
        return BattlePassCard.fit(font, s, maxW);
    }

    private static String text(JsonObject o, String key) {
        JsonElement v = o.get(key);
        // Missing, JSON null and non-primitive values all become an empty string, which onResult
        // treats as no message.
        return v == null || v.isJsonNull() || !v.isJsonPrimitive() ? "" : v.getAsString();
    }

    private static String rarityName(String r) {
        // Any rarity not listed here is named "обычная".
        return switch (r) {
            case "mythic" -> "мифическая";
            case "epic" -> "эпическая";
            case "rare" -> "редкая";
            case "uncommon" -> "необычная";
            case "junk" -> "мусор";
            case "artifact" -> "артефакт";
            case "relic" -> "реликвия";
            case "legendary" -> "легендарная";
            default -> "обычная";
        };
    }
}
