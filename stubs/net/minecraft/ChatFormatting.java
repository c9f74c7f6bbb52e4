// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft;

public enum ChatFormatting {
    BOLD
}
