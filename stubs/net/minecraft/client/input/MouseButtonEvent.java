// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.client.input;

/** A mouse button event at GUI-scaled x, y. */
public record MouseButtonEvent(double x, double y, int button) {
}
