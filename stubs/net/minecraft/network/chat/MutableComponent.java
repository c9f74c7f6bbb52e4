// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private boolean bold;

    MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    @Override
    public ComponentContents getContents() {
        return contents;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        bold |= format == ChatFormatting.BOLD;
        return this;
    }

    public boolean isBold() {
        return bold;
    }
}
