// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.network;

import java.net.SocketAddress;

import net.minecraft.resources.Identifier;

/** The play connection to the in-process game server stand-in. */
public class Connection {
    private final SocketAddress remote;
    private final Peer server;

    public Connection(SocketAddress remote, Peer server) {
        this.remote = remote;
        this.server = server;
    }

    public SocketAddress getRemoteAddress() {
        return remote;
    }

    public Peer server() {
        return server;
    }

    /** The server end of the connection. */
    public interface Peer {
        boolean accepts(Identifier payload);

        void receive(Identifier payload, byte[] data);
    }
}
