/*
 * Reads a remote file's metadata without downloading it, by sending a GET for its first two bytes
 * and reading the answers from the response headers. fetchMetaData builds the ranged request and
 * passes handleResponse to the HTTP client as the response handler, logging and rethrowing any
 * IOException. handleResponse accepts only a partial-content reply and fills in name, size,
 * checksum and range unit. getFileName falls back on the URL path when no disposition filename is
 * sent.
 */
package com.huawei.it.rdm.file.sdk.xdm;

import com.huawei.it.rdm.file.sdk.http.HttpFileDescriptor;
import com.huawei.it.rdm.file.sdk.http.URLMetaData;

import java.io.IOException;
import java.net.URL;
import java.util.Optional;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectStorageFileDescriptor extends HttpFileDescriptor {

  private static final Logger log = LoggerFactory.getLogger(ObjectStorageFileDescriptor.class);

  public ObjectStorageFileDescriptor(URL url, HttpClient httpClient) {
    super(url, httpClient);
  }

  @Override
  protected URLMetaData fetchMetaData() throws IOException {
    HttpGet request = new HttpGet(url.toString());
    // Asking for two bytes keeps the transfer tiny but still makes the server answer 206, with a
    // Content-Range that carries the total size.
    request.addHeader(HttpHeaders.RANGE, "bytes=0-1");
    try {
      return httpClient.execute(request, this::handleResponse);
    } catch (IOException e) {
      log.error("fetch meta data failed");
      throw e;
    }
  }

  /**
   * Returns everything after the last "filename=" as it stands. Otherwise it returns the last URL
   * path segment: "/dir/a.bin" gives "a.bin", and a path ending in "/" gives an empty name.
   */
  private String getFileName(String disposition) {
    if (disposition != null && disposition.contains("filename=")) {
      int index = disposition.lastIndexOf("filename=") + "filename=".length();
      return disposition.substring(index);
    }
    // path name
    String path = url.getPath();
    return path.substring(path.lastIndexOf("/") + 1);
  }

  private URLMetaData handleResponse(HttpResponse response) throws IOException {
    // A server that ignores the Range header replies 200, and that is refused here along with
    // every other status.
    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_PARTIAL_CONTENT) {
      throw new IOException(response.getStatusLine().toString());
    }
    URLMetaData meta = new URLMetaData();
    // Holds the raw Content-Disposition value only until the next line turns it into the final
    // name.
    meta.setFileName(Optional.of(response)
        .map(r -> r.getFirstHeader("Content-Disposition"))
        .map(NameValuePair::getValue).orElse(null));
    meta.setFileName(this.getFileName(meta.getFileName()));
    // Content-Range "bytes 0-1/1048576" splits on "/" to "1048576". A missing header leaves the
    // size null, while a total of "*" fails in parseLong.
    meta.setFileSize(Optional.of(response)
        .map(r -> r.getFirstHeader(HttpHeaders.CONTENT_RANGE))
        .map(NameValuePair::getValue)
        .map(v -> v.split("/")[1])
        .map(Long::parseLong)
        .orElse(null))
    ;
    meta.setChecksum(Optional.of(response)
        .map(r -> r.getFirstHeader(HttpHeaders.CONTENT_MD5))
        .map(NameValuePair::getValue)
        .orElse(null));
    meta.setRange(Optional.of(response)
        .map(r -> r.getFirstHeader(HttpHeaders.ACCEPT_RANGES))
        .map(NameValuePair::getValue)
        .orElse(null))
    ;
    return meta;
  }

}
