// Stand-in for Forge's ForgeConfigSpec: the same builder shape, kept by the NeoForge stand-in's spec.
package net.minecraftforge.common;

import java.nio.file.Path;
import java.util.Collection;

import net.neoforged.neoforge.common.ModConfigSpec;

public class ForgeConfigSpec {
    private final ModConfigSpec spec;

    private ForgeConfigSpec(ModConfigSpec spec) {
        this.spec = spec;
    }

    /** Reads the file into this spec (the loader's part). */
    public void load(Path file) {
        spec.load(file);
    }

    public void save() {
        spec.save();
    }

    public static class Builder {
        private final ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        public Builder comment(String... lines) {
            builder.comment(lines);
            return this;
        }

        public Builder push(String name) {
            builder.push(name);
            return this;
        }

        public Builder pop() {
            builder.pop();
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return new BooleanValue(builder.define(name, defaultValue));
        }

        public <T> ConfigValue<T> defineInList(String name, T defaultValue, Collection<? extends T> allowed) {
            return new ConfigValue<>(builder.defineInList(name, defaultValue, allowed));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(builder.build());
        }
    }

    public static class ConfigValue<T> {
        private final ModConfigSpec.ConfigValue<T> value;

        ConfigValue(ModConfigSpec.ConfigValue<T> value) {
            this.value = value;
        }

        public T get() {
            return value.get();
        }

        public void set(T v) {
            value.set(v);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(ModConfigSpec.BooleanValue value) {
            super(value);
        }
    }
}
