// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.client;

public class KeyboardHandler {
    public void setClipboard(String text) {
        System.out.println("clipboard: " + text);
    }
}
