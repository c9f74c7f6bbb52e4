// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items {
    public static final Item AIR = register("air");
    public static final Item CLOCK = register("clock");
    public static final Item PAPER = register("paper");
    public static final Item COMMAND_BLOCK = register("command_block");
    public static final Item CHEST = register("chest");
    public static final Item GOLD_NUGGET = register("gold_nugget");
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle");
    public static final Item NETHER_STAR = register("nether_star");
    public static final Item BUNDLE = register("bundle");

    private Items() {
    }

    private static Item register(String name) {
        Item item = new Item(Identifier.withDefaultNamespace(name));
        BuiltInRegistries.ITEM.register(item.id(), item);
        return item;
    }
}
