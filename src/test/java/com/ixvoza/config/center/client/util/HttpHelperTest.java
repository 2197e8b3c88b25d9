/*
 * Checks HttpHelper.post against a JDK HttpServer on a free loopback port that echoes the
 * request's Content-Type and body. The fields must be sent form-urlencoded as UTF-8, in map order,
 * and the response body must come back as a string.
 */
package com.ixvoza.config.center.client.util;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class HttpHelperTest {

  @Test
  public void formPostSendsUtf8FieldsAndReturnsTheAnswer() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        // answers with the content type and the body it got
        String got = exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
            + IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
        // The length sent is the byte count, not the char count, since each Chinese character
        // takes three bytes in UTF-8.
        byte[] answer = got.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
      }
    });
    server.start();
    try {
      // A LinkedHashMap keeps insertion order, so the expected body is fixed.
      Map<String, String> params = new LinkedHashMap<String, String>();
      // The space becomes "+" and "&" becomes %26, and each Chinese character becomes three %XX
      // bytes.
      params.put("name", "配置 a&b");
      params.put("v", "1");

      String answer = HttpHelper.post("http://127.0.0.1:" + server.getAddress().getPort() + "/form", params);

      // The newline splits the echoed header from the echoed body.
      assertEquals("application/x-www-form-urlencoded; charset=UTF-8\nname=%E9%85%8D%E7%BD%AE+a%26b&v=1", answer);
    } finally {
      // In finally, with no delay, so the port is freed even when the assert fails.
      server.stop(0);
    }
  }
}
