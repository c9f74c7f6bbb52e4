package ru.lorlerel.launcherguard.menu;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Карточка Боевого пропуска в меню. Данные берёт из {@link YBattlePass}:
 * шапка с таймером сезона, уровень с полосой опыта, лента наград, кнопка
 * «Забрать» или «Открыть пропуск» и заказы недели.
 */
final class BattlePassCard {

    private static final int PAD = 6;
    /** Шапка: подпись, таймер сезона и имя сезона. */
    private static final int HEADER = 24;
    /** Уровень и полоса опыта. */
    private static final int LEVEL = 24;
    /** Лента наград: номера уровней, ряды бесплатных и Премиум-наград, подпись. */
    private static final int CHAIN = 62;
    /** Кнопка «Забрать» или «Открыть пропуск». */
    private static final int BUTTON = 22;
    /** Один заказ недели: имя и прогресс, бар и зазор под ним. */
    private static final int QUEST = 16;
    /** Пометка давности данных. */
    private static final int FOOTER = 11;

    /** Ячейка ряда: 16-пиксельная иконка плюс рамка. */
    private static final int TILE = 18;

    /** Данные старше этого срока помечаются как устаревшие. */
    private static final long STALE_MS = 60_000L;

    // Иконки по виду награды.
    private static final ItemStack YC = new ItemStack(Items.GOLD_NUGGET);
    private static final ItemStack XP = new ItemStack(Items.EXPERIENCE_BOTTLE);
    private static final ItemStack CASE = new ItemStack(Items.CHEST);
    private static final ItemStack PERK = new ItemStack(Items.NETHER_STAR);
    private static final ItemStack ITEM = new ItemStack(Items.BUNDLE);
    private static final ItemStack OTHER = new ItemStack(Items.PAPER);

    private BattlePassCard() {
    }

    /**
     * Uuid игрока в мире. В одиночной игре и вне мира — {@code null}.
     */
    static UUID playerUuid() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player == null || mc.hasSingleplayerServer() ? null : mc.player.getUUID();
    }

    /**
     * Кнопка «БОЕВОЙ ПРОПУСК». Аккаунт не привязан к сайту — открывает кабинет
     * для привязки, иначе — экран {@link BattlePassScreen}.
     */
    static void openPass() {
        UUID uuid = playerUuid();
        YBattlePass.Data info = uuid == null ? null : YBattlePass.snapshot(uuid).data();
        if (info != null && !info.linked()) {
            YMenu.open(YMenu.SITE + "/cabinet/");
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        mc.gui.setScreen(new BattlePassScreen(mc.gui.screen()));
    }

    /**
     * Рисует карточку, не выходя за {@code maxH}; не помещается — не рисует.
     *
     * @param claim кнопка «Забрать»; карточка ставит её на место и решает, видна ли
     * @param open  кнопка «Открыть пропуск» или «Привязать»
     */
    static void render(GuiGraphicsExtractor g, int x, int y, int w, int maxH,
                       YButton claim, YButton open, int mx, int my, float ease) {
        // Кнопки видны только там, где карточка их расставила.
        claim.visible = false;
        open.visible = false;

        UUID uuid = playerUuid();
        if (uuid == null) {
            return;
        }
        // This runs on every render call, before the snapshot is read.
        YBattlePass.request(uuid, false);
        YBattlePass.Snapshot snap = YBattlePass.snapshot(uuid);
        Font f = Minecraft.getInstance().font;

        switch (snap.status()) {
            case LOADING -> message(g, f, x, y, w, maxH, ease, "загрузка…", null);
            case OFFLINE -> message(g, f, x, y, w, maxH, ease,
                    "Нет связи с сайтом", "повторим через 30 с");
            case READY -> {
                YBattlePass.Data info = snap.data();
                // The data is stale only if the last request failed and the last success is over
                // 60 s old. Passing 0 as staleSince means no "updated" footer.
                boolean stale = snap.lastFailed() && System.currentTimeMillis() - snap.okAtMs() > STALE_MS;
                if (info.linked()) {
                    full(g, f, x, y, w, maxH, info, stale ? snap.okAtMs() : 0, claim, open, mx, my, ease);
                } else {
                    unlinked(g, f, x, y, w, maxH, info, open, ease);
                }
            }
        }
    }

    /** Сообщение вместо карточки: загрузка или нет связи. */
    private static void message(GuiGraphicsExtractor g, Font f, int x, int y, int w, int maxH,
                                float ease, String main, String sub) {
        // Height with a sub line is 6 + 13 + 10 + 10 + 6 - 2 = 43; without one it is 33.
        int h = PAD + 13 + 10 + (sub == null ? 0 : 10) + PAD - 2;
        if (h > maxH) {
            return;
        }
        frame(g, x, y, w, h, ease);
        label(g, f, x + PAD, y + PAD, ease);
        int ty = y + PAD + 13;
        g.text(f, Component.literal(main), x + PAD, ty, YMenu.c(0xFF9D97B5, ease), false);
        if (sub != null) {
            g.text(f, Component.literal(sub), x + PAD, ty + 10, YMenu.c(0xFF6F6890, ease), false);
        }
    }

    /** Аккаунт без привязки к сайту. */
    private static void unlinked(GuiGraphicsExtractor g, Font f, int x, int y, int w, int maxH,
                                 YBattlePass.Data info, YButton open, float ease) {
        int inner = w - PAD * 2;
        List<String> lines = YMenu.wrap(f, "Привяжите персонажа на сайте", inner, 2);
        // The text wraps to at most 2 lines of 10 px. The button sits 4 px below them.
        int h = PAD + HEADER + lines.size() * 10 + 4 + BUTTON + PAD - 4;
        if (h > maxH) {
            return;
        }
        frame(g, x, y, w, h, ease);
        int ty = header(g, f, x, y, w, info, ease);
        for (String line : lines) {
            g.text(f, Component.literal(line), x + PAD, ty, YMenu.c(0xFFC4B5FD, ease), false);
            ty += 10;
        }
        ty += 4;
        place(open, x + PAD, ty, inner, "Привязать");
    }

    /** Привязанный аккаунт: шапка, уровень, лента, кнопка, заказы. */
    private static void full(GuiGraphicsExtractor g, Font f, int x, int y, int w, int maxH,
                             YBattlePass.Data info, long staleSince, YButton claim, YButton open,
                             int mx, int my, float ease) {
        // The fixed part is 6 + 24 + 24 + 22 + 2 = 78, or 89 with the stale footer. At most 3
        // quests are shown.
        int head = PAD + HEADER + LEVEL + BUTTON + 2 + (staleSince > 0 ? FOOTER : 0);
        boolean hasRow = !info.chain().isEmpty();
        int quests = Math.min(3, info.quests().size());

        // Сначала убираются заказы, потом лента; без них не влезает — не рисуем.
        while (head + (hasRow ? CHAIN : 0) + quests * QUEST > maxH) {
            if (quests > 0) {
                quests--;
            } else if (hasRow) {
                hasRow = false;
            } else {
                return;
            }
        }
        int h = head + (hasRow ? CHAIN : 0) + quests * QUEST;
        frame(g, x, y, w, h, ease);

        int inner = w - PAD * 2;
        int ty = header(g, f, x, y, w, info, ease);
        ty = level(g, f, x + PAD, ty, inner, info, ease);
        if (hasRow) {
            ty = chain(g, f, x + PAD, ty, inner, info, mx, my, ease);
        }

        // Only one of the two buttons is placed, so claim and open are never both visible.
        if (info.claimable() > 0) {
            int n = info.claimable();
            String label = "Забрать " + n + " " + YMenu.plural(n, "награду", "награды", "наград");
            place(claim, x + PAD, ty, inner, label);
        } else {
            place(open, x + PAD, ty, inner, "Открыть пропуск");
        }
        ty += BUTTON;

        for (int i = 0; i < quests; i++) {
            quest(g, f, x + PAD, ty, inner, info.quests().get(i), ease);
            ty += QUEST;
        }
        if (staleSince > 0) {
            // The footer shows whole minutes and never less than 1. For example, 150 s gives "2
            // мин".
            long min = Math.max(1, (System.currentTimeMillis() - staleSince) / 60_000);
            YMenu.text(g, Component.literal("обновлено " + min + " мин назад"),
                    x + w / 2f, ty, 1f, YMenu.c(0xFF6F6890, ease), false);
        }
    }

    /** Фон с градиентом, рамка и угловые метки. */
    private static void frame(GuiGraphicsExtractor g, int x, int y, int w, int h, float ease) {
        g.fillGradient(x, y, x + w, y + h, YMenu.c(0xE6141029, ease), YMenu.c(0xE60C0A1A, ease));
        g.outline(x, y, w, h, YMenu.c(0xFF2B2549, ease));
        YMenu.corners(g, x, y, w, h, YMenu.c(0xFF6C3FF5, ease));
    }

    /** Подпись «БОЕВОЙ ПРОПУСК» в шапке. */
    private static void label(GuiGraphicsExtractor g, Font f, int x, int y, float ease) {
        g.text(f, Component.literal("БОЕВОЙ ПРОПУСК"), x, y, YMenu.c(0xFF8B5CF6, ease), false);
    }

    /**
     * Шапка: слева подпись, справа таймер сезона, ниже — имя сезона.
     * Возвращает y под шапкой.
     */
    private static int header(GuiGraphicsExtractor g, Font f, int x, int y, int w,
                              YBattlePass.Data info, float ease) {
        int ty = y + PAD;
        label(g, f, x + PAD, ty, ease);
        String timer = timer(info);
        if (!timer.isEmpty()) {
            int tx = x + w - PAD - f.width(timer);
            g.text(f, Component.literal(timer), tx, ty, YMenu.c(0xFF9D97B5, ease), false);
        }
        String name = info.name().isBlank() ? "Сезон " + info.season() : info.name();
        String shown = fit(f, name, w - PAD * 2);
        g.text(f, Component.literal(shown), x + PAD, ty + 11, YMenu.c(0xFFFFFFFF, ease), true);
        return y + PAD + HEADER;
    }

    private static int level(GuiGraphicsExtractor g, Font f, int x, int y, int w,
                             YBattlePass.Data info, float ease) {
        // A negative nextXp marks the top level. The bar is then drawn full.
        boolean max = info.nextXp() < 0;
        String lvl = "Ур. " + info.level();
        // Номер уровня — в полтора раза крупнее остального текста.
        YMenu.textAt(g, lvl, x, y, 1.5f, YMenu.c(0xFFFFFFFF, ease), true);
        // The text width is scaled by the same 1.5 as the enlarged level text, so PREMIUM does not
        // overlap it.
        int after = x + Math.round(f.width(lvl) * 1.5f) + 6;
        if (info.premium()) {
            g.text(f, Component.literal("PREMIUM"), after, y + 3, YMenu.c(0xFFF5B942, ease), false);
        }
        String right = max ? "Макс. уровень" : info.xp() + " / " + info.nextXp();
        int rx = x + w - f.width(right);
        g.text(f, Component.literal(right), rx, y + 3, YMenu.c(0xFF9D97B5, ease), false);

        int by = y + 16;
        float fill = 1f;
        if (!max) {
            // The span is at least 1, so equal thresholds cannot divide by zero. Example: levelXp
            // 100, nextXp 300, xp 250 gives 150 / 200 = 0.75 of the bar.
            int span = Math.max(1, info.nextXp() - info.levelXp());
            fill = Math.max(0f, Math.min(1f, (float) (info.xp() - info.levelXp()) / span));
        }
        g.fill(x, by, x + w, by + 4, YMenu.c(0xFF1E1A36, ease));
        int fw = Math.round(w * fill);
        if (fw > 0) {
            g.fillGradient(x, by, x + fw, by + 4, YMenu.c(0xFFA78BFA, ease), YMenu.c(0xFF6C3FF5, ease));
        }
        return y + LEVEL;
    }

    /**
     * Лента наград: номера уровней над двумя рядами плиток — бесплатной и
     * Премиум. Под лентой — название наведённой награды или следующей по ходу.
     */
    private static int chain(GuiGraphicsExtractor g, Font f, int x, int y, int w,
                             YBattlePass.Data info, int mx, int my, float ease) {
        List<YBattlePass.Step> row = info.chain();
        int per = 4;
        // The chain always shows at most the first 4 steps, each in an equal cell. An inner width
        // of 148 gives 37 px cells.
        int cell = w / per;
        String hovered = null;
        for (int i = 0; i < Math.min(per, row.size()); i++) {
            YBattlePass.Step step = row.get(i);
            float cx = x + cell * i + cell / 2f;
            int color = step.reached() ? 0xFFFFFFFF : 0xFF8F8AA8;
            YMenu.text(g, Component.literal(String.valueOf(step.level())),
                    cx, y, 1f, YMenu.c(color, ease), false);

            int tx = Math.round(cx - TILE / 2f);
            int py = y + 10;
            if (tile(g, tx, py, step.free(), false, false, ease) && inside(mx, my, tx, py) && step.free() != null) {
                hovered = step.free().title();
            }
            // The premium row is darkened and locked whenever the player has no premium, whether
            // or not the reward is claimed.
            boolean locked = !info.premium();
            int py2 = py + TILE + 2;
            tile(g, tx, py2, step.premium(), true, locked, ease);
            if (inside(mx, my, tx, py2) && step.premium() != null) {
                hovered = step.premium().title() + (locked ? " · Premium" : "");
            }
        }

        String text = hovered != null ? hovered : next(row);
        if (text != null) {
            String shown = fit(f, text, w);
            // The caption sits at y + 10 + 36 + 6 = y + 52, inside the 62 px CHAIN height.
            g.text(f, Component.literal(shown), x, y + 10 + TILE * 2 + 6,
                    YMenu.c(0xFFC4B5FD, ease), false);
        }
        return y + CHAIN;
    }

    /**
     * Одна плитка ленты: рамка, полоска редкости и иконка. Премиум-ряд без
     * пропуска затемнён и несёт замок, забранная награда помечена галкой.
     * Возвращает {@code false} для пустой ячейки.
     */
    private static boolean tile(GuiGraphicsExtractor g, int x, int y,
                                YBattlePass.Reward reward, boolean premium, boolean locked, float ease) {
        if (reward == null) {
            g.outline(x, y, TILE, TILE, YMenu.c(0x40FFFFFF, ease));
            return false;
        }
        g.fill(x, y, x + TILE, y + TILE, YMenu.c(0xFF120F24, ease));
        g.outline(x, y, TILE, TILE, YMenu.c(premium ? 0xFFF5B942 : 0xFF4A4468, ease));
        g.fill(x + 1, y + TILE - 3, x + TILE - 1, y + TILE - 1,
                YMenu.c(rarity(reward.rarity()), ease));

        // Иконку рисуем только при достаточной непрозрачности карточки.
        if (ease > 0.6f) {
            g.item(icon(reward.kind()), x + 1, y + 1);
        }

        if (locked) {
            g.fill(x + 1, y + 1, x + TILE - 1, y + TILE - 1, YMenu.c(0x99000000, ease));
            lock(g, x + TILE / 2, y + TILE / 2, ease);
        }
        if (reward.claimed()) {
            check(g, x + TILE - 7, y + 1, ease);
        }
        return true;
    }

    /**
     * Заказ недели: название, прогресс и тонкий бар под ним.
     */
    static void quest(GuiGraphicsExtractor g, Font f, int x, int y, int w,
                      YBattlePass.Quest quest, float ease) {
        String right = quest.done() ? "готово" : quest.progress() + "/" + quest.count();
        int rw = f.width(right);
        String name = fit(f, quest.title(), w - rw - 6);
        g.text(f, Component.literal(name), x, y, YMenu.c(quest.done() ? 0xFF8F8AA8 : 0xFFE4E1F5, ease), false);
        g.text(f, Component.literal(right), x + w - rw, y,
                YMenu.c(quest.done() ? 0xFF4ADE80 : 0xFF9D97B5, ease), false);

        int by = y + 11;
        g.fill(x, by, x + w, by + 2, YMenu.c(0xFF1E1A36, ease));
        // A finished quest fills the bar. A count of 0 or less gives an empty bar. Progress above
        // the count is capped at a full bar.
        float fill = quest.done() ? 1f : (quest.count() <= 0 ? 0f
                : Math.min(1f, (float) quest.progress() / quest.count()));
        int fw = Math.round(w * fill);
        if (fw > 0) {
            g.fill(x, by, x + fw, by + 2, YMenu.c(quest.done() ? 0xFF4ADE80 : 0xFF8B5CF6, ease));
        }
    }

    /** Ставит кнопку на место, задаёт надпись и делает её видимой. */
    private static void place(YButton b, int x, int y, int w, String text) {
        b.setX(x);
        b.setY(y);
        b.setWidth(w);
        // Locale.ROOT keeps upper-casing independent of the default locale.
        b.setMessage(Component.literal(text.toUpperCase(Locale.ROOT)));
        b.visible = true;
    }

    private static boolean inside(int mx, int my, int x, int y) {
        // The hit box is half-open: x up to x + 17 and y up to y + 17.
        return mx >= x && mx < x + TILE && my >= y && my < y + TILE;
    }

    /** Подпись к первой награде на ещё не достигнутом уровне. */
    private static String next(List<YBattlePass.Step> row) {
        for (YBattlePass.Step step : row) {
            if (step.reached()) {
                continue;
            }
            // The free reward is preferred. The premium one is used only if the free slot is
            // empty.
            YBattlePass.Reward reward = step.free() != null ? step.free() : step.premium();
            if (reward != null) {
                return "Дальше: " + reward.title();
            }
        }
        return null;
    }

    /** Обратный отсчёт до конца сезона. */
    static String timer(YBattlePass.Data info) {
        return timer(info.endsAtMs(), info.skewMs());
    }

    /** Обратный отсчёт по моменту конца и сдвигу часов; пустая строка, если конца нет. */
    static String timer(long endsAtMs, long skewMs) {
        // A negative end time means the season has no end. The skew shifts the local clock toward
        // the server time.
        if (endsAtMs < 0) {
            return "";
        }
        long left = endsAtMs - (System.currentTimeMillis() + skewMs);
        if (left <= 0) {
            return "завершён";
        }
        // Examples: 90 000 000 ms left is 25 h and shows "1 дн". 5 400 000 ms left shows "1 ч 30
        // мин".
        long h = left / 3_600_000L;
        if (h >= 24) {
            return h / 24 + " дн";
        }
        if (h >= 1) {
            return h + " ч " + (left % 3_600_000L) / 60_000L + " мин";
        }
        return "< 1 ч";
    }

    /** Обрезает строку по ширине с многоточием, без переноса. */
    static String fit(Font f, String text, int maxW) {
        if (f.width(text) <= maxW) {
            return text;
        }
        String s = text;
        // Characters are dropped from the end until text plus ellipsis fits. If nothing fits, only
        // "…" is returned.
        while (!s.isEmpty() && f.width(s + "…") > maxW) {
            s = s.substring(0, s.length() - 1);
        }
        return s.stripTrailing() + "…";
    }

    /**
     * Unknown kinds get the paper icon. A null kind throws, as a switch on a String does.
     */
    static ItemStack icon(String kind) {
        return switch (kind) {
            case "yc" -> YC;
            case "xp" -> XP;
            case "case" -> CASE;
            case "perk" -> PERK;
            case "item" -> ITEM;
            default -> OTHER;
        };
    }

    /** Цвет полоски редкости награды. */
    static int rarity(String rarity) {
        // Unknown rarities get the neutral grey. A null rarity throws.
        return switch (rarity) {
            case "uncommon" -> 0xFF4ADE80;
            case "rare" -> 0xFF60A5FA;
            case "epic" -> 0xFFA78BFA;
            case "legendary" -> 0xFFF5B942;
            case "mythic" -> 0xFFF472B6;
            case "artifact" -> 0xFFF97316;
            case "relic" -> 0xFFEF4444;
            case "junk" -> 0xFF5B566E;
            default -> 0xFF9D97B5;
        };
    }

    /** Замок из прямоугольников с центром в ({@code cx}, {@code cy}). */
    static void lock(GuiGraphicsExtractor g, int cx, int cy, float ease) {
        int c = YMenu.c(0xFFE4C27A, ease);
        // Дужка.
        g.fill(cx - 2, cy - 3, cx + 2, cy - 2, c);
        // Left and right arms of the shackle, 3 px tall, resting on the body.
        g.fill(cx - 2, cy - 3, cx - 1, cy, c);
        g.fill(cx + 1, cy - 3, cx + 2, cy, c);
        // Корпус.
        g.fill(cx - 3, cy, cx + 3, cy + 4, c);
    }

    /** Зелёная галка отметки «забрано». */
    static void check(GuiGraphicsExtractor g, int x, int y, float ease) {
        int c = YMenu.c(0xFF4ADE80, ease);
        g.fill(x, y + 2, x + 1, y + 4, c);
        g.fill(x + 1, y + 3, x + 2, y + 5, c);
        g.fill(x + 2, y + 2, x + 3, y + 4, c);
        g.fill(x + 3, y + 1, x + 4, y + 3, c);
        g.fill(x + 4, y, x + 5, y + 2, c);
    }
}
