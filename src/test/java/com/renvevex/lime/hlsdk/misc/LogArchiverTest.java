/*
 * Checks that LogArchiver packs only the SDK's hlsdk log files, rotated ones included, into a
 * gzipped tar. Entry names are relative to the app's files directory, and no archive file is left
 * behind there. entries unpacks such bytes here and also in DiagnosticsTest.
 */
package com.renvevex.lime.hlsdk.misc;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** C8: the logs the server asks for are the SDK's log files, archived as named in its settings. */
@RunWith(RobolectricTestRunner.class)
public class LogArchiverTest {

    /** The files in a log archive: each one's name and its text. */
    public static Map<String, String> entries(byte[] archive) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(new ByteArrayInputStream(archive)))) {
            for (TarArchiveEntry entry; (entry = tar.getNextEntry()) != null; ) {
                // readAllBytes on the tar stream returns only the current entry's data. A repeated
                // entry name keeps the text of its last occurrence.
                entries.put(entry.getName(), new String(tar.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    @Test
    public void archivesTheLogFilesNamedBySettingsAndNothingElse() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The subfolder shows that nested paths are kept; mkdirs also creates logs itself, which
        // the next lines write into.
        File logs = new File(context.getFilesDir(), "logs/old");
        logs.mkdirs();
        Files.write(new File(logs.getParentFile(), "hlsdk-1.log").toPath(), "first".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(logs, "hlsdk-2.log.1").toPath(), "second".getBytes(StandardCharsets.UTF_8));
        // other.txt lacks the log naming, so the expected map leaves it out.
        Files.write(new File(logs.getParentFile(), "other.txt").toPath(), "not a log".getBytes(StandardCharsets.UTF_8));

        byte[] archive = LogArchiver.archiveLogs(context);

        assertEquals(Map.of("logs/hlsdk-1.log", "first", "logs/old/hlsdk-2.log.1", "second"), entries(archive));
        // After archiving, no .tar.gz may remain in the files directory.
        assertEquals(0, context.getFilesDir().list((dir, name) -> name.endsWith(".tar.gz")).length);
    }
}
