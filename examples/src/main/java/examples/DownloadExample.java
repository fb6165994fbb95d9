package examples;

import com.huawei.it.rdm.file.sdk.FileDownloader;
import com.huawei.it.rdm.file.sdk.http.HttpFileDescriptor;
import com.huawei.it.rdm.file.sdk.xdm.XdmFileDescriptor;
import com.huawei.it.rdm.file.sdk.xdm.XdmFileIdentifier;
import com.huawei.it.rdm.file.sdk.xdm.XdmRequestClient;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

import org.apache.http.client.HttpClient;

import stubs.FileServer;

/**
 * Serves a folder from the file server stand-in, then downloads one file over plain HTTP and one
 * through the XDM file API with an IAM token.
 */
public class DownloadExample {
    public static void main(String[] args) throws Exception {
        File served = Files.createTempDirectory("served").toFile();
        File target = Files.createTempDirectory("downloads").toFile();
        byte[] data = new byte[1024 * 1024];
        new Random().nextBytes(data);
        Files.write(new File(served, "report.bin").toPath(), data);
        Files.write(new File(served, "drawing.bin").toPath(), data);

        try (FileServer server = new FileServer(served, 0, "domain", "user", "secret", "region")) {
            FileDownloader downloader = new FileDownloader();
            HttpClient client = downloader.defaultHttpClient();

            HttpFileDescriptor http = new HttpFileDescriptor(new URL(server.fileUrl("report.bin")), client);
            File saved = downloader.download(http, 4, 256 * 1024, new File(target, "report.bin")).get();
            System.out.println("HTTP download: " + saved + " (" + saved.length() + " bytes)");

            XdmRequestClient xdmClient = XdmRequestClient.builder().httpClient(client)
                .iamEndpoint(server.url()).iamDomainName("domain").iamUsername("user").iamPassword("secret")
                .regionName("region").xdmEndpoint(server.url()).build();
            XdmFileIdentifier identifier = XdmFileIdentifier.builder().tenantId(1L).fileId("drawing.bin")
                .modelName("Part").attributeName("file").instanceId("42").isMasterAttr(true).build();
            saved = downloader.download(new XdmFileDescriptor(identifier, xdmClient), 4, 256 * 1024,
                new File(target, "drawing.bin")).get();
            System.out.println("XDM download: " + saved + " (" + saved.length() + " bytes)");
        }
    }
}
