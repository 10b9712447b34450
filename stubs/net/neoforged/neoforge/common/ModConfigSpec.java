package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * Stand-in for NeoForge's ModConfigSpec: values defined in order with a comment, a label key, a
 * default and a range, kept in a TOML file. Values throw {@link IllegalStateException} until the
 * file is loaded; a value that is missing or out of range is set back to its default.
 */
public final class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private @Nullable Path file;
    private @Nullable FileTime written;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    /** Reads the file; writes it again when it was absent or a value had to be corrected. */
    public void load(Path file) {
        CommentedConfig data = TomlFormat.instance().createParser().parse(file, FileNotFoundAction.READ_NOTHING);
        boolean valid = true;
        for (ConfigValue<?> value : values) {
            valid &= value.read(data.get(value.path));
        }
        this.file = file;
        if (valid) {
            written = lastModified();
        } else {
            save();
        }
    }

    /** True when the file changed on disk since it was last read or written here. */
    public boolean changedOnDisk() {
        // Nothing here watches the file; NeoForge reloads changed config files on its own, while
        // here a caller must poll this and call load again.
        return file != null && !Objects.equals(written, lastModified());
    }

    public void save() {
        CommentedConfig data = CommentedConfig.of(LinkedHashMap::new, TomlFormat.instance());
        for (ConfigValue<?> value : values) {
            Object v = value.get();
            data.set(value.path, v instanceof Enum<?> e ? e.name() : v);
            data.setComment(value.path, " " + value.comment);
        }
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        TomlFormat.instance().createWriter().write(data, file, WritingMode.REPLACE);
        written = lastModified();
    }

    private @Nullable FileTime lastModified() {
        try {
            return Files.getLastModifiedTime(file);
        } catch (IOException e) {
            return null;
        }
    }

    public static class ConfigValue<T> {
        private final String path;
        private final String comment;
        private final String translation;
        private final T defaultValue;
        /** The value read from the file, or null when it is not valid. */
        private final Function<Object, @Nullable T> parse;
        private @Nullable ModConfigSpec spec;
        private T value;

        ConfigValue(Builder builder, String path, T defaultValue, Function<Object, @Nullable T> parse) {
            this.path = path;
            this.comment = builder.comment;
            this.translation = builder.translation;
            this.defaultValue = defaultValue;
            this.parse = parse;
            builder.comment = "";
            builder.translation = null;
            builder.values.add(this);
        }

        public T get() {
            loaded();
            return value;
        }

        public void set(T value) {
            loaded();
            this.value = value;
        }

        public String getTranslationKey() {
            return translation;
        }

        private void loaded() {
            if (spec == null || spec.file == null) {
                throw new IllegalStateException("Cannot use config value " + path + " before the config is loaded");
            }
        }

        private boolean read(@Nullable Object raw) {
            T parsed = raw == null ? null : parse.apply(raw);
            value = parsed == null ? defaultValue : parsed;
            return parsed != null;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Builder builder, String path, boolean defaultValue) {
            super(builder, path, defaultValue, raw -> raw instanceof Boolean b ? b : null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(Builder builder, String path, int defaultValue, int min, int max) {
            super(builder, path, defaultValue, raw -> (raw instanceof Integer || raw instanceof Long)
                    && ((Number) raw).longValue() >= min && ((Number) raw).longValue() <= max
                    ? ((Number) raw).intValue() : null);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(Builder builder, String path, double defaultValue, double min, double max) {
            super(builder, path, defaultValue, raw -> raw instanceof Number n && n.doubleValue() >= min
                    && n.doubleValue() <= max ? n.doubleValue() : null);
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(Builder builder, String path, E defaultValue) {
            super(builder, path, defaultValue, raw -> {
                for (E constant : defaultValue.getDeclaringClass().getEnumConstants()) {
                    if (constant.name().equalsIgnoreCase(String.valueOf(raw))) {
                        return constant;
                    }
                }
                return null;
            });
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment = "";
        private @Nullable String translation;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder translation(String key) {
            this.translation = key;
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return new BooleanValue(this, path, defaultValue);
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return new IntValue(this, path, defaultValue, min, max);
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return new DoubleValue(this, path, defaultValue, min, max);
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String path, E defaultValue) {
            return new EnumValue<>(this, path, defaultValue);
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(List.copyOf(values));
            values.forEach(v -> v.spec = spec);
            return spec;
        }
    }
}
