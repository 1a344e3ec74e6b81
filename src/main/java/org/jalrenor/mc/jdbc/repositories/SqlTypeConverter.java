package org.jalrenor.mc.jdbc.repositories;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.experimental.UtilityClass;

/**
 * Reads values that are stored encrypted, as ENC(base64 of a 12-byte IV and the AES-GCM cipher
 * text), with the installation's master key: the base64 AES key in the file that the system
 * property mc.master.key.file names.
 */
@UtilityClass
public class SqlTypeConverter {
    private static final String PREFIX = "ENC(";
    private static final String SUFFIX = ")";
    private static final int IV_LENGTH = 12;

    public static boolean isEncrypted(String value) {
        // Only the ENC( and ) markers are checked; the content is checked only when decrypting.
        return value != null && value.startsWith(PREFIX) && value.endsWith(SUFFIX);
    }

    public static String parseEncrypted(String value) {
        // The key file is read on every call, so a replaced key takes effect without a restart.
        String keyFile = System.getProperty("mc.master.key.file");
        if (keyFile == null) {
            throw new UnrecoverableRepositoryException("No master key: the system property mc.master.key.file is not set");
        }
        try {
            // trim drops surrounding whitespace such as a trailing newline in the key file.
            byte[] key = Base64.getDecoder().decode(Files.readString(Path.of(keyFile)).trim());
            // Strips the markers: for ENC(abc), of length 8, substring(4, 7) gives abc.
            byte[] stored = Base64.getDecoder().decode(value.substring(PREFIX.length(), value.length() - SUFFIX.length()));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is the first 12 bytes of the stored value; the tag is 128 bits.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, stored, 0, IV_LENGTH));
            // The bytes after the IV are the cipher text with the tag at its end. A wrong key or
            // altered bytes fail the tag check.
            byte[] plain = cipher.doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new UnrecoverableRepositoryException(e);
        }
    }
}
