// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.core.registries;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    public static final ItemRegistry ITEM = new ItemRegistry();

    private BuiltInRegistries() {
    }

    /** The items of Items by id; an unknown id gives air. */
    public static final class ItemRegistry {
        private final Map<Identifier, Item> items = new HashMap<>();

        public void register(Identifier id, Item item) {
            items.put(id, item);
        }

        public Item getValue(Identifier id) {
            return items.getOrDefault(id, Items.AIR);
        }
    }
}
