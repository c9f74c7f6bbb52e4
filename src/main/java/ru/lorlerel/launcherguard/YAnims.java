/*
 * Plays short HUD effects on the client from small JSON frames. Frames come from the server
 * through the payload receiver or are built locally by the three-argument play, and both paths end
 * in the one-argument play. That method checks the frame, picks an effect class from the "anim"
 * field and appends it to the shared ACTIVE list. Each frame, render draws every active effect
 * with one shared timestamp and removes those that report they are finished or that throw. Each
 * effect times itself from its construction, so its lifetime starts when play accepts it.
 */
package ru.lorlerel.launcherguard;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Клиентная часть анимаций: сервер шлёт JSON
 * {"v": 1, "anim": "...", "color": "RRGGBB", "dur": ms}, клиент рисует эффект на HUD.
 * Эффекты рисуются примитивами, без текстур.
 */
@Environment(EnvType.CLIENT)
public final class YAnims {
    /**
     * Frames whose "v" field holds any other value are dropped by play before any effect is built.
     */
    private static final int PROTOCOL = 1;
    /**
     * Upper bound on the JSON string length in chars, checked before parsing so oversized frames
     * never reach the parser.
     */
    private static final int MAX_PAYLOAD = 8192;
    /** Защита от анимации «навсегда» — сервер не должен управлять жизнью эффекта. */
    private static final long MAX_DUR_MS = 30_000;

    /**
     * Identifier under which render is registered as a HUD element.
     */
    private static final Identifier LAYER = Identifier.fromNamespaceAndPath("launcherguard", "yanims");
    /**
     * Effects in the order they were accepted; render walks the list front to back, so later
     * effects are painted over earlier ones. It holds at most 25 entries, because play empties it
     * when a 26th would be added.
     */
    private static final List<Effect> ACTIVE = new ArrayList<>();
    private static final Logger LOG = LoggerFactory.getLogger("launcherguard/yanims");

    private YAnims() {
    }

    /**
     * Wires the entry points: the receiver copies the string out of the payload and defers
     * parsing, and render is appended at the end of the HUD element order so it draws after the
     * elements registered before it.
     */
    public static void init() {
        ClientPlayNetworking.registerGlobalReceiver(AnimPayload.TYPE, (payload, context) -> {
            String data = payload.data();
            // Parsing and the change to ACTIVE happen on the client thread, not on the network
            // thread.
            context.client().execute(() -> play(data));
        });
        HudElementRegistry.addLast(LAYER, YAnims::render);
        // на выходе с сервера след активных эффектов обрывать
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clearAll());
    }

    /** Клиентский «аванс»: тот же рендер без сетевого хопа. */
    static void play(String anim, String colorHex, long durMs) {
        // Builds the same frame the server would send, e.g. play("flash", "ffd9a0", 700) gives
        // {"v":1,"anim":"flash","color":"ffd9a0","dur":700}, so local effects go through the same
        // checks and defaults as remote ones.
        StringBuilder json = new StringBuilder("{\"v\":" + PROTOCOL + ",\"anim\":\"" + anim + '"');
        // A null colour leaves the key out, so the effect's default colour applies.
        if (colorHex != null) {
            json.append(",\"color\":\"").append(colorHex).append('"');
        }
        // A zero or negative duration omits "dur", which makes play pick the per-effect default.
        if (durMs > 0) {
            json.append(",\"dur\":").append(durMs);
        }
        play(json.append('}').toString());
    }

    static void clearAll() {
        // Drops every effect at once; they stop being drawn from the next frame.
        ACTIVE.clear();
    }

    /** Разбор кадра сервера: огрызок отклоняется целиком, кривой цвет не рушит пакет. */
    static void play(String json) {
        // Null, empty and over-long frames are ignored without a log line.
        if (json == null || json.isEmpty() || json.length() > MAX_PAYLOAD) {
            return;
        }
        try {
            // A frame that is not a JSON object, or whose fields have the wrong type, throws here
            // or further down and ends in the catch, so nothing is added.
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            // Both the version and the animation name are required; a missing or different "v"
            // drops the frame silently.
            if (!root.has("v") || root.get("v").getAsInt() != PROTOCOL || !root.has("anim")) {
                return;
            }
            // Names match case-insensitively, so "FLASH" plays the same as "flash".
            String anim = root.get("anim").getAsString().toLowerCase(Locale.ROOT);
            // An absent or non-positive "dur" falls back to each case's default below; the effects
            // then clamp it to 100..30000 ms.
            long dur = root.has("dur") ? root.get("dur").getAsLong() : 0L;
            // Peak opacity factor, clamped to 0..1 by the flash and vignette effects; banners
            // ignore it.
            float peak = root.has("peak") ? root.get("peak").getAsFloat() : 1F;

            // Each case supplies its own default colour and duration. Frost and ember share the
            // vignette effect and differ only in colour, the bottom-heavy flag and duration.
            Effect added = switch (anim) {
                case "flash" -> new FlashEffect(colorOf(root, "color", 0xFFFFFF), peak,
                        dur > 0 ? dur : 900);
                case "frost" -> new VignetteEffect(colorOf(root, "color", 0x9FD8FF), peak, false, true,
                        dur > 0 ? dur : 3_200);
                case "ember" -> new VignetteEffect(colorOf(root, "color", 0xFF5A1F), peak, true, true,
                        dur > 0 ? dur : 1_800);
                // Title and subtitle default to empty; an empty subtitle is not drawn.
                case "banner" -> new BannerEffect(
                        root.has("text") ? root.get("text").getAsString() : "",
                        root.has("sub") ? root.get("sub").getAsString() : "",
                        colorOf(root, "color", 0xFFFFFF), dur > 0 ? dur : 2_600);
                // Unknown names are logged and add nothing.
                default -> {
                    log("неизвестная анимация: " + anim);
                    yield null;
                }
            };
            if (added != null) {
                // With 25 effects already active, the whole list is emptied before the new one is
                // added, so a burst of frames cannot make it grow without bound.
                if (ACTIVE.size() > 24) {
                    ACTIVE.clear(); // защита от спама пакетами — самоочистка
                }
                ACTIVE.add(added);
            }
        } catch (Exception err) {
            log("битый пакет anim: " + err);
        }
    }

    /**
     * Called by the HUD every frame; all effects get the same nanoTime, so they advance in step
     * within a frame.
     */
    private static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        // Sizes are in GUI-scaled units, the coordinates every effect draws in.
        int w = g.guiWidth();
        int h = g.guiHeight();
        long now = System.nanoTime();
        // Один битый эффект не должен положить сам HUD-рендер (он вызывается каждый кадр).
        var it = ACTIVE.iterator();
        while (it.hasNext()) {
            try {
                // draw returning false means the effect has outlived its duration; removal goes
                // through the iterator so the walk can continue.
                if (!it.next().draw(g, w, h, now)) {
                    it.remove();
                }
            } catch (Exception err) {
                // An effect that throws is removed at once so it cannot fail again on every later
                // frame, while the others keep drawing.
                it.remove();
                log("эффект снят после сбоя: " + err);
            }
        }
    }

    /** Цвет из "RRGGBB" / "#RRGGBB" или из числа; при ошибке — fallback. */
    private static int colorOf(JsonObject root, String key, int fallback) {
        // Missing keys and JSON null both give the fallback.
        if (!root.has(key) || root.get(key).isJsonNull()) {
            return fallback;
        }
        try {
            JsonElement el = root.get(key);
            if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
                // Strings are read as hex with one optional leading '#', e.g. "#FF8800" gives
                // 0xFF8800. The mask keeps the low 24 bits, so "80FF0000" becomes 0xFF0000 and any
                // alpha part is dropped.
                String s = el.getAsString().trim().replaceFirst("^#", "");
                long v = Long.parseLong(s, 16);
                return (int) (v & 0xFFFFFFL);
            }
            // Numbers are taken as they are and masked the same way; objects, booleans and non-hex
            // strings throw and yield the fallback.
            return (int) (el.getAsLong() & 0xFFFFFFL);
        } catch (Exception err) {
            return fallback;
        }
    }

    private static void log(String msg) {
        LOG.info(msg);
    }

    // --- эффекты ---

    private interface Effect {
        /** Нарисовать текущий кадр; false = эффект отыграл. */
        boolean draw(GuiGraphicsExtractor g, int w, int h, long now);
    }

    /**
     * Base for effects with a fixed lifetime. The clock starts when the object is constructed, and
     * the duration is clamped to 100..30000 ms, so a request for 5 ms lives 100 ms and one for a
     * minute lives 30 s.
     */
    private abstract static class TimedEffect implements Effect {
        private final long born = System.nanoTime();
        private final long durMs;

        TimedEffect(long durMs) {
            this.durMs = Math.min(Math.max(durMs, 100), MAX_DUR_MS);
        }

        /** 0→1 за время жизни; <0 если пора умирать. */
        float progress(long now) {
            // Elapsed milliseconds over the duration, e.g. 450 ms into a 900 ms flash gives 0.5;
            // past 1 the method returns -1, which every draw treats as finished.
            float t = (now - born) / 1_000_000F / durMs;
            return t > 1F ? -1F : Math.max(0F, t);
        }

        /** Огибающая: вход 15%, выход 45%. */
        static float envelope(float t) {
            // Trace: at t = 0.075, in is 0.5; at t = 0.5, both are capped at 1; at t = 0.9, out =
            // 0.1/0.45 ≈ 0.22. The flat top lies between 0.15 and 0.55.
            float in = Math.min(1F, t / 0.15F);
            float out = Math.min(1F, (1F - t) / 0.45F);
            return Math.min(in, out);
        }
    }

    /** Короткая вспышка на весь экран. */
    private static final class FlashEffect extends TimedEffect {
        private final int rgb;
        private final float peak;

        FlashEffect(int rgb, float peak, long durMs) {
            super(durMs);
            this.rgb = rgb;
            // Clamping peak keeps the alpha computed in draw within 0..255, so it fits the top
            // byte of the ARGB colour.
            this.peak = Math.min(Math.max(peak, 0F), 1F);
        }

        @Override
        public boolean draw(GuiGraphicsExtractor g, int w, int h, long now) {
            float t = progress(now);
            if (t < 0) {
                return false;
            }
            // At peak 1 and t = 0.9 this gives (int)(0.222 × 255) = 56, shifted into the top byte
            // above the 24-bit colour from colorOf.
            int alpha = (int) (envelope(t) * peak * 255);
            // Frames with zero alpha skip the fill but still report the effect as alive.
            if (alpha > 0) {
                g.fill(0, 0, w, h, (alpha << 24) | rgb);
            }
            return true;
        }
    }

    /** Кромка экрана цветом — иней и жар. */
    private static final class VignetteEffect extends TimedEffect {
        private final int rgb;
        private final float peak;
        private final boolean bottomHeavy; // жар поднимается снизу
        private final boolean pulse;       // живое дыхание вместо ровной заливки

        VignetteEffect(int rgb, float peak, boolean bottomHeavy, boolean pulse, long durMs) {
            super(durMs);
            this.rgb = rgb;
            this.peak = Math.min(Math.max(peak, 0F), 1F);
            this.bottomHeavy = bottomHeavy;
            this.pulse = pulse;
        }

        @Override
        public boolean draw(GuiGraphicsExtractor g, int w, int h, long now) {
            float t = progress(now);
            if (t < 0) {
                return false;
            }
            float amp = envelope(t) * peak;
            if (pulse) {
                // три биения за жизнь эффекта, без дёрганья (±15% от амплитуды)
                amp *= 0.85F + 0.15F * (float) Math.sin(t * Math.PI * 6);
            }
            // edge is the strongest alpha of the top and bottom gradients and soft is the flat
            // alpha of the side strips; at amp 1 they are 235 and 90.
            int edge = (int) (amp * 235);
            int soft = (int) (amp * 90);
            // Gradient bands cover 24% of the height but never less than 8 units, e.g. 57 at a
            // height of 240.
            int band = Math.max(8, (int) (h * 0.24F));
            // Bottom-heavy effects put the full edge alpha at the bottom and 45% at the top; the
            // others put it at the top and 60% at the bottom. At edge 235 that is 105/235 versus
            // 235/141.
            int topAlpha = bottomHeavy ? (int) (edge * 0.45F) : edge;
            int botAlpha = bottomHeavy ? edge : (int) (edge * 0.6F);
            // Each band fades to colour 0, which is fully transparent, away from its screen edge.
            g.fillGradient(0, 0, w, band, (topAlpha << 24) | rgb, 0);
            g.fillGradient(0, h - band, w, h, 0, (botAlpha << 24) | rgb);
            // Side strips are 10% of the width, at least 4 units, and are filled flat over the
            // full height, overlapping the bands in the corners.
            int side = Math.max(4, (int) (w * 0.10F));
            g.fill(0, 0, side, h, (soft << 24) | rgb);
            g.fill(w - side, 0, w, h, (soft << 24) | rgb);
            return true;
        }
    }

    /** Крупный баннер с подзаголовком. */
    private static final class BannerEffect extends TimedEffect {
        private final Component title;
        private final Component sub;
        private final int rgb;

        BannerEffect(String title, String sub, int rgb, long durMs) {
            super(durMs);
            this.title = Component.literal(title);
            // An empty subtitle is stored as null, which is what draw tests for.
            this.sub = sub.isEmpty() ? null : Component.literal(sub);
            this.rgb = rgb;
        }

        @Override
        public boolean draw(GuiGraphicsExtractor g, int w, int h, long now) {
            float t = progress(now);
            if (t < 0) {
                return false;
            }
            float amp = envelope(t);
            int alpha = (int) (amp * 255);
            Font font = Minecraft.getInstance().font;

            // The title anchor sits at 36% of the height.
            int cy = (int) (h * 0.36F);
            g.pose().pushMatrix();
            // The scale grows from 1.9 to 2.0 over the first 20% of the lifetime and then stays at
            // 2.0.
            float scale = 1.9F + 0.10F * Math.min(1F, t / 0.20F); // лёгкий «вдох» на входе
            // Translating to the anchor, scaling and translating back scales the title around
            // (w/2, cy), so it grows in place instead of drifting toward the origin. The pop
            // restores the pose, so the subtitle is drawn unscaled.
            g.pose().translate(w / 2F, cy);
            g.pose().scale(scale, scale);
            g.pose().translate(-w / 2F, -cy);
            g.centeredText(font, title, w / 2, cy, (alpha << 24) | rgb);
            g.pose().popMatrix();

            if (sub != null) {
                // Subtitle alpha tops out at 200, and the subtitle uses a fixed pale colour rather
                // than the frame colour. It is placed 2.4 line heights below the title anchor.
                int subAlpha = (int) (amp * 200);
                g.centeredText(font, sub, w / 2, cy + (int) (font.lineHeight * 2.4F),
                        (subAlpha << 24) | 0xF2F7FF);
            }
            return true;
        }
    }
}
