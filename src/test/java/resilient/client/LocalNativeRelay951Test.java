/*
 * Starts LocalNativeRelay951 once for the class in front of a LauncherServer, with every listen
 * port set to 0 and the pinned HTTPS client built from the shipped host.cer. One test sends an
 * HTTP request to the first HTTP listener and expects the server's reply naming the method and
 * path, then sends bytes through the world listener and expects them back from the server's echo.
 * The diagnostics tests feed a handshake and request frames either through the lobby listener or
 * straight to JS5RequestDiagnostics951, and compare the logged lines.
 */
package resilient.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.LauncherServer;

/** The relay started as the self-check starts it, against the stand-in launcher server. */
class LocalNativeRelay951Test {
    private static LauncherServer server;
    private static HttpClient pinned;
    private static LocalNativeRelay951 relay;

    @BeforeAll
    static void start() throws Exception {
        server = new LauncherServer(0, 0, 0);
        pinned = ClientLauncher.secureClient(Path.of("src/main/assets/host.cer"));
        // All four listen ports are 0, so the tests read them back with httpPort and gamePort;
        // gamePort(0) is the lobby listener and gamePort(1) the world listener, in the order
        // start() binds them.
        relay = LocalNativeRelay951.start(pinned, "127.0.0.1", server.httpsPort(), server.lobbyPort(),
                server.worldPort(), 0, 0, 0, 0);
    }

    @AfterAll
    static void stop() throws IOException {
        // Closed in reverse order of start.
        relay.close();
        pinned.close();
        server.close();
    }

    /** A JS5 handshake: 15, nine bytes, a NUL-terminated string, one byte. */
    private static final byte[] HANDSHAKE = {15, 0, 0, 3, -73, 0, 0, 0, 1, 0, 'k', 'e', 'y', 0, 0};

    /** A 10-byte request frame: type, index, then the group as a big-endian int. */
    private static byte[] frame(int type, int index, int group) {
        // For group 258 (0x00000102) the four group bytes are 0, 0, 1, 2; the last four bytes are
        // zero.
        return new byte[] {(byte) type, (byte) index, (byte) (group >>> 24), (byte) (group >>> 16),
                (byte) (group >>> 8), (byte) group, 0, 0, 0, 0};
    }

    /** Sends the bytes through the relay's game port and reads them back from the host's echo. */
    private static byte[] echo(int port, byte[] bytes) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.getOutputStream().write(bytes);
            // The end-of-stream lets the echo's transfer finish and close, which the relay passes
            // back, so readAllBytes returns.
            socket.shutdownOutput();
            return socket.getInputStream().readAllBytes();
        }
    }

    @Test
    void forwardsHttpToTheHostAndPipesGameBytes() throws Exception {
        try (HttpClient plain = HttpClient.newHttpClient()) {
            HttpResponse<String> response = plain.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:"
                    + relay.httpPort(0) + "/jav_config.ws?binaryType=2")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, response.statusCode());
            // The path and query reach the server unchanged.
            assertEquals("stand-in received GET /jav_config.ws?binaryType=2", response.body());
        }
        byte[] bytes = "world bytes".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(bytes, echo(relay.gamePort(1), bytes));
    }

    @Test
    void diagnosticsLogTheJs5RequestsOfNewGameConnections(@TempDir Path folder) throws Exception {
        Path log = folder.resolve("connection.log");
        // Diagnostics apply only to connections accepted afterwards, so this comes before the
        // echo.
        relay.enableDiagnostics(log);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(HANDSHAKE);
        stream.write(frame(1, 7, 258));
        // The observer only reads, so the echoed bytes match what was sent.
        assertArrayEquals(stream.toByteArray(), echo(relay.gamePort(0), stream.toByteArray()));
        assertEquals(List.of("JS5 request=1 index=7 group=258"), Files.readAllLines(log));
    }

    @Test
    void diagnosticsSkipRefusedFramesAndOtherStreams() throws IOException {
        List<String> lines = new ArrayList<>();
        byte[] other = frame(1, 7, 258);
        // Without a handshake first, the frame yields no line.
        new JS5RequestDiagnostics951(lines::add).observe(other, 0, other.length);
        assertEquals(List.of(), lines);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(HANDSHAKE);
        stream.write(frame(2, 9, 9));
        stream.write(frame(0, 3, 5));
        new JS5RequestDiagnostics951(lines::add).observe(stream.toByteArray(), 0, stream.size());
        // The type-2 frame yields no line; the type-0 frame is logged, and the test expects it as
        // request=1.
        assertEquals(List.of("JS5 request=1 index=3 group=5"), lines);
    }
}
