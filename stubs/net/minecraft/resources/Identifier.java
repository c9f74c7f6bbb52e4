// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.resources;

/**
 * The record's public constructor skips the character check; Minecraft's constructor is private.
 */
public record Identifier(String namespace, String path) {
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("bad identifier " + namespace + ":" + path);
        }
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return fromNamespaceAndPath("minecraft", path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
