/*
 * Stand-in for the Minecraft server and its static API, not the real one. It loads the jars in
 * ./plugins, then runs console commands from standard input on its one main thread. "join <name>"
 * brings a player online and "aquacoin give <player> <amount>" stands in for a currency plug-in.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
  private static final BukkitScheduler SCHEDULER = new BukkitScheduler();
  private static final Map<String, Player> PLAYERS = new ConcurrentHashMap<>();
  private static final Map<String, Long> BALANCES = new ConcurrentHashMap<>();
  private static final CommandSender CONSOLE = new Sender("CONSOLE", true);

  private Bukkit() {}

  public static void main(String[] args) throws Exception {
    System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %3$s: %5$s%6$s%n");
    System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
    File folder = new File("plugins");
    File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
    List<JavaPlugin> plugins = new ArrayList<>();
    for (File jar : jars == null ? new File[0] : jars) {
      URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Bukkit.class.getClassLoader());
      plugins.add(JavaPlugin.load(loader, folder));
    }
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
      String command = line.trim();
      try {
        SCHEDULER.callSyncMethod(null, () -> command.isEmpty() || dispatchCommand(CONSOLE, command)).get();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    for (JavaPlugin plugin : plugins) {
      SCHEDULER.callSyncMethod(plugin, () -> { plugin.onDisable(); return null; }).get();
    }
    System.exit(0);
  }

  public static BukkitScheduler getScheduler() {
    return SCHEDULER;
  }

  public static CommandSender getConsoleSender() {
    return CONSOLE;
  }

  public static Player getPlayerExact(String name) {
    // Case-sensitive here; the server's getPlayerExact ignores case.
    return PLAYERS.get(name);
  }

  public static OfflinePlayer getOfflinePlayer(String name) {
    return new Sender(name, false);
  }

  /** Runs a command line as the sender; false when no such command is known. */
  public static boolean dispatchCommand(CommandSender sender, String commandLine) {
    String[] words = commandLine.trim().split("\\s+");
    String[] args = Arrays.copyOfRange(words, 1, words.length);
    Command command = Command.get(words[0]);
    if (command != null) {
      return command.execute(sender, words[0], args);
    }
    if (words[0].equals("join") && args.length == 1) {
      PLAYERS.put(args[0], new Sender(args[0], false));
      System.out.println(args[0] + " joined the game");
      return true;
    }
    if (words[0].equals("aquacoin") && args.length == 3 && args[0].equals("give")) {
      long total = BALANCES.merge(args[1], Long.parseLong(args[2]), Long::sum);
      System.out.println(args[1] + " now has " + total + " AquaCoin");
      return true;
    }
    // Printed directly rather than sent to the sender, as the server does, so a player gets no [to
    // name] prefix.
    System.out.println("Unknown command: " + words[0]);
    return false;
  }

  /** The console, which has every permission, or a player, who has none. Prints what it is sent. */
  private record Sender(String name, boolean console) implements Player {
    @Override
    public void sendMessage(String message) {
      System.out.println(console ? message : "[to " + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
      return console;
    }

    @Override
    public boolean hasPlayedBefore() {
      // True only while joined in this run; on the server, it stays true for anyone who has ever
      // joined, even offline.
      return PLAYERS.containsKey(name);
    }

    @Override
    public boolean isOnline() {
      return PLAYERS.containsKey(name);
    }
  }
}
