// Stand-in for the game server the mod joins (see README): it runs in the client's process.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;

/**
 * Accepts the mod's payloads, prints each one it gets and answers each ymine:act request with the
 * reply its data file ({"players": [...], "replies": {op: reply}}) gives for the request's op.
 */
public class GameServer implements Connection.Peer {
    private static final Set<String> ACCEPTED = Set.of("ymine:proof", "ymine:emote", "ymine:act");
    private static final Identifier ACT = Identifier.fromNamespaceAndPath("ymine", "act");

    private final List<String> players = new ArrayList<>();
    private final JsonObject replies = new JsonObject();
    private boolean acts = true;
    private JsonObject paid;

    /** Reads the data file: the players online and the reply for each op. */
    public void load(Path file) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        if (data.has("players")) {
            data.getAsJsonArray("players").forEach(name -> players.add(name.getAsString()));
        }
        if (data.has("replies")) {
            data.getAsJsonObject("replies").entrySet().forEach(e -> replies.add(e.getKey(), e.getValue()));
        }
    }

    @Override
    public boolean accepts(Identifier payload) {
        return ACCEPTED.contains(payload.toString()) && (acts || !payload.equals(ACT));
    }

    @Override
    public void receive(Identifier payload, byte[] data) {
        String text = new String(data, StandardCharsets.UTF_8);
        System.out.println("server got " + payload + ": " + text);
        if (acts && payload.equals(ACT)) {
            answer(text);
        }
    }

    /**
     * Answers {id, op, args} with the data file's reply for op and the request's id. shop.buy is
     * billing: it answers unpaid unless a test called {@link #payWith}. A request that is not a
     * JSON object gets no answer.
     */
    private void answer(String request) {
        JsonObject req;
        String op;
        try {
            req = JsonParser.parseString(request).getAsJsonObject();
            op = req.get("op").getAsString();
        } catch (RuntimeException bad) {
            return;
        }
        JsonElement reply = replies.get(op);
        JsonObject out;
        if (op.equals("shop.buy")) {
            out = paid != null ? paid.deepCopy() : fail("unpaid", "Payment not confirmed: buy on the site.");
        } else if (reply != null && reply.isJsonObject()) {
            out = reply.getAsJsonObject().deepCopy();
        } else {
            out = fail("unknown_op", "The server has no answer for " + op + ".");
        }
        out.add("id", req.get("id"));
        ClientPlayNetworking.receive(ACT, out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject fail(String error, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", false);
        o.addProperty("error", error);
        o.addProperty("message", message);
        return o;
    }

    /** For a test's own call only: shop.buy answers this paid reply from now on (null: unpaid again). */
    public void payWith(JsonObject reply) {
        paid = reply;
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
        return players;
    }
}
