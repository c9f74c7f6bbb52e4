// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.network.chat;

public interface ComponentContents {
    String text();

    record Literal(String text) implements ComponentContents {
    }
}
