// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.client.multiplayer;

public class ServerData {
    public final String name;
    public final String ip;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
    }

    public enum Type {
        LAN, REALM, OTHER
    }
}
