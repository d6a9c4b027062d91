/*
 * Stand-in for the server API's plug-in base class and plug-in loader, not the real ones. load()
 * reads plugin.yml (name, main, commands) from the plug-in's class loader and enables it.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
  private final Map<String, Command> commands = new HashMap<>();
  private String name;
  private File dataFolder;
  private FileConfiguration config;

  /** Creates the plug-in that plugin.yml names, with its data folder in pluginsFolder, and enables it on the main thread. */
  public static JavaPlugin load(ClassLoader loader, File pluginsFolder) throws Exception {
    Map<String, Object> description;
    try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
      description = new Yaml().load(in);
    }
    JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
        .getDeclaredConstructor().newInstance();
    plugin.name = (String) description.get("name");
    plugin.dataFolder = new File(pluginsFolder, plugin.name);
    Map<?, ?> declared = (Map<?, ?>) description.getOrDefault("commands", Map.of());
    for (Object command : declared.keySet()) {
      plugin.commands.put((String) command, new Command((String) command));
    }
    Bukkit.getScheduler().callSyncMethod(plugin, () -> { plugin.onEnable(); return null; }).get();
    return plugin;
  }

  public void onEnable() {}

  public void onDisable() {}

  /** Copies config.yml from the plug-in's jar into the data folder unless it is there. */
  public void saveDefaultConfig() {
    File file = new File(dataFolder, "config.yml");
    if (file.exists()) {
      return;
    }
    try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
      Files.createDirectories(dataFolder.toPath());
      Files.copy(in, file.toPath());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public void reloadConfig() {
    config = new FileConfiguration(new File(dataFolder, "config.yml").toPath());
  }

  public FileConfiguration getConfig() {
    // Null until reloadConfig has run; the server's getConfig loads the file on its first call.
    return config;
  }

  public File getDataFolder() {
    return dataFolder;
  }

  public Logger getLogger() {
    // Named after plugin.yml's name; the server's PluginLogger takes the main class's name and
    // prefixes messages with the plug-in name.
    return Logger.getLogger(name);
  }

  public Command getCommand(String name) {
    return commands.get(name);
  }
}
