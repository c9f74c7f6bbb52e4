// Stand-in for Fabric API (see README): written from how launcherguard calls it.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {
    }

    public static void addLast(Identifier id, HudElement element) {
        ELEMENTS.put(id, element);
    }

    /** Draws every element, in the order added. */
    public static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        for (HudElement element : ELEMENTS.values()) {
            element.render(g, delta);
        }
    }

    public interface HudElement {
        void render(GuiGraphicsExtractor g, DeltaTracker delta);
    }
}
