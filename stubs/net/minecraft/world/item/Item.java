// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;

public record Item(Identifier id) {
}
