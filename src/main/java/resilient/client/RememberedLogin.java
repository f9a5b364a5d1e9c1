package resilient.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import com.sun.jna.platform.win32.Crypt32Util;
import com.sun.jna.platform.win32.WinCrypt;

/**
 * The remembered sign-in: the identity as flat JSON, protected by Windows DPAPI for the current
 * user. The bytes of host.cer are the DPAPI entropy, so a store made for another server's
 * certificate does not open.
 */
final class RememberedLogin {
  private final Path store;
  private final Path certificate;

  record Identity(String token, String account, String display) {}

  RememberedLogin(Path store, Path certificate) {
    this.store = store;
    this.certificate = certificate;
  }

  /**
   * Null when there is no store, and when it does not open or parse (another Windows user, another
   * certificate, a damaged file), so the launcher asks for a new sign-in instead of failing to
   * start.
   */
  Identity load() {
    try {
      Map<String, String> values = ClientLauncher.parse(new String(Crypt32Util.cryptUnprotectData(
          Files.readAllBytes(store), Files.readAllBytes(certificate), WinCrypt.CRYPTPROTECT_UI_FORBIDDEN, null),
          StandardCharsets.UTF_8));
      return new Identity(values.get("token"), values.get("account"), values.get("display"));
    } catch (Exception unreadable) {
      return null;
    }
  }

  void save(Identity identity) throws IOException {
    String json = "{\"token\":" + ClientLauncher.quote(identity.token()) + ",\"account\":"
        + ClientLauncher.quote(identity.account()) + ",\"display\":" + ClientLauncher.quote(identity.display()) + "}";
    byte[] sealed = Crypt32Util.cryptProtectData(json.getBytes(StandardCharsets.UTF_8),
        Files.readAllBytes(certificate), WinCrypt.CRYPTPROTECT_UI_FORBIDDEN, null, null);
    Files.createDirectories(store.getParent());
    // Written beside the store, then moved over it, so a failed save leaves the old store whole.
    Path temporary = Files.createTempFile(store.getParent(), "remembered-signin", ".tmp");
    try {
      Files.write(temporary, sealed);
      Files.move(temporary, store, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } finally {
      Files.deleteIfExists(temporary);
    }
  }

  void clear() throws IOException {
    Files.deleteIfExists(store);
  }
}
