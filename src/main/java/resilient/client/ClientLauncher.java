/*
 * Runs a Swing sign-in window that authenticates against a launcher API over TLS pinned to a
 * bundled certificate, keeps a device token in a RememberedLogin store, and starts a patched copy
 * of the native game client. Sign-in, play, sign-out and window close each run through work on a
 * virtual thread guarded by the busy flag, and controls then recomputes the buttons from the
 * shared volatile fields saved, session and game. request posts JSON to a host chosen by
 * ServerSettings951, and parse reads the flat string-only replies that validateSession checks.
 * launch resumes the saved device session, writes the patched client, optionally starts a
 * LocalNativeRelay951, and revokes the session when the game exits.
 */
package resilient.client;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

public final class ClientLauncher {
  static final String HOST = "10.34.166.157";
  /**
   * Lowercase SHA-256 hex that prepareClient requires of the client template; HexFormat.of() also
   * produces lowercase, so the string comparison works.
   */
  static final String TEMPLATE_HASH = "08c31902f8fabd1c69dfcbf72b17e22958a9678554520694d3bae90cc1d5156d";
  /**
   * Half-open byte range in the client image that receives the state path: 24,233,472 − 24,233,214
   * = 258 bytes, which holds 129 UTF-16 units, so 128 path characters plus the null terminator.
   */
  static final int STORAGE_OFFSET = 24_233_214, STORAGE_END = 24_233_472;

  private final Path assets;
  private final HttpClient http;
  private final ServerSettings951 settings;
  private final RememberedLogin remembered;
  /**
   * Identity restored from disk; while it is non-null, Play resumes a session with its device
   * token instead of asking for a password. It is volatile because worker threads and the event
   * thread both read and replace it.
   */
  private volatile RememberedLogin.Identity saved;
  /**
   * Cached across requests; request resolves it again for the first call and for every session or
   * device-resume request.
   */
  private volatile String connectionHost;
  private final JFrame frame = new JFrame("ResilientNXT — Client launcher");
  private final JTextField username = new JTextField(20);
  private final JPasswordField password = new JPasswordField(20);
  /**
   * Escapes the text and wraps it in html so that long messages wrap and text from servers or
   * exceptions cannot add markup; for example "a<b" becomes "<html>a&lt;b</html>". The ampersand
   * is replaced first so that the entities added later are not escaped a second time.
   */
  private final JLabel status = new JLabel("Sign in with your ResilientNXT account.") {
    @Override
    public void setText(String value) {
      super.setText(value == null ? null : "<html>"
          + value.replace("&", "&amp;").replace("<", "&lt;")
              .replace(">", "&gt;") + "</html>");
    }
  };
  private final LauncherView view;
  private final JButton signIn = new JButton("Sign in"), play = new JButton("Play"), signOut = new JButton("Sign out");
  /**
   * session is the live server token that is revoked on close, sign-out, game exit or resume;
   * character and displayName describe the account that is passed to the game.
   */
  private volatile String session, character, displayName;
  private volatile LocalNativeRelay951 nativeRelay;
  /**
   * Non-null while a started client is tracked; the exit callback clears it, and launch and window
   * close refuse to proceed while it is set.
   */
  private volatile Process game;
  /**
   * Allows at most one background action at a time; work claims it and releases it in its finally
   * block.
   */
  private final AtomicBoolean busy = new AtomicBoolean();

  /**
   * Keeps the sign-in store under the LOCALAPPDATA folder; when that variable is unset,
   * requireNonNull throws with the given message and the launcher does not open.
   */
  ClientLauncher(Path assets) throws Exception {
    this(assets, Path.of(Objects.requireNonNull(System.getenv("LOCALAPPDATA"), "LOCALAPPDATA is missing"),
        "ResilientNXT", "launcher", "remembered-signin.bin"));
  }

  ClientLauncher(Path assets, Path rememberedLogin) throws Exception {
    this.assets = assets;
    http = secureClient(assets.resolve("host.cer"));
    settings = ServerSettings951.load(assets);
    remembered = new RememberedLogin(rememberedLogin, assets.resolve("host.cer"));
    saved = remembered.load();
    // Migrates an identity from the old file beside the assets folder: it is saved to the new
    // store first and only then cleared from the old one. The equality check stops the store that
    // was just read from being cleared when both paths are the same file.
    Path legacy = assets.getParent().resolve("remembered-signin.bin");
    if (saved == null && !legacy.equals(rememberedLogin)) {
      RememberedLogin legacyStore = new RememberedLogin(legacy, assets.resolve("host.cer"));
      RememberedLogin.Identity legacySaved = legacyStore.load();
      if (legacySaved != null) {
        remembered.save(legacySaved);
        saved = legacySaved;
        legacyStore.clear();
      }
    }
    if (saved != null) {
      character = saved.account();
      displayName = saved.display();
    }
    frame.setIconImage(ImageIO.read(assets.resolve("resilient-icon.png").toFile()));
    view = new LauncherView(assets, username, password, status, signIn, play, signOut,
        () -> browse("https://game-portal.example"), () -> browse("https://game-portal.example/register"));
    frame.setContentPane(view);
    frame.setSize(1220, 860);
    frame.setMinimumSize(new Dimension(960, 720));
    // Keeps the window inside the usable desktop area; for example, usable bounds of 1366×728 turn
    // 1220×860 into 1220×728.
    Rectangle usableBounds = GraphicsEnvironment.getLocalGraphicsEnvironment()
        .getMaximumWindowBounds();
    frame.setSize(Math.min(frame.getWidth(), usableBounds.width),
        Math.min(frame.getHeight(), usableBounds.height));
    frame.setLocationRelativeTo(null);
    // Closing is left to the listener, which refuses while an action is running or the game is
    // alive, so a session is never left active by closing mid-request.
    frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    frame.addWindowListener(new WindowAdapter() {
      @Override public void windowClosing(WindowEvent event) {
        if (busy.get()) {
          status.setText("Please wait for the current action to finish.");
          return;
        }
        if (game != null && game.isAlive()) {
          status.setText("Close the game before closing this launcher.");
          return;
        }
        // The window and the HTTP client are released on the event thread only after the session
        // revoke has finished.
        work(() -> {
          // Revoke the current session before closing; network failures are ignored.
          releaseSession();
          SwingUtilities.invokeLater(() -> {
            frame.dispose();
            http.close();
          });
        });
      }
    });
    signIn.addActionListener(event -> login());
    password.addActionListener(event -> login());
    play.addActionListener(event -> work(this::launch));
    signOut.addActionListener(event -> work(this::signOut));
    controls();
    if (saved != null) status.setText("Welcome back, " + displayName + ". Click Play.");
  }

  private void browse(String uri) {
    work(() -> Desktop.getDesktop().browse(URI.create(uri)));
  }

  /**
   * The trust store holds the single bundled certificate, so the TLS handshake succeeds only when
   * the server's chain validates against it. Redirects are disabled and connecting times out after
   * 8 seconds.
   */
  static HttpClient secureClient(Path publicCertificate) throws Exception {
    KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
    trustStore.load(null, null);
    try (InputStream input = Files.newInputStream(publicCertificate)) {
      trustStore.setCertificateEntry(
          "resilient-host", CertificateFactory.getInstance("X.509").generateCertificate(input));
    }
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(trustStore);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(null, trust.getTrustManagers(), null);
    return HttpClient.newBuilder().sslContext(ssl).connectTimeout(Duration.ofSeconds(8))
        .followRedirects(HttpClient.Redirect.NEVER).build();
  }

  /**
   * Ignores triggers (such as Enter in the password field) while Sign in is disabled. The account
   * is trimmed, lowercased and has its spaces turned into underscores, so " My Name " becomes
   * "my_name", which must then match 1 to 12 of [a-z0-9_]. The password field is emptied at once,
   * and the char copy is zeroed on every path.
   */
  private void login() {
    if (!signIn.isEnabled()) return;
    String account = username.getText().trim().toLowerCase(Locale.ROOT).replace(' ', '_');
    char[] secret = password.getPassword();
    password.setText("");
    if (!account.matches("[a-z0-9_]{1,12}") || secret.length == 0 || secret.length > 128) {
      Arrays.fill(secret, '\0');
      status.setText("Enter your username and password.");
      return;
    }
    work(() -> {
      try {
        Login login;
        // Asks for a remembered sign-in; when the reply lacks a 43-character URL-safe deviceToken,
        // the new session is revoked before the error is reported, so no session remains open
        // without a stored device.
        Map<String, String> reply = parse(request("/launcher/session",
            "{\"username\":" + quote(account) + ",\"password\":" + quote(new String(secret))
                + ",\"remember\":true}", null));
        login = validateSession(reply, account);
          String deviceToken = reply.get("deviceToken");
          if (deviceToken == null || !deviceToken.matches("[A-Za-z0-9_-]{43}")) {
            try {
              request("/launcher/session/revoke", "{}", login.token());
            } catch (Exception ignore) {
            }
            throw new IOException("The host is running an older server. Ask the host to stop/save, close "
                + "and reopen the server launcher, then start it again to enable saved sign-in.");
          }
          RememberedLogin.Identity identity = new RememberedLogin.Identity(deviceToken, login.account(),
              login.display());
          // When the identity cannot be written, both the device token and the session are
          // revoked, so the server is left holding nothing that this PC has not stored.
          try {
            remembered.save(identity);
          } catch (Exception storeError) {
            try {
              request("/launcher/device/revoke", "{}", deviceToken);
            } catch (Exception ignore) {
            }
            try {
              request("/launcher/session/revoke", "{}", login.token());
            } catch (Exception ignore) {
            }
            throw new IOException("Windows could not save your sign-in. Check that your Windows profile folder "
                + "is writable, then try again.");
          }
          // The shared fields change only after the identity has been stored, so a failure above
          // leaves the launcher signed out.
          saved = identity;
          session = login.token();
          character = login.account();
          displayName = login.display();
          SwingUtilities.invokeLater(() -> {
            username.setText(login.account());
            status.setText("Signed in as " + displayName + ". Click Play.");
          });
      } finally {
        Arrays.fill(secret, '\0');
      }
    });
  }

  /** Posts JSON to the launcher API over the pinned TLS client and fails on any non-200 reply. */
  private String request(String path, String body, String bearer) throws Exception {
    if (connectionHost == null || path.equals("/launcher/session")
        || path.equals("/launcher/device/resume")) {
      connectionHost = settings.connectionHost(http);
    }
    HttpRequest.Builder builder = HttpRequest.newBuilder(
        URI.create("https://" + connectionHost + ":" + settings.httpsPort() + path))
        .timeout(Duration.ofSeconds(30)).header("Content-Type", "application/json");
    if (bearer != null) builder.header("Authorization", "Bearer " + bearer);
    HttpResponse<InputStream> response = http.send(builder.POST(HttpRequest.BodyPublishers.ofString(body)).build(),
        HttpResponse.BodyHandlers.ofInputStream());
    try (InputStream input = response.body()) {
      byte[] bytes = input.readNBytes(4097);
      if (response.statusCode() == 401) throw new SignInRejected();
      if (response.statusCode() == 429) throw new IOException("Too many sign-in attempts. Wait one minute.");
      if (response.statusCode() != 200 || bytes.length > 4096) {
        throw new IOException("Server sign-in unavailable (HTTP " + response.statusCode() + ").");
      }
      return new String(bytes, StandardCharsets.UTF_8);
    }
  }

  /**
   * A separate type lets resume tell a rejected device token apart from a network failure.
   */
  private static final class SignInRejected extends IOException {
    SignInRejected() { super("Please sign in again. Your saved sign-in is no longer valid, or the account is unavailable."); }
  }

  private record Login(String token, String account, String display) {}

  /**
   * Accepts the reply only when it echoes the requested account, carries a 43-character URL-safe
   * session id and has a display name of at most 100 characters.
   */
  private static Login validateSession(Map<String, String> reply, String requestedAccount)
      throws IOException {
    String session = reply.get("sessionId"), account = reply.get("characterId"), display = reply.get("displayName");
    if (!requestedAccount.equals(account) || session == null || !session.matches("[A-Za-z0-9_-]{43}")
        || display == null || display.length() > 100) {
      throw new IOException("Invalid server sign-in response.");
    }
    return new Login(session, account, display);
  }

  private void acceptSession(Map<String, String> reply, String requestedAccount) throws IOException {
    Login login = validateSession(reply, requestedAccount);
    session = login.token();
    character = login.account();
    displayName = login.display();
  }

  /**
   * Revokes any session already held, then exchanges the device token for a fresh one. The stored
   * identity is wiped only when the server answers 401; timeouts and other errors keep it so that
   * Play can be tried again.
   */
  private void resume() throws Exception {
    RememberedLogin.Identity current = saved;
    if (current == null) return;
    releaseSession();
    try {
      acceptSession(parse(request("/launcher/device/resume", "{}", current.token())), current.account());
    } catch (SignInRejected invalid) {
      remembered.clear();
      saved = null;
      character = displayName = null;
      throw invalid;
    }
  }

  /**
   * Takes the token and nulls the field before the network call, so each token is revoked by this
   * method at most once; failures are ignored.
   */
  private void releaseSession() {
    String token = session;
    session = null;
    if (token != null) {
      try { request("/launcher/session/revoke", "{}", token); } catch (Exception ignore) {}
    }
  }

  /**
   * Forgets the account locally before contacting the server, so this PC is signed out even if the
   * device revoke then fails and raises the message below.
   */
  private void signOut() throws Exception {
    RememberedLogin.Identity current = saved;
    remembered.clear();
    saved = null;
    releaseSession();
    character = displayName = null;
    SwingUtilities.invokeLater(() -> {
      username.setText("");
      password.setText("");
      status.setText("Signed out. This PC has forgotten your account.");
    });
    if (current != null) {
      try {
        request("/launcher/device/revoke", "{}", current.token());
      } catch (Exception revokeFailed) {
        throw new IOException("Signed out on this PC. The server was unavailable to remove "
            + "its device record.");
      }
    }
  }

  /**
   * Checks the template hash, then encodes the absolute state path with a null terminator in
   * UTF-16LE; for example "C:\a" plus the terminator is 5 units, or 10 bytes, against the 258-byte
   * limit. The whole range is zeroed before copying so that no older bytes follow the terminator.
   * The template array is not modified; a clone is returned.
   */
  static byte[] prepareClient(byte[] template, Path state) throws Exception {
    String digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(template));
    if (!digest.equals(TEMPLATE_HASH)) throw new IOException("Client payload checksum failed. Extract the original launcher ZIP again.");
    byte[] absolute = (state.toAbsolutePath() + "\0").getBytes(StandardCharsets.UTF_16LE);
    if (absolute.length > STORAGE_END - STORAGE_OFFSET) {
      throw new IOException("Your Windows user path is too long for this client build.");
    }
    byte[] copy = template.clone();
    Arrays.fill(copy, STORAGE_OFFSET, STORAGE_END, (byte) 0);
    System.arraycopy(absolute, 0, copy, STORAGE_OFFSET, absolute.length);
    return copy;
  }

  private void launch() throws Exception {
    // Does nothing while a game is tracked. With a saved identity it resumes first; when no
    // session results, it returns quietly.
    if (game != null) return;
    if (saved != null) resume();
    if (session == null) return;
    Path data = Path.of(Objects.requireNonNull(System.getenv("LOCALAPPDATA"), "LOCALAPPDATA is missing"), "ResilientNXT");
    Path state = data.resolve("state");
    Files.createDirectories(state);
    byte[] copy = prepareClient(Files.readAllBytes(assets.resolve("rs2client.exe")), state);
    Path exe = data.resolve("rs2client.exe");
    // Refuses before the executable file is overwritten when any process runs from that path;
    // processes whose command cannot be read count as not matching.
    boolean alreadyRunning = ProcessHandle.allProcesses().anyMatch(p -> p.info().command()
        .map(command -> Path.of(command).equals(exe)).orElse(false));
    if (alreadyRunning) throw new IOException("A ResilientNXT client is already open. Close it before launching another account.");
    Files.write(exe, copy);
    // In internet mode the client connects to the loopback relay started below; otherwise it
    // connects straight to the configured host.
    String address = settings.internet() ? "127.0.0.1" : settings.host();
    ProcessBuilder process = new ProcessBuilder(exe.toString(),
        "http://" + address + ":8829/jav_config.ws?binaryType=2");
    process.directory(data.toFile());
    process.environment().put("JX_SESSION_ID", session);
    process.environment().put("JX_CHARACTER_ID", character);
    process.environment().put("JX_DISPLAY_NAME", displayName);
    // Drops inherited values so the child sees only the identity variables set here.
    process.environment().remove("JX_ACCESS_TOKEN");
    process.environment().remove("JX_REFRESH_TOKEN");
    process.environment().remove("UNDERCUT_HOME_DIR");
    process.environment().put("MAJOR_VERSION", "951");
    process.environment().put("MINOR_VERSION", "1");
    process.environment().put("CACHE_PATH", data.resolve("cache").toString());
    // Reads 1024 ASCII characters at that offset of the patched image, parses them as one
    // hexadecimal number and passes it on in decimal.
    process.environment().put("NXT_PUBLIC_JS5_MODULUS", new BigInteger(
        new String(copy, 22914832, 1024, StandardCharsets.US_ASCII), 16).toString());
    process.redirectOutput(data.resolve("client.out.log").toFile());
    process.redirectError(data.resolve("client.err.log").toFile());
    // The relay starts before the process; if enabling diagnostics or starting the process fails,
    // it is closed and cleared before the error is rethrown.
    if (settings.internet()) {
      nativeRelay = LocalNativeRelay951.start(http, connectionHost, settings.httpsPort(),
          settings.lobbyPort(), settings.worldPort());
    }
    try {
      if (nativeRelay != null) nativeRelay.enableDiagnostics(data.resolve("connection.log"));
      game = process.start();
    } catch (Exception startError) {
      if (nativeRelay != null) {
        nativeRelay.close();
        nativeRelay = null;
      }
      throw startError;
    } finally {
      // Removes the identity values from the builder's environment map once start has been
      // attempted; the child keeps the copy it was started with.
      for (String name : List.of("JX_SESSION_ID", "JX_CHARACTER_ID", "JX_DISPLAY_NAME")) process.environment().remove(name);
    }
    // Captures this launch's process and relay, and the exit callback clears the fields only if
    // they still refer to them, so a later launch is not wiped.
    Process started = game;
    LocalNativeRelay951 relay = nativeRelay;
    SwingUtilities.invokeLater(() -> {
      controls();
      status.setText("Game running as " + displayName + ".");
    });
    started.onExit().thenRun(() -> {
      // Close the local adapter once the game process it serves has exited.
      if (relay != null) relay.close();
      if (nativeRelay == relay) nativeRelay = null;
      // Revoke the server session as soon as the game process is gone.
      releaseSession();
      if (game == started) game = null;
      SwingUtilities.invokeLater(() -> {
        controls();
        status.setText(saved != null ? "Game closed. Click Play to return." : "Game closed. Sign in to play again.");
      });
    });
  }

  /**
   * Must run on the event thread. Example: with a saved identity and no game running, only Play
   * and Sign out are enabled.
   */
  private void controls() {
    boolean working = busy.get() || game != null;
    // A remembered or active session disables the username and password entry.
    boolean signedIn = saved != null || session != null;
    view.updateAccount(signedIn ? displayName : null, game != null);
    username.setEnabled(!signedIn && !working);
    password.setEnabled(!signedIn && !working);
    signIn.setEnabled(!signedIn && !working);
    play.setEnabled(signedIn && !working);
    signOut.setEnabled(signedIn && !working);
  }

  /**
   * A second action that arrives while one is running is dropped. Exceptions are turned into
   * status text: a TLS handshake failure points to the certificate, a connect failure or timeout
   * to server reachability, and anything else shows its message or a generic fallback. The finally
   * block still runs after the return in catch, so busy is always cleared and the controls are
   * refreshed.
   */
  private void work(Checked action) {
    if (!busy.compareAndSet(false, true)) return;
    signIn.setEnabled(false); play.setEnabled(false); signOut.setEnabled(false);
    Thread.ofVirtual().start(() -> {
      try {
        action.run();
      } catch (Exception e) {
        String text = e instanceof SSLHandshakeException
            ? "Server certificate mismatch. Get the latest launcher ZIP."
            : e instanceof ConnectException || e instanceof HttpTimeoutException
                ? "Cannot reach the server. Ask the host to check it is online."
                : e.getMessage() != null && !e.getMessage().isBlank()
                    ? e.getMessage() : "Connection failed. Check your internet connection and server.";
        SwingUtilities.invokeLater(() -> status.setText(text));
        return;
      } finally {
        busy.set(false);
        SwingUtilities.invokeLater(this::controls);
      }
    });
  }

  interface Checked { void run() throws Exception; }

  static String quote(String value) {
    StringBuilder builder = new StringBuilder();
    builder.append('"');
    for (char ch : value.toCharArray()) {
      if (ch == '"' || ch == '\\') builder.append('\\').append(ch);
      else if (ch < 0x20) builder.append(String.format("\\u%04x", (int) ch));
      else builder.append(ch);
    }
    return builder.append('"').toString();
  }

  // Minimal parser for a flat JSON object whose values are all strings.
  static Map<String, String> parse(String body) throws IOException {
    // Rejects duplicate keys, non-string values and trailing text; "{}" yields an empty map.
    Map<String, String> values = new HashMap<>();
    // A one-element array serves as a cursor that skip, take and string all advance.
    int[] pos = {0};
    skip(body, pos); take(body, pos, '{'); skip(body, pos);
    if (pos[0] < body.length() && body.charAt(pos[0]) != '}') {
      while (true) {
        String name = string(body, pos); skip(body, pos); take(body, pos, ':'); skip(body, pos);
        String value = string(body, pos);
        if (values.put(name, value) != null) throw new IOException("Duplicate identity field.");
        skip(body, pos);
        if (pos[0] < body.length() && body.charAt(pos[0]) == ',') { pos[0]++; skip(body, pos); }
        else break;
      }
    }
    take(body, pos, '}'); skip(body, pos);
    if (pos[0] != body.length()) throw new IOException("Invalid identity response.");
    return values;
  }

  private static void skip(String text, int[] pos) { while (pos[0] < text.length() && " \r\n\t".indexOf(text.charAt(pos[0])) >= 0) pos[0]++; }
  private static void take(String text, int[] pos, char value) throws IOException {
    if (pos[0] >= text.length() || text.charAt(pos[0]++) != value) throw new IOException("Invalid identity response.");
  }
  private static String string(String text, int[] pos) throws IOException {
    take(text, pos, '"'); StringBuilder out = new StringBuilder();
    while (pos[0] < text.length()) {
      char ch = text.charAt(pos[0]++);
      if (ch == '"') return out.toString();
      if (ch < 0x20) throw new IOException("Invalid identity response.");
      if (ch == '\\') {
        if (pos[0] >= text.length()) throw new IOException("Invalid identity response.");
        char escape = text.charAt(pos[0]++);
        ch = switch (escape) {
          case '"', '\\', '/' -> escape; case 'b' -> '\b'; case 'f' -> '\f';
          case 'n' -> '\n'; case 'r' -> '\r'; case 't' -> '\t';
          case 'u' -> {
            if (pos[0] + 4 > text.length()) throw new IOException("Invalid identity response.");
            try {
              char escaped = (char) Integer.parseInt(text.substring(pos[0], pos[0] + 4), 16);
              pos[0] += 4;
              yield escaped;
            } catch (NumberFormatException error) {
              throw new IOException("Invalid identity response.");
            }
          }
          default -> throw new IOException("Invalid identity response.");
        };
      }
      out.append(ch);
    }
    throw new IOException("Invalid identity response.");
  }

  public static void main(String[] args) {
    if (args.length == 2 && args[0].equals("--self-check")) {
      try {
        Path root = Path.of(ClientLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI())
            .getParent();
        Path assets = root.resolve("assets");
        ServerSettings951 settings = ServerSettings951.load(assets);
        // A temporary directory keeps the round-trip test away from the user's real store; the
        // finally block deletes it.
        Path checkDirectory = Files.createTempDirectory("resilient-protected-signin-");
        try {
          Path checkStore = checkDirectory.resolve("remembered-signin.bin");
          RememberedLogin store = new RememberedLogin(checkStore, assets.resolve("host.cer"));
          RememberedLogin.Identity deviceSession = new RememberedLogin.Identity(
              "A".repeat(43), "fixture", "Fixture");
          store.save(deviceSession);
          if (!deviceSession.equals(new RememberedLogin(checkStore, assets.resolve("host.cer")).load())) {
            throw new IOException("Protected sign-in restore failed");
          }
          store.clear();
        } finally {
          Files.deleteIfExists(checkDirectory.resolve("remembered-signin.bin"));
          Files.deleteIfExists(checkDirectory);
        }
        // Runs only the hash check and the path-length check against a fixed sample path; the
        // result is discarded.
        prepareClient(Files.readAllBytes(assets.resolve("rs2client.exe")),
            Path.of("C:/ResilientNXT-test/state"));
        try (HttpClient check = secureClient(assets.resolve("host.cer"))) {
          if (settings.internet()) {
            // Checks that the bundled relay starts; no client is run by this check.
            try (LocalNativeRelay951 relay = LocalNativeRelay951.start(
                check, settings.host(), settings.httpsPort(), settings.lobbyPort(), settings.worldPort(),
                0, 0, 0, 0)) {
              // Passes only when the relay reports positive ports for the indices it is asked
              // about.
              if (relay.httpPort(0) <= 0 || relay.gamePort(1) <= 0) {
                throw new IOException("Bundled game adapter failed");
              }
            }
          }
        }
        // Requires the JVM library under java.home, which checks that the launcher is running on
        // the bundled runtime layout.
        if (!Files.isRegularFile(Path.of(System.getProperty("java.home"), "bin/server/jvm.dll"))) {
          throw new IOException("Bundled JVM missing");
        }
        if (Files.exists(assets.resolve("engine"))) {
          throw new IOException("Player package must not contain the optional overlay engine");
        }
        Files.writeString(Path.of(args[1]), "PASS packaged Windows EXE, bundled Java "
            + System.getProperty("java.version")
            + ", client payload, public certificate, Windows DPAPI remembered sign-in and loopback adapters. "
            + "No injected overlay engine. Internet mode="
            + settings.internet() + ", host=" + settings.host() + ". No native client started.\n");
        return;
      } catch (Exception failure) {
        throw new IllegalStateException("Packaged launcher self-check failed", failure);
      }
    }
    SwingUtilities.invokeLater(() -> {
      try {
        Path root = Path.of(ClientLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        new ClientLauncher(root.resolve("assets")).frame.setVisible(true);
      } catch (Exception e) {
        JOptionPane.showMessageDialog(null, "Launcher files are missing or invalid. Extract the complete ZIP again.", "ResilientNXT", JOptionPane.ERROR_MESSAGE);
      }
    });
  }
}
