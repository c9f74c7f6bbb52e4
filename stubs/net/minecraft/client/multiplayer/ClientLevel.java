// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.client.multiplayer;

/** The world the player is in; nothing of it is used but its presence. */
public class ClientLevel {
}
