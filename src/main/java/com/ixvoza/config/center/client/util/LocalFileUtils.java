/*
 * Picks a writable root directory for the client's local files once, when the class loads, and
 * hands out data and log subdirectories beneath it, creating them on demand.
 */
package com.ixvoza.config.center.client.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class LocalFileUtils {

  public static String rootPath = "/data/www/data";
  
  static {
    // Tried in order: /data/www/data/config-client if that parent is writable, else
    // /data/www/logs/apps/config-client, else a relative config-client resolved against the
    // working directory.
    try {
      File path = new File(rootPath);
      if (path.exists() && path.canWrite()) {
        rootPath = rootPath+"/config-client";
        FileUtils.forceMkdir(new File(rootPath));
      } else {
        File dataPathAppLog = new File("/data/www/logs/apps");
        if(dataPathAppLog.exists() && dataPathAppLog.canWrite()) {
          rootPath = "/data/www/logs/apps/config-client";
          FileUtils.forceMkdir(new File(rootPath));
        }else {
          rootPath = "config-client";
          FileUtils.forceMkdir(new File(rootPath));
        }
      }
    } catch (IOException e) {
      // A failed directory creation is only printed, and rootPath keeps the value already chosen.
      System.out.println(e);
    }
  }

  /**
   * Reads rootPath at call time, creates the data subdirectory if absent, and throws IOException
   * if it cannot.
   */
  public static String getLocalSaveDirPath() throws IOException {
    File saveDir =
        new File(rootPath + System.getProperty("file.separator") + "data");
    FileUtils.forceMkdir(saveDir);

    return rootPath + System.getProperty("file.separator") + "data";
  }

  public static String getLocalLogDirPath() throws IOException {
    File logDir =
        new File(rootPath + System.getProperty("file.separator") + "log");
    FileUtils.forceMkdir(logDir);

    return rootPath + System.getProperty("file.separator") + "log";
  }

}
