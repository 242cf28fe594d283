/*
 * Installs a downloaded script bundle. unzipBundle checks the SHA-256 of ow.zip in the bundle
 * directory against the expected hex checksum. It then extracts every entry into that directory
 * through unzipEntry, stores the version and deletes the archive. Failures surface as
 * PrivonorSecurityException: code 808 when the digest algorithm is missing, 803 on a checksum
 * mismatch and 809 on an I/O error during extraction.
 */
package io.privonor.sdk;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class JSBundleUnzipper {

    public static void unzipBundle(Context context, String checkSum, int version) {
        Context appContext = context.getApplicationContext();

        String bundleDirectory;
        try {
            // The canonical form lets unzipEntry compare entry paths by prefix. If it can't be
            // obtained, the method logs and returns without touching any file.
            bundleDirectory = new File(SdkUtils.JSBundle.getDirectory(appContext)).getCanonicalPath();
        } catch (IOException e) {
            PrivonorLogger.error("PrivonorBackend", "Could not get canonical path of Util.JSBundle.getDirectory(context)", e);

            return;
        }
        final File bundleArchive = new File(bundleDirectory, "ow.zip");

        byte[] digest;
        try {
            digest = HashUtils.digestFile(bundleArchive, "SHA-256");
        } catch (NoSuchAlgorithmException e) {
            PrivonorLogger.error("PrivonorBackend", "Could not calculate checksum");
            throw new PrivonorSecurityException(808, e);
        }
        // Compared with String.equals, so the expected checksum must use the same letter case as
        // HashUtils.toHex output; nothing is extracted on a mismatch.
        if (!HashUtils.toHex(digest).equals(checkSum)) {
            PrivonorLogger.error("PrivonorBackend", "Checksums do not match: expected " + checkSum + ", but got " + HashUtils.toHex(digest));
            throw new PrivonorSecurityException(803, "checksums do not match");
        }

        // One 1024-byte buffer is reused for every entry.
        final byte[] buffer = new byte[1024];

        ZipInputStream zis = null;
        try {
            PrivonorLogger.debug("PrivonorBackend", "Attempting to unzip the bundle now to " + bundleDirectory);

            zis = new ZipInputStream(new FileInputStream(bundleArchive));

            ZipEntry zipEntry;
            while ((zipEntry = zis.getNextEntry()) != null) {
                PrivonorLogger.debug("PrivonorBackend", "Unzipping entry " + zipEntry);
                unzipEntry(bundleDirectory, buffer, zis, zipEntry);
            }

            // The version is stored under "n" only after all entries were processed. An I/O
            // failure leaves the stored version unchanged and the archive in place.
            new SharedPreferencesProvider.PrefEditor().putInt("n", version)
                    .apply(appContext);

            PrivonorLogger.debug("PrivonorBackend", "unzipBundle: cleanup/file deletion done?: " + bundleArchive.delete());

            PrivonorLogger.debug("PrivonorBackend", "Successfully unzipped the bundle");
        } catch (IOException e) {
            throw new PrivonorSecurityException(809, e);
        } finally {
            SdkUtils.closeQuietly(zis);
        }
    }

    /**
     * Writes one entry below bundleDirectory, overwriting a file with the same name. Entries whose
     * canonical path lies outside it, such as "../x", are skipped, and so are entries whose path
     * lookup throws a SecurityException.
     */
    public static void unzipEntry(String bundleDirectory, byte[] buffer, ZipInputStream zis, ZipEntry zipEntry) throws IOException {
        File newFile = new File(bundleDirectory, zipEntry.getName());
        FileOutputStream fos = null;
        try {
            String newFileCanonicalPath = newFile.getCanonicalPath();
            // Entries must resolve to a path below the bundle directory
            if (!newFileCanonicalPath.startsWith(bundleDirectory + File.separator)) {
                PrivonorLogger.debug("PrivonorBackend", "Zip entry " + zipEntry + " would not be extracted inside the bundle directory, thus skipping it (bundleDirectory = " + bundleDirectory + ", canonicalPath = " + newFileCanonicalPath + ").");
                return;
            }

            // mkdir creates a single level. A file whose parent was not created by an earlier
            // entry makes FileOutputStream throw, which unzipBundle reports as 809.
            if (zipEntry.isDirectory()) {
                PrivonorLogger.debug("PrivonorBackend", "Creating directory " + newFile);
                PrivonorLogger.debug("PrivonorBackend", "unzipBundle: is directory created: " + newFile.mkdir());
                return;
            }

            PrivonorLogger.debug("PrivonorBackend", "Recreating file " + newFile);
            boolean isDeleted = newFile.delete();
            boolean isCreated = newFile.createNewFile();
            PrivonorLogger.debug("PrivonorBackend", "unzipBundle: file deleted: " + isDeleted);
            PrivonorLogger.debug("PrivonorBackend", "unzipBundle: file created: " + isCreated);
            fos = new FileOutputStream(newFile);

            int n;
            // read returns -1 at the end of the current entry, not of the whole archive.
            while ((n = zis.read(buffer)) != -1) {
                fos.write(buffer, 0, n);
            }

            PrivonorLogger.debug("PrivonorBackend", "Unzipped entry " + zipEntry);
        } catch (SecurityException e) {
            PrivonorLogger.warnWithThrowable("PrivonorBackend", "Could not get canonical path for " + newFile + " (bundleDirectory = " + bundleDirectory + ", zipEntry.getName() = " + zipEntry.getName() + ")", e);
        } finally {
            // Closes the current entry on every path, skips included.
            zis.closeEntry();
            SdkUtils.closeQuietly(fos);
        }
    }

}
