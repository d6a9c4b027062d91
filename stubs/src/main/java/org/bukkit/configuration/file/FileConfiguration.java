/* Stand-in for the server API's FileConfiguration, not the real one: dotted paths into a YAML file. */
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
  private final Object root;

  /** Reads the YAML file. */
  public FileConfiguration(Path file) {
    try (Reader in = Files.newBufferedReader(file)) {
      root = new Yaml().load(in);
    } catch (IOException e) {
      // A missing file throws here, while the server's YamlConfiguration.loadConfiguration returns
      // an empty configuration instead.
      throw new UncheckedIOException(e);
    }
  }

  private Object get(String path) {
    Object node = root;
    for (String key : path.split("\\.")) {
      node = node instanceof Map<?, ?> map ? map.get(key) : null;
    }
    return node;
  }

  public String getString(String path, String def) {
    Object value = get(path);
    return value == null ? def : String.valueOf(value);
  }

  public long getLong(String path, long def) {
    return get(path) instanceof Number n ? n.longValue() : def;
  }

  public int getInt(String path, int def) {
    return get(path) instanceof Number n ? n.intValue() : def;
  }

  public boolean getBoolean(String path, boolean def) {
    return get(path) instanceof Boolean b ? b : def;
  }
}
