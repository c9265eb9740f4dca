package com.pelromex.rezerotensura;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

// The common config of rezero_tensura; ReZeroTensura registers SPEC and reads the values in
// common setup.
public class Config {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue LOG_DIRT_BLOCK = BUILDER
            .comment("Whether to log the dirt block on common setup")
            .define("logDirtBlock", true);

    public static final ModConfigSpec.IntValue MAGIC_NUMBER = BUILDER
            .comment("A magic number")
            .defineInRange("magicNumber", 42, 0, Integer.MAX_VALUE);

    public static final ModConfigSpec.ConfigValue<String> MAGIC_NUMBER_INTRODUCTION = BUILDER
            .comment("What you want the introduction message to be for the magic number")
            .define("magicNumberIntroduction", "The magic number is... ");

    // Item ids such as "minecraft:iron_ingot", each logged on common setup.
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ITEM_STRINGS = BUILDER
            .comment("A list of items to log on common setup.")
            .defineList("items", List.of("minecraft:iron_ingot"), Config::isItemId);

    static final ModConfigSpec SPEC = BUILDER.build();

    private static boolean isItemId(Object obj) {
        return obj instanceof String id && id.contains(":");
    }
}
