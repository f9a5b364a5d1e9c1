/*
 * Drives the launcher through its real Swing window against a LauncherServer started once for the
 * class on free ports, with an assets folder in a temporary directory that names that server's
 * ports. Each test opens a window with open(), finds components by type and text, fills fields and
 * clicks buttons on the Swing thread, then polls the status label with await() until the expected
 * message shows. Before each test the remembered-sign-in store is deleted and the server's call
 * log is cleared, and after each test every recorded window is disposed, so no sign-in, call or
 * window carries over. Outcomes are checked through status text, the store file and
 * LauncherServer.calls.
 */
package resilient.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.LauncherServer;

/** The launcher's actions through its real window, against the stand-in launcher server. */
class ClientLauncherTest {
  /**
   * The password the server accepts for the test account; the outcome test counts on any other
   * value being refused with 401.
   */
  private static final String PASSWORD = "kindle-and-ash";
  /** Where the one-argument constructor keeps the store; the build points LOCALAPPDATA at target/. */
  private static final Path STORE = Path.of(System.getenv("LOCALAPPDATA"), "ResilientNXT", "launcher",
      "remembered-signin.bin");
  /**
   * Shared by every test; call assertions rely on forget() clearing its calls first.
   */
  private static LauncherServer server;
  private static Path assets;
  /**
   * Windows opened in the current test, so dispose() can close them all.
   */
  private final List<JFrame> frames = new ArrayList<>();

  @BeforeAll
  static void startServer(@TempDir Path root) throws Exception {
    // Zeros let the server take free ports; it must start before assets(), which reads its lobby
    // and world ports back.
    server = new LauncherServer(0, 0, 0);
    assets = assets(root, Path.of("src/main/assets/host.cer"), server.httpsPort());
  }

  @AfterAll
  static void stopServer() throws IOException {
    server.close();
  }

  @BeforeEach
  void forget() throws IOException {
    // Without this, a store saved by an earlier test would turn a fresh window into a welcome-back
    // one.
    Files.deleteIfExists(STORE);
    server.calls.clear();
  }

  @AfterEach
  void dispose() throws Exception {
    // Runs on the Swing thread and waits, so the windows are gone before the next test starts.
    SwingUtilities.invokeAndWait(() -> frames.forEach(JFrame::dispose));
  }

  /** The shipped assets with the given certificate and HTTPS port, and a payload that isn't the original. */
  private static Path assets(Path root, Path certificate, int httpsPort) throws IOException {
    Path folder = Files.createDirectories(root.resolve("assets"));
    for (String name : List.of("logo.png", "landscape.png", "resilient-icon.png")) {
      Files.copy(Path.of("src/main/assets", name), folder.resolve(name));
    }
    Files.copy(certificate, folder.resolve("host.cer"));
    // The lobby and world ports always come from the shared server; only the certificate and the
    // HTTPS port differ between folders.
    Files.writeString(folder.resolve("server.properties"), "host=127.0.0.1\ninternet=true\nhttpsPort=" + httpsPort
        + "\nlobbyPort=" + server.lobbyPort() + "\nworldPort=" + server.worldPort() + "\n");
    // Any content but the shipped client fails the payload checksum, which is where the Play and
    // self-check tests expect the launch to stop.
    Files.writeString(folder.resolve("rs2client.exe"), "not the original client");
    return folder;
  }

  private JFrame open(Path assets) throws Exception {
    // A one-element array carries the frame out of the lambda.
    JFrame[] frame = new JFrame[1];
    SwingUtilities.invokeAndWait(() -> {
      try {
        Field field = ClientLauncher.class.getDeclaredField("frame");
        field.setAccessible(true);
        // The window is read from ClientLauncher's private field named frame; the launcher is
        // built on the Swing thread.
        frame[0] = (JFrame) field.get(new ClientLauncher(assets));
      } catch (Exception failure) {
        // Reflection errors are wrapped unchecked; invokeAndWait then throws
        // InvocationTargetException, failing the test.
        throw new IllegalStateException(failure);
      }
    });
    frames.add(frame[0]);
    return frame[0];
  }

  /**
   * Depth-first in component order: a child is tested before its descendants, and the first match
   * wins; null when nothing matches.
   */
  private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
    for (Component child : root.getComponents()) {
      if (type.isInstance(child) && test.test(type.cast(child))) return type.cast(child);
      if (child instanceof Container container) {
        T found = find(container, type, test);
        if (found != null) return found;
      }
    }
    return null;
  }

  private static AbstractButton button(JFrame frame, String text) {
    // Exact match, so callers pass the label as shown, spaces and arrow included.
    return find(frame.getContentPane(), AbstractButton.class, button -> button.getText().equals(text));
  }

  /** Polls on the Swing thread for up to ten seconds. */
  private static void await(BooleanSupplier condition, String what) throws Exception {
    AtomicBoolean met = new AtomicBoolean();
    // 10_000_000_000 ns is ten seconds; with a 20 ms sleep between checks that is at most about
    // 500 checks.
    for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(20)) {
      // The condition reads Swing components, so it runs on the Swing thread and its result is
      // passed back through the AtomicBoolean.
      SwingUtilities.invokeAndWait(() -> met.set(condition.getAsBoolean()));
      if (met.get()) return;
    }
    throw new AssertionError("Timed out waiting for " + what);
  }

  private static void awaitStatus(JFrame frame, String text) throws Exception {
    // Status labels are expected to hold the message wrapped in html tags; a partial match does
    // not count.
    await(() -> find(frame.getContentPane(), JLabel.class,
        label -> ("<html>" + text + "</html>").equals(label.getText())) != null, "status: " + text);
  }

  private static void click(JFrame frame, String text) throws Exception {
    // doClick on a disabled button does nothing, so waiting for it to be enabled keeps the click
    // from being lost.
    await(() -> button(frame, text).isEnabled(), text + " enabled");
    SwingUtilities.invokeAndWait(() -> button(frame, text).doClick());
  }

  private static void signIn(JFrame frame, String user, String password) throws Exception {
    await(() -> button(frame, "Sign in").isEnabled(), "Sign in enabled");
    SwingUtilities.invokeAndWait(() -> {
      // JPasswordField extends JTextField, so it is excluded to reach the username field.
      find(frame.getContentPane(), JTextField.class, field -> !(field instanceof JPasswordField)).setText(user);
      find(frame.getContentPane(), JPasswordField.class, field -> true).setText(password);
      // Setting both fields and clicking in one Swing task means the click sees the new text.
      button(frame, "Sign in").doClick();
    });
  }

  private JFrame signedIn() throws Exception {
    JFrame frame = open(assets);
    // The username is padded with spaces and written with a space, yet sign-in is still expected
    // to succeed and greet by display name.
    signIn(frame, " Ember Vale ", PASSWORD);
    awaitStatus(frame, "Signed in as Ember Vale. Click Play.");
    return frame;
  }

  @Test
  void startFromMainShowsTheWindow() throws Exception {
    // main builds its own window, so it is found by scanning the visible JFrames and recorded in
    // frames for disposal.
    ClientLauncher.main(new String[0]);
    await(() -> {
      for (Frame frame : Frame.getFrames()) {
        if (frame.isVisible() && frame instanceof JFrame window && !frames.contains(window)) frames.add(window);
      }
      return !frames.isEmpty();
    }, "the launcher window");
    awaitStatus(frames.get(0), "Sign in with your ResilientNXT account.");
  }

  @Test
  void signInGivesAMessageForEachOutcome(@TempDir Path other, @TempDir Path down) throws Exception {
    JFrame frame = open(assets);
    // An empty password is expected to be turned away with a prompt for both fields.
    signIn(frame, "ember_vale", "");
    awaitStatus(frame, "Enter your username and password.");
    signIn(frame, "ember_vale", "wrong");
    awaitStatus(frame, "Please sign in again. Your saved sign-in is no longer valid, or the account is unavailable.");

    // Same server, but the folder holds other.cer, so the launcher's pinned check of the server
    // certificate is expected to fail.
    JFrame mismatch = open(assets(other, Path.of("src/test/resources/other.cer"), server.httpsPort()));
    signIn(mismatch, "ember_vale", PASSWORD);
    awaitStatus(mismatch, "Server certificate mismatch. Get the latest launcher ZIP.");
    int closedPort;
    // Binding port 0 and closing it yields a port that is very likely free, so nothing answers
    // there.
    try (ServerSocket free = new ServerSocket(0)) {
      closedPort = free.getLocalPort();
    }
    JFrame unreachable = open(assets(down, Path.of("src/main/assets/host.cer"), closedPort));
    signIn(unreachable, "ember_vale", PASSWORD);
    awaitStatus(unreachable, "Cannot reach the server. Ask the host to check it is online.");

    // The first window still signs in after the failed attempts, and success writes the store.
    signIn(frame, " Ember Vale ", PASSWORD);
    awaitStatus(frame, "Signed in as Ember Vale. Click Play.");
    assertTrue(Files.exists(STORE));
  }

  @Test
  void rememberedSignInWelcomesBackAndMovesTheOlderStore() throws Exception {
    signedIn();
    // A second window finds the store and greets the account without asking for the password.
    awaitStatus(open(assets), "Welcome back, Ember Vale. Click Play.");
    Path older = assets.getParent().resolve("remembered-signin.bin");
    // Moving the store beside the assets folder sets up the older location; opening a window is
    // expected to read it and move it back to STORE.
    Files.move(STORE, older);
    awaitStatus(open(assets), "Welcome back, Ember Vale. Click Play.");
    assertTrue(Files.exists(STORE));
    assertFalse(Files.exists(older));
  }

  @Test
  void playResumesTheDeviceThenStopsAtThePayloadChecksum() throws Exception {
    JFrame frame = signedIn();
    click(frame, "Play");
    awaitStatus(frame, "Client payload checksum failed. Extract the original launcher ZIP again.");
    // The server records the resume call with status 200 before the launch stops at the payload.
    assertTrue(server.calls.contains("POST /launcher/device/resume 200"));
  }

  @Test
  void signOutForgetsTheAccountHereAndOnTheServer() throws Exception {
    JFrame frame = signedIn();
    // The store's token is read before signing out, so it can be replayed against the server
    // afterwards.
    String device = new RememberedLogin(STORE, assets.resolve("host.cer")).load().token();
    click(frame, "Sign out");
    awaitStatus(frame, "Signed out. This PC has forgotten your account.");
    assertFalse(Files.exists(STORE));
    // The status shows before the server call finishes; Sign in becoming enabled marks the end of
    // the sign-out.
    await(() -> button(frame, "Sign in").isEnabled(), "the sign-out to finish");
    try (HttpClient http = ClientLauncher.secureClient(assets.resolve("host.cer"))) {
      HttpResponse<String> resume = http.send(HttpRequest.newBuilder(URI.create("https://127.0.0.1:"
          + server.httpsPort() + "/launcher/device/resume")).header("Authorization", "Bearer " + device)
          .POST(HttpRequest.BodyPublishers.ofString("{}")).build(), HttpResponse.BodyHandlers.ofString());
      // 401 shows the server no longer knows the device token.
      assertEquals(401, resume.statusCode());
    }
  }

  @Test
  void closeRevokesTheSessionThenDisposesTheWindow() throws Exception {
    JFrame frame = signedIn();
    SwingUtilities.invokeAndWait(() -> {
      frame.setVisible(true);
      // WINDOW_CLOSING is sent as if the user closed the window; the window must stop being
      // displayable and a session revoke must reach the server.
      frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
    });
    await(() -> !frame.isDisplayable(), "the window to close");
    assertTrue(server.calls.contains("POST /launcher/session/revoke 200"));
  }

  @Test
  void linkShowsWhatThePlatformSaysWithoutABrowser() throws Exception {
    // Runs only where browsing is unsupported; the expected status is the platform's own exception
    // message, taken from the same call.
    assumeFalse(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE));
    String message = assertThrows(UnsupportedOperationException.class,
        () -> Desktop.getDesktop().browse(URI.create("https://game-portal.example/register"))).getMessage();
    JFrame frame = open(assets);
    click(frame, "Create an account  ↗");
    awaitStatus(frame, message);
  }

  @Test
  void selfCheckPassesTheStoreAndStopsAtTheClientPayload(@TempDir Path folder) {
    Path out = folder.resolve("self-check.txt");
    IllegalStateException failure = assertThrows(IllegalStateException.class,
        () -> ClientLauncher.main(new String[] {"--self-check", out.toString()}));
    // Missing, or any file but the original: either way the check stops at the payload.
    assertTrue(failure.getCause() instanceof NoSuchFileException
        || failure.getCause().getMessage().startsWith("Client payload checksum failed."), failure.getCause().toString());
    // A failed self-check leaves no report file behind.
    assertFalse(Files.exists(out));
  }

  @Test
  void parseTakesOnlyAFlatObjectOfStrings() throws IOException {
    assertEquals(Map.of("a", "\"\\/\n\u00e9", "b", ""), ClientLauncher.parse(" { \"a\" : \"\\\"\\\\\\/\\n\\u00e9\", \"b\":\"\" } "));
    // A duplicate key, a non-string value and trailing text are each refused with IOException.
    for (String refused : List.of("{\"a\":\"1\",\"a\":\"2\"}", "{\"a\":1}", "{\"a\":\"1\"} x")) {
      assertThrows(IOException.class, () -> ClientLauncher.parse(refused), refused);
    }
  }
}
