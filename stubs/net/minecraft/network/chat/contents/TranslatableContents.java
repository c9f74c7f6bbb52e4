// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

/** With no language files here, the key itself is the text. */
public record TranslatableContents(String getKey) implements ComponentContents {
    @Override
    public String text() {
        return getKey;
    }
}
