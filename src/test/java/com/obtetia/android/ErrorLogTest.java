/*
 * Checks that App.makeLog writes nothing before storage permission is granted. Once it is granted,
 * each call appends its entry to the log folder's files, keeping earlier entries and naming the
 * calling class and test method.
 */
package com.obtetia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obtetia.android.util._Path;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** App.makeLog appends its entries to the log folder only with storage permission. */
public class ErrorLogTest extends AppTestBase {

    /**
     * Concatenates every file in the log folder, read as UTF-8; a missing folder makes listFiles
     * return null, which yields an empty string.
     */
    private static String logText() throws Exception {
        StringBuilder sb = new StringBuilder();
        File[] files = new File(new _Path().getPathILog()).listFiles();
        if (files != null)
            for (File f : files) sb.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        return sb.toString();
    }

    @Test
    public void makeLogAppendsEntriesOnlyWithStoragePermission() throws Exception {
        App.makeLog(new IllegalStateException("sem permissao"), "ErrorLogTest", "negado", "");
        // Without permission, the folder holds no text at all.
        assertEquals("", logText());

        grantPermissions();
        App.makeLog(new IllegalStateException("primeira falha"), "ErrorLogTest", "primeiro", "");
        App.makeLog(new IllegalStateException("segunda falha"), "ErrorLogTest", "segundo", "");
        String log = logText();
        assertTrue(log.contains("Origem: ErrorLogTest -> primeiro"));
        assertTrue(log.contains("e.getMessage(): primeira falha"));
        assertTrue(log.contains("Origem: ErrorLogTest -> segundo"));
        // The entry names the caller's class and method, which here are this test class and this
        // test.
        assertTrue(log.contains(ErrorLogTest.class.getName() + " | makeLogAppendsEntriesOnlyWithStoragePermission"));
        assertFalse(log.contains("sem permissao"));
    }
}
