/*
 * Stand-in for the host's launcher server, for runs and tests of the client launcher here; the
 * real one is part of the game's server and is not rebuilt. HTTPS on 127.0.0.1 with the key pair
 * in stubs/server/host.p12 (its certificate is the shipped host.cer), the accounts of
 * stubs/server/accounts.txt (name:password:display name), tokens kept in memory. It echoes what it
 * receives on the lobby and world ports. From the repository's root:
 *   java stubs/server/standin/LauncherServer.java [settings file, by default src/main/assets/server.properties]
 */
package standin;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class LauncherServer implements AutoCloseable {
  private static final Path HOME = Path.of("stubs", "server");
  private static final char[] KEY_PASSWORD = "stand-in".toCharArray();
  private static final SecureRandom RANDOM = new SecureRandom();

  /** One line per call: method, path, status. */
  public final List<String> calls = new CopyOnWriteArrayList<>();
  /** Account name to {name, password, display name}. */
  private final Map<String, String[]> accounts = new HashMap<>();
  /** Session and device tokens to the account name they were given for. */
  private final Map<String, String> sessions = new ConcurrentHashMap<>(), devices = new ConcurrentHashMap<>();
  private final HttpsServer https;
  private final ServerSocket lobby, world;

  public static void main(String[] args) throws Exception {
    Properties settings = new Properties();
    try (Reader reader = Files.newBufferedReader(Path.of(args.length > 0 ? args[0] : "src/main/assets/server.properties"))) {
      settings.load(reader);
    }
    LauncherServer server = new LauncherServer(Integer.parseInt(settings.getProperty("httpsPort")),
        Integer.parseInt(settings.getProperty("lobbyPort")), Integer.parseInt(settings.getProperty("worldPort")));
    System.out.println("Launcher server stand-in: https://127.0.0.1:" + server.httpsPort() + ", lobby "
        + server.lobbyPort() + ", world " + server.worldPort());
  }

  /** Port 0 takes any free port. */
  public LauncherServer(int httpsPort, int lobbyPort, int worldPort) throws Exception {
    for (String line : Files.readAllLines(HOME.resolve("accounts.txt"))) {
      String[] account = line.split(":", 3);
      accounts.put(account[0], account);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(KeyStore.getInstance(HOME.resolve("host.p12").toFile(), KEY_PASSWORD), KEY_PASSWORD);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keys.getKeyManagers(), null, null);
    https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(ssl));
    https.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
    https.createContext("/", this::handle);
    https.start();
    lobby = echo(lobbyPort);
    world = echo(worldPort);
  }

  public int httpsPort() { return https.getAddress().getPort(); }
  public int lobbyPort() { return lobby.getLocalPort(); }
  public int worldPort() { return world.getLocalPort(); }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    String bearer = authorization == null ? "" : authorization.substring(authorization.indexOf(' ') + 1);
    String reply = "{}";
    switch (path) {
      case "/launcher/session" -> {
        String[] known = accounts.get(field(body, "username"));
        if (known != null && known[1].equals(field(body, "password"))) {
          String device = token();
          devices.put(device, known[0]);
          String session = session(known[0]);
          reply = session.substring(0, session.length() - 1) + ",\"deviceToken\":\"" + device + "\"}";
        } else {
          reply = null;
        }
      }
      case "/launcher/device/resume" -> {
        String account = devices.get(bearer);
        reply = account == null ? null : session(account);
      }
      case "/launcher/session/revoke" -> reply = sessions.remove(bearer) == null ? null : reply;
      case "/launcher/device/revoke" -> reply = devices.remove(bearer) == null ? null : reply;
      // What the launcher's relay forwards: the answer names what arrived.
      default -> {
        reply = "stand-in received " + exchange.getRequestMethod() + " " + exchange.getRequestURI();
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
      }
    }
    int status = reply == null ? 401 : 200;
    String call = exchange.getRequestMethod() + " " + path + " " + status;
    System.out.println(call);
    calls.add(call);
    byte[] bytes = (reply == null ? "{}" : reply).getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length);
    try (exchange) {
      exchange.getResponseBody().write(bytes);
    }
  }

  private String session(String account) {
    String session = token();
    sessions.put(session, account);
    return "{\"sessionId\":\"" + session + "\",\"characterId\":" + quote(account) + ",\"displayName\":"
        + quote(accounts.get(account)[2]) + "}";
  }

  /** 32 random bytes, URL-safe Base64 without padding: 43 characters. */
  private static String token() {
    byte[] bytes = new byte[32];
    RANDOM.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  private static String quote(String value) {
    return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  /** A string field of the request's flat JSON, with the escapes that the launcher writes decoded. */
  private static String field(String body, String name) {
    Matcher match = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
    if (!match.find()) return null;
    return Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(match.group(1)).replaceAll(escape -> Matcher.quoteReplacement(
        escape.group(1).length() == 5 ? String.valueOf((char) Integer.parseInt(escape.group(1).substring(1), 16)) : escape.group(1)));
  }

  private static ServerSocket echo(int port) throws IOException {
    ServerSocket server = new ServerSocket();
    server.bind(new InetSocketAddress("127.0.0.1", port));
    Thread.ofVirtual().start(() -> {
      try {
        while (true) {
          Socket client = server.accept();
          Thread.ofVirtual().start(() -> {
            try (client) {
              client.getInputStream().transferTo(client.getOutputStream());
            } catch (IOException ignore) {
            }
          });
        }
      } catch (IOException closed) {
        // close() ends the listener.
      }
    });
    return server;
  }

  @Override
  public void close() throws IOException {
    https.stop(0);
    lobby.close();
    world.close();
  }
}
