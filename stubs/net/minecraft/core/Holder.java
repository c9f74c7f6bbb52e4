// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.core;

public record Holder<T>(T value) {
}
