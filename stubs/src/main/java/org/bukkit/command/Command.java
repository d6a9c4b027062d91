/* Stand-in for the server API's Command, not the real one: a command that a plugin.yml declares. */
package org.bukkit.command;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Command {
  private static final Map<String, Command> DECLARED = new ConcurrentHashMap<>();
  private CommandExecutor executor;

  /** Declares the command under its name, in place of any earlier one. */
  public Command(String name) {
    DECLARED.put(name, this);
  }

  /** The declared command of that name, or null. */
  public static Command get(String name) {
    return DECLARED.get(name);
  }

  public void setExecutor(CommandExecutor executor) {
    this.executor = executor;
  }

  public boolean execute(CommandSender sender, String label, String[] args) {
    // Unlike the server's PluginCommand, this skips the permission check, and a false result
    // prints no usage message.
    return executor.onCommand(sender, this, label, args);
  }
}
