// Stands in for Fabric Loader: a client mod's entrypoint, called once by the launcher before the client starts.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
