package ru.lorlerel.launcherguard.menu;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Иконка приза или ключа кейса по имени ванильного предмета. Предмет берётся
 * из {@link BuiltInRegistries#ITEM} по {@link Identifier#withDefaultNamespace(String)};
 * если имя не подошло — общая иконка по виду.
 */
final class CaseIcons {
    private static final Map<String, ItemStack> CACHE = new ConcurrentHashMap<>();

    private static final ItemStack PASS = new ItemStack(Items.CLOCK);
    private static final ItemStack COUPON = new ItemStack(Items.PAPER);
    private static final ItemStack COMMAND = new ItemStack(Items.COMMAND_BLOCK);
    private static final ItemStack OTHER = new ItemStack(Items.CHEST);

    private CaseIcons() {
    }

    /**
     * {@code material} — имя ванильного предмета (например {@code "diamond_sword"});
     * {@code null}, пустое или неизвестное имя — иконка по {@code kind}.
     * Результат кешируется по паре значений.
     */
    static ItemStack stack(String material, String kind) {
        // Null and empty parts give the same key, so they share one cached stack. Entries stay in
        // the cache.
        String key = (material == null ? "" : material) + "|" + (kind == null ? "" : kind);
        return CACHE.computeIfAbsent(key, k -> resolve(material, kind));
    }

    private static ItemStack resolve(String material, String kind) {
        if (material != null && !material.isBlank()) {
            String name = material.trim().toLowerCase(Locale.ROOT);
            // The namespace is stripped because withDefaultNamespace expects a bare path.
            if (name.startsWith("minecraft:")) {
                name = name.substring("minecraft:".length());
            }
            // Только допустимые символы идентификатора предмета.
            if (name.matches("[a-z0-9_./-]+")) {
            try {
                Item item = BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(name));
                // AIR counts as not found, so an unknown name does not produce an empty stack.
                if (item != null && item != Items.AIR) {
                    return new ItemStack(item);
                }
            } catch (RuntimeException ignored) {
                // битый идентификатор — падаем дальше на иконку по kind
            }
            }
        }
        return switch (kind == null ? "" : kind) {
            case "pass" -> PASS;
            case "coupon" -> COUPON;
            case "command" -> COMMAND;
            default -> OTHER;
        };
    }
}
