/*
 * Drives FileDownloader end to end against a local FileServer that serves files from a temporary
 * folder and counts range requests, bytes served and tokens issued. The tests cover parallel
 * ranged downloads, resuming after a cancel, object-storage and XDM descriptors with token reuse,
 * and release of connections on error answers. They also check part counts, trimming of a longer
 * existing file, refusal of a name that resolves to a directory, and a failing checksum. setUp
 * gives each test a new server, folders and HTTP client, and tearDown closes the server.
 */
package com.huawei.it.rdm.file.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.it.rdm.file.sdk.http.HttpFileDescriptor;
import com.huawei.it.rdm.file.sdk.xdm.ObjectStorageFileDescriptor;
import com.huawei.it.rdm.file.sdk.xdm.XdmFileDescriptor;
import com.huawei.it.rdm.file.sdk.xdm.XdmFileIdentifier;
import com.huawei.it.rdm.file.sdk.xdm.XdmRequestClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.http.client.HttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.FileServer;

public class FileDownloaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FileServer server;
    private File served;
    private File target;
    private HttpClient client;

    @Before
    public void setUp() throws Exception {
        served = folder.newFolder("served");
        target = folder.newFolder("target");
        // The domain, user, password and region here match what xdmClient passes, so only the
        // password "secret" gets a token.
        server = new FileServer(served, 0, "domain", "user", "secret", "region");
        client = new FileDownloader().defaultHttpClient();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private byte[] serve(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // The generator is seeded with the size, so the content looks random but repeats for the
        // same size.
        new Random(size).nextBytes(data);
        Files.write(new File(served, name).toPath(), data);
        return data;
    }

    private HttpFileDescriptor http(String name) throws Exception {
        return new HttpFileDescriptor(new URL(server.fileUrl(name)), client);
    }

    @Test
    public void parallelRangedDownload() throws Exception {
        // 300 KiB in parts of 64 KiB gives five parts, four full and one of 44 KiB, each fetched
        // with one range request by the four workers.
        byte[] data = serve("big.bin", 300 * 1024);
        File saved = new FileDownloader().download(http("big.bin"), 4, 64 * 1024, new File(target, "big.bin")).get();
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
        assertEquals(5, server.rangeRequests());
        // The checkpoint sits beside the destination with the suffix .st and is removed once the
        // download succeeds.
        assertFalse(new File(target, "big.bin.st").exists());
    }

    @Test
    public void cancelledDownloadResumesFromCheckpoint() throws Exception {
        byte[] data = serve("resume.bin", 256 * 1024);
        // A 25 ms delay per chunk keeps the first download slow enough to cancel midway.
        server.setChunkDelayMillis(25);
        File destination = new File(target, "resume.bin");
        Future<File> first = new FileDownloader().download(http("resume.bin"), 2, 64 * 1024, destination);
        long deadline = System.currentTimeMillis() + 10000;
        // Waits until 96 KiB have been served, giving up after ten seconds.
        while (server.bytesServed() < 96 * 1024 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        first.cancel(true);
        // Gives the cancelled workers time to stop and store the checkpoint before it is checked.
        Thread.sleep(800);
        assertTrue(new File(target, "resume.bin.st").exists());
        long servedBefore = server.bytesServed();
        server.setChunkDelayMillis(0);

        File saved = new FileDownloader().download(http("resume.bin"), 2, 64 * 1024, destination).get();
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
        // A full refetch would be 256 KiB, so staying under 224 KiB shows at least 32 KiB already
        // on disk were reused.
        assertTrue("bytes already on disk are fetched again", server.bytesServed() - servedBefore < data.length - 32 * 1024);
        assertFalse(new File(target, "resume.bin.st").exists());
    }

    @Test
    public void objectStorageDownload() throws Exception {
        byte[] data = serve("object.bin", 100 * 1024);
        ObjectStorageFileDescriptor descriptor = new ObjectStorageFileDescriptor(new URL(server.fileUrl("object.bin")), client);
        // 100 KiB in parts of 40 KiB makes three parts for the three workers.
        File saved = new FileDownloader().download(descriptor, 3, 40 * 1024, new File(target, "object.bin")).get();
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
    }

    private XdmRequestClient xdmClient(String password) {
        // The authentication and file endpoints both point at the same local server.
        return XdmRequestClient.builder().httpClient(client).iamEndpoint(server.url()).iamDomainName("domain")
            .iamUsername("user").iamPassword(password).regionName("region").xdmEndpoint(server.url()).build();
    }

    private XdmFileDescriptor xdm(XdmRequestClient xdmClient) {
        XdmFileIdentifier identifier = XdmFileIdentifier.builder().fileId("model.bin").modelName("Part")
            .attributeName("file").instanceId("42").isMasterAttr(true).build();
        return new XdmFileDescriptor(identifier, xdmClient);
    }

    @Test
    public void xdmDownloadReusesTheTokenUntilItExpires() throws Exception {
        byte[] data = serve("model.bin", 90 * 1024);
        XdmRequestClient xdmClient = xdmClient("secret");
        for (int i = 0; i < 2; i++) {
            File saved = new FileDownloader().download(xdm(xdmClient), 2, 32 * 1024, new File(target, "model" + i + ".bin")).get();
            assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
        }
        // The two downloads share one client, which asked for a token only once.
        assertEquals(1, server.tokensIssued());

        // A negative lifetime makes each new token already expired, so each getToken on the new
        // client fetches one: 1 + 2 = 3.
        server.setTokenLifetimeSeconds(-1);
        XdmRequestClient expiring = xdmClient("secret");
        expiring.getToken();
        expiring.getToken();
        assertEquals(3, server.tokensIssued());

        expectFailure(xdmClient("wrong")::getToken);
    }

    private interface Call {
        void run() throws Exception;
    }

    /**
     * Only IOException counts as the expected failure; any other exception propagates and fails
     * the test.
     */
    private static void expectFailure(Call call) throws Exception {
        try {
            call.run();
            fail("an error answer must fail");
        } catch (IOException expected) {
            // expected
        }
    }

    @Test(timeout = 20000)
    public void errorAnswersAreRefusedAndReleaseTheirConnection() throws Exception {
        serve("gone.bin", 1000);
        serve("model.bin", 1000);
        HttpFileDescriptor gone = http("gone.bin");
        XdmFileDescriptor xdmGone = xdm(xdmClient("secret"));
        // The sizes are read while the files still exist; deleting them afterwards makes every
        // later request get an error answer.
        assertEquals(Long.valueOf(1000), gone.getFileSize());
        assertEquals(Long.valueOf(1000), xdmGone.getFileSize());
        assertTrue(new File(served, "gone.bin").delete() && new File(served, "model.bin").delete());

        // more failed ranges than the 40 connections per route of the default client
        for (int i = 0; i < 41; i++) {
            // If an error answer kept its pooled connection, the 41st request would wait for a
            // free one and the 20-second timeout would fail the test.
            expectFailure(() -> gone.rangeInputStream(0, 9));
        }
        expectFailure(gone::getInputStream);
        expectFailure(xdmGone::getInputStream);
        expectFailure(() -> xdmGone.rangeInputStream(0, 9));
        assertEquals("no info and no URL give no name", "", xdm(xdmClient("secret")).getFileName());
    }

    @Test
    public void partCountFollowsPartSize() throws Exception {
        serve("small.bin", 1000);
        serve("odd.bin", 2500);
        new FileDownloader().download(http("small.bin"), 4, 1000, new File(target, "small.bin")).get();
        // 1000 bytes in parts of 1000 is a single part, 0-999, which is still fetched by range.
        assertEquals(1, server.rangeRequests());
        new FileDownloader().download(http("odd.bin"), 4, 1000, new File(target, "odd.bin")).get();
        // The counter is cumulative: 2500 bytes in parts of 1000 add three more ranges.
        assertEquals(1 + 3, server.rangeRequests());
    }

    @Test
    public void fileEndsWithTheRemoteBytesWhateverItsSize() throws Exception {
        // 1 byte is one part 0-0; 2 bytes in parts of 1 are 0-0 and 1-1, the last one by range
        for (int size = 1; size <= 2; size++) {
            byte[] data = serve("tiny" + size, size);
            File saved = new FileDownloader().download(http("tiny" + size), 2, 1, new File(target, "tiny" + size)).get();
            assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
            assertFalse(new File(target, "tiny" + size + ".st").exists());
        }

        byte[] data = serve("shorter.bin", 100000);
        File destination = new File(target, "shorter.bin");
        // A 250000-byte file of zeros already at the destination must be cut down to the 100000
        // downloaded bytes.
        Files.write(destination.toPath(), new byte[250000]);
        new FileDownloader().download(http("shorter.bin"), 2, 40000, destination).get();
        assertArrayEquals(data, Files.readAllBytes(destination.toPath()));
    }

    @Test
    public void directoryNameIsRefusedAndChecksumMismatchFails() throws Exception {
        FileDescriptor dotDot = new FileDescriptor() {
            public String getFileName() { return "a/.."; }
            public Long getFileSize() { return 1L; }
            public String getChecksum() { return null; }
            public InputStream getInputStream() { return new ByteArrayInputStream(new byte[1]); }
            public InputStream rangeInputStream(long start, long end) { return getInputStream(); }
            public boolean supportRange() { return false; }
        };
        try {
            // This form takes a target folder and builds the path from the descriptor's name; the
            // refusal is thrown directly rather than through a future.
            new FileDownloader().download(dotDot, 1, target);
            fail("a name resolving to a directory must be refused");
        } catch (DownloadException expected) {
            // expected
        }

        serve("tampered.bin", 5000);
        HttpFileDescriptor wrongSum = new HttpFileDescriptor(new URL(server.fileUrl("tampered.bin")), client) {
            @Override
            public String getChecksum() {
                // Any value other than the digest of the served bytes makes the monitor fail.
                return "1B2M2Y8AsgTpgAmY7PhCfg==";
            }
        };
        try {
            new FileDownloader().download(wrongSum, 2, 2000, new File(target, "tampered.bin")).get();
            fail("a checksum mismatch must fail the download");
        } catch (ExecutionException expected) {
            // get wraps the monitor's DownloadException in an ExecutionException.
            assertTrue(expected.getCause().getMessage().startsWith("checksum mismatch"));
        }
        // nothing is left to resume, so the next download fetches the changed file afresh
        byte[] changed = new byte[5000];
        // Zero bytes of the same length, so a download that reused the old data would fail the
        // comparison.
        Files.write(new File(served, "tampered.bin").toPath(), changed);
        File saved = new FileDownloader().download(http("tampered.bin"), 2, 2000, new File(target, "tampered.bin")).get();
        assertArrayEquals(changed, Files.readAllBytes(saved.toPath()));
    }
}
