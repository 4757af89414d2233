// Stand-in for Bukkit's ConfigurationSection and FileConfiguration.
package org.bukkit.configuration;

import java.util.*;

public class ConfigurationSection {
    private final Map<String, Object> values;

    public ConfigurationSection(Map<String, Object> values) {
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    private <T> T get(String path) {
        Object value = values;
        for (String key : path.split("\\.")) {
            value = ((Map<String, Object>) value).get(key);
        }
        return (T) value;
    }

    public Set<String> getKeys(boolean deep) {
        // Ignores deep; Bukkit also lists nested paths when it is true.
        return values.keySet();
    }

    public String getString(String path) {
        return get(path);
    }

    public boolean getBoolean(String path) {
        // A missing path throws here; Bukkit returns false.
        return get(path);
    }

    public long getLong(String path) {
        return this.<Number>get(path).longValue();
    }

    public List<String> getStringList(String path) {
        return get(path);
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return new ConfigurationSection(get(path));
    }
}
