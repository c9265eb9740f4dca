// Stand-in for NeoForge's ModConfigSpec: only what this mod calls.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Parses and writes TOML text itself through load(String) and write(); NeoForge's class is instead
 * filled by the mod loader from a config file.
 */
public class ModConfigSpec {
    private final Map<String, ConfigValue<?>> values;
    private boolean loaded;

    private ModConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = values;
        for (ConfigValue<?> v : values.values()) {
            v.spec = this;
        }
    }

    // Entries missing from the text, or failing their validator, fall back to the default.
    public void load(String toml) {
        Map<String, Object> read = new Toml(toml).read();
        for (Map.Entry<String, ConfigValue<?>> e : values.entrySet()) {
            e.getValue().load(read.get(e.getKey()));
        }
        loaded = true;
    }

    public void loadDefaults() {
        load("");
    }

    public String write() {
        Map<String, StringBuilder> sections = new LinkedHashMap<>();
        sections.put("", new StringBuilder());
        for (ConfigValue<?> v : values.values()) {
            List<String> path = v.getPath();
            String section = String.join(".", path.subList(0, path.size() - 1));
            StringBuilder sb = sections.computeIfAbsent(section, k -> new StringBuilder());
            if (v.comment != null) {
                for (String line : v.comment.split("\n")) {
                    sb.append("#").append(line).append('\n');
                }
            }
            sb.append(path.get(path.size() - 1)).append(" = ").append(Toml.format(v.value != null ? v.value : v.defaultValue)).append('\n');
        }
        StringBuilder out = new StringBuilder();
        sections.forEach((name, body) -> {
            if (!name.isEmpty()) {
                out.append('[').append(name).append("]\n");
            }
            out.append(body).append('\n');
        });
        return out.toString();
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        /**
         * A comment set before push is not taken as the section's comment here, as NeoForge does;
         * it stays pending and attaches to the next defined value.
         */
        public Builder push(String path) {
            currentPath.addAll(Arrays.asList(path.split("\\.")));
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) {
                throw new IllegalArgumentException("Attempted to pop more elements than are on the stack");
            }
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), defaultValue, comment));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            @SuppressWarnings("unchecked")
            Function<Object, T> reader = o -> type.isInstance(o) ? (T) o : null;
            return add(new ConfigValue<>(fullPath(path), defaultValue, comment, reader));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(fullPath(path), defaultValue, min, max, comment));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(fullPath(path), defaultValue, comment, o -> {
                if (!(o instanceof List<?> list) || !list.stream().allMatch(elementValidator)) {
                    return null;
                }
                @SuppressWarnings("unchecked")
                List<? extends T> typed = (List<? extends T>) List.copyOf(list);
                return typed;
            }));
        }

        public <T> Pair<T, ModConfigSpec> configure(Function<Builder, T> consumer) {
            T o = consumer.apply(this);
            return Pair.of(o, build());
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(new LinkedHashMap<>(values));
        }

        private List<String> fullPath(String path) {
            List<String> p = new ArrayList<>(currentPath);
            p.addAll(Arrays.asList(path.split("\\.")));
            return List.copyOf(p);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            String key = String.join(".", value.getPath());
            if (values.containsKey(key)) {
                throw new IllegalArgumentException("Config value " + key + " is defined twice");
            }
            values.put(key, value);
            comment = null;
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private final Function<Object, T> reader;
        private ModConfigSpec spec;
        private T value;

        ConfigValue(List<String> path, T defaultValue, String comment, Function<Object, T> reader) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.reader = reader;
        }

        public List<String> getPath() {
            return path;
        }

        @Override
        public T get() {
            if (spec == null) {
                throw new IllegalStateException("Cannot get config value before spec is built");
            }
            if (!spec.loaded) {
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            }
            return value;
        }

        /**
         * Only this field changes in this stub: there is no check that the spec is loaded, nothing
         * is stored, and the next load overwrites it, while NeoForge's set requires a loaded
         * config and writes into it.
         */
        public void set(T value) {
            this.value = value;
        }

        void load(Object raw) {
            T read = raw == null ? null : reader.apply(raw);
            value = read != null ? read : defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> implements BooleanSupplier {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment, o -> o instanceof Boolean b ? b : null);
        }

        @Override
        public boolean getAsBoolean() {
            return get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> implements IntSupplier {
        IntValue(List<String> path, int defaultValue, int min, int max, String comment) {
            super(path, defaultValue, comment, o -> o instanceof Number n && n.doubleValue() == n.longValue()
                    && n.longValue() >= min && n.longValue() <= max ? (Integer) n.intValue() : null);
        }

        @Override
        public int getAsInt() {
            return get();
        }
    }

    // Reads and writes the small TOML subset config files use: [sections], key = value, strings, booleans, numbers, arrays.
    private static final class Toml {
        private final String s;
        private int i;

        Toml(String s) {
            this.s = s;
        }

        Map<String, Object> read() {
            Map<String, Object> out = new LinkedHashMap<>();
            String prefix = "";
            // Text with no '=' ends reading here and the rest is dropped silently, where a full
            // TOML parser reports a parse error.
            while (skipBlank() < s.length()) {
                if (s.charAt(i) == '[') {
                    int end = s.indexOf(']', i);
                    prefix = unquote(s.substring(i + 1, end).trim()) + ".";
                    i = end + 1;
                    continue;
                }
                int eq = s.indexOf('=', i);
                if (eq < 0) {
                    break;
                }
                String key = unquote(s.substring(i, eq).trim());
                i = eq + 1;
                out.put(prefix + key, value());
            }
            return out;
        }

        private int skipBlank() {
            while (i < s.length()) {
                char c = s.charAt(i);
                if (c == '#') {
                    while (i < s.length() && s.charAt(i) != '\n') {
                        i++;
                    }
                } else if (Character.isWhitespace(c) || c == ',') {
                    i++;
                } else {
                    break;
                }
            }
            return i;
        }

        private Object value() {
            while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == '\t')) {
                i++;
            }
            if (i >= s.length()) {
                return null;
            }
            char c = s.charAt(i);
            if (c == '"' || c == '\'') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (i < s.length() && s.charAt(i) != c) {
                    char ch = s.charAt(i++);
                    if (ch == '\\' && c == '"' && i < s.length()) {
                        char e = s.charAt(i++);
                        sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e);
                    } else {
                        sb.append(ch);
                    }
                }
                i++;
                return sb.toString();
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                while (skipBlank() < s.length() && s.charAt(i) != ']') {
                    list.add(value());
                }
                i++;
                return list;
            }
            int start = i;
            while (i < s.length() && ",]\n#".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String token = s.substring(start, i).trim().replace("_", "");
            if (token.equals("true") || token.equals("false")) {
                return Boolean.parseBoolean(token);
            }
            try {
                return Long.parseLong(token);
            } catch (NumberFormatException e) {
                try {
                    return Double.parseDouble(token);
                } catch (NumberFormatException e2) {
                    return token;
                }
            }
        }

        private static String unquote(String k) {
            return k.length() >= 2 && (k.startsWith("\"") || k.startsWith("'")) ? k.substring(1, k.length() - 1) : k;
        }

        static String format(Object v) {
            if (v instanceof String str) {
                return "\"" + str.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
            }
            if (v instanceof List<?> list) {
                List<String> parts = new ArrayList<>();
                for (Object o : list) {
                    parts.add(format(o));
                }
                return "[" + String.join(", ", parts) + "]";
            }
            return String.valueOf(v);
        }
    }
}
