/*
 * Checks that a line logged through LogUtil's logger ends up in cfg-client.log under the log
 * directory derived from LocalFileUtils.rootPath. rootPath is set here to a fresh temporary folder
 * for each test.
 */
package com.ixvoza.config.center.client.util;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogUtilTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void loggedLineReachesTheLogFile() throws Exception {
    LocalFileUtils.rootPath = tmp.getRoot().getPath();

    LogUtil.getLogger().info("cfg-client log line");

    File log = new File(LocalFileUtils.getLocalLogDirPath(), "cfg-client.log");
    // The file is read right after info returns, so the line must already be written by then.
    assertTrue(FileUtils.readFileToString(log, "UTF-8").contains("cfg-client log line"));
  }
}
