/*
 * Saves an identity into a store under folders that don't exist yet, then expects it to load back
 * equal with its certificate, and null with another certificate or after clear().
 */
package resilient.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RememberedLoginTest {
  private static final Path CERTIFICATE = Path.of("src/main/assets/host.cer");

  @Test
  void storeOpensOnlyForItsCertificateUntilCleared(@TempDir Path folder) throws Exception {
    Path store = folder.resolve("new/folder/remembered-signin.bin");
    // A 43-character token like the server's, and quotes in the display name, so escaping is
    // exercised.
    RememberedLogin.Identity identity = new RememberedLogin.Identity("A".repeat(43), "ember_vale", "Ember \"Vale\"");
    new RememberedLogin(store, CERTIFICATE).save(identity);
    assertEquals(identity, new RememberedLogin(store, CERTIFICATE).load());
    assertNull(new RememberedLogin(store, Path.of("src/test/resources/other.cer")).load());
    new RememberedLogin(store, CERTIFICATE).clear();
    assertNull(new RememberedLogin(store, CERTIFICATE).load());
  }
}
