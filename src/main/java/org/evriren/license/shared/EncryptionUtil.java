/*
 * Hashes a string into lowercase hex with SHA3-256; the offline test uses it to build a licence's
 * cluster id hash.
 */
package org.evriren.license.shared;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class EncryptionUtil {

    private EncryptionUtil() {
    }

    /**
     * SHA3-256 of the string's UTF-8 bytes, as lowercase hex.
     */
    public static String getSha3Hash(String data) {
        try {
            // A new digest on each call, because a MessageDigest instance keeps state and must not
            // be shared between threads.
            MessageDigest digest = MessageDigest.getInstance("SHA3-256");
            return HexFormat.of().formatHex(digest.digest(data.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // SHA3-256 has been a standard algorithm since Java 9, so this is reached only on a
            // runtime that lacks it.
            throw new IllegalStateException(e);
        }
    }

}
