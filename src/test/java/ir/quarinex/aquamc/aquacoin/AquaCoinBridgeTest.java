/*
 * Tests the AquaCoinBridge plug-in end to end by loading it through JavaPlugin.load and driving it
 * two ways: console commands dispatched on the scheduler's single main thread, and HMAC-signed
 * HTTP requests to the bridge on port 18791. Before each test, standard output is redirected into
 * an in-memory buffer, so assertions compare the exact lines that senders and the aquacoin give
 * command print. After each test, stdout is restored and onDisable runs on the main thread. Bukkit
 * keeps online players, balances and declared commands in static maps that last for the whole JVM,
 * so each test uses its own player names and txids.
 */
package ir.quarinex.aquamc.aquacoin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the plug-in as the stand-in server loads it, and checks what the console and the web server see. */
class AquaCoinBridgeTest {
  /**
   * This must equal bridge.secret as written by startBridge, because signed() keys the HMAC with
   * whatever secret it is given.
   */
  private static final String SECRET = "test-secret";
  /**
   * The port has to match the port: 18791 that startBridge puts into config.yml.
   */
  private static final String BRIDGE = "http://127.0.0.1:18791";
  /**
   * These bodies are compared as whole strings, so key order and spacing in the bridge's answers
   * matter.
   */
  private static final String DELIVERED = "{\"status\":\"ok\",\"duplicate\":false,\"message\":\"delivered\"}";
  private static final String DUPLICATE = "{\"status\":\"ok\",\"duplicate\":true,\"message\":\"already delivered\"}";

  /**
   * JUnit gives each test a fresh folder, so anything the plug-in writes under AquaCoinBridge
   * lasts only within one test, including across the restart in
   * ledgerAndHealthCountSurviveRestart.
   */
  @TempDir
  Path plugins;
  private final ByteArrayOutputStream console = new ByteArrayOutputStream();
  private final PrintStream systemOut = System.out;
  private final HttpClient http = HttpClient.newHttpClient();
  private JavaPlugin plugin;

  @BeforeEach
  void captureConsole() {
    // Autoflush means each println reaches the buffer at once, and UTF-8 keeps the Persian text
    // and § signs intact for exact comparison.
    System.setOut(new PrintStream(console, true, UTF_8));
  }

  @AfterEach
  void stopPlugin() throws Exception {
    System.setOut(systemOut);
    // This is also called directly in the middle of a test; that call restores System.out too, so
    // any output after it no longer reaches console.
    onMain(() -> {
      plugin.onDisable();
      return null;
    });
  }

  /** Writes config.yml, unless null, and loads the plug-in as the server does. */
  private void start(String config) throws Exception {
    // With null nothing is written here, so an existing config.yml stays in place; on a first
    // start, the file comes from the plug-in itself.
    if (config != null) {
      Files.createDirectories(plugins.resolve("AquaCoinBridge"));
      Files.writeString(plugins.resolve("AquaCoinBridge/config.yml"), config);
    }
    // Using the test class loader means plugin.yml and config.yml are read from the test class
    // path, and load returns only after onEnable has finished on the main thread.
    plugin = JavaPlugin.load(getClass().getClassLoader(), plugins.toFile());
  }

  private void startBridge(String grantCommand) throws Exception {
    // The grant command goes into the YAML unquoted, for example grant-command: aquacoin give
    // %player% %amount%.
    start("bridge:\n  secret: " + SECRET + "\n  port: 18791\ngrant-command: " + grantCommand + "\n");
  }

  private <T> T onMain(Callable<T> task) throws Exception {
    // The main thread is one executor, so this task waits behind any earlier task, such as a grant
    // the bridge queued, and get() blocks until it has run.
    return Bukkit.getScheduler().callSyncMethod(plugin, task).get();
  }

  private void runAtConsole(String... commandLines) throws Exception {
    for (String line : commandLines) {
      // Each line waits for the previous one to finish, which keeps the console output in the same
      // order as the arguments.
      onMain(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line));
    }
  }

  private static long now() {
    // Seconds, the unit the X-Aqua-Timestamp header carries.
    return System.currentTimeMillis() / 1000;
  }

  /**
   * The signature is the hex HMAC-SHA256 of timestamp, a dot, then the body; with timestamp 1000
   * the signed text is "1000.{...}". Passing false for timestampHeader leaves the header off, so
   * the timestamp can only come from the JSON body.
   */
  private static HttpRequest signed(String body, long timestamp, String secret, boolean timestampHeader) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(secret.getBytes(UTF_8), "HmacSHA256"));
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BRIDGE + "/deliver"))
        .header("X-Aqua-Signature", HexFormat.of().formatHex(mac.doFinal((timestamp + "." + body).getBytes(UTF_8))))
        .POST(HttpRequest.BodyPublishers.ofString(body));
    return (timestampHeader ? request.header("X-Aqua-Timestamp", String.valueOf(timestamp)) : request).build();
  }

  /** The status code and body of the answer. */
  private String send(HttpRequest request) throws Exception {
    HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
    // Status and body are joined by one space, for example "405 {...}".
    return response.statusCode() + " " + response.body();
  }

  private String deliver(String body) throws Exception {
    return send(signed(body, now(), SECRET, true));
  }

  @Test
  void startWritesDefaultConfigAndWarnsThatTheBridgeIsOffWithoutSecret() throws Exception {
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
    // The plug-in's logger is found by its plugin.yml name, because JavaPlugin.getLogger returns
    // Logger.getLogger(name).
    Logger logger = Logger.getLogger("AquaCoinBridge");
    logger.addHandler(handler);
    start(null);
    // StreamHandler buffers its output, so it must be flushed before log is read. The handler is
    // then removed so that later tests do not write into it.
    handler.flush();
    logger.removeHandler(handler);

    assertTrue(log.toString().contains("bridge.secret is empty"), log.toString());
    // The whole file is compared with the /config.yml resource, byte for byte as text.
    assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), UTF_8),
        Files.readString(plugins.resolve("AquaCoinBridge/config.yml")));
  }

  @Test
  void consoleGrantRunsTheGrantCommandAndMistakesGetTheirOwnAnswers() throws Exception {
    start(null);
    // In order, these cover a valid grant, which prints two lines, a missing amount, a non-number,
    // a name of two characters and an amount one past the cap; the last two get the same message.
    runAtConsole("giveaquacoin Steve 50", "giveaquacoin Steve", "giveaquacoin Steve many", "giveaquacoin St 5",
        "giveaquacoin Steve 1000001", "join Guest");
    // Guest exists only because of the preceding join, and as a player it has no permissions, so
    // the refusal is printed with a [to Guest] prefix.
    onMain(() -> Bukkit.dispatchCommand(Bukkit.getPlayerExact("Guest"), "giveaquacoin Steve 5"));

    String invalid = "§cورودی نامعتبر است (نام کاربری ۳ تا ۱۶ کاراکتر، مقدار ۱ تا 1000000).";
    assertEquals(List.of("Steve now has 50 AquaCoin", "§a50 AquaCoin برای Steve اعطا شد.",
        "§7کاربرد: §f/giveaquacoin <player> <amount>", "§cمقدار باید عدد صحیح باشد.", invalid, invalid,
        "Guest joined the game", "[to Guest] §cشما اجازه اجرای این دستور را ندارید."),
        console.toString(UTF_8).lines().toList());
  }

  @Test
  void signedDeliveryIsGrantedOnceAndTellsTheOnlinePlayer() throws Exception {
    startBridge("aquacoin give %player% %amount%");
    // Alex must be online to receive the [to Alex] notice.
    runAtConsole("join Alex");
    String body = "{\"txid\":\"order-1\",\"player\":\"Alex\",\"amount\":5}";

    assertEquals("200 " + DELIVERED, deliver(body));
    // The same txid a second time is only reported as a duplicate. The console shows one grant,
    // because Alex's total is 5, not 10.
    assertEquals("200 " + DUPLICATE, deliver(body));
    // endsWith is used because "Alex joined the game" comes first in the output.
    assertTrue(console.toString(UTF_8).endsWith(
        "Alex now has 5 AquaCoin\n[to Alex] §b+5 §aAquaCoin به حساب شما افزوده شد. §7(Alex)\n"), console.toString(UTF_8));
  }

  @Test
  void badRequestsAreRefused() throws Exception {
    startBridge("aquacoin give %player% %amount%");
    String body = "{\"txid\":\"order-2\",\"player\":\"Alex\",\"amount\":5}";

    String badSignature = "401 {\"status\":\"error\",\"message\":\"bad signature\"}";
    assertEquals(badSignature, send(signed(body, now(), "other-secret", true)));
    // A request signed with the right secret but a timestamp 1000 seconds old gets the same 401 as
    // a wrong key.
    assertEquals(badSignature, send(signed(body, now() - 1000, SECRET, true)));
    assertEquals("400 {\"status\":\"error\",\"message\":\"invalid json\"}", deliver("{not json"));
    assertEquals("400 {\"status\":\"error\",\"message\":\"invalid payload\"}",
        deliver("{\"txid\":\"order-2\",\"player\":\"Alex\",\"amount\":0}"));
    assertEquals("405 {\"status\":\"error\",\"message\":\"method not allowed\"}",
        send(HttpRequest.newBuilder(URI.create(BRIDGE + "/deliver")).build()));
    // None of the refused requests may run the grant command or message anyone.
    assertEquals("", console.toString(UTF_8));
  }

  @Test
  void failingGrantCommandAnswers500() throws Exception {
    // nosuchcommand is unknown, so dispatchCommand returns false, and the bridge is expected to
    // turn that into a 500.
    startBridge("nosuchcommand %player%");

    assertEquals("500 {\"status\":\"error\",\"message\":\"grant command failed\"}",
        deliver("{\"txid\":\"order-3\",\"player\":\"Alex\",\"amount\":5}"));
  }

  @Test
  void ledgerAndHealthCountSurviveRestart() throws Exception {
    startBridge("aquacoin give %player% %amount%");
    String body = "{\"txid\":\"order-4\",\"player\":\"Dana\",\"amount\":7}";
    deliver(body);
    stopPlugin();
    // This restarts with the config.yml written by startBridge, so the port and secret stay the
    // same.
    start(null);

    assertEquals("200 " + DUPLICATE, deliver(body));
    // The duplicate after the restart does not raise processed above 1.
    assertEquals("200 {\"status\":\"ok\",\"plugin\":\"AquaCoinBridge\",\"processed\":1}",
        send(HttpRequest.newBuilder(URI.create(BRIDGE + "/health")).build()));
  }

  @Test
  void numericTimestampAndTxidInTheBodyAreKeptWhole() throws Exception {
    startBridge("aquacoin give %player% %amount%");
    // 9007199254740993 is 2^53+1, which a double rounds to 9007199254740992, the txid used next.
    String body = "{\"txid\":9007199254740993,\"player\":\"Erin\",\"amount\":3,\"timestamp\":" + now() + "}";

    // No timestamp header is sent here, so the bridge must use the timestamp field from the body.
    assertEquals("200 " + DELIVERED, send(signed(body, now(), SECRET, false)));
    // This is delivered rather than reported as a duplicate, which shows that the earlier txid was
    // not rounded.
    assertEquals("200 " + DELIVERED, deliver("{\"txid\":9007199254740992,\"player\":\"Erin\",\"amount\":3}"));
    // A string txid with the same digits as the earlier numeric one counts as a duplicate.
    assertEquals("200 " + DUPLICATE, deliver("{\"txid\":\"9007199254740993\",\"player\":\"Erin\",\"amount\":3}"));
  }

  @Test
  void sameDeliveryTwiceAtOnceIsGrantedOnce() throws Exception {
    startBridge("aquacoin give %player% %amount%");
    CountDownLatch release = new CountDownLatch(1);
    // This holds the only main thread for up to 10 seconds, so both grants queue behind it; the
    // returned Future is ignored.
    Bukkit.getScheduler().callSyncMethod(plugin, () -> release.await(10, TimeUnit.SECONDS));
    HttpRequest request = signed("{\"txid\":\"retry\",\"player\":\"Carl\",\"amount\":1}", now(), SECRET, true);
    CompletableFuture<HttpResponse<String>> first = http.sendAsync(request, HttpResponse.BodyHandlers.ofString());
    CompletableFuture<HttpResponse<String>> second = http.sendAsync(request, HttpResponse.BodyHandlers.ofString());
    Thread.sleep(500); // both requests reach the bridge while the main thread is busy
    release.countDown();

    // Completion order is unknown, so both bodies are sorted; DELIVERED comes first because
    // "duplicate":false sorts before "duplicate":true.
    assertEquals(List.of(DELIVERED, DUPLICATE), Stream.of(first.get().body(), second.get().body()).sorted().toList());
    // Exactly one grant line proves the concurrent retry ran the grant command only once.
    assertEquals("Carl now has 1 AquaCoin\n", console.toString(UTF_8));
  }
}
