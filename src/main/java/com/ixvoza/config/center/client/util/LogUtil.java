/*
 * Exposes one slf4j logger named cfg-client and, on class load, also sends its records to
 * cfg-client.log in the client's log directory.
 */
package com.ixvoza.config.center.client.util;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.SimpleFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtil {

  private static final Logger logger;

  static {
    logger = LoggerFactory.getLogger("cfg-client");
    try {
      // Any failure here, such as an uncreatable log directory, is swallowed; the logger still
      // works, just without the file.
      init();
    } catch (Exception e) {
    }
  }

  private static void init() throws IOException {
    // Through slf4j-jdk14, cfg-client is a java.util.logging logger: also write it to a file.
    FileHandler handler = new FileHandler(LocalFileUtils.getLocalLogDirPath() + "/cfg-client.log", true);
    handler.setFormatter(new SimpleFormatter());
    java.util.logging.Logger.getLogger("cfg-client").addHandler(handler);
  }

  public static Logger getLogger() {
    return logger;
  }
}
