/*
 * Tests ConfigLocalSave in a temporary root. save must keep every key of an app and let a later
 * save replace one key's value and timestamp. snapshot must refuse an empty list and write one
 * encrypted line per item into a file named after the appid.
 */
package com.ixvoza.config.center.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvoza.config.center.client.domain.CfgVO;
import com.ixvoza.config.center.client.util.LocalFileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigLocalSaveTest {

    @ClassRule
    public static TemporaryFolder tmp    = new TemporaryFolder();

    private static final String   APPKEY = "k3y-1001";

    private final ConfigLocalSave save   = ConfigLocalSave.getInstance();

    @BeforeClass
    public static void useTemporaryRoot() {
        // Runs before any test creates the instance, so every file the singleton writes lands in
        // the temporary folder.
        LocalFileUtils.rootPath = tmp.getRoot().getPath();
    }

    @Test
    public void saveKeepsEveryKeyOfTheApp() {
        // Each test uses its own appid so the two tests never share a file, whatever order JUnit
        // runs them in.
        assertTrue(save.save(1, APPKEY, "a", "va", 1L));
        assertTrue(save.save(1, APPKEY, "b", "vb", 2L));
        assertTrue(save.save(1, APPKEY, "a", "va2", 3L));

        assertEquals("va2", save.get(1, APPKEY, "a").get("value"));
        // The long 3L comes back as the string "3".
        assertEquals("3", save.get(1, APPKEY, "a").get("timestamp"));
        assertEquals("vb", save.get(1, APPKEY, "b").get("value"));
    }

    @Test
    public void snapshotWritesEncryptedEntries() throws Exception {
        // An empty list gives false.
        assertFalse(save.snapshot(2, APPKEY, Collections.<CfgVO> emptyList()));
        assertTrue(save.snapshot(2, APPKEY, Arrays.asList(new CfgVO("x", "secret-x", "5"), new CfgVO("y", "secret-y", "6"))));

        assertEquals("secret-x", save.get(2, APPKEY, "x").get("value"));
        assertEquals("6", save.get(2, APPKEY, "y").get("timestamp"));
        String text = FileUtils.readFileToString(new File(LocalFileUtils.getLocalSaveDirPath(), "2"), "UTF-8");
        // Two items give two lines.
        assertEquals(2, text.trim().split("\n").length);
        // Checks that no plain value appears, only encrypted entries.
        assertFalse(text.contains("secret"));
    }
}
