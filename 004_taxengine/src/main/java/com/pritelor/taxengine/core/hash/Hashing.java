/*
 * Streams a file through SHA-256 in 8 KB chunks and returns the digest as lowercase hex, so large
 * files are never held in memory.
 */
package com.pritelor.taxengine.core.hash;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** SHA-256 of a file as lowercase hex. */
public final class Hashing {
    private Hashing() {}

    public static String sha256(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) digest.update(buffer, 0, read);
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException ex) {
            // Every Java SE platform must provide SHA-256, so this exception is only wrapped,
            // never expected.
            throw new IllegalStateException(ex);
        }
    }
}
