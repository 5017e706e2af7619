// Stand-in for NeoForge's ModConfig: a registered spec and the TOML file it is kept in.
package net.neoforged.fml.config;

import java.nio.file.Path;
import java.util.Locale;

import net.neoforged.neoforge.common.ModConfigSpec;

public class ModConfig {
    public enum Type {
        /**
         * Only CLIENT here; NeoForge's Type also has COMMON and SERVER.
         */
        CLIENT
    }

    private final Type type;
    private final ModConfigSpec spec;
    private final String modId;

    public ModConfig(Type type, ModConfigSpec spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    /** <modid>-<type>.toml, e.g. lambent-client.toml. */
    public String getFileName() {
        return modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
    }

    /** (Re)reads the file in configDir into the spec, as the loader does at start and when the file changes. */
    public void load(Path configDir) {
        spec.load(configDir.resolve(getFileName()));
    }
}
