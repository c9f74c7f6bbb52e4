// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.util;

public final class Util {
    private static final OS PLATFORM = new OS();

    private Util() {
    }

    public static OS getPlatform() {
        return PLATFORM;
    }

    /** Opens nothing: prints each link the system browser would open. */
    public static final class OS {
        public void openUri(String url) {
            System.out.println("open uri: " + url);
        }
    }
}
