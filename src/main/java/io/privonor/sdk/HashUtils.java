/*
 * Hex-encodes byte arrays. Also computes the digest of a file's contents with a named
 * MessageDigest algorithm, reading the file in 8 KB blocks.
 */
package io.privonor.sdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtils {

    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff turns a negative byte into the range 0 to 255; for example, byte
            // -1 becomes 255, shown as "ff".
            final int result = b & 0xff;
            final String segment = Integer.toHexString(result);
            // Values under 16 give one digit, for example 10 gives "a", so a 0 is prefixed to keep
            // two characters per byte.
            if (segment.length() == 1)
                builder.append('0'); /* insert zero suppressed by toHexString */
            builder.append(segment);
        }

        return builder.toString();
    }

    public static byte[] digestFile(final File file,
                             final String digestAlgorithm) throws NoSuchAlgorithmException {

        // A missing file or a directory yields an empty array, not an exception.
        if (!file.exists() || file.isDirectory()) {
            return new byte[0];
        }

        final MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);

        InputStream is = null;
        try {
            is = new FileInputStream(file);
            final byte[] buffer = new byte[8192];
            int read = 0;

            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            return digest.digest();
        } catch (IOException e) {
            PrivonorLogger.logException("Privonor", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    PrivonorLogger.logException("Privonor", e);
                }
            }
        }

        // Reached only after an IOException, so callers get null for a read failure, unlike the
        // empty array for a missing file.
        return null;
    }
}
