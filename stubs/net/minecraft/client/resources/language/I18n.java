package net.minecraft.client.resources.language;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for I18n with the en_us language: a key "ns.rest" is looked up in
 * assets/ns/lang/en_us.json; a key without a translation stands for itself.
 */
public final class I18n {
    private static final Map<String, Map<String, String>> LANGUAGES = new HashMap<>();

    private I18n() {}

    public static String get(String key) {
        String namespace = key.substring(0, Math.max(0, key.indexOf('.')));
        return LANGUAGES.computeIfAbsent(namespace, I18n::load).getOrDefault(key, key);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> load(String namespace) {
        URL file = I18n.class.getClassLoader().getResource("assets/" + namespace + "/lang/en_us.json");
        if (file == null) {
            return Map.of();
        }
        try (Reader reader = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Map.class);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }
}
