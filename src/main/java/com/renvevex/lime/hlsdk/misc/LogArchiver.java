package com.renvevex.lime.hlsdk.misc;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;

import timber.log.Timber;

/**
 * Utility for creating log archives.
 */
public class LogArchiver {

    private static final String SLASH = "/";
    private static final String DOT = ".";

    /**
     * Builds a gzip-compressed tar of every file under the log directory whose name matches the
     * prefix and suffix. It is written to the app files directory as prefix.archive, overwriting
     * any earlier archive at that path. Write errors are logged and rethrown.
     */
    private static URI createLogArchive(Context context) throws IOException {
        String logDirectoryName = PropertyReader.getProperty("logging.directory", context);
        String logPrefix = PropertyReader.getProperty("logging.prefix", context);
        String logSuffix = PropertyReader.getProperty("logging.suffix", context);
        String logArchiveExtension = PropertyReader.getProperty("logging.archive", context);

        File appFilesDir = context.getFilesDir();
        File logDirectory = new File(appFilesDir + SLASH + logDirectoryName);
        // The archive sits beside the log directory rather than inside it, so the listing below
        // never picks up the archive itself.
        File logArchive = new File(appFilesDir + SLASH + logPrefix + DOT + logArchiveExtension);

        FileOutputStream fileOutputStream = null;
        GzipCompressorOutputStream gzipCompressorOutputStream = null;
        BufferedOutputStream bufferedOutputStream = null;

        TarArchiveOutputStream tarArchiveOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(logArchive);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            gzipCompressorOutputStream = new GzipCompressorOutputStream(bufferedOutputStream);
            tarArchiveOutputStream = new TarArchiveOutputStream(gzipCompressorOutputStream);
            // POSIX big-number mode stores entries past the classic tar size field's limit of 8
            // GiB minus one byte instead of failing. GNU long-file mode stores names longer than
            // 100 characters instead of throwing.
            tarArchiveOutputStream.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
            tarArchiveOutputStream.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);

            // The pattern is built from raw property values, so regex characters in them act as
            // pattern syntax. The directory filter makes the listing recurse into all
            // subdirectories. Example: prefix "app" and suffix "log" match "app-1.log.gz".
            List<File> logFiles = new ArrayList<>(FileUtils.listFiles(
                    logDirectory,
                    new RegexFileFilter("^" + logPrefix + "(.*?)" + logSuffix + "(.*?)"), // match any log files
                    DirectoryFileFilter.DIRECTORY));

            for (int i = 0; i < logFiles.size(); i++) {
                File logFile = logFiles.get(i);
                Timber.d("found log `" + logFile.getAbsolutePath() + "' (size=" +
                        FileUtils.byteCountToDisplaySize(logFile.length()) + ")");

                // get a relative path by removing app files dir from absolute path
                URI relativeLogFilePathUri = appFilesDir.toURI().relativize(
                        new File(logFile.getAbsolutePath()).toURI());

                // initialize entry
                TarArchiveEntry entry = new TarArchiveEntry(logFile, relativeLogFilePathUri.getPath());
                byte[] logBytes;
                try (FileInputStream logInputStream = new FileInputStream(logFile)) {
                    // Each log file is read fully into memory before being written.
                    logBytes = IOUtils.toByteArray(logInputStream);
                }
                // The header records this size, and exactly this many bytes must be written before
                // closeArchiveEntry.
                entry.setSize(logBytes.length);

                // write out entry metadata
                tarArchiveOutputStream.putArchiveEntry(entry);

                // write out entry contents
                tarArchiveOutputStream.write(logBytes);
                tarArchiveOutputStream.closeArchiveEntry();
            }
            // Finishing the tar and the gzip trailer here lets their write errors reach the catch.
            tarArchiveOutputStream.close();
        } catch (IOException e) {
            Timber.e(e, "exception while creating log archive");
            throw e;
        } finally {
            IOUtils.closeQuietly(tarArchiveOutputStream);
            IOUtils.closeQuietly(fileOutputStream);
            IOUtils.closeQuietly(bufferedOutputStream);
            IOUtils.closeQuietly(gzipCompressorOutputStream);
        }

        return logArchive.toURI(); // path is returned only when the archive was written
    }

    /**
     * Returns the bytes from an archive combining snapshots of the log files. The log archive is an
     * intermediate file that is deleted when the bytes are returned.
     *
     * @param context the intent context of the application
     * @return the raw bytes of the compressed archive
     * @throws IOException thrown if there is an error while creating the archive
     */
    public static byte[] archiveLogs(Context context) throws IOException {
        URI logArchiveUri = createLogArchive(context);
        File logArchive = new File(logArchiveUri);

        // An IOException here comes from reading the archive back; createLogArchive rethrows its
        // own failures.
        byte[] logArchiveBytes = FileUtils.readFileToByteArray(logArchive);

        // avoid accumulating these archive files
        if (!logArchive.delete()) {
            // A leftover file is overwritten by the next archive, since the path never changes.
            Timber.w("failed to delete log archive");
        }

        return logArchiveBytes;
    }
}
