// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** A fixed-width font: 6 px a character, 7 in bold, 9 px a line. */
public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return text.length() * 6;
    }

    public int width(Component text) {
        int w = text.getString().length();
        return text instanceof MutableComponent m && m.isBold() ? w * 7 : w * 6;
    }
}
