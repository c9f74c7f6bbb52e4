// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    SLIM, WIDE
}
