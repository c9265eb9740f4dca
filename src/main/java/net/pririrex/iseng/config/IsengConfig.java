/*
 * Defines the common mod config with one boolean in a "gameplay" section, built once in the static
 * block that yields both the spec to register and the typed values to read.
 */
package net.pririrex.iseng.config;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

public class IsengConfig {
    public static final ModConfigSpec COMMON_SPEC;
    public static final Common COMMON;

    static {
        Pair<Common, ModConfigSpec> commonSpecPair = new ModConfigSpec.Builder().configure(Common::new);
        COMMON_SPEC = commonSpecPair.getRight();
        COMMON = commonSpecPair.getLeft();
    }

    public static class Common {
        public final ModConfigSpec.BooleanValue enableSharedInventory;

        Common(ModConfigSpec.Builder builder) {
            builder.push("gameplay");
            // Defaults to true, so sharing is on unless the config file turns it off.
            enableSharedInventory = builder
                    .comment("Sharing Inventory Multiplayer.")
                    .define("enableSharedInventory", true);
            builder.pop();
        }
    }
}
