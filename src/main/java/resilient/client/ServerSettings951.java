package resilient.client;

import java.io.IOException;
import java.io.Reader;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** The launcher server's host and ports, read from server.properties in the assets folder. */
record ServerSettings951(String host, boolean internet, int httpsPort, int lobbyPort, int worldPort) {

    /** A missing file or port throws, so the start shows its "Launcher files are missing" dialog. */
    static ServerSettings951 load(Path assets) throws IOException {
        Properties values = new Properties();
        try (Reader reader = Files.newBufferedReader(assets.resolve("server.properties"))) {
            values.load(reader);
        }
        return new ServerSettings951(values.getProperty("host", ClientLauncher.HOST),
                Boolean.parseBoolean(values.getProperty("internet")),
                port(values, "httpsPort"), port(values, "lobbyPort"), port(values, "worldPort"));
    }

    private static int port(Properties values, String name) throws IOException {
        try {
            return Integer.parseInt(values.getProperty(name));
        } catch (NumberFormatException missing) {
            throw new IOException("server.properties has no valid " + name + ".");
        }
    }

    /** The launcher's requests go to the configured host as it is; nothing is probed. */
    String connectionHost(HttpClient http) {
        return host;
    }
}
