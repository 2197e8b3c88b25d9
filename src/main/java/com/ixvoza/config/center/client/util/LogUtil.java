package com.ixvoza.config.center.client.util;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtil {

  private static final Logger logger;

  static {
    // All callers share this one logger named cfg-client.
    logger = LoggerFactory.getLogger("cfg-client");
    try {
      // Any exception from init is discarded so class loading never fails.
      init();
    } catch (Exception e) {
    }
  }

  private static void init() throws IOException {
  }

  public static Logger getLogger() {
    return logger;
  }
}
