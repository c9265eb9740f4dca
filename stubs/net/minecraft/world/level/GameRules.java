// Stand-in for Minecraft's GameRules: only what this mod calls.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

/**
 * Holds only two rules, and each instance gets fresh values from the registered suppliers.
 */
public class GameRules {
    private static final Map<Key<?>, Supplier<? extends Value<?>>> DEFAULTS = new LinkedHashMap<>();
    public static final Key<BooleanValue> RULE_DAYLIGHT = register("doDaylightCycle", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = register("keepInventory", () -> new BooleanValue(false));

    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    public GameRules() {
        DEFAULTS.forEach((k, s) -> rules.put(k, s.get()));
    }

    /**
     * There is no duplicate-id check, unlike the game, which throws on a repeated registration.
     */
    private static <T extends Value<T>> Key<T> register(String id, Supplier<T> factory) {
        Key<T> key = new Key<>(id);
        DEFAULTS.put(key, factory);
        return key;
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        return (T) rules.get(key);
    }

    public boolean getBoolean(Key<BooleanValue> key) {
        return getRule(key).get();
    }

    public CompoundTag createTag() {
        CompoundTag tag = new CompoundTag();
        rules.forEach((k, v) -> tag.putString(k.getId(), v.serialize()));
        return tag;
    }

    public void loadFromTag(CompoundTag tag) {
        rules.forEach((k, v) -> {
            if (tag.contains(k.getId())) v.deserialize(tag.getString(k.getId()));
        });
    }

    public static final class Key<T extends Value<T>> {
        private final String id;

        Key(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public abstract static class Value<T extends Value<T>> {
        protected abstract String serialize();

        protected abstract void deserialize(String value);
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(boolean value) {
            this.value = value;
        }

        public boolean get() {
            return value;
        }

        /**
         * The server argument is ignored, so no change notice goes out as it does in the game.
         */
        public void set(boolean value, MinecraftServer server) {
            this.value = value;
        }

        @Override
        protected String serialize() {
            return Boolean.toString(value);
        }

        @Override
        protected void deserialize(String s) {
            value = Boolean.parseBoolean(s);
        }
    }
}
