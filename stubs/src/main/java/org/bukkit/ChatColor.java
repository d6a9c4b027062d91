/* Stand-in for the server API's ChatColor, not the real one: only the colour-code translation. */
package org.bukkit;

import java.util.regex.Pattern;

public final class ChatColor {
  private ChatColor() {}

  /** Turns each altColorChar followed by a colour or format code into the section sign (§). */
  public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
    // Unlike the server's version, keeps the code's case and rejects x.
    return textToTranslate.replaceAll(Pattern.quote(String.valueOf(altColorChar)) + "([0-9A-FK-ORa-fk-or])", "\u00a7$1");
  }
}
