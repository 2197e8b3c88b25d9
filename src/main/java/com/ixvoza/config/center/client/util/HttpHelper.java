/*
 * Sends HTTP GET and POST requests with Apache HttpClient and returns each response body as UTF-8
 * text. Every public method builds its own client through getHttpClient, executes one request,
 * reads the entity, then closes the response and afterwards the client, so no connection or client
 * state is shared between calls. The text POST and the GET log a non-200 status but still return
 * the body, and a response with no entity yields null.
 */
package com.ixvoza.config.center.client.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpHelper {
  private static final Logger logger = LoggerFactory.getLogger(HttpHelper.class);

  /**
   * Builds a fresh client for each request; the User-Agent reads "Apache-HttpClient/4.5 (Java/"
   * followed by the running JVM's java.version and ")". Only the connect timeout goes into the
   * default request config.
   */
  private static CloseableHttpClient getHttpClient() {
    HttpClientBuilder httpClientBuilder = HttpClients.custom();

    /* 设置User-Agent。 */
    String name = "Apache-HttpClient";
    String release = "4.5";
    String javaVersion = System.getProperty("java.version");
    String userAgent = String.format("%s/%s (Java/%s)", name, release, javaVersion);
    httpClientBuilder.setUserAgent(userAgent);

    /** 连接超时 3s **/
    httpClientBuilder
        .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(3000).build());

    return httpClientBuilder.build();
  }

  /**
   * Posts params as a UTF-8 URL-encoded form and returns the body whatever the status code; pairs
   * follow the map's key-set order.
   */
  public static String post(String uri, Map<String, String> params) throws Exception {
    CloseableHttpClient httpclient = getHttpClient();
    HttpPost httppost = new HttpPost(uri);
    List<NameValuePair> formparams = new ArrayList<NameValuePair>();

    // A null or empty map still sends the POST, with an empty form body.
    if (params != null && !params.isEmpty()) {
      for (String key : params.keySet()) {
        formparams.add(new BasicNameValuePair(key, params.get(key)));
      }
    }

    try {
      UrlEncodedFormEntity uefEntity = new UrlEncodedFormEntity(formparams, "UTF-8");
      httppost.setEntity(uefEntity);
      CloseableHttpResponse response = httpclient.execute(httppost);
      try {
        HttpEntity entity = response.getEntity();
        if (entity != null) {
          return EntityUtils.toString(entity, "UTF-8");
        }
      } finally {
        // Closing the response here, inside the client's try, releases it before the outer finally
        // closes the client.
        response.close();
      }
    } catch (Exception e) {
      throw e;
    } finally {
      try {
        httpclient.close();
      } catch (Exception e) {
        throw e;
      }
    }

    // Reached only when the response carries no entity.
    return null;
  }


  /**
   * Posts text as the raw UTF-8 request body.
   */
  public static String post(String uri, String text) throws Exception {
    CloseableHttpClient httpclient = getHttpClient();
    HttpPost httppost = new HttpPost(uri);

    try {

      StringEntity se = new StringEntity(text, "UTF-8");
      httppost.setEntity(se);

      CloseableHttpResponse response = httpclient.execute(httppost);
      try {
        // With no status line the call is treated as 200, so nothing is logged.
        int code = 200;
        if (null != response.getStatusLine()) {
          code = response.getStatusLine().getStatusCode();
        }
        if (200 != code) {
          logger.warn("post uri:{},code:{}", uri, code);
        }
        HttpEntity entity = response.getEntity();
        if (entity != null) {
          String r = EntityUtils.toString(entity, "UTF-8");
          // For example, a 500 reply with body "err" logs two warnings and still returns "err" to
          // the caller.
          if (200 != code) {
            logger.warn("resp:{}", r);
          }
          return r;
        }
      } finally {
        response.close();
      }
    } catch (Exception e) {
      throw e;
    } finally {
      try {
        httpclient.close();
      } catch (Exception e) {
        throw e;
      }
    }

    return null;
  }


  /**
   * Follows the same flow as the text POST: a non-200 status is logged with the URL and the body,
   * and the body is returned.
   */
  public static String get(String url) throws Exception {

    CloseableHttpClient httpclient = getHttpClient();

    try {
      HttpGet httpget = new HttpGet(url);
      CloseableHttpResponse response = httpclient.execute(httpget);
      try {
        HttpEntity entity = response.getEntity();

        int code = 200;
        if (null != response.getStatusLine()) {
          code = response.getStatusLine().getStatusCode();
        }
        if (200 != code) {
          logger.warn("get uri:{},code:{}", url, code);
        }

        if (entity != null) {
          String r = EntityUtils.toString(entity, "UTF-8");
          if (200 != code) {
            logger.warn("resp:{}", r);
          }
          return r;
        }
      } finally {
        response.close();
      }
    } catch (Exception e) {
      throw e;
    } finally {
      try {
        httpclient.close();
      } catch (IOException e) {
        throw e;
      }
    }

    return null;
  }


}
