/*
 * Registers the emote wheel key and supplies the wheel's items, each pairing an id, title and icon
 * with an action run against the client. A client tick handler opens EmoteWheelScreen when the key
 * is pressed, and entries and run are the package-level hooks for listing and running items. The
 * sit item sends an EmotePayload to the server; the other items call YAnims directly, so their
 * effects show without a server round trip.
 */
package ru.lorlerel.launcherguard;

import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

/**
 * Смайлы и эмоции. G — колесо эмоций: эффекты играются локально через
 * {@link YAnims#play} без входящего пакета, «Сесть» уходит на сервер (EmotePayload).
 */
@Environment(EnvType.CLIENT)
public final class YEmotes {
    /**
     * Null until init runs; matchesWheel checks for that.
     */
    private static KeyMapping wheelKey;

    public record Entry(String id, String title, Identifier icon, Consumer<Minecraft> action) {
    }

    /** Иконки лежат в assets/launcherguard/textures/gui/. */
    private static Identifier icon(String name) {
        // The banner item passes "storm" here, so an item's id and its icon name need not match.
        return Identifier.fromNamespaceAndPath("launcherguard", "textures/gui/emote_" + name + ".png");
    }

    /**
     * Built on first use by entries() and reused after that.
     */
    private static List<Entry> entries;

    /**
     * Effect items pass a null colour or zero duration wherever YAnims defaults should apply; only
     * sit needs the server.
     */
    private static List<Entry> buildEntries() {
        return List.of(
                new Entry("sit", "Сесть", icon("sit"), YEmotes::sendSit),
                // аванс: мгновенная вспышка на локальном клиенте
                new Entry("flash", "Вспышка", icon("flash"), c -> YAnims.play("flash", "ffd9a0", 700)),
                new Entry("frost", "Иней", icon("frost"), c -> YAnims.play("frost", null, 0)),
                new Entry("ember", "Жар", icon("ember"), c -> YAnims.play("ember", null, 0)),
                new Entry("banner", "Буря", icon("storm"), c -> YAnims.play("banner", null, 0)),
                new Entry("clear", "Убрать эффекты", icon("clear"), c -> YAnims.clearAll()));
    }

    private YEmotes() {
    }

    public static void init() {
        wheelKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.launcherguard.emotes", GLFW.GLFW_KEY_G, KeyMapping.Category.MISC));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The loop drains every press queued since the last tick. The wheel opens only in a
            // world, with no other screen shown, and while YSkins reports our server.
            while (wheelKey.consumeClick()) {
                if (client.player != null && client.level != null
                        && client.gui.screen() == null && YSkins.isOurServer()) {
                    client.gui.setScreen(new EmoteWheelScreen());
                }
            }
        });
    }

    static List<Entry> entries() {
        if (entries == null) {
            entries = buildEntries();
        }
        return entries;
    }

    /**
     * Returns false before init, when no key is registered.
     */
    static boolean matchesWheel(KeyEvent event) {
        return wheelKey != null && wheelKey.matches(event);
    }

    /** Выполнить выбранный пункт колеса. */
    static void run(Entry entry, Minecraft client) {
        // A null client runs nothing.
        if (client != null) {
            entry.action().accept(client);
        }
    }

    private static void sendSit(Minecraft client) {
        // Without a play connection nothing is sent; the fixed frame carries version 1 and the sit
        // action.
        if (client.getConnection() == null) {
            return;
        }
        ClientPlayNetworking.send(new EmotePayload("{\"v\":1,\"action\":\"sit\"}"));
    }
}
