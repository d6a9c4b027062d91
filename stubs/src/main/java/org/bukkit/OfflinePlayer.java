/* Stand-in for the server API's OfflinePlayer, not the real one. */
package org.bukkit;

public interface OfflinePlayer {
  boolean hasPlayedBefore();

  boolean isOnline();
}
