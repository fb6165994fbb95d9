/*
 * Downloads a FileDescriptor as parallel byte parts into a local file and can resume after an
 * interruption. download builds a DownloadProgress plan, either restored from a serialized
 * checkpoint beside the destination or newly split and stored. It then runs DownloadThread workers
 * plus one DownloadMonitor on a fixed pool, and all of them share that one plan. defaultHttpClient
 * separately offers a pooled TLS client.
 */
package com.huawei.it.rdm.file.sdk;

import com.huawei.it.rdm.file.sdk.progress.DownloadProgress;
import com.huawei.it.rdm.file.sdk.progress.PartProgress;
import com.huawei.it.rdm.file.sdk.task.CancelableFuture;
import com.huawei.it.rdm.file.sdk.task.DownloadMonitor;
import com.huawei.it.rdm.file.sdk.task.DownloadThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.serialization.ValidatingObjectInputStream;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileDownloader {
    private static final Logger log = LoggerFactory.getLogger(FileDownloader.class);

    /**
     * Only AES-GCM suites with ephemeral DHE or ECDHE key exchange; the socket factory in
     * defaultHttpClient offers nothing else.
     */
    private static final List<String> SUPPORTED_CIPHER_SUITES = Collections.unmodifiableList(Arrays.asList(new String[] {
        "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
        "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
        "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
        "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"
    }));

    /**
     * Builds a client that speaks only TLS 1.2 with the suites above and trusts the JVM default
     * trust store, which the null KeyStore selects. It checks host names, pools at most 40
     * connections per route and 120 in total, and keeps a connection no longer than 20 seconds;
     * checked setup failures surface as DownloadException.
     */
    public HttpClient defaultHttpClient() {
        try {
            SSLContext sslContext = new SSLContextBuilder()
                .setSecureRandom(SecureRandom.getInstanceStrong())
                .loadTrustMaterial((KeyStore) null, null)
                .build();

            SSLConnectionSocketFactory sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslContext,
                new String[]{"TLSv1.2"}, SUPPORTED_CIPHER_SUITES.toArray(new String[0]),
                SSLConnectionSocketFactory.getDefaultHostnameVerifier());

            return HttpClients.custom()
                .setConnectionTimeToLive(20, TimeUnit.SECONDS)
                .setMaxConnPerRoute(40)
                .setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy())
                .setSSLSocketFactory(sslConnectionSocketFactory)
                .setMaxConnTotal(120)
                .build();
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            throw new DownloadException(e);
        }
    }

    /**
     * Reduces the descriptor's name to its last path component, so a/../b.txt becomes b.txt, and
     * refuses empty, . or .. names. The plan is then restored or created, and its per-run fields
     * are reset on both paths.
     */
    private DownloadProgress initDownloadProgress(FileDescriptor fileDescriptor, File destination,
                                                  long partSize) throws IOException {
        Long fileSize = fileDescriptor.getFileSize();
        String fileName = new File(fileDescriptor.getFileName()).getName();
        if (fileName.isEmpty() || ".".equals(fileName) || "..".equals(fileName)) {
            throw new DownloadException("invalid file name: " + fileDescriptor.getFileName());
        }
        log.info("file {} found", fileName);

        File destinationFile = destination;
        if (destinationFile == null) {
            destinationFile = new File(System.getProperty("user.dir"), fileName);
        }

        // checkpoint file holding the serialized progress, used to resume an interrupted download
        File checkFile = new File(destinationFile.getParent(), fileName + ".st");
        DownloadProgress progress = initOrRestore(fileSize, destinationFile, checkFile, partSize);
        // Bytes already written, summed over parts as current position minus range start; a part
        // at current 600 with start 100 contributes 500.
        long sum = progress.getParts().stream()
            .mapToLong(p -> p.getCurrent().get() - p.getRangeStart())
            .sum();
        if (sum > 0 && destinationFile.exists()) {
            log.info("{} bytes already downloaded, resume download.", sum);
        }

        // lastDownloaded keeps the bytes from earlier runs while currentDownloaded counts this run
        // from zero; flags, thread count, paths and checksum are set afresh for restored and new
        // plans alike.
        progress.setLastDownloaded(sum);
        progress.setCurrentDownloaded(new AtomicLong(0));
        progress.setDestination(destinationFile);
        progress.setCheckfile(checkFile);
        progress.setChecksum(fileDescriptor.getChecksum());
        progress.getParts().forEach(p -> p.setDownloading(new AtomicBoolean(false)));
        progress.setThreadCount(new AtomicInteger(0));
        return progress;
    }

    /**
     * Resumes only when both the destination and the checkpoint exist, and then ignores filesize
     * and partSize in favour of the stored plan. Otherwise the part count is 1 up to one part
     * size, else size / partSize + 1 with integer division: 2.5 GiB at 1 GiB parts gives 2 + 1 =
     * 3. The new plan is written before any byte is fetched.
     */
    private DownloadProgress initOrRestore(long filesize, File destination, File checkfile,
                                           long partSize) throws IOException {
        if (destination.exists() && checkfile.exists()) {
            return restoreProgress(checkfile);
        }

        int part = filesize <= partSize ? 1 : (int) (filesize / partSize) + 1;
        DownloadProgress progress = DownloadProgress.prepareDownload(filesize, part);
        store(progress, checkfile);
        return progress;
    }

    /**
     * Java-serializes the whole plan into the checkpoint, replacing any earlier content.
     */
    public static void store(DownloadProgress progress, File checkFile) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(checkFile);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(progress);
            oos.flush();
        }
    }

    /**
     * Reads the checkpoint back while accepting only the listed classes; any other class in the
     * stream makes the read fail with an exception instead of being instantiated.
     * ClassNotFoundException becomes the unchecked DownloadException.
     */
    private DownloadProgress restoreProgress(File checkfile) throws IOException {
        try (FileInputStream fis = new FileInputStream(checkfile);
             ValidatingObjectInputStream objectInputStream = ValidatingObjectInputStream.builder()
                 .setInputStream(fis)
                 .accept(PartProgress.class)
                 .accept(DownloadProgress.class)
                 .accept(List.class)
                 .accept(ArrayList.class)
                 .accept(AtomicLong.class)
                 .accept(AtomicBoolean.class)
                 .accept(Number.class)
                 .get()) {
            return (DownloadProgress) objectInputStream.readObject();
        } catch (ClassNotFoundException e) {
            throw new DownloadException(e);
        }
    }

    public Future<File> download(FileDescriptor fileDescriptor, int maxConnection,
                                 @Nullable File destination) throws IOException {
        // 1024 << 20 is 1,073,741,824 bytes, so parts default to 1 GiB.
        return download(fileDescriptor, maxConnection, 1024 << 20, destination);
    }

    public Future<File> download(FileDescriptor fileDescriptor, int maxConnection,
                                 long partSize, @Nullable File destination) throws IOException {

        DownloadProgress downloadProgress = initDownloadProgress(fileDescriptor, destination, partSize);
        // No more workers than parts: 3 parts with maxConnection 8 give 3 workers. A maxConnection
        // of 0 submits no worker at all.
        int parallelism = Math.min(downloadProgress.getParts().size(), maxConnection);
        // Core and maximum size both equal workers plus one, so the monitor gets its own thread
        // and never waits in the queue behind a running worker.
        ExecutorService executorService = new ThreadPoolExecutor(parallelism + 1, parallelism + 1, 0L,
            TimeUnit.SECONDS, new LinkedBlockingQueue<>());

        List<Future> tasks = new ArrayList<>(parallelism);

        for (int i = 0; i < parallelism; i++) {
            Future<?> task = executorService.submit(new DownloadThread(downloadProgress, fileDescriptor));
            tasks.add(task);
        }

        Future<File> monitor = executorService.submit(new DownloadMonitor(downloadProgress));

        executorService.shutdown();
        // The caller waits on the monitor's File, while the worker futures travel with it inside
        // CancelableFuture.
        return new CancelableFuture<>(monitor, tasks);
    }
}
