// Stand-in for the game server the mod joins (see README): it runs in the client's process.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;

/** Accepts the mod's payloads and prints each one it gets. */
public class GameServer implements Connection.Peer {
    private static final Set<String> ACCEPTED = Set.of("ymine:proof", "ymine:emote", "ymine:act");

    private boolean acts = true;

    @Override
    public boolean accepts(Identifier payload) {
        return ACCEPTED.contains(payload.toString()) && (acts || !payload.path().equals("act"));
    }

    @Override
    public void receive(Identifier payload, byte[] data) {
        System.out.println("server got " + payload + ": " + new String(data, StandardCharsets.UTF_8));
    }

    /** A console line after "server": "anim TEXT" sends ymine:anim, "acts on|off" takes or refuses ymine:act. */
    public void command(String line) {
        String[] a = line.split(" ", 2);
        if (a[0].equals("anim") && Minecraft.getInstance().getConnection() != null) {
            ClientPlayNetworking.receive(Identifier.fromNamespaceAndPath("ymine", "anim"), a[1].getBytes(StandardCharsets.UTF_8));
        } else if (a[0].equals("acts")) {
            acts = a[1].equals("on");
        }
    }

    /** The players online, for the tab list. */
    public List<String> players() {
        return List.of();
    }
}
