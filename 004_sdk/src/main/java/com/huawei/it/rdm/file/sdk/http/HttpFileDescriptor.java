/*
 * Serves a file behind an HTTP URL through the FileDescriptor contract. One HEAD request, made on
 * first need and cached, supplies the name, size, checksum and range support from response
 * headers. GET requests then stream the whole body or an inclusive byte range. The cache is filled
 * under a lock, and a failed HEAD leaves it empty so the next call tries again.
 */
package com.huawei.it.rdm.file.sdk.http;

import com.huawei.it.rdm.file.sdk.DownloadException;
import com.huawei.it.rdm.file.sdk.FileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Optional;

import javax.validation.constraints.NotNull;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.util.Asserts;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpFileDescriptor implements FileDescriptor {
    private static final Logger log = LoggerFactory.getLogger(HttpFileDescriptor.class);
    protected final URL url;
    /**
     * Null until the first successful HEAD; written only inside the synchronized getMetaData.
     */
    protected volatile URLMetaData metaData;
    protected final HttpClient httpClient;

    public HttpFileDescriptor(@NotNull URL url, @NotNull HttpClient httpClient) {
        this.url = url;
        this.httpClient = httpClient;
    }

    @Override
    public String getFileName() {
        try {
            return getMetaData().getFileName();
        } catch (IOException e) {
            log.error("get file name failed");
            // Falls back to the last segment of the URL path, or "" without a URL, when the HEAD
            // request fails.
            return getFileName(null);
        }
    }

    /**
     * Null when the HEAD response had no Content-Length header.
     */
    @Override
    public Long getFileSize() throws IOException {
        return getMetaData().getFileSize();
    }

    @Override
    public String getChecksum() throws IOException {
        return getMetaData().getChecksum();
    }

    /**
     * Plain GET that must answer 200; the caller owns the returned stream, and closing it frees
     * the pooled connection.
     */
    @Override
    public InputStream getInputStream() throws IOException {
        return content(httpClient.execute(new HttpGet(url.toString())), HttpStatus.SC_OK);
    }

    @Override
    public InputStream rangeInputStream(long rangeStart, long rangeEnd) throws IOException {
        if (!supportRange()) {
            throw new IOException("not support range");
        }

        // Bounds are inclusive as in the HTTP Range header, so 0 and 99 ask for 100 bytes. The end
        // must stay below the file size and the start below the end; a failed check throws
        // IllegalStateException.
        Asserts.check(rangeStart < rangeEnd, "range not invalid");
        Asserts.check(rangeStart >= 0, "range not invalid");
        Asserts.check(rangeEnd < getFileSize(), "range not invalid");

        HttpGet request = new HttpGet(url.toString());
        request.addHeader("Range", "bytes=" + rangeStart + "-" + rangeEnd);
        HttpResponse response = httpClient.execute(request);
        // A 403 becomes the unchecked DownloadException, while any other status besides 206 ends
        // up as an IOException in content.
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
            EntityUtils.consumeQuietly(response.getEntity());
            log.error("current url is forbidden, {}", response.getStatusLine().toString());
            throw new DownloadException("url forbidden");
        }

        return content(response, HttpStatus.SC_PARTIAL_CONTENT);
    }

    /**
     * The body of a response with the expected status; any other status is refused and its body
     * consumed, so the connection goes back to the pool.
     */
    protected static InputStream content(HttpResponse response, int expectedStatus) throws IOException {
        if (response.getStatusLine().getStatusCode() != expectedStatus) {
            EntityUtils.consumeQuietly(response.getEntity());
            throw new IOException(response.getStatusLine().toString());
        }
        return response.getEntity().getContent();
    }

    @Override
    public boolean supportRange() throws IOException {
        return getMetaData().getRange() != null;
    }

    /**
     * Synchronized so that concurrent callers share one HEAD result rather than each sending their
     * own.
     */
    private synchronized URLMetaData getMetaData() throws IOException {
        if (metaData != null) {
            return metaData;
        }

        metaData = fetchMetaData();
        return metaData;
    }

    protected URLMetaData fetchMetaData() throws IOException {
        HttpHead request = new HttpHead(url.toString());
        try {
            // With a response handler the client releases the response after handleResponse
            // returns, so the connection is reused without manual consumption.
            return httpClient.execute(request, this::handleResponse);
        } catch (IOException e) {
            log.error("fetch meta data failed");
            throw e;
        }
    }

    /**
     * Takes everything after the last filename=, so attachment; filename=a.zip yields a.zip.
     * Otherwise it takes the last URL path segment, so /files/x/b.bin yields b.bin and a path
     * ending in / yields an empty name.
     */
    private String getFileName(String disposition) {
        if (disposition != null && disposition.contains("filename=")) {
            int lastIndexOf = disposition.lastIndexOf("filename=") + "filename=".length();
            return disposition.substring(lastIndexOf);
        }

        String path = url == null ? "" : url.getPath();
        return path.substring(path.lastIndexOf("/") + 1);
    }

    private URLMetaData handleResponse(HttpResponse response) throws IOException {
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new IOException(response.getStatusLine().toString());
        }

        URLMetaData meta = new URLMetaData();
        // Holds the raw Content-Disposition value only until the next statement turns it into a
        // name.
        meta.setFileName(Optional.of(response)
            .map(r -> r.getFirstHeader("Content-Disposition"))
            .map(NameValuePair::getValue)
            .orElse(null));

        meta.setFileName(getFileName(meta.getFileName()));
        // A Content-Length that is not a plain number makes Long.parseLong throw
        // NumberFormatException out of the HEAD call.
        meta.setFileSize(Optional.of(response)
            .map(r -> r.getFirstHeader("Content-Length"))
            .map(NameValuePair::getValue)
            .map(Long::parseLong)
            .orElse(null));

        meta.setChecksum(Optional.of(response)
            .map(r -> r.getFirstHeader("Content-MD5"))
            .map(NameValuePair::getValue)
            .orElse(null));

        meta.setRange(Optional.of(response)
            .map(r -> r.getFirstHeader("Accept-Ranges"))
            .map(NameValuePair::getValue)
            .orElse(null));

        return meta;
    }
}
