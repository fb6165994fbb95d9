/*
 * Holds IAM credentials, the XDM endpoint and a shared HttpClient, and hands out an IAM token
 * cached in memory. getToken checks the configuration, then reuses the cached TokenWrapper until
 * its expiry passes; otherwise it calls cacheToken. cacheToken POSTs a password-method JSON body
 * to iamEndpoint plus "/v3/auth/tokens" and parses the reply with TokenWrapperResponseHandler. The
 * token value comes from the X-Subject-Token header and the expiry from token.expires_at in the
 * body. Instances come from the hand-written builder, which can also preset a token.
 */
package com.huawei.it.rdm.file.sdk.xdm;

import com.alibaba.fastjson.JSONPath;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.util.Asserts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XdmRequestClient {

  private static final Logger log = LoggerFactory.getLogger(XdmRequestClient.class);

  private HttpClient httpClient;

  private String iamEndpoint;
  private String iamDomainName;
  private String iamUsername;
  private String iamPassword;

  private String xdmEndpoint;

  private String regionName;

  /**
   * Null until the first successful fetch, unless the builder supplied one.
   */
  private TokenWrapper token;

  public String getToken() throws IOException {
    this.checkConfig();
    // Compared with the current UTC time because expires_at is parsed from a value ending in Z.
    // The token is reused right up to its expiry instant.
    if (this.token == null || this.token.expiresTime.isBefore(LocalDateTime.now(ZoneOffset.UTC))) {
      // If fetching fails, the error is logged and thrown to the caller.
      this.cacheToken();
    }
    return this.token.token;
  }

  private void checkConfig() {
    Asserts.check(iamDomainName != null && iamUsername != null && iamPassword != null, "iam config is null");
    Asserts.check(xdmEndpoint != null, "xdm endpoint is null");
    Asserts.check(regionName != null, "regionName is null");
    Asserts.check(httpClient != null, "httpClient is null");
  }

  private synchronized void cacheToken() throws IOException {
    try {
      HttpPost request = new HttpPost(iamEndpoint + "/v3/auth/tokens");
      request.setHeader("Content-Type", "application/json");

      BasicHttpEntity entity = new BasicHttpEntity();
      byte[] bytes = this.authBody().getBytes(StandardCharsets.UTF_8);
      entity.setContent(new ByteArrayInputStream(bytes));
      request.setEntity(entity);
      // The field is replaced only when the handler returns. On any IOException the previous
      // token, if any, stays cached.
      this.token = httpClient.execute(request, new TokenWrapperResponseHandler());
    } catch (IOException e) {
      log.error("get token failed", e);
      throw e;
    }
  }

  /**
   * Builds the identity request: password method, user within the named domain, scoped to a
   * project whose name is regionName. checkConfig has already ensured that all four values are
   * non-null before this runs.
   */
  private String authBody() {
    String template = "{\"auth\": "
        + "{\"identity\": "
        + "{\"methods\": [\"password\"], "
        + "\"password\": {\"user\": {\"domain\": {\"name\": \"%s\"}, "
        + "\"name\": \"%s\", "
        + "\"password\": \"%s\"}}}, "
        + "\"scope\": {\"project\": {\"name\": \"%s\"}}"
        + "}}\n";
    return String.format(Locale.ROOT, template,
        escapeJson(iamDomainName),
        escapeJson(iamUsername),
        escapeJson(iamPassword),
        escapeJson(regionName)
    );
  }

  // escapes backslashes and quotes so the value stays inside its JSON string
  private static String escapeJson(String value) {
    if (value == null) {
      return null;
    }
    // Backslashes must be doubled before quotes are escaped. For a"b this order gives a\"b; the
    // reverse order would give a\\"b, whose quote would close the JSON string.
    return value.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  /**
   * Package-private; the builder's build method is the intended way in, and it passes every field
   * unchecked.
   */
  XdmRequestClient(HttpClient httpClient, String iamEndpoint, String iamDomainName, String iamUsername, String iamPassword, String xdmEndpoint, String regionName, TokenWrapper token) {
    this.httpClient = httpClient;
    this.iamEndpoint = iamEndpoint;
    this.iamDomainName = iamDomainName;
    this.iamUsername = iamUsername;
    this.iamPassword = iamPassword;
    this.xdmEndpoint = xdmEndpoint;
    this.regionName = regionName;
    this.token = token;
  }

  public static XdmRequestClientBuilder builder() {
    return new XdmRequestClientBuilder();
  }

  public HttpClient getHttpClient() {
    return httpClient;
  }

  public String getXdmEndpoint() {
    return xdmEndpoint;
  }

  /**
   * Each setter stores its value and returns the same builder. Nothing is validated until getToken
   * calls checkConfig.
   */
  public static class XdmRequestClientBuilder {
    private HttpClient httpClient;
    private String iamEndpoint;
    private String iamDomainName;
    private String iamUsername;
    private String iamPassword;
    private String xdmEndpoint;
    private String regionName;
    private XdmRequestClient.TokenWrapper token;

    XdmRequestClientBuilder() {
    }

    public XdmRequestClient.XdmRequestClientBuilder httpClient(HttpClient httpClient) {
      this.httpClient = httpClient;
      return this;
    }

    public XdmRequestClient.XdmRequestClientBuilder iamEndpoint(String iamEndpoint) {
      this.iamEndpoint = iamEndpoint;
      return this;
    }

    public XdmRequestClient.XdmRequestClientBuilder iamDomainName(String iamDomainName) {
      this.iamDomainName = iamDomainName;
      return this;
    }

    public XdmRequestClient.XdmRequestClientBuilder iamUsername(String iamUsername) {
      this.iamUsername = iamUsername;
      return this;
    }

    public XdmRequestClient.XdmRequestClientBuilder iamPassword(String iamPassword) {
      this.iamPassword = iamPassword;
      return this;
    }

    public XdmRequestClient.XdmRequestClientBuilder xdmEndpoint(String xdmEndpoint) {
      this.xdmEndpoint = xdmEndpoint;
      return this;
    }

    public XdmRequestClient.XdmRequestClientBuilder regionName(String regionName) {
      this.regionName = regionName;
      return this;
    }

    public XdmRequestClient.XdmRequestClientBuilder token(XdmRequestClient.TokenWrapper token) {
      this.token = token;
      return this;
    }

    public XdmRequestClient build() {
      return new XdmRequestClient(httpClient, iamEndpoint, iamDomainName, iamUsername, iamPassword, xdmEndpoint, regionName, token);
    }

    @Override
    public String toString() {
      return "XdmRequestClient.XdmRequestClientBuilder(httpClient=" + this.httpClient + ", iamEndpoint=" + this.iamEndpoint + ", iamDomainName=" + this.iamDomainName + ", iamUsername=" + this.iamUsername + ", iamPassword=" + this.iamPassword + ", xdmEndpoint=" + this.xdmEndpoint + ", regionName=" + this.regionName + ", token=" + this.token + ")";
    }
  }

  private static class TokenWrapperResponseHandler implements ResponseHandler<TokenWrapper> {

    @Override
    public TokenWrapper handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
      // Any status below 400 is accepted; 400 and above become an IOException carrying the status
      // line.
      if (response.getStatusLine().getStatusCode() >= 400) {
        throw new IOException(response.getStatusLine().toString());
      }
      // A reply without this header fails here with NullPointerException.
      String value = response.getFirstHeader("X-Subject-Token").getValue();
      try (InputStream content = response.getEntity().getContent()) {
        String json = new String(IOUtils.toByteArray(content), StandardCharsets.UTF_8);
        String timeStr = JSONPath.read(json, "$.token.expires_at", String.class);
        // The pattern needs exactly six fractional-second digits and a literal Z, or parsing
        // throws DateTimeParseException. The Z is matched as text, so the result is a UTC
        // wall-clock time with no zone attached.
        LocalDateTime time = LocalDateTime.parse(timeStr, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'", Locale.ROOT));
        return new TokenWrapper(value, time);
      }
    }
  }

  /**
   * Immutable pair of token text and expiry; the enclosing client reads both fields directly.
   */
  static class TokenWrapper {

    private final String token;
    private final LocalDateTime expiresTime;

    TokenWrapper(String token, LocalDateTime expiresTime) {
      this.token = token;
      this.expiresTime = expiresTime;
    }
  }

}
