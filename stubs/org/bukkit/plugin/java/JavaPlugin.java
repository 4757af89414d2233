// Stand-in for the Bukkit API.
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.*;

import org.bukkit.Server;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private Path dataFolder;
    private ConfigurationSection config;

    public final void init(Server server, File dataFolder) {
        this.server = server;
        this.dataFolder = dataFolder.toPath();
    }

    public void onEnable() {
    }

    public Server getServer() {
        return server;
    }

    public void saveResource(String resourcePath, boolean replace) {
        Path file = dataFolder.resolve(resourcePath);
        try (InputStream in = getClass().getResourceAsStream("/" + resourcePath)) {
            Files.createDirectories(dataFolder);
            if (replace || Files.notExists(file)) {
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void reloadConfig() {
        // Loads no defaults from the jar, unlike Bukkit's reloadConfig.
        try (InputStream in = Files.newInputStream(dataFolder.resolve("config.yml"))) {
            config = new ConfigurationSection(new Yaml().load(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public ConfigurationSection getConfig() {
        // Null until reloadConfig runs; Bukkit loads the config on the first call.
        return config;
    }
}
