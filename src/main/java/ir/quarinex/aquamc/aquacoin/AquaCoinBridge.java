/*
 * Connects external deliveries to an in-game grant. The HTTP /deliver handler reads a JSON body,
 * checks a timestamp window and an HMAC-SHA256 signature, and validates txid, player and amount.
 * It then moves to the main server thread, where grant() runs the configured console command; the
 * console command path calls the same grant() without a transaction id. Delivered ids live in the
 * shared insertion-ordered set processed, are trimmed oldest-first and are written to ledger.json
 * in the background, so repeats are answered as duplicates across restarts. onEnable loads config
 * and the ledger before the listener starts, because the secret decides whether it starts at all.
 */
package ir.quarinex.aquamc.aquacoin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * AquaCoinBridge — plugin that grants in-game AquaCoins to players.
 *
 * Delivery modes:
 *   1. Local HTTP listener (/deliver).
 *   2. /giveaquacoin <player> <amount> — run from console / RCON.
 *
 * Every HTTP delivery is HMAC-SHA256 signed and recorded by transaction id.
 */
public final class AquaCoinBridge extends JavaPlugin implements CommandExecutor {

  /**
   * Stays null when the bridge was not started, and is reset to null by stopBridge.
   */
  private HttpServer server;
  private ExecutorService httpPool;
  // Untyped JSON numbers are read as Long when whole, so numeric timestamps and txids stay exact.
  private final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

  // Config cache
  private String secret;
  /**
   * A console command line in which %player% and %amount% are replaced by plain text substitution.
   */
  private String grantCommand;
  /**
   * Allowed difference in seconds between the request timestamp and the server clock, in either
   * direction.
   */
  private long timestampWindow;
  private boolean notifyPlayer;
  private String messageTemplate;
  /**
   * Inclusive upper bound for any single grant, on both the HTTP and the command paths.
   */
  private int maxAmount;

  // Idempotency ledger: transaction ids already delivered.
  private File ledgerFile;
  /**
   * Insertion order lets trimLedger drop the oldest id by removing the iterator's first element;
   * grant() and saveLedger() synchronize on this set itself.
   */
  private final Set<String> processed = new LinkedHashSet<>();

  // Upper bound on remembered transaction ids; oldest are dropped first.
  private static final int MAX_LEDGER = 20_000;

  @Override
  public void onEnable() {
    saveDefaultConfig();
    // Config must be read before startBridge, which uses the cached secret to decide whether to
    // listen.
    reloadLocalConfig();

    ledgerFile = new File(getDataFolder(), "ledger.json");
    // The ledger is loaded before the listener opens, so ids delivered before a restart already
    // count as duplicates.
    loadLedger();

    // getCommand returns null when the command is missing from plugin.yml, so the executor is only
    // set when it exists.
    if (getCommand("giveaquacoin") != null) {
      getCommand("giveaquacoin").setExecutor(this);
    } else {
      getLogger().warning("Command 'giveaquacoin' is not registered in plugin.yml.");
    }

    startBridge();
    getLogger().info("AquaCoinBridge enabled. grant-command='" + grantCommand + "'");
  }

  @Override
  public void onDisable() {
    // The listener is stopped before the final synchronous save, so no new request can start a
    // grant during shutdown.
    stopBridge();
    saveLedger();
    getLogger().info("AquaCoinBridge disabled.");
  }

  /**
   * reloadConfig re-reads config.yml from disk, and each value falls back to the default shown
   * when its key is absent.
   */
  private void reloadLocalConfig() {
    reloadConfig();
    FileConfiguration c = getConfig();
    secret = c.getString("bridge.secret", "");
    grantCommand = c.getString("grant-command", "aquacoin give %player% %amount%");
    timestampWindow = c.getLong("bridge.timestamp-window-seconds", 300);
    notifyPlayer = c.getBoolean("notify-player", true);
    messageTemplate = c.getString("message", "&b+%amount% &aAquaCoin به حساب شما افزوده شد. &7(%player%)");
    maxAmount = c.getInt("max-amount", 1_000_000);
  }

  // ─────────────────────────────────────────────────────────────
  // /giveaquacoin <player> <amount>   (console / RCON / op)
  // ─────────────────────────────────────────────────────────────
  @Override
  public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
    if (!sender.hasPermission("aquacoin.give")) {
      sender.sendMessage(color("&cشما اجازه اجرای این دستور را ندارید."));
      return true;
    }
    if (args.length != 2) {
      sender.sendMessage(color("&7کاربرد: &f/giveaquacoin <player> <amount>"));
      return true;
    }
    final String player = args[0];
    final int amount;
    try {
      // parseInt rejects decimals and values outside int range, so "2.5" or "3000000000" get the
      // error message.
      amount = Integer.parseInt(args[1]);
    } catch (NumberFormatException e) {
      sender.sendMessage(color("&cمقدار باید عدد صحیح باشد."));
      return true;
    }
    // Both bounds are inclusive: with the default maximum, 1000000 passes and 1000001 is rejected.
    if (!isPlayerNameValid(player) || amount <= 0 || amount > maxAmount) {
      sender.sendMessage(color("&cورودی نامعتبر است (نام کاربری ۳ تا ۱۶ کاراکتر، مقدار ۱ تا " + maxAmount + ")."));
      return true;
    }
    // A null txid means the grant is not recorded, so manual grants are never deduplicated.
    boolean ok = grant(player, amount, null);
    sender.sendMessage(
        color(ok ? "&a" + amount + " AquaCoin برای " + player + " اعطا شد." : "&cاجرای فرمان اعطای AquaCoin ناموفق بود."));
    return true;
  }

  // ─────────────────────────────────────────────────────────────
  // HTTP bridge
  // ─────────────────────────────────────────────────────────────
  private void startBridge() {
    // Host and port are read directly from config here rather than from the cached fields.
    String host = getConfig().getString("bridge.host", "127.0.0.1");
    int port = getConfig().getInt("bridge.port", 8791);

    // Without a secret no signature can be checked, so no server is created and /deliver never
    // answers.
    if (secret == null || secret.isEmpty()) {
      getLogger()
          .warning("bridge.secret is empty — the HTTP bridge is DISABLED. "
              + "Set a strong secret in config.yml to enable idempotent delivery.");
      return;
    }
    if (!host.equals("127.0.0.1") && !host.equals("localhost")) {
      getLogger().warning("bridge.host is not 127.0.0.1 — make sure the port is "
          + "firewalled and only reachable from the web server.");
    }
    try {
      // Two worker threads serve requests; each /deliver call can block one of them for up to 10
      // seconds while it waits for the main thread.
      httpPool = Executors.newFixedThreadPool(2);
      server = HttpServer.create(new InetSocketAddress(host, port), 0);
      server.createContext("/deliver", this::handleDeliver);
      server.createContext("/health", this::handleHealth);
      server.setExecutor(httpPool);
      server.start();
      getLogger().info("Bridge listening on http://" + host + ":" + port + "  (/deliver, /health)");
    } catch (IOException e) {
      getLogger().log(Level.SEVERE, "Could not start the HTTP bridge", e);
    }
  }

  private void stopBridge() {
    if (server != null) {
      // stop(0) does not wait for exchanges in progress, and shutdownNow interrupts the worker
      // threads.
      server.stop(0);
      server = null;
    }
    if (httpPool != null) {
      httpPool.shutdownNow();
      httpPool = null;
    }
  }

  private void handleHealth(HttpExchange ex) throws IOException {
    // Needs no signature and reports only how many transaction ids are remembered.
    respond(ex, 200, "{\"status\":\"ok\",\"plugin\":\"AquaCoinBridge\",\"processed\":" + processed.size() + "}");
  }

  private void handleDeliver(HttpExchange ex) throws IOException {
    // Anything other than POST is turned away before the body is read.
    if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
      respond(ex, 405, "{\"status\":\"error\",\"message\":\"method not allowed\"}");
      return;
    }

    String body;
    try (InputStream in = ex.getRequestBody()) {
      // The raw string is kept because the signature covers the exact bytes received, not
      // re-serialized JSON.
      body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    String signature = header(ex, "X-Aqua-Signature");
    String timestamp = header(ex, "X-Aqua-Timestamp");

    Map<String, Object> data;
    // Used only when the header is absent; with LONG_OR_DOUBLE a JSON 42 becomes Long 42 and the
    // string "42", while 4.5 stays a Double and later fails Long.parseLong.
    String bodyTimestamp = "";
    try {
      Type type = new TypeToken<Map<String, Object>>() {}.getType();
      // Malformed JSON or a body that is not an object throws here and gets a 400 response.
      data = gson.fromJson(body, type);
      if (data != null && data.get("timestamp") != null) {
        bodyTimestamp = String.valueOf(data.get("timestamp"));
      }
    } catch (Exception e) {
      respond(ex, 400, "{\"status\":\"error\",\"message\":\"invalid json\"}");
      return;
    }

    // The signature is checked before any payload field is trusted; a failure is logged with the
    // remote IP and answered with 401.
    if (signature == null || signature.isEmpty() || !verify(signature, timestamp, bodyTimestamp, body)) {
      getLogger().warning("Rejected /deliver request: bad signature (ip="
              + ex.getRemoteAddress().getAddress().getHostAddress() + ")");
      respond(ex, 401, "{\"status\":\"error\",\"message\":\"bad signature\"}");
      return;
    }

    // Missing fields become empty strings, which the checks below reject.
    String txid = str(data.get("txid"));
    String player = str(data.get("player"));
    // Numbers or numeric strings are rounded: 2.5 becomes 3 and "7" becomes 7, while text that
    // won't parse becomes 0 and is rejected.
    int amount = (int) Math.round(dbl(data.get("amount")));
    if (txid.isEmpty() || !isPlayerNameValid(player) || amount <= 0 || amount > maxAmount) {
      respond(ex, 400, "{\"status\":\"error\",\"message\":\"invalid payload\"}");
      return;
    }

    // Run the server command on the main thread and wait for the result. Idempotency: never grant
    // the same transaction twice. The check runs on the main thread just before grant(), so two
    // identical requests at once cannot both pass it; null means a duplicate.
    try {
      // callSyncMethod queues the lambda on the main thread and get blocks this worker until it
      // finishes or 10 seconds pass.
      Boolean ok = Bukkit.getScheduler()
          .callSyncMethod(this, () -> processed.contains(txid) ? null : grant(player, amount, txid))
          .get(10, TimeUnit.SECONDS);
      if (ok == null) {
        getLogger().info("Duplicate delivery blocked: txid=" + txid + " player=" + player);
        respond(ex, 200, "{\"status\":\"ok\",\"duplicate\":true,\"message\":\"already delivered\"}");
        return;
      }
      // A failed dispatch leaves the txid unrecorded, so a retry with the same txid can grant
      // again.
      respond(
          ex,
          ok ? 200 : 500,
          ok
              ? "{\"status\":\"ok\",\"duplicate\":false,\"message\":\"delivered\"}"
              : "{\"status\":\"error\",\"message\":\"grant command failed\"}");
    } catch (TimeoutException te) {
      respond(ex, 504, "{\"status\":\"error\",\"message\":\"timeout\"}");
    } catch (Exception e) {
      // Exceptions thrown inside grant() arrive here wrapped in an ExecutionException, as do
      // interruptions of the wait.
      getLogger().log(Level.SEVERE, "Delivery failed", e);
      respond(ex, 500, "{\"status\":\"error\",\"message\":\"internal error\"}");
    }
  }

  /** Executes the grant command and records the transaction. Main thread only. */
  private boolean grant(String player, int amount, String txid) {
    // The name check allows only letters, digits and underscore, and the amount is plain digits,
    // so neither can add spaces or extra arguments to the command.
    String cmd = grantCommand.replace("%player%", player).replace("%amount%", String.valueOf(amount));
    // Runs as the console; the returned boolean is the only success signal that grant() passes on.
    boolean ok = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);

    if (ok && notifyPlayer) {
      // Only an online player with this exact name gets the message, after & color codes are
      // translated.
      Player online = Bukkit.getPlayerExact(player);
      if (online != null && online.isOnline()) {
        online.sendMessage(color(messageTemplate
            .replace("%player%", player)
            .replace("%amount%", String.valueOf(amount))));
      }
    }

    // Only successful HTTP deliveries are recorded; the set is edited under its own lock, then
    // trimmed to the cap.
    if (ok && txid != null) {
      synchronized (processed) {
        processed.add(txid);
        trimLedger();
      }
      // The file write runs off the main thread so the grant does not wait on disk I/O.
      saveLedgerAsync();
    }

    getLogger().info("grant player=" + player + " amount=" + amount + " ok=" + ok
            + (txid != null ? " txid=" + txid : " (manual/rcon)"));
    return ok;
  }

  // ─────────────────────────────────────────────────────────────
  // Auth & validation
  // ─────────────────────────────────────────────────────────────
  private boolean verify(String signature, String timestampHeader, String timestampBody, String body) {
    // The header timestamp wins; the body field is the fallback, and whichever is chosen is the
    // one included in the signed string.
    String timestamp = (timestampHeader != null && !timestampHeader.isEmpty()) ? timestampHeader : timestampBody;
    if (timestamp.isEmpty()) {
      return false;
    }
    long ts;
    try {
      ts = Long.parseLong(timestamp);
    } catch (NumberFormatException e) {
      return false;
    }
    // With a 300 second window and a clock reading of 1000 s, ts 700 gives skew 300 and passes,
    // while ts 699 gives 301 and is rejected.
    long skew = Math.abs((System.currentTimeMillis() / 1000) - ts);
    if (skew > timestampWindow) {
      getLogger().warning("Rejected request outside the timestamp window (skew=" + skew + "s)");
      return false;
    }
    // The signed message is the timestamp, a dot, then the raw body, for example "42.{...}"; the
    // hex digest is lowercase, so an uppercase signature never matches.
    return constantTimeEquals(hmac(timestamp + "." + body), signature);
  }

  private String hmac(String data) {
    try {
      // A new Mac is created on each call, so concurrent worker threads share no Mac state.
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      getLogger().log(Level.SEVERE, "HMAC failure", e);
      return "";
    }
  }

  /** Constant-time comparison to avoid timing attacks. */
  private static boolean constantTimeEquals(String a, String b) {
    // Unequal lengths return early, which reveals only the length.
    if (a == null || b == null || a.length() != b.length()) {
      return false;
    }
    int diff = 0;
    for (int i = 0; i < a.length(); i++) {
      // Differing bits accumulate in diff, so the loop always runs the full length instead of
      // stopping at the first mismatch.
      diff |= a.charAt(i) ^ b.charAt(i);
    }
    return diff == 0;
  }

  private static String hex(byte[] bytes) {
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      // Each byte becomes two lowercase hex digits: byte -1 (0xFF) gives 'f' and 'f', so a 32-byte
      // digest becomes 64 characters.
      sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
    }
    return sb.toString();
  }

  private static boolean isPlayerNameValid(String name) {
    // Accepts 3 to 16 letters, digits or underscores: "ab" fails and "Steve_1" passes.
    return name != null && name.matches("^[A-Za-z0-9_]{3,16}$");
  }

  private static String str(Object o) {
    return o == null ? "" : String.valueOf(o);
  }

  private static double dbl(Object o) {
    if (o instanceof Number n) {
      return n.doubleValue();
    }
    try {
      // A null value becomes "null", which fails to parse and falls through to 0.
      return Double.parseDouble(String.valueOf(o));
    } catch (Exception e) {
      return 0D;
    }
  }

  private static String header(HttpExchange ex, String name) {
    // Returns null when the header is absent; callers handle that case.
    return ex.getRequestHeaders().getFirst(name);
  }

  private void respond(HttpExchange ex, int status, String body) throws IOException {
    byte[] out = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
    // The declared length matches the exact UTF-8 byte count, and the headers must be sent before
    // the body stream is written.
    ex.sendResponseHeaders(status, out.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(out);
    }
    ex.close();
  }

  private String color(String s) {
    // A null string becomes empty instead of failing inside translateAlternateColorCodes.
    return ChatColor.translateAlternateColorCodes('&', s == null ? "" : s);
  }

  // ─────────────────────────────────────────────────────────────
  // Ledger (idempotency persistence)
  // ─────────────────────────────────────────────────────────────
  private void loadLedger() {
    // The data folder is created here so later saves have a directory to write into.
    if (!getDataFolder().exists() && !getDataFolder().mkdirs()) {
      getLogger().warning("Could not create the plugin data folder.");
    }
    if (!ledgerFile.exists()) {
      return;
    }
    try {
      String raw = Files.readString(ledgerFile.toPath(), StandardCharsets.UTF_8);
      Type type = new TypeToken<List<String>>() {}.getType();
      List<String> list = gson.fromJson(raw, type);
      if (list != null) {
        // addAll keeps the file's order, so oldest-first trimming carries on from the saved order.
        processed.addAll(list);
      }
      getLogger().info("Ledger loaded: " + processed.size() + " processed transaction(s).");
    } catch (Exception e) {
      getLogger().log(Level.WARNING, "Could not read ledger.json", e);
    }
  }

  private void trimLedger() {
    // With 20001 ids exactly one, the oldest, is removed; callers hold the processed lock while
    // this runs.
    while (processed.size() > MAX_LEDGER) {
      Iterator<String> it = processed.iterator();
      it.next();
      it.remove();
    }
  }

  private void saveLedgerAsync() {
    // Each save runs on a Bukkit async thread; overlapping requests wait on saveLedger's lock.
    Bukkit.getScheduler().runTaskAsynchronously(this, this::saveLedger);
  }

  /**
   * Synchronized on the plugin instance, so the async saves and the save in onDisable run one at a
   * time.
   */
  private synchronized void saveLedger() {
    try {
      List<String> list;
      synchronized (processed) {
        // The copy is taken under the lock so the file write happens without blocking grant() or
        // delivery checks. Saves run one at a time, so the newest copy is always written last.
        list = new ArrayList<>(processed);
      }
      // Overwrites the whole file with a JSON array of ids in insertion order.
      Files.writeString(ledgerFile.toPath(), gson.toJson(list), StandardCharsets.UTF_8);
    } catch (IOException e) {
      getLogger().log(Level.WARNING, "Could not write ledger.json", e);
    }
  }

  private boolean playerExists(String name) {
    OfflinePlayer op = Bukkit.getOfflinePlayer(name);
    return op != null && (op.hasPlayedBefore() || op.isOnline());
  }

  @SuppressWarnings("unused")
  private String randomId() {
    return UUID.randomUUID().toString();
  }
}
