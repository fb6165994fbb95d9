/*
 * Describes a file held by an XDM service, located by an XdmFileIdentifier and reached through an
 * XdmRequestClient that supplies the HTTP client, the endpoint and the auth token. Each public
 * operation first runs checkParam, then sends a GET carrying the X-Auth-Token and tenantid
 * headers. Metadata comes from the info endpoint as JSON that handleResponse parses. Content comes
 * from the download endpoint, with the identifier's fields as query parameters and optionally a
 * byte Range. The superclass gets a null URL, because every request here is built from the
 * client's endpoint instead.
 */
package com.huawei.it.rdm.file.sdk.xdm;

import com.alibaba.fastjson.JSONPath;
import com.huawei.it.rdm.file.sdk.http.HttpFileDescriptor;
import com.huawei.it.rdm.file.sdk.http.URLMetaData;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.validation.constraints.NotNull;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.util.Asserts;

/**
 * xdm
 */
public class XdmFileDescriptor extends HttpFileDescriptor {

  private static final String X_AUTH_TOKEN = "X-Auth-Token";
  private static final String TENANTID = "tenantid";
  /**
   * With file id "42" this formats to "<endpoint>/rdm/basic/api/file/42/info".
   */
  private static final String INFO_URL = "%s/rdm/basic/api/file/%s/info";
  private static final String DOWNLOAD_URL = "%s/rdm/basic/api/file/downloadFile";

  private final XdmRequestClient client;
  private final XdmFileIdentifier identifier;

  /**
   * client.getHttpClient() runs in the super call, so a null client fails with
   * NullPointerException before any field is set.
   */
  public XdmFileDescriptor(@NotNull XdmFileIdentifier identifier, @NotNull XdmRequestClient client) {
    super(null, client.getHttpClient());
    this.identifier = identifier;
    this.client = client;
  }

  @Override
  public InputStream getInputStream() throws IOException {
    // Must run before the headers are built: it turns a null tenant id into -1, so the tenantid
    // header reads "-1" rather than "null".
    this.checkParam();
    HttpGet request = this.prepareGetRequest();
    request.addHeader(X_AUTH_TOKEN, client.getToken());
    request.addHeader(TENANTID, String.valueOf(identifier.getTenantId()));
    // Anything but 200 is refused; the caller must close the stream to free the connection.
    return content(client.getHttpClient().execute(request), HttpStatus.SC_OK);
  }

  @Override
  public InputStream rangeInputStream(long rangeStart, long rangeEnd) throws IOException {
    this.checkParam();
    // Range ends are inclusive. For a 100-byte file "0-99" passes and "0-100" fails, and "5-5" is
    // also rejected because the start must be strictly less than the end. Each failed check throws
    // IllegalStateException.
    Asserts.check(rangeStart < rangeEnd, "range not invalid");
    Asserts.check(rangeStart >= 0 , "range not invalid");
    Asserts.check(rangeEnd < this.getFileSize(), "range not invalid");
    HttpGet request = this.prepareGetRequest();
    request.addHeader(X_AUTH_TOKEN, client.getToken());
    request.addHeader(TENANTID, String.valueOf(identifier.getTenantId()));
    request.addHeader(HttpHeaders.RANGE, "bytes=" + rangeStart + "-" + rangeEnd);
    return content(client.getHttpClient().execute(request), HttpStatus.SC_PARTIAL_CONTENT);
  }

  @Override
  protected URLMetaData fetchMetaData() throws IOException {
    this.checkParam();
    String url = String.format(Locale.ROOT, INFO_URL, client.getXdmEndpoint(), identifier.getFileId());
    HttpGet request = new HttpGet(url);
    request.addHeader(X_AUTH_TOKEN, client.getToken());
    request.addHeader(TENANTID, String.valueOf(identifier.getTenantId()));
    return client.getHttpClient().execute(request, this::handleResponse);
  }

  /**
   * Changes the caller's identifier in place by storing -1 for a missing tenant id. It then throws
   * IllegalStateException for the first of the four required fields found null.
   */
  private void checkParam() {
    Long tenantId = identifier.getTenantId();
    if (tenantId == null) {
      identifier.setTenantId(-1L);
    }
    Asserts.check(identifier.getFileId() != null, "file id is null");
    Asserts.check(identifier.getModelName() != null, "model name is null");
    Asserts.check(identifier.getAttributeName() != null, "attribute name is null");
    Asserts.check(identifier.getInstanceId() != null, "instance id is null");
  }

  /**
   * URIBuilder encodes each value into the query. is_master_attr is sent as "1" or "0", and
   * application_id is always "1". A URISyntaxException from a bad endpoint is wrapped, so callers
   * only handle IOException.
   */
  private HttpGet prepareGetRequest() throws IOException {
    try {
      String url = String.format(Locale.ROOT, DOWNLOAD_URL, client.getXdmEndpoint());
      URIBuilder builder = new URIBuilder(url);
      builder.setParameter("file_ids", identifier.getFileId())
          .setParameter("model_name", identifier.getModelName())
          .setParameter("attribute_name", identifier.getAttributeName())
          .setParameter("instance_id", identifier.getInstanceId())
          .setParameter("is_master_attr", identifier.isMasterAttr() ? "1" : "0")
          .setParameter("application_id", "1");
      return new HttpGet(builder.build());
    } catch (URISyntaxException e) {
      throw new IOException(e);
    }
  }


  /**
   * The range unit is set to "bytes" regardless of headers. Only a 200 status is accepted, and
   * Content-MD5 is copied only when present. The body is read fully as UTF-8, and name and
   * fileSize are taken from the first element of "data".
   */
  private URLMetaData handleResponse(HttpResponse response) throws IOException {
    URLMetaData urlMetaData = new URLMetaData();
    urlMetaData.setRange("bytes");
    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
      throw new IOException(response.getStatusLine().toString());
    }
    Header checksum = response.getFirstHeader(HttpHeaders.CONTENT_MD5);
    if (checksum != null) {
      urlMetaData.setChecksum(checksum.getValue());
    }
    // try-with-resources closes the entity stream once the body has been read, whether parsing
    // succeeds or throws.
    try (InputStream content = response.getEntity().getContent()) {
      String body = new String(IOUtils.toByteArray(content), StandardCharsets.UTF_8);
      String result = JSONPath.read(body, "$.result", String.class);
      // The service can answer 200 yet report failure in the body; the whole body then becomes the
      // exception message.
      if ("FAIL".equals(result)) {
        throw new IOException(body);
      }
      String name = JSONPath.read(body, "$.data[0].name", String.class);
      urlMetaData.setFileName(name);
      Long fileSize = JSONPath.read(body, "$.data[0].fileSize", Long.class);
      urlMetaData.setFileSize(fileSize);
      return urlMetaData;
    }
  }
}
