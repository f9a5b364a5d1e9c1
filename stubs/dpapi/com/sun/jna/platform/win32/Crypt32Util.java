/*
 * Stand-in for Windows DPAPI (jna-platform's Crypt32Util) where Windows is not: only the two
 * members that RememberedLogin calls. The build compiles it ahead of jna-platform on every OS but
 * Windows. Data is sealed with AES-GCM under a random key kept for the user in the home folder,
 * with the entropy bound in, so a wrong entropy, another user's key or changed bytes fail as DPAPI
 * would. The flags, description and prompt are not used.
 */
package com.sun.jna.platform.win32;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class Crypt32Util {
  private static final Path KEY = Path.of(System.getProperty("user.home"), ".dpapi-stand-in.key");
  private static final int NONCE = 12;

  public static byte[] cryptProtectData(byte[] data, byte[] entropy, int flags, String description,
      WinCrypt.CRYPTPROTECT_PROMPTSTRUCT prompt) {
    byte[] nonce = new byte[NONCE];
    new SecureRandom().nextBytes(nonce);
    byte[] sealed = crypt(Cipher.ENCRYPT_MODE, nonce, entropy, data, 0, data.length);
    byte[] blob = Arrays.copyOf(nonce, NONCE + sealed.length);
    System.arraycopy(sealed, 0, blob, NONCE, sealed.length);
    return blob;
  }

  public static byte[] cryptUnprotectData(byte[] data, byte[] entropy, int flags,
      WinCrypt.CRYPTPROTECT_PROMPTSTRUCT prompt) {
    return crypt(Cipher.DECRYPT_MODE, Arrays.copyOf(data, NONCE), entropy, data, NONCE, data.length - NONCE);
  }

  private static byte[] crypt(int mode, byte[] nonce, byte[] entropy, byte[] data, int offset, int length) {
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(mode, new SecretKeySpec(key(), "AES"), new GCMParameterSpec(128, nonce));
      if (entropy != null) cipher.updateAAD(entropy);
      return cipher.doFinal(data, offset, length);
    } catch (GeneralSecurityException | IOException failure) {
      throw new IllegalStateException("DPAPI stand-in: the data could not be sealed or opened.", failure);
    }
  }

  /** The user's key, made on first use and readable by its owner alone. */
  private static synchronized byte[] key() throws IOException {
    if (!Files.exists(KEY)) {
      byte[] key = new byte[32];
      new SecureRandom().nextBytes(key);
      Files.write(Files.createFile(KEY, PosixFilePermissions.asFileAttribute(
          PosixFilePermissions.fromString("rw-------"))), key);
    }
    return Files.readAllBytes(KEY);
  }
}
