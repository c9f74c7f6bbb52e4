// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.client.sounds;

import java.util.Locale;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

/** Plays nothing: prints each sound. */
public class SoundManager {
    public void play(SimpleSoundInstance sound) {
        System.out.println(String.format(Locale.ROOT, "sound: %s %.2f %.2f", sound.sound().location(), sound.pitch(),
                sound.volume()));
    }
}
