// Stands in for Fabric Loader: a mod read from a fabric.mod.json, as ModContainer and ModMetadata at once.
package net.fabricmc.loader.impl;

import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;

record LoadedMod(String id) implements ModContainer, ModMetadata {
    @Override
    public ModMetadata getMetadata() {
        return this;
    }

    @Override
    public String getId() {
        return id;
    }
}
