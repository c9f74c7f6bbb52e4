// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items {
    public static final Item AIR = registered("air");
    public static final Item CLOCK = registered("clock");
    public static final Item PAPER = registered("paper");
    public static final Item COMMAND_BLOCK = registered("command_block");
    public static final Item CHEST = registered("chest");
    public static final Item GOLD_NUGGET = registered("gold_nugget");
    public static final Item EXPERIENCE_BOTTLE = registered("experience_bottle");
    public static final Item NETHER_STAR = registered("nether_star");
    public static final Item BUNDLE = registered("bundle");

    private Items() {
    }

    /** The registry's own item for the id, so that each constant is the object the registry returns. */
    private static Item registered(String name) {
        return BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(name));
    }
}
