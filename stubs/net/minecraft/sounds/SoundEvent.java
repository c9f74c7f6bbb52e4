// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public record SoundEvent(Identifier location) {
}
