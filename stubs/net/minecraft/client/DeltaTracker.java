// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() {
    };
}
