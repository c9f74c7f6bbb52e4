// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.client.input;

/** A key press or release; input is the GLFW key code. */
public record KeyEvent(int input) {
}
