// Stand-in for the host's net.neoforged.fml.config.ModConfig (NeoForge is not served by any registry); only the members this mod calls.
package net.neoforged.fml.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/** A config spec registered by a mod, with its type and file name. */
public class ModConfig {
    private final Type type;
    private final ModConfigSpec spec;
    private final String modId;
    private final String fileName;

    public ModConfig(Type type, ModConfigSpec spec, String modId, String fileName) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return modId;
    }

    public String getFileName() {
        return fileName;
    }

    public enum Type {
        CLIENT,
        COMMON,
        SERVER;

        public String extension() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }
}
