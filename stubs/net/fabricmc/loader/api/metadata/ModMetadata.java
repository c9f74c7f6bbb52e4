// Stands in for Fabric Loader: what a mod's fabric.mod.json says about it.
package net.fabricmc.loader.api.metadata;

public interface ModMetadata {
    String getId();
}
