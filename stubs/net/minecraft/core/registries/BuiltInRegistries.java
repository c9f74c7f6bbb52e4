// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.core.registries;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    public static final ItemRegistry ITEM = new ItemRegistry();

    private BuiltInRegistries() {
    }

    /** An item for each vanilla id in items.txt beside this class; an unknown id gives air. */
    public static final class ItemRegistry {
        private final Map<Identifier, Item> items = new HashMap<>();

        private ItemRegistry() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    BuiltInRegistries.class.getResourceAsStream("items.txt"), StandardCharsets.UTF_8))) {
                in.lines().filter(line -> !line.startsWith("#")).forEach(line -> {
                    Identifier id = Identifier.withDefaultNamespace(line);
                    items.put(id, new Item(id));
                });
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        public Item getValue(Identifier id) {
            return items.getOrDefault(id, Items.AIR);
        }
    }
}
