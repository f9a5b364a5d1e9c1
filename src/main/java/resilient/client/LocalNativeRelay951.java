package resilient.client;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Loopback listeners for the client in internet mode. HTTP requests go on to the host over the
 * pinned TLS client; game connections are piped to the host's lobby and world ports.
 */
final class LocalNativeRelay951 implements AutoCloseable {
    private final HttpClient http;
    private final String host;
    private final int httpsPort;
    private final List<HttpServer> httpServers = new ArrayList<>();
    private final List<ServerSocket> gameServers = new ArrayList<>();
    /** Open game connections, closed with the relay. */
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private volatile Path diagnostics;

    private LocalNativeRelay951(HttpClient http, String host, int httpsPort) {
        this.http = http;
        this.host = host;
        this.httpsPort = httpsPort;
    }

    /** Listens on 8829, the port that launch() gives the client, and 80 for HTTP. */
    static LocalNativeRelay951 start(HttpClient http, String host, int httpsPort, int lobbyPort, int worldPort)
            throws IOException {
        return start(http, host, httpsPort, lobbyPort, worldPort, 8829, 80, lobbyPort, worldPort);
    }

    /** The last four are the loopback ports to listen on; 0 takes any free port. */
    static LocalNativeRelay951 start(HttpClient http, String host, int httpsPort, int lobbyPort, int worldPort,
                                     int httpPort, int secondHttpPort, int lobbyListenPort, int worldListenPort)
            throws IOException {
        LocalNativeRelay951 relay = new LocalNativeRelay951(http, host, httpsPort);
        try {
            relay.listenHttp(httpPort);
            relay.listenHttp(secondHttpPort);
            relay.listenGame(lobbyListenPort, lobbyPort);
            relay.listenGame(worldListenPort, worldPort);
            return relay;
        } catch (IOException | RuntimeException failure) {
            // A port that can't be bound leaves no other listener open.
            relay.close();
            throw failure;
        }
    }

    int httpPort(int index) {
        return httpServers.get(index).getAddress().getPort();
    }

    int gamePort(int index) {
        return gameServers.get(index).getLocalPort();
    }

    /** Game connections opened from now on log the JS5 requests that the client sends. */
    void enableDiagnostics(Path log) {
        diagnostics = log;
    }

    private void listenHttp(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        httpServers.add(server);
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.createContext("/", this::forward);
        server.start();
    }

    private void forward(HttpExchange exchange) throws IOException {
        try (exchange) {
            HttpRequest request = HttpRequest.newBuilder(URI.create("https://" + host + ":" + httpsPort
                    + exchange.getRequestURI())).method(exchange.getRequestMethod(),
                    HttpRequest.BodyPublishers.ofByteArray(exchange.getRequestBody().readAllBytes())).build();
            HttpResponse<byte[]> response;
            try {
                response = http.send(request, HttpResponse.BodyHandlers.ofByteArray());
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new IOException(interrupted);
            }
            response.headers().firstValue("Content-Type")
                    .ifPresent(type -> exchange.getResponseHeaders().set("Content-Type", type));
            byte[] body = response.body();
            // -1 tells the server that no body follows.
            exchange.sendResponseHeaders(response.statusCode(), body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
        }
    }

    private void listenGame(int port, int hostPort) throws IOException {
        ServerSocket server = new ServerSocket();
        gameServers.add(server);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        Thread.ofVirtual().start(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    Path log = diagnostics;
                    JS5RequestDiagnostics951 observer = log == null ? null
                            : new JS5RequestDiagnostics951(line -> append(log, line));
                    Thread.ofVirtual().start(() -> connect(client, hostPort, observer));
                }
            } catch (IOException closed) {
                // close() ends the listener.
            }
        });
    }

    private void connect(Socket client, int hostPort, JS5RequestDiagnostics951 observer) {
        Socket server = new Socket();
        List<Socket> pair = List.of(client, server);
        sockets.addAll(pair);
        try (client; server) {
            server.connect(new InetSocketAddress(host, hostPort));
            Thread upstream = Thread.ofVirtual().start(() -> copy(client, server, observer));
            copy(server, client, null);
            upstream.join();
        } catch (IOException | InterruptedException dropped) {
            // A host that can't be reached, or a relay that is closing, drops the client.
        } finally {
            sockets.removeAll(pair);
        }
    }

    /** The observer only reads the bytes; they are written on unchanged. */
    private static void copy(Socket from, Socket to, JS5RequestDiagnostics951 observer) {
        try {
            InputStream input = from.getInputStream();
            OutputStream output = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) >= 0; ) {
                if (observer != null) observer.observe(buffer, 0, read);
                output.write(buffer, 0, read);
            }
            to.shutdownOutput();
        } catch (IOException broken) {
            // A reset on either side ends both directions.
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private static void append(Path log, String line) {
        try {
            Files.writeString(log, line + System.lineSeparator(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignore) {
            // A log that can't be written never stops the game's stream.
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignore) {
        }
    }

    @Override
    public void close() {
        httpServers.forEach(server -> server.stop(0));
        gameServers.forEach(LocalNativeRelay951::closeQuietly);
        sockets.forEach(LocalNativeRelay951::closeQuietly);
    }
}
