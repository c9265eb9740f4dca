/*
 * Builds a NeoForge config spec with four values: a flag, an integer kept at 0 or above, a text
 * and a list of item ids. Each builder call adds to the shared BUILDER in declaration order, and
 * SPEC is built from all of them last.
 */
package com.pelromex.rezerotensura;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

// The common config of rezero_tensura; ReZeroTensura registers SPEC and reads the values in
// common setup.
public class Config {
    /**
     * Static initialisers run top to bottom, so every define below reaches this builder before
     * SPEC is built.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue LOG_DIRT_BLOCK = BUILDER
            .comment("Log the id of the dirt block during common setup.")
            .define("logDirtBlock", true);

    public static final ModConfigSpec.IntValue MAGIC_NUMBER = BUILDER
            .comment("The number logged after the introduction during common setup.")
            .defineInRange("magicNumber", 42, 0, Integer.MAX_VALUE);

    public static final ModConfigSpec.ConfigValue<String> MAGIC_NUMBER_INTRODUCTION = BUILDER
            .comment("The text logged just before the magic number.")
            .define("magicNumberIntroduction", "The magic number is... ");

    // Item ids such as "minecraft:iron_ingot", each logged on common setup.
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ITEM_STRINGS = BUILDER
            .comment("Item ids, each logged on its own line during common setup.")
            .defineList("items", List.of("minecraft:iron_ingot"), Config::isItemId);

    /**
     * Kept after every define so that the built spec holds all four values.
     */
    static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Validates each list element. A non-String, or a string with no colon such as "iron_ingot",
     * fails, while "minecraft:iron_ingot" passes. Only the colon is checked, not whether the item
     * exists.
     */
    private static boolean isItemId(Object obj) {
        return obj instanceof String id && id.contains(":");
    }
}
