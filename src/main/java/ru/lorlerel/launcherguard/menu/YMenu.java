/*
 * Replaces the vanilla title screen and pause screen layouts with custom ones. buildTitle and
 * buildPause find the vanilla buttons by their translation keys and capture their press handlers
 * by reflection. They then hide the originals and return new YButton widgets wired to those
 * handlers or to site links, storing the screen's Layout in LAYOUTS. Each frame, render looks that
 * Layout up and draws the background, logo, separators, widgets and side cards, all faded and slid
 * in by frameFade. Server status arrives asynchronously from the site API into volatile fields,
 * and the join time set by init's listeners drives the session timer. On any failure the caller
 * gets an empty list or false and keeps the vanilla screen.
 */
package ru.lorlerel.launcherguard.menu;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Собственная раскладка главного меню и меню паузы поверх ванильных экранов: ванильные
 * кнопки прячутся, а их действия переиспользуются нашими кнопками.
 *
 * <p>Всё, что здесь может упасть, оборачивается в try/catch, и экран остаётся ванильным.
 */
public final class YMenu {
    /**
     * Holds only static members, so it is never instantiated.
     */
    private YMenu() {
    }

    /**
     * Both values can be overridden with JVM system properties; the second argument is used when
     * the property is unset. Every site URL below is SITE followed by a path that starts with "/",
     * and openNews checks links against SITE + "/".
     */
    public static final String SITE = System.getProperty("ymine.site.base", "https://site.example");
    public static final String SERVER_HOST = System.getProperty("ymine.server.host", "play.server.example");
    /**
     * Built once when the class loads, so it keeps whatever SITE held at that moment.
     */
    private static final String STATUS_API = SITE + "/api/minecraft/status/";
    private static final String DISCORD = "https://discord.gg/example";
    private static final String TELEGRAM = "https://t.me/example";

    /**
     * Drawn by drawLogo as a 64×103 texture region scaled by half the logo scale; GLOW is drawn by
     * glow as a 256×256 region.
     */
    private static final Identifier LOGO =
            Identifier.fromNamespaceAndPath("launcherguard", "textures/gui/logo_mark.png");
    private static final Identifier GLOW =
            Identifier.fromNamespaceAndPath("launcherguard", "textures/gui/glow.png");

    private static final Logger LOG = LoggerFactory.getLogger("launcherguard/menu");

    private static void log(String message) {
        LOG.info(message);
    }

    /**
     * Selects which background, cards and footer render draws for a layout.
     */
    private enum Kind {TITLE, PAUSE}

    /** Раскладка одного экрана: наши кнопки, логотип, разделители и карточки. */
    private static final class Layout {
        /**
         * Set once in the constructor; render branches on it for every frame.
         */
        final Kind kind;
        /**
         * Widgets in the order they were added. The same list is returned to the caller. render
         * draws these inside the slide transform, except the news and pass buttons, which it draws
         * afterwards.
         */
        final List<AbstractWidget> widgets = new ArrayList<>();
        /** Момент создания — от него считается появление. */
        final long born = System.nanoTime();

        /**
         * Left column position and width in GUI pixels. Besides button placement, logoShade,
         * drawLogo and pauseBackground's glow use them.
         */
        int colX, colW;
        /**
         * Top edge of the logo block; the buttons are placed below it by a fixed logo height plus
         * a gap.
         */
        int logoY;
        /**
         * Multiplies the mark size, the text scale and the shade extent, so one value resizes the
         * whole logo.
         */
        float logoScale;
        /**
         * Position and height of the large first button.
         */
        int primaryY, primaryH;
        /** Пунктирные разделители между группами кнопок. */
        final List<int[]> dots = new ArrayList<>();

        /**
         * A cardW of 0 means the server card and the right column are not drawn.
         */
        int cardX, cardY, cardW, cardH; // карточка сервера на паузе
        /**
         * A newsW of 0 means the news card is hidden for this layout. newsH is recomputed by
         * newsCard on every frame from the current entry.
         */
        int newsX, newsY, newsW, newsH; // плашка новостей на главном
        /**
         * Stays null when the news card does not fit; render only touches it when newsW > 0.
         */
        YButton newsMore;

        /**
         * A bpW of 0 means no pass card. bpMaxH is the vertical room between the server card and
         * the bottom button row.
         */
        int bpX, bpY, bpW, bpMaxH; // карточка пропуска на паузе
        /**
         * Both buttons start invisible at the same spot. They are passed to BattlePassCard.render
         * each frame and drawn after it by battlePass.
         */
        YButton bpClaim, bpOpen;

        /**
         * Fixes the kind; born is taken at construction, so the fade-in starts when the layout is
         * built.
         */
        Layout(Kind kind) {
            this.kind = kind;
        }
    }

    /**
     * A layout's actions hold its screen, so weak keys alone never clear: a new layout drops the
     * ones before it. Every access goes through synchronized(LAYOUTS).
     */
    private static final Map<Screen, Layout> LAYOUTS = new WeakHashMap<>();
    /**
     * Shared by all layouts. render writes it at the start of each frame, and the drawing helpers
     * and fade() read it. Outside render it keeps the last computed value.
     */
    private static float frameFade = 1f;

    // === Состояние фона: клетки и «вспышки» под курсором ===
    private static final int CELL = 23;
    /**
     * Brightness per lit cell, keyed by key(cx, cy). A cell enters at 1 and is removed once its
     * value drops to 0 or below. Only titleBackground touches it.
     */
    private static final Map<Long, Float> LIT = new HashMap<>();
    /**
     * Time of the previous title-background frame, used to compute the decay step.
     */
    private static long lastLitTick = System.nanoTime();

    // === Статус сервера (API сайта). Кэш 30 с, запрос асинхронный; пока ответа нет,
    // меню показывает «Проверяем…». ===
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(4)).build();
    /**
     * -1 means the value is not known. The response parser stores -1 for a missing or null field.
     */
    private static volatile int statusOnline = -1;
    private static volatile int statusMax = -1;
    private static volatile boolean statusAvailable = false;
    /**
     * Becomes true after the first parsed 200 response and is never reset, so later failures keep
     * showing the last known values.
     */
    private static volatile boolean statusKnown = false;
    /**
     * Starts at 0, so the very first requestStatus call passes the 30-second throttle.
     */
    private static volatile long statusFetchedAt = 0;
    /**
     * Prevents a second request while one is pending; it is cleared in the response callback's
     * finally block.
     */
    private static volatile boolean statusInFlight = false;

    /** Когда зашёл в мир — для таймера в карточке. Сбрасывается при отключении. */
    private static volatile long joinedAt = 0L;

    /** Вешает подписки на вход и выход из мира. */
    public static void init() {
        // JOIN stores the wall-clock time in milliseconds. DISCONNECT zeroes it, which makes
        // sessionLine print a dash.
        ClientPlayConnectionEvents.JOIN.register((net, send, mc) -> joinedAt = System.currentTimeMillis());
        ClientPlayConnectionEvents.DISCONNECT.register((net, mc) -> joinedAt = 0L);
    }

    /** Главное меню: свои кнопки вместо ванильных, действия берутся у ванильных. */
    public static List<AbstractWidget> buildTitle(Screen screen, int w, int h) {
        // Worked example for a 854×360 GUI. colW = clamp(256, 200, 260) = 256, colX = max(20, 64)
        // = 64, logoH = 56, primaryH = 42. The required height is 56+16+42+10+22+4+22+22 = 194.
        // spare = clamp(360−194−60, 8, 24) = 24, blockH = 218 and top = max(10, 71) = 71.
        try {
            Map<String, Button> v = vanillaButtons(screen);
            Button multi = v.get("menu.multiplayer");
            Button options = v.get("menu.options");
            Button quit = v.get("menu.quit");
            // Returning before hideAll leaves the vanilla screen fully usable when any required
            // button or handler is missing.
            if (multi == null || options == null || quit == null) return List.of();
            Runnable press = pressOf(multi);
            Runnable opts = pressOf(options);
            Runnable quitAct = pressOf(quit);
            if (press == null || opts == null || quitAct == null) return List.of();

            // Runs only after all three handlers were captured; the handlers themselves re-enable
            // their hidden button when pressed.
            hideAll(screen);
            requestStatus();

            Layout l = new Layout(Kind.TITLE);
            l.colW = clamp(Math.round(w * 0.30f), 200, 260);
            l.colX = Math.max(20, Math.round(w * 0.075f));

            final int gap = 4;
            final int logoH = h >= 300 ? 56 : 40;
            l.logoScale = h >= 300 ? 1.0f : 0.72f;
            l.primaryH = h >= 300 ? 42 : 34;
            final int row = 22;

            // Высота считается по тем же числам, что кладутся дальше.
            int needed = logoH + 16 + l.primaryH + 10 + row + gap + row + row;
            // Separator height between the social and settings rows. It never goes below 8 or
            // above 24, whatever the screen height.
            int spare = clamp(h - needed - 60, 8, 24);
            int blockH = needed + spare;
            // Vertically centres the block but never starts higher than 10 px from the top.
            int top = Math.max(10, (h - blockH) / 2);

            int y = top;
            l.logoY = y;
            y += logoH + 16;

            l.primaryY = y;
            // Pressing this button first tries a direct connection and falls back to the vanilla
            // multiplayer handler. The button gets onlineLine as its subline via a method
            // reference.
            l.widgets.add(new YButton(l.colX, y, l.colW, l.primaryH, label("Начать играть"),
                    YButton.Style.PRIMARY, h >= 300 ? 2.0f : 1.6f,
                    () -> connectOrFallback(screen, press)).subline(YMenu::onlineLine));
            y += l.primaryH + 10;

            l.widgets.add(new YButton(l.colX, y, l.colW, row, label("Техническая поддержка"),
                    YButton.Style.NORMAL, 1f, () -> open(SITE + "/support/")));
            y += row + gap;
            // Two buttons split the column. With colW 256 and gap 4, half = 126 and the right
            // button is 256−126−4 = 126 wide. When colW−gap is odd, the right button takes the
            // extra pixel.
            int half = (l.colW - gap) / 2;
            l.widgets.add(new YButton(l.colX, y, half, row, Component.literal("DISCORD"),
                    YButton.Style.NORMAL, 1f, () -> open(DISCORD)));
            l.widgets.add(new YButton(l.colX + half + gap, y, l.colW - half - gap, row,
                    Component.literal("TELEGRAM"), YButton.Style.NORMAL, 1f, () -> open(TELEGRAM)));

            // Разделитель между рядом соцсетей и рядом настроек.
            y += row;
            // The separator leaves a 4 px margin above and below inside spare. With spare 8 its
            // height is 0 and dots draws nothing.
            l.dots.add(new int[]{l.colX, y + 4, l.colW, spare - 8});
            y += spare;
            l.widgets.add(new YButton(l.colX, y, half, row, label("Настройки"),
                    YButton.Style.NORMAL, 1f, opts));
            l.widgets.add(new YButton(l.colX + half + gap, y, l.colW - half - gap, row,
                    label("Выйти"), YButton.Style.NORMAL, 1f, quitAct));

            // Плашка новостей справа, на уровне главной кнопки. Не помещается — не показывается.
            l.newsW = clamp(Math.round(w * 0.24f), 220, 320);
            l.newsX = w - l.newsW - l.colX;
            l.newsY = l.primaryY;
            // The card needs at least 40 px of space to the right of the button column.
            if (l.newsX < l.colX + l.colW + 40) {
                l.newsW = 0;
            } else {
                // Its position here is only a placeholder. newsCard sets the real x, y and
                // visibility on every frame once an entry exists.
                l.newsMore = new YButton(l.newsX + 10, l.newsY, 96, 18, label("Подробнее"),
                        YButton.Style.NORMAL, 1f, YMenu::openNews);
                l.newsMore.visible = false;
                l.widgets.add(l.newsMore);
            }
            // Starts loading news so newsCard can have an entry by the first frames.
            YNews.request();

            // Clearing first keeps at most one layout. Any earlier screen stops being handled, and
            // its widgets, actions and screen references are released.
            synchronized (LAYOUTS) {
                LAYOUTS.clear();
                LAYOUTS.put(screen, l);
            }
            return l.widgets;
        } catch (Throwable t) {
            log("главное меню оставлено ванильным: " + t);
            return List.of();
        }
    }

    /** Меню паузы: колонка кнопок слева, карточка сервера и пропуск справа. */
    public static List<AbstractWidget> buildPause(Screen screen, int w, int h) {
        // Unlike the title menu, the leave button may have either of two keys. first takes
        // whichever the current pause screen has.
        try {
            Map<String, Button> v = vanillaButtons(screen);
            Button back = v.get("menu.returnToGame");
            Button options = v.get("menu.options");
            Button leave = first(v, "menu.disconnect", "menu.returnToMenu");
            if (back == null || options == null || leave == null) return List.of();
            Runnable backAct = pressOf(back);
            Runnable opts = pressOf(options);
            Runnable leaveAct = pressOf(leave);
            if (backAct == null || opts == null || leaveAct == null) return List.of();

            // Кнопка достижений есть не всегда; без неё «Корзина» занимает всю строку.
            Button adv = v.get("gui.advancements");
            // An absent advancements button is not a reason to give up. advAct stays null and the
            // cart button spans the row instead.
            Runnable advAct = adv == null ? null : pressOf(adv);

            hideAll(screen);
            requestStatus();

            Layout l = new Layout(Kind.PAUSE);
            l.colW = clamp(Math.round(w * 0.28f), 190, 250);
            l.colX = Math.max(16, Math.round(w * 0.04f));

            final boolean roomy = h >= 300;
            final int gap = 4;
            final int row = roomy ? 22 : 20;
            final int logoH = roomy ? 46 : 30;
            l.logoScale = roomy ? 0.82f : 0.56f;
            l.primaryH = roomy ? 34 : 28;

            // Worked example for h = 270, which is not roomy. row = 20, logoH = 30, primaryH = 28,
            // top = 10, bottomRow = 270−10−20 = 240, secGap = 8 and logoGap = 8.
            final int top = roomy ? 22 : 10;
            final int bottomRow = h - (roomy ? 22 : 10) - row;
            final int secGap = roomy ? 16 : 8;
            final int logoGap = roomy ? 14 : 8;
            // Логотип и группа кнопок — один блок: по центру экрана, но не ниже нижнего ряда.
            int groupH = l.primaryH + gap + 2 + row + secGap + row * 3 + gap * 2;
            int blockH = logoH + logoGap + groupH;
            int areaBottom = bottomRow - (roomy ? 14 : 8);
            // Centres the block but keeps its bottom above areaBottom and its top at or below top.
            // For h = 270: blockH = 168, areaBottom = 232, and logoY = max(10, min(51, 64)) = 51.
            l.logoY = Math.max(top, Math.min((h - blockH) / 2, areaBottom - blockH));

            int y = l.logoY + logoH + logoGap;
            l.primaryY = y;
            // Shared split for every two-button row. The right button's x and width absorb the odd
            // pixel, as in the title menu.
            int half = (l.colW - gap) / 2;
            int rightX = l.colX + half + gap;
            int rightW = l.colW - half - gap;

            l.widgets.add(new YButton(l.colX, y, l.colW, l.primaryH, label("Продолжить"),
                    YButton.Style.PRIMARY, roomy ? 2.0f : 1.5f, backAct));
            // The extra 2 px sets the primary button slightly apart from the rows below.
            y += l.primaryH + gap + 2;

            l.widgets.add(new YButton(l.colX, y, half, row, label("Профиль"),
                    YButton.Style.NORMAL, 1f, () -> open(SITE + "/cabinet/")));
            l.widgets.add(new YButton(rightX, y, rightW, row, label("Настройки"),
                    YButton.Style.NORMAL, 1f, opts));
            y += row;

            l.dots.add(new int[]{l.colX, y + 4, l.colW, secGap - 8});
            y += secGap;

            l.widgets.add(new YButton(l.colX, y, half, row, label("Магазин"),
                    YButton.Style.NORMAL, 1f, YMenu::openShop));
            l.widgets.add(new YButton(rightX, y, rightW, row, label("Кейсы"),
                    YButton.Style.GOLD, 1f, YMenu::openCases));
            y += row + gap;
            if (advAct != null) {
                l.widgets.add(new YButton(l.colX, y, half, row, label("Достижения"),
                        YButton.Style.NORMAL, 1f, advAct));
                l.widgets.add(new YButton(rightX, y, rightW, row, label("Корзина"),
                        YButton.Style.NORMAL, 1f, () -> open(SITE + "/shop/cart/")));
            } else {
                l.widgets.add(new YButton(l.colX, y, l.colW, row, label("Корзина"),
                        YButton.Style.NORMAL, 1f, () -> open(SITE + "/shop/cart/")));
            }
            y += row + gap;
            l.widgets.add(new YButton(l.colX, y, l.colW, row, label("Последнее обновление"),
                    YButton.Style.NORMAL, 1f, () -> open(SITE + "/news/changelog/")));
            y += row;

            // Нижний ряд у края экрана: поддержка и выход.
            l.widgets.add(new YButton(l.colX, bottomRow, half, row, label("Поддержка"),
                    YButton.Style.NORMAL, 1f, () -> open(SITE + "/support/")));
            l.widgets.add(new YButton(rightX, bottomRow, rightW, row, label("Выйти"),
                    YButton.Style.NORMAL, 1f, leaveAct));

            // For a roomy w = 854: cardW = clamp(205, 150, 210) = 205 and cardX = 854−205−22 =
            // 627.
            l.cardW = clamp(Math.round(w * 0.24f), 150, 210);
            l.cardX = w - l.cardW - (roomy ? 22 : 10);
            l.cardY = top;
            l.cardH = roomy ? 74 : 62;

            // Правая колонка (карточка, пропуск, соцсети) — только если есть место.
            boolean cardFits = w - (l.colX + l.colW) > l.cardW + 40;
            if (cardFits) {
                // The social buttons split the card width under the card, on the same bottom row
                // as support and exit.
                int sw = (l.cardW - gap) / 2;
                l.widgets.add(new YButton(l.cardX, bottomRow, sw, row,
                        Component.literal("DISCORD"), YButton.Style.NORMAL, 1f, () -> open(DISCORD)));
                l.widgets.add(new YButton(l.cardX + sw + gap, bottomRow, l.cardW - sw - gap, row,
                        Component.literal("TELEGRAM"), YButton.Style.NORMAL, 1f, () -> open(TELEGRAM)));
                // Пропуск — между карточкой сервера и соцсетями.
                l.bpX = l.cardX;
                l.bpW = l.cardW;
                // The pass sits 8 px below the server card and may grow to 8 px above the bottom
                // row. For example, with roomy h = 480, bpY = 22+74+8 = 104 and bpMaxH = 436−8−104
                // = 324.
                l.bpY = l.cardY + l.cardH + gap * 2;
                l.bpMaxH = bottomRow - gap * 2 - l.bpY;
                // Both buttons start at the same rectangle and the same action;
                // BattlePassCard.render receives them together.
                l.bpClaim = new YButton(l.bpX, l.bpY, l.bpW, 18, label("Забрать"),
                        YButton.Style.GOLD, 1f, BattlePassCard::openPass);
                l.bpOpen = new YButton(l.bpX, l.bpY, l.bpW, 18, label("Открыть пропуск"),
                        YButton.Style.NORMAL, 1f, BattlePassCard::openPass);
                l.bpClaim.visible = false;
                l.bpOpen.visible = false;
                l.widgets.add(l.bpClaim);
                l.widgets.add(l.bpOpen);
                UUID uid = BattlePassCard.playerUuid();
                // Pass data is only requested when a player UUID is available.
                if (uid != null) YBattlePass.request(uid, true);
            } else {
                // bpW also stays 0 and the pass buttons stay null, so render skips both the card
                // and the pass.
                l.cardW = 0;
            }

            synchronized (LAYOUTS) {
                LAYOUTS.clear();
                LAYOUTS.put(screen, l);
            }
            return l.widgets;
        } catch (Throwable t) {
            log("меню паузы оставлено ванильным: " + t);
            return List.of();
        }
    }

    /**
     * Рисует кадр вместо ванильного. {@code true} — кадр нарисован; {@code false} — экран
     * не наш или рендер отключён после сбоя.
     */
    public static boolean render(Screen screen, GuiGraphicsExtractor g, int mx, int my, float delta) {
        // The lock is held only for the lookup. Drawing runs without it, so a concurrent rebuild
        // cannot block a frame.
        Layout l;
        synchronized (LAYOUTS) {
            l = LAYOUTS.get(screen);
        }
        if (l == null) return false;
        try {
            int w = g.guiWidth();
            int h = g.guiHeight();

            // Появление: за 0.35 с, ease-out по кубу.
            float t = (System.nanoTime() - l.born) / 1_000_000_000f;
            float shown = Math.min(1f, t / 0.35f);
            frameFade = 1f - (1f - shown) * (1f - shown) * (1f - shown);

            if (l.kind == Kind.TITLE) {
                titleBackground(g, w, h, mx, my);
            } else {
                pauseBackground(g, w, h, l);
            }
            // Мягкая тень под логотипом, чтобы он читался на любом фоне.
            if (l.kind == Kind.TITLE) {
                logoShade(g, l);
            }

            // Левая колонка въезжает слева вместе с появлением.
            float slide = (1f - frameFade) * -14f;
            g.pose().pushMatrix();
            g.pose().translate(slide, 0f);
            drawLogo(g, l);
            for (int[] d : l.dots) dots(g, d[0], d[1], d[2], d[3]);
            for (AbstractWidget b : l.widgets) {
                // These buttons are drawn later, outside the translated matrix, so they sit at
                // their stated positions. A null field never matches because the list holds no
                // nulls.
                if (b == l.newsMore || b == l.bpClaim || b == l.bpOpen) continue;
                b.extractRenderState(g, mx, my, delta);
            }
            g.pose().popMatrix();

            if (l.kind == Kind.TITLE && l.newsW > 0) {
                YNews.request();
                // Must run before newsMore is drawn, because newsCard sets the button's position
                // and visibility for this frame.
                newsCard(g, l);
                l.newsMore.extractRenderState(g, mx, my, delta);
            }
            if (l.kind == Kind.PAUSE && l.cardW > 0) {
                serverCard(g, l);
            }
            if (l.kind == Kind.PAUSE && l.bpW > 0) {
                battlePass(g, l, mx, my, delta);
            }
            if (l.kind == Kind.TITLE) {
                Font font = Minecraft.getInstance().font;
                Component foot = Component.literal(SERVER_HOST + "  •  Minecraft 26.2");
                // Right-aligned to the bottom-right corner with a 6 px right margin and a 4 px
                // bottom margin, using the fade colour.
                g.text(font, foot, w - font.width(foot) - 6, h - font.lineHeight - 4,
                        c(0xFF6F6890, frameFade), false);
            }
            return true;
        } catch (Throwable t) {
            // После сбоя экран больше не перехватывается — дальше рисует ваниль.
            synchronized (LAYOUTS) {
                // Removing the layout makes handles() and later render calls return false, so
                // vanilla drawing resumes until a new layout is built.
                LAYOUTS.remove(screen);
            }
            log("рендер меню отключён после сбоя: " + t);
            return false;
        }
    }

    /** Перехвачен ли этот экран нашей раскладкой. */
    public static boolean handles(Screen screen) {
        // Shares the same lock as every other access to LAYOUTS.
        synchronized (LAYOUTS) {
            return LAYOUTS.containsKey(screen);
        }
    }

    /** Текущая прозрачность появления кадра. */
    public static float fade() {
        return frameFade;
    }

    // === ФОН ============================================================

    /** Клеточный фон, как у главного меню, но без подсветки под курсором. */
    public static boolean menuBackground(GuiGraphicsExtractor g, int w, int h) {
        // Draws the same grid as titleBackground, but static and with slightly weaker line alpha.
        // Returns false on any failure so the caller can draw its own background.
        try {
            g.fillGradient(0, 0, w, h, 0xFF120E26, 0xFF0A0816);
            // Each cell draws a one-pixel line at offset 1 and another at offset CELL−1.
            // Neighbouring cells therefore form paired lines with a one-pixel gap between them.
            int lines = 0x128B5CF6;
            int cols = w / CELL + 1;
            int rows = h / CELL + 1;
            for (int cx = 0; cx < cols; cx++) {
                int x = cx * CELL;
                g.fill(x + 1, 0, x + 2, h, lines);
                g.fill(x + CELL - 1, 0, x + CELL, h, lines);
            }
            for (int cy = 0; cy < rows; cy++) {
                int y = cy * CELL;
                g.fill(0, y + 1, w, y + 2, lines);
                g.fill(0, y + CELL - 1, w, y + CELL, lines);
            }
            for (int cy = 0; cy < rows; cy++) {
                for (int cx = 0; cx < cols; cx++) {
                    // m = (cx mod 4)·4 + (cy mod 4). m = 6 picks cells with cx ≡ 1 and cy ≡ 2, and
                    // m = 12 picks cx ≡ 3 and cy ≡ 0. Each 4×4 block of cells therefore has
                    // exactly two tinted cells, one of each colour.
                    int m = Math.floorMod(cx, 4) * 4 + Math.floorMod(cy, 4);
                    if (m == 6 || m == 12) {
                        g.fill(cx * CELL + 2, cy * CELL + 2, cx * CELL + CELL - 1, cy * CELL + CELL - 1,
                                m == 6 ? 0x0A8B5CF6 : 0x08E0A33C);
                    }
                }
            }
            glow(g, Math.round(w * 0.12f), Math.round(h * 0.18f), Math.max(w, h) * 0.80f);
            glow(g, Math.round(w * 0.90f), Math.round(h * 1.00f), Math.max(w, h) * 0.75f);
            // A full-screen darkening comes first, then gradients over the top fifth and bottom
            // quarter deepen the edges.
            g.fill(0, 0, w, h, 0x400A0816);
            g.fillGradient(0, 0, w, h / 5, 0x88060510, 0x00060510);
            g.fillGradient(0, h - h / 4, w, h, 0x00060510, 0xAA060510);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Фон главного меню: клеточная сетка, вспышки под курсором, блики и затемнение слева. */
    private static void titleBackground(GuiGraphicsExtractor g, int w, int h, int mx, int my) {
        g.fillGradient(0, 0, w, h, 0xFF120E26, 0xFF0A0816);

        // Подсветка клетки под курсором: мгновенно вспыхнула, плавно гаснет.
        long now = System.nanoTime();
        // The step is capped at 0.1 s, so a long gap between frames removes at most 0.14
        // brightness at once. At a rate of 1.4 per second, a fresh flash fades out in about 0.71
        // s.
        float dt = Math.min(0.1f, (now - lastLitTick) / 1_000_000_000f);
        lastLitTick = now;
        // floorDiv keeps cell numbering consistent for negative coordinates, though only
        // non-negative cursor positions are recorded.
        int cmx = Math.floorDiv(mx, CELL), cmy = Math.floorDiv(my, CELL);
        // Re-lighting the hovered cell every frame holds it at full brightness. Decay only starts
        // once the cursor leaves the cell.
        if (mx >= 0 && my >= 0) LIT.put(key(cmx, cmy), 1f);
        LIT.replaceAll((k, v) -> v - dt * 1.4f);
        // Entries at or below zero are dropped, so the map holds only visible flashes.
        LIT.values().removeIf(v -> v <= 0f);

        int lines = 0x168B5CF6, strong = 0x0C8B5CF6, mid = 0x0AE0A33C;
        int cols = w / CELL + 1;
        int rows = h / CELL + 1;
        for (int cx = 0; cx < cols; cx++) {
            int x = cx * CELL;
            g.fill(x + 1, 0, x + 2, h, lines);
            g.fill(x + CELL - 1, 0, x + CELL, h, lines);
        }
        for (int cy = 0; cy < rows; cy++) {
            int y = cy * CELL;
            g.fill(0, y + 1, w, y + 2, lines);
            g.fill(0, y + CELL - 1, w, y + CELL, lines);
        }
        // Узор из двух классов подкрашенных клеток.
        for (int cy = 0; cy < rows; cy++) {
            for (int cx = 0; cx < cols; cx++) {
                int m = Math.floorMod(cx, 4) * 4 + Math.floorMod(cy, 4);
                if (m == 6 || m == 12) {
                    int bx = cx * CELL, by = cy * CELL;
                    g.fill(bx + 2, by + 2, bx + CELL - 1, by + CELL - 1, m == 6 ? strong : mid);
                }
            }
        }
        // Вспышки под курсором.
        for (Map.Entry<Long, Float> e : LIT.entrySet()) {
            // The key is unpacked as it was packed: the high 32 bits give x, and intValue restores
            // the signed y from the low 32 bits.
            int cx = (int) (e.getKey() >> 32), cy = e.getKey().intValue();
            float b = e.getValue();
            int bx = cx * CELL, by = cy * CELL;
            // The alphas scale with brightness. At b = 1, the fill gets 0x36 and the outline 0x90;
            // at b = 0.5, they get 0x1B and 0x48.
            int f1 = (int) (0x36 * b), f2 = (int) (0x90 * b);
            g.fill(bx + 2, by + 2, bx + CELL - 1, by + CELL - 1, (f1 << 24) | 0x8B5CF6);
            g.outline(bx + 1, by + 1, CELL - 1, CELL - 1, (f2 << 24) | 0xA78BFA);
        }

        // Блики в левом верхнем и правом нижнем углах.
        glow(g, Math.round(w * 0.16f), Math.round(h * 0.28f), Math.max(w, h) * 0.95f);
        glow(g, Math.round(w * 0.88f), Math.round(h * 1.00f), Math.max(w, h) * 0.80f);

        // Затемнение под колонкой кнопок, дальше — полосами, спадающими к нулю.
        int shadeEnd = Math.round(w * 0.42f);
        g.fill(0, 0, shadeEnd, h, 0x700A0816);
        int bands = 10;
        int bandW = Math.max(1, Math.round(w * 0.22f) / bands);
        for (int i = 0; i < bands; i++) {
            int a = 112 * (bands - i - 1) / bands;
            g.fill(shadeEnd + i * bandW, 0, shadeEnd + (i + 1) * bandW, h, (a << 24) | 0x0A0816);
        }

        // Затемнение у верхнего и нижнего краёв.
        g.fillGradient(0, 0, w, h / 5, 0x88060510, 0x00060510);
        g.fillGradient(0, h - h / 4, w, h, 0x00060510, 0xAA060510);
    }

    /**
     * Фон паузы: полупрозрачное затемнение мира, плотнее под колонкой кнопок и плавно
     * сходящее на нет к середине экрана. Прозрачность растёт вместе с появлением.
     */
    private static void pauseBackground(GuiGraphicsExtractor g, int w, int h, Layout l) {
        // Alpha scales with frameFade, so the darkening appears together with the menu. At full
        // fade the base gradient runs from alpha 176 at the top to 216 at the bottom.
        int a = Math.round(frameFade * 255f);
        g.fillGradient(0, 0, w, h, (a * 176 / 255) << 24 | 0x0C0A1A, (a * 216 / 255) << 24 | 0x0A0816);
        int solid = Math.round(w * 0.34f);
        int fadeEnd = Math.round(w * 0.5f);
        // Extra darkening under the column covers up to 34% of the width. It then tapers in 2-px
        // strips up to 50%.
        g.fillGradient(0, 0, solid, h, (a * 80 / 255) << 24 | 0x0A0816, (a * 112 / 255) << 24 | 0x0A0816);
        int span = Math.max(1, fadeEnd - solid);
        for (int x = solid; x < fadeEnd; x += 2) {
            // t goes from just under 1 at solid to near 0 at fadeEnd. Smoothstep turns that into
            // an S-shaped falloff, so the strip alphas start near the solid part's values and
            // reach about 0.
            float t = 1f - (x - solid + 1f) / span;
            float k = t * t * (3f - 2f * t); // smoothstep
            int top = Math.round(a * 80 / 255f * k);
            int bottom = Math.round(a * 112 / 255f * k);
            g.fillGradient(x, 0, Math.min(x + 2, fadeEnd), h, (top << 24) | 0x0A0816, (bottom << 24) | 0x0A0816);
        }
        glow(g, l.colX + Math.round(l.colW * 0.3f), l.logoY + Math.round(h * 0.04f), Math.max(w, h) * 0.6f);
    }

    /** Круглое свечение из текстуры 256×256, растянутое до {@code size}. */
    private static void glow(GuiGraphicsExtractor g, int cx, int cy, float size) {
        // The pose is translated so the scaled texture is centred on (cx, cy). Scaling by size/256
        // makes the 256 px texture exactly size wide.
        float s = size / 256f;
        g.pose().pushMatrix();
        g.pose().translate(cx - size / 2f, cy - size / 2f);
        g.pose().scale(s, s);
        g.blit(RenderPipelines.GUI_TEXTURED, GLOW, 0, 0, 0, 0, 256, 256, 256, 256);
        g.pose().popMatrix();
    }

    /** Мягкая тень под логотипом главного меню, по размеру логотипа с подписью. */
    private static void logoShade(GuiGraphicsExtractor g, Layout l) {
        // Repeats drawLogo's title-screen geometry (text scale 3.2) to size the shade. Any change
        // to the logo sizes must be made in both places.
        Font font = Minecraft.getInstance().font;
        float s = l.logoScale;
        float markH = 51.5f * s;
        float markW = 32f * s;
        float ts = 3.2f * s;
        int textW = font.width(Component.literal("STONE").withStyle(ChatFormatting.BOLD))
                + font.width(Component.literal("FALL").withStyle(ChatFormatting.BOLD));
        // For s = 1: markW = 32, the spacing is 8 and the text is scaled 3.2×. So logoW = 40 + 3.2
        // × (the bold text width).
        float logoW = markW + 8f * s + textW * ts;
        float logoH = markH + font.lineHeight * 0.75f * Math.max(1f, s) + 6f;   // лого + подпись под ним
        // The shade's centre is the middle of the logo box; its two extents are the logo size
        // enlarged 1.7× and 2.6×.
        SoftShade.draw(g, l.colX + logoW / 2f, l.logoY + logoH / 2f,
                logoW * 1.7f, logoH * 2.6f);
    }

    /** Знак, название и (на главном) подпись с адресом сервера. */
    private static void drawLogo(GuiGraphicsExtractor g, Layout l) {
        // The 64×103 texture is scaled by 0.5·s, which gives 32·s × 51.5·s. That is where markW
        // and markH come from.
        Font font = Minecraft.getInstance().font;
        float s = l.logoScale;
        float markH = 51.5f * s;
        float markW = 32f * s;

        g.pose().pushMatrix();
        g.pose().translate(l.colX, l.logoY);
        g.pose().scale(0.5f * s, 0.5f * s);
        g.blit(RenderPipelines.GUI_TEXTURED, LOGO, 0, 0, 0, 0, 64, 103, 64, 103);
        g.pose().popMatrix();

        // The title screen uses text scale 3.2 and the pause screen 2.6, both times the logo
        // scale.
        float ts = (l.kind == Kind.TITLE ? 3.2f : 2.6f) * s;
        MutableComponent head = Component.literal("STONE").withStyle(ChatFormatting.BOLD);
        MutableComponent tail = Component.literal("FALL").withStyle(ChatFormatting.BOLD);
        float tx = l.colX + markW + 8f * s;
        // Vertically centres the scaled text line on the mark, then moves it down one pixel.
        float ty = l.logoY + (markH - font.lineHeight * ts) / 2f + 1f;

        g.pose().pushMatrix();
        g.pose().translate(tx, ty);
        g.pose().scale(ts, ts);
        // Alpha comes from frameFade, so both colours fade in with the frame.
        int a = Math.round(frameFade * 255);
        // Тёмная копия на пиксель ниже даёт объём.
        g.text(font, head, 0, 1, a << 24 | 0x3400D1, false);
        g.text(font, tail, font.width(head), 1, a << 24 | 0x3400D1, false);

        g.text(font, head, 0, 0, a << 24 | 0xA78BFA, false);
        // The tail starts at the head's unscaled width, because the pose already applies ts.
        g.text(font, tail, font.width(head), 0, a << 24 | 0xFFFFFF, false);

        g.pose().popMatrix();
        if (l.kind == Kind.TITLE) {
            // Centred under the two words, just below their scaled line height. The scale is never
            // below 0.75.
            Component slogan = label("Minecraft-сервер · " + SERVER_HOST);
            text(g, slogan, tx + (font.width(head) + font.width(tail)) * ts / 2f,
                    ty + font.lineHeight * ts + 3f, 0.75f * Math.max(1f, s),
                    c(0xFF9D97B5, frameFade), false);
        }
    }

    /** Карточка на паузе: ник, время в игре и онлайн сервера. */
    private static void serverCard(GuiGraphicsExtractor g, Layout l) {
        Font font = Minecraft.getInstance().font;
        float a = frameFade;
        int x = l.cardX, y = l.cardY, w = l.cardW, h = l.cardH;
        // Every colour passes through c with the frame alpha, so the card fades in with the menu.
        g.fillGradient(x, y, x + w, y + h, c(0xE6141029, a), c(0xE60C0A1A, a));
        g.outline(x, y, w, h, c(0xFF2B2549, a));
        corners(g, x, y, w, h, c(0xFF6C3FF5, a));
        float cx = x + w / 2f;
        float cy = y + 8;
        text(g, label("Сервер Stonefall"), cx, cy, 1f, c(0xFF8B5CF6, a), false);
        cy += font.lineHeight + 4;
        // Ник крупно; длинный — чуть мельче, чтобы влез.
        String nick = playerName();
        // When the nick is wider than w−16 at 2× scale, it is drawn at 1.5×. For w = 205 that
        // applies once its unscaled width passes 94.5 px.
        float nickScale = font.width(nick) * 2f > w - 16 ? 1.5f : 2f;
        text(g, Component.literal(nick), cx, cy, nickScale, c(0xFFFFFFFF, a), true);
        cy += font.lineHeight * nickScale + 4;
        text(g, Component.literal(sessionLine()), cx, cy, 1f, c(0xFF9D97B5, a), false);
        cy += font.lineHeight + 3;
        // The online line is drawn only if it fits 4 px above the card's bottom. On a compact 62
        // px card it may be dropped.
        if (cy + font.lineHeight <= y + h - 4) {
            text(g, onlineLine(), cx, cy, 1f, c(0xFFC4B5FD, a), false);
        }
    }

    /** Карточка пропуска. При сбое отключается, остальная пауза рисуется дальше. */
    private static void battlePass(GuiGraphicsExtractor g, Layout l, int mx, int my, float delta) {
        // A failure here zeroes bpW, so render skips the pass on later frames while the rest of
        // the pause screen keeps drawing.
        try {
            BattlePassCard.render(g, l.bpX, l.bpY, l.bpW, l.bpMaxH, l.bpClaim, l.bpOpen, mx, my, frameFade);
        } catch (Throwable t) {
            l.bpW = 0; l.bpClaim.visible = false; l.bpOpen.visible = false;
            log("карточка пропуска отключена после сбоя: " + t);
            return;
        }
        l.bpClaim.extractRenderState(g, mx, my, delta);
        l.bpOpen.extractRenderState(g, mx, my, delta);
    }

    /** Угловые уголки-акценты карточки. */
    static void corners(GuiGraphicsExtractor g, int x, int y, int w, int h, int br) {
        // Each corner is an L of two 2-px-thick strokes, 8 px long. They extend one pixel outside
        // the rectangle so they overlap a one-pixel outline.
        int k = 7;
        g.fill(x - 1, y - 1, x + k, y + 1, br);
        g.fill(x - 1, y - 1, x + 1, y + k, br);
        g.fill(x + w - k, y - 1, x + w + 1, y + 1, br);
        g.fill(x + w - 1, y - 1, x + w + 1, y + k, br);
        g.fill(x - 1, y + h - 1, x + k, y + h + 1, br);
        g.fill(x - 1, y + h - k, x + 1, y + h + 1, br);
        g.fill(x + w - k, y + h - 1, x + w + 1, y + h + 1, br);
        g.fill(x + w - 1, y + h - k, x + w + 1, y + h + 1, br);
    }

    /**
     * Плашка новости: заголовок, дата и до трёх пунктов. Высота считается из тех же
     * рядов, что потом рисуются; не влезает по высоте экрана — не показывается.
     */
    private static void newsCard(GuiGraphicsExtractor g, Layout l) {
        // Until an entry exists the button is hidden and nothing is drawn. Everything below is
        // recomputed on every frame.
        YNews.Entry e = YNews.current();
        if (e == null) { l.newsMore.visible = false; return; } // ещё грузится

        Font font = Minecraft.getInstance().font;
        float a = frameFade;
        int x = l.newsX, y = l.newsY, w = l.newsW;
        int pad = 10;
        int inner = w - pad * 2;
        int lh = font.lineHeight;

        float titleScale = 1.25f;
        String bullet = "• ";

        // The title is wrapped against inner / titleScale because it is drawn scaled. It gets at
        // most two lines, and the version is appended only when it is not blank.
        List<String> titleLines = wrap(font, e.version().isBlank() ? e.title()
                : e.title() + " · " + e.version(), inner / titleScale, 2);
        // When there are no points, a non-blank summary is shown as a single item. When both are
        // empty, src is the empty points list and no items are drawn.
        List<String> src = e.points().isEmpty() && !e.summary().isBlank()
                ? List.of(e.summary()) : e.points();
        // Маркеры только у настоящего списка; сводка — сплошной текст.
        boolean bullets = !e.points().isEmpty();
        int bw = font.width(bullet);

        List<List<String>> points = new ArrayList<>();
        // At most three items are shown, each wrapped to two lines. Bullet items lose the bullet's
        // width from their available space.
        for (String p : src.subList(0, Math.min(3, src.size()))) {
            points.add(wrap(font, p, inner - (bullets ? bw : 0), 2));
        }

        // The y positions are accumulated in the same order the drawing loop below uses: label,
        // title lines, date, then items with 3 px between them.
        float ty = y + pad;
        float labelY = ty;            ty += lh * 0.75f + 4;
        float titleY = ty;            ty += titleLines.size() * (lh * titleScale + 1);
        float dateY = ty + 1;         ty += lh + 7;
        float pointsY = ty;
        for (int i = 0; i < points.size(); i++) ty += points.get(i).size() * (lh + 1) + (i > 0 ? 3 : 0);
        ty += 6;
        int moreY = Math.round(ty);
        // The height runs from the card top through the 18-px button and the bottom padding.
        l.newsH = moreY + 18 + pad - y;
        // The card must end above a footer strip of one line plus 8 px. Otherwise the whole card
        // is skipped for this frame and the button is hidden.
        if (y + l.newsH > g.guiHeight() - lh - 8) {
            l.newsMore.visible = false;
            return;
        }

        g.fillGradient(x, y, x + w, y + l.newsH, c(0xE6141029, a), c(0xE60C0A1A, a));
        g.outline(x, y, w, l.newsH, c(0xFF2B2549, a));
        // Цветная полоска слева — цвет приходит в ответе сайта.
        if (e.accent() != 0) g.fill(x + 1, y + 1, x + 3, y + l.newsH - 1, c(e.accent(), a));
        corners(g, x, y, w, l.newsH, c(0xFF6C3FF5, a));

        int tx = x + pad;
        textAt(g, "ЧТО НОВОГО", tx, labelY, 0.75f, c(0xFF8B5CF6, a), false);
        float cy = titleY;
        for (String s : titleLines) { textAt(g, s, tx, cy, titleScale, c(0xFFFFFFFF, a), true); cy += lh * titleScale + 1; }
        textAt(g, newsDate(e.date()), tx, dateY, 1f, c(0xFF9D97B5, a), false);
        cy = pointsY;
        for (int i = 0; i < points.size(); i++) {
            if (i > 0) cy += 3;
            List<String> lines = points.get(i);
            for (int k = 0; k < lines.size(); k++) {
                if (bullets && k == 0) textAt(g, bullet, tx, cy, 1f, c(0xFFA78BFA, a), false);
                textAt(g, lines.get(k), tx + (bullets ? bw : 0), cy, 1f, c(0xFFD9D5EE, a), false);
                cy += lh + 1;
            }
        }

        // The button is re-placed under the text on every frame, because the card height depends
        // on the current entry.
        l.newsMore.setX(tx);
        l.newsMore.setY(moreY);
        l.newsMore.visible = true;
    }

    /** yyyy-mm-dd -> dd.mm.yyyy; иное возвращается как есть. */
    private static String newsDate(String iso) {
        // Only a 10-character string with dashes at positions 4 and 7 is reordered; anything else
        // passes through unchanged. For example, "AAAA-BB-CC" becomes "CC.BB.AAAA".
        if (iso.length() != 10 || iso.charAt(4) != '-' || iso.charAt(7) != '-') return iso;
        return iso.substring(8) + "." + iso.substring(5, 7) + "." + iso.substring(0, 4);
    }

    /** Переносит текст по ширине; строк больше {@code maxLines} — последняя обрезается с «…». */
    static List<String> wrap(Font font, String text, float maxW, int maxLines) {
        // Greedy word wrap. Each word is appended while the line still fits maxW, otherwise the
        // line is flushed. Blank input produces an empty list. maxLines must be at least 1 for the
        // truncation branch.
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.strip().split("\\s+")) {
            if (word.isEmpty()) continue;
            String candidate = line.length() == 0 ? word : line + " " + word;
            // The candidate replaces the line only if it fits; on overflow the current line is
            // flushed first.
            if (font.width(candidate) <= maxW) { line.setLength(0); line.append(candidate); continue; }
            if (line.length() > 0) { out.add(line.toString()); line.setLength(0); }
            // слово длиннее строки режется на куски
            while (word.length() > 1 && font.width(word) > maxW) {
                int cut = word.length() - 1;
                while (cut > 1 && font.width(word.substring(0, cut)) > maxW) cut--;
                out.add(word.substring(0, cut));
                word = word.substring(cut);
            }
            // The remaining piece starts the new line, so later words can join it.
            line.append(word);
        }
        if (line.length() > 0) out.add(line.toString());
        if (out.size() <= maxLines) return out;
        List<String> fitted = new ArrayList<>(out.subList(0, maxLines));
        String last = fitted.get(maxLines - 1);
        while (!last.isEmpty() && font.width(last + "…") > maxW) last = last.substring(0, last.length() - 1);
        fitted.set(maxLines - 1, last.stripTrailing() + "…");
        return fitted;
    }

    /** Строка от левого верхнего угла с масштабом. */
    static void textAt(GuiGraphicsExtractor g, String s, float x, float y, float scale, int col, boolean bold) {
        Font font = Minecraft.getInstance().font;
        g.pose().pushMatrix();
        // Translating before scaling anchors the top-left corner at (x, y), so only the glyphs are
        // scaled.
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        g.text(font, Component.literal(s), 0, 0, col, bold);
        g.pose().popMatrix();
    }

    /** Строка, отцентрованная по горизонтали относительно {@code cx}, с масштабом. */
    public static void text(GuiGraphicsExtractor g, Component text, float cx, float top, float scale, int col, boolean shadow) {
        Font font = Minecraft.getInstance().font;
        g.pose().pushMatrix();
        g.pose().translate(cx, top);
        g.pose().scale(scale, scale);
        // The offset −width/2 is applied in scaled space, so the text stays centred on cx at any
        // scale. Integer division can shift odd widths by half a pixel.
        g.text(font, text, -font.width(text) / 2, 0, col, shadow);
        g.pose().popMatrix();
    }

    /** Пунктирный разделитель между группами кнопок. */
    private static void dots(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        // Nothing is drawn when the area is empty or no taller than 2 px. Otherwise it draws
        // one-pixel dots every 6 px, starting 1 px in.
        if (w <= 0 || h <= 2) return;
        int dot = c(0x1FFFFFFF, frameFade);
        for (int yy = y + 1; yy < y + h; yy += 6)
            for (int xx = x + 1; xx < x + w; xx += 6)
                g.fill(xx, yy, xx + 1, yy + 1, dot);
    }

    /** Умножает альфу цвета на {@code a} (0..1). */
    public static int c(int argb, float a) {
        // a is clamped to 0..1 and only the alpha byte changes. For example, 0xE6 (230) at a = 0.5
        // gives round(115) = 115.
        int alpha = Math.round(((argb >>> 24) & 0xFF) * Math.max(0f, Math.min(1f, a)));
        return (alpha << 24) | (argb & 0xFFFFFF);
    }

    /** Линейно смешивает два цвета по каналам. */
    public static int mix(int from, int to, float t) {
        // t is clamped. The loop blends all four bytes at shifts 0, 8, 16 and 24, alpha included.
        // For example, 0x00 to 0xFF at t = 0.5 gives round(127.5) = 128 in each channel.
        t = Math.max(0f, Math.min(1f, t));
        int r = 0;
        for (int s = 0; s <= 24; s += 8) {
            int a = (from >>> s) & 0xFF, b = (to >>> s) & 0xFF;
            r |= (Math.round(a + (b - a) * t) & 0xFF) << s;
        }
        return r;
    }

    /**
     * Returns lo when lo > hi, because max is applied last.
     */
    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static long key(int x, int y) {
        // y is masked to 32 bits so a negative y does not sign-extend over x in the high half.
        return ((long) x << 32) ^ (y & 0xFFFFFFFFL);
    }

    /** Подпись кнопки — заглавными буквами. */
    private static Component label(String ru) {
        // Locale.ROOT gives locale-independent uppercasing, which covers Cyrillic letters too.
        return Component.literal(ru.toUpperCase(Locale.ROOT));
    }

    /** Ванильные кнопки экрана по ключу перевода их подписи (без наших кнопок). */
    private static Map<String, Button> vanillaButtons(Screen screen) {
        // Skipping YButton keeps a second build from picking up our own buttons. putIfAbsent keeps
        // the first button found per key, and buttons whose labels are not translatable are
        // ignored.
        Map<String, Button> out = new HashMap<>();
        for (GuiEventListener child : screen.children()) {
            if (!(child instanceof Button b) || b instanceof YButton) continue;
            if (b.getMessage().getContents() instanceof TranslatableContents tc) {
                out.putIfAbsent(tc.getKey(), b);
            }
        }
        return out;
    }

    /**
     * Returns the first key present, in argument order, or null when none matches.
     */
    private static Button first(Map<String, Button> map, String... keys) {
        for (String k : keys) {
            Button b = map.get(k);
            if (b != null) return b;
        }
        return null;
    }

    /** Прячет и отключает все ванильные виджеты экрана; они остаются в списке детей. */
    private static void hideAll(Screen screen) {
        // Buttons are hidden and disabled through their fields. Other widgets are disabled and
        // hidden through reflection. All of them stay in the children list.
        for (GuiEventListener child : screen.children()) {
            if (child instanceof YButton) continue;
            if (child instanceof Button b) {
                b.visible = false;
                b.active = false;
                continue;
            }
            if (child instanceof AbstractWidget w) {
                w.active = false;
                setVisible(w);
            }
        }
    }

    /**
     * Looks for a boolean field named visible anywhere in the class hierarchy. If it is missing or
     * cannot be set, the widget simply stays visible.
     */
    private static void setVisible(Object widget) {
        try {
            Field f = findField(widget.getClass(), "visible", boolean.class);
            if (f != null) f.setBoolean(widget, false);
        } catch (Throwable ignored) {
        }
    }

    /** Достаёт обработчик нажатия кнопки через reflection — поле ищется по типу, не по имени. */
    private static Runnable pressOf(Button button) {
        // Walks from the concrete class up to Object and takes the first non-null field of type
        // OnPress. A button with no handler field yields null, which makes the builders give up.
        try {
            for (Class<?> k = button.getClass(); k != null; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    if (f.getType() != Button.OnPress.class) continue;
                    f.setAccessible(true);
                    Button.OnPress handler = (Button.OnPress) f.get(button);
                    if (handler != null) {
                        // Спрятанная кнопка отключена, поэтому перед нажатием её включаем.
                        return () -> {
                            button.active = true;
                            handler.onPress(button);
                        };
                    }
                }
            }
            return null;
        } catch (Throwable t) {
            log("не нашли обработчик кнопки: " + t);
            return null;
        }
    }

    /**
     * The field must match both the name and the exact type. A same-named field of another type is
     * skipped and the search continues in the superclass.
     */
    private static Field findField(Class<?> type, String name, Class<?> fieldType) {
        for (Class<?> k = type; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                if (f.getType() != fieldType) continue;
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    // === Действия кнопок ============================================================

    /** «Подробнее» — ссылка новости, если она ведёт на наш сайт, иначе список изменений. */
    private static void openNews() {
        YNews.Entry e = YNews.current();
        String url = SITE + "/news/changelog/";
        // The news link is used only when it starts with SITE + "/". Otherwise, or when there is
        // no entry, the changelog page opens.
        if (e != null && e.url().startsWith(SITE + "/")) url = e.url();
        open(url);
    }

    // Свои экраны магазина и кейсов — только на сервере при доступных действиях,
    // иначе открывается страница сайта.
    private static void openShop() {
        Minecraft mc = Minecraft.getInstance();
        // The in-game screen opens only when a player exists, the game is not a local singleplayer
        // world, and YActions reports it is available. The current screen is passed as the parent.
        if (mc.player != null && !mc.hasSingleplayerServer() && YActions.available())
            mc.gui.setScreen(new ShopScreen(mc.gui.screen()));
        else
            open(SITE + "/shop/");
    }

    private static void openCases() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && !mc.hasSingleplayerServer() && YActions.available())
            mc.gui.setScreen(new CasesScreen(mc.gui.screen()));
        else
            open(SITE + "/cabinet/cases/");
    }

    /**
     * Failures to open a URI are only logged; the menu stays as it is.
     */
    static void open(String url) {
        try {
            Util.getPlatform().openUri(url);
        } catch (Throwable t) {
            log("не открылась ссылка " + url + ": " + t);
        }
    }

    /**
     * Подключается к {@link #SERVER_HOST} напрямую через ванильный
     * {@code ConnectScreen.startConnecting}, найденный через reflection; аргументы
     * подбираются по типам параметров. При любой неудаче вызывает {@code fallback}
     * (список серверов).
     */
    private static void connectOrFallback(Screen parent, Runnable fallback) {
        // Every class is resolved by name through this class's loader. Any exception, including
        // one thrown by the invoked method, lands in the catch and runs the fallback.
        try {
            Minecraft mc = Minecraft.getInstance();
            ClassLoader cl = YMenu.class.getClassLoader();
            Class<?> connectCls = Class.forName("net.minecraft.client.gui.screens.ConnectScreen", true, cl);
            Class<?> addressCls = Class.forName("net.minecraft.client.multiplayer.resolver.ServerAddress", true, cl);
            Class<?> dataCls = Class.forName("net.minecraft.client.multiplayer.ServerData", true, cl);
            Class<?> typeCls = Class.forName("net.minecraft.client.multiplayer.ServerData$Type", true, cl);

            Object addr = addressCls.getMethod("parseString", String.class).invoke(null, SERVER_HOST);
            Object type = null;
            // Picks the constant named OTHER. If none exists, type stays null and is passed to the
            // constructor as is.
            for (Object c : typeCls.getEnumConstants()) {
                if ("OTHER".equals(((Enum<?>) c).name())) {
                    type = c;
                }
            }
            Object data = dataCls.getConstructor(String.class, String.class, typeCls)
                    .newInstance("Stonefall", SERVER_HOST, type);

            // Takes the first public static method named startConnecting that getMethods returns.
            // Any overload that gets past argument matching is the one invoked.
            for (Method m : connectCls.getMethods()) {
                if (!m.getName().equals("startConnecting")
                        || !Modifier.isStatic(m.getModifiers())) continue;
                Class<?>[] p = m.getParameterTypes();
                Object[] args = new Object[p.length];
                for (int i = 0; i < p.length; i++) {
                    // Arguments are matched by parameter type. Any Screen subtype gets parent,
                    // booleans get false, other reference types get null, and any other primitive
                    // aborts to the fallback.
                    if (Screen.class.isAssignableFrom(p[i])) {
                        args[i] = parent;
                    } else if (p[i] == Minecraft.class) {
                        args[i] = mc;
                    } else if (p[i] == addressCls) {
                        args[i] = addr;
                    } else if (p[i] == dataCls) {
                        args[i] = data;
                    } else if (p[i] == boolean.class) {
                        args[i] = Boolean.FALSE;
                    } else {
                        // Неизвестный примитив подставить нельзя; прочие ссылки — null.
                        if (p[i].isPrimitive()) {
                            throw new IllegalStateException("неожиданный параметр " + p[i]);
                        }
                        args[i] = null;
                    }
                }
                m.invoke(null, args);
                return;
            }
            throw new IllegalStateException("startConnecting не найден");
        } catch (Throwable t) {
            log("прямое подключение не удалось, открываем список серверов: " + t);
            fallback.run();
        }
    }

    /** Асинхронно обновляет статус сервера с сайта, не чаще раза в 30 с. */
    private static void requestStatus() {
        // Throttled by both the in-flight flag and a 30-second window. Both builders and
        // onlineLine call it, so display code can call it freely.
        long now = System.currentTimeMillis();
        if (statusInFlight || now - statusFetchedAt < 30_000) return;
        statusInFlight = true;
        HttpRequest req = HttpRequest.newBuilder(URI.create(STATUS_API))
                .timeout(Duration.ofSeconds(5))
                .header("Accept", "application/json")
                .GET().build();
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete((resp, err) -> {
            try {
                // On a transport error or a non-200 status the previous values stay, but the
                // finally block still stamps the fetch time. A failed request therefore also waits
                // 30 s before the next try.
                if (err != null || resp.statusCode() != 200) return;
                JsonObject o = JsonParser.parseString(resp.body()).getAsJsonObject();
                // A missing or null field falls back to false for availability and −1 for the
                // counts.
                statusAvailable = o.has("available") && !o.get("available").isJsonNull()
                        && o.get("available").getAsBoolean();
                statusOnline = o.has("online") && !o.get("online").isJsonNull()
                        ? o.get("online").getAsInt() : -1;
                statusMax = o.has("max_players") && !o.get("max_players").isJsonNull()
                        ? o.get("max_players").getAsInt() : -1;
                statusKnown = true;
            } catch (Exception e) {
                log("статус сервера не разобран: " + e);
            } finally {
                statusFetchedAt = System.currentTimeMillis();
                statusInFlight = false;
            }
        });
    }

    private static Component onlineLine() {
        requestStatus();
        // Three states: still checking before any successful response, unavailable, or the online
        // count. The count is clamped to 0 because −1 marks an unknown value.
        if (!statusKnown) return label("Проверяем сервер…");
        if (!statusAvailable) return label("Сервер недоступен");
        int on = Math.max(0, statusOnline);
        return label(on + " " + plural(on, "игрок", "игрока", "игроков") + " в сети");
    }

    /** Форма русского существительного для числа: 1 игрок, 2 игрока, 5 игроков. */
    static String plural(int n, String one, String few, String many) {
        // Uses the usual Russian rule. For example, 1 and 21 give one; 2, 3 and 22 give few; 5,
        // 11, 12 and 13 give many. Negative n gives many, because n % 10 is negative.
        int n10 = n % 10, n100 = n % 100;
        if (n10 == 1 && n100 != 11) return one;
        if (n10 >= 2 && n10 <= 4 && (n100 < 12 || n100 > 14)) return few;
        return many;
    }

    /** Ник из сессии через reflection; при любой ошибке — «Игрок». */
    private static String playerName() {
        try {
            // The name is read through a reflective getName call. A null or empty result, or any
            // exception, yields the default label.
            Object user = Minecraft.getInstance().getUser();
            Object name = user.getClass().getMethod("getName").invoke(user);
            return (name instanceof String s && !s.isEmpty()) ? s : "Игрок";
        } catch (Throwable e) {
            return "Игрок";
        }
    }

    /** «В игре: [H:]MM:SS» от входа в мир; до входа — прочерк. */
    private static String sessionLine() {
        long since = joinedAt;
        // A value of 0 or less means the player has not joined, or has disconnected.
        if (since <= 0) return "В игре: —";
        long s = (System.currentTimeMillis() - since) / 1000;
        // For example, 3725 s gives h = 1, m = 2, sec = 5, which prints as 1:02:05. For 125 s the
        // hours are dropped and it prints 02:05.
        long h = s / 3600, m = (s % 3600) / 60, sec = s % 60;
        return h > 0
                ? String.format(Locale.ROOT, "В игре: %d:%02d:%02d", h, m, sec)
                : String.format(Locale.ROOT, "В игре: %02d:%02d", m, sec);
    }
}
