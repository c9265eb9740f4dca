// Stand-in for NeoForge's ModConfig: only what this mod calls.
package net.neoforged.fml.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModConfig {
    private final ModConfigSpec spec;
    private final String fileName;

    /**
     * type and container are dropped; NeoForge's ModConfig keeps both, with getType().
     */
    public ModConfig(Type type, ModConfigSpec spec, ModContainer container, String fileName) {
        this.spec = spec;
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    // Reads <configDir>/<fileName> when present (writing the defaults when absent), as FML does at load.
    public void load(Path configDir) throws IOException {
        Path file = configDir.resolve(fileName);
        if (Files.exists(file)) {
            spec.load(Files.readString(file));
        } else {
            Files.createDirectories(configDir);
            Files.writeString(file, spec.write());
            spec.loadDefaults();
        }
    }

    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
