// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.input.KeyEvent;

public class KeyMapping {
    static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final int key;
    private int clicks;

    public KeyMapping(String name, int key, Category category) {
        this.name = name;
        this.key = key;
    }

    /** True once per queued press. */
    public boolean consumeClick() {
        if (clicks == 0) {
            return false;
        }
        clicks--;
        return true;
    }

    public boolean matches(KeyEvent event) {
        return event.input() == key;
    }

    /** A key pressed with no screen open counts as a click of every mapping bound to it. */
    static void click(int key) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key == key) {
                mapping.clicks++;
            }
        }
    }

    public static void register(KeyMapping mapping) {
        ALL.add(mapping);
    }

    public enum Category {
        MISC
    }
}
