// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.Connection;

public class ClientPacketListener {
    private final Connection connection;
    private final List<PlayerInfo> players = new ArrayList<>();

    public ClientPacketListener(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    /** The tab list. */
    public List<PlayerInfo> getOnlinePlayers() {
        return players;
    }

    public void sendCommand(String command) {
        System.out.println("server command: " + command);
    }
}
