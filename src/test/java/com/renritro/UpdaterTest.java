/*
 * Tests Updater against a JDK HttpServer on a loopback port the OS picks. The server answers each
 * request with the bytes stored under its exact path in files, or 404. Setup points the three
 * updater properties at that server's /dist/ folder, and teardown stops the server, clears those
 * properties and restores user.home. Results from the background threads come back through a
 * CompletableFuture that the status callback completes, and await waits for it.
 */
package com.renritro;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdaterTest {
    /**
     * The server's handler thread reads this map, and each test fills it before calling Updater.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    private HttpServer server;
    private String base;
    private String home;

    @TempDir Path tmp;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the OS choose a free port, which is read back to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = files.get(ex.getRequestURI().getPath());
            // For 404 a length of -1 sends no body; for 200 the exact byte count is declared.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/dist/";
        System.setProperty("updater.url", base + "version.txt");
        System.setProperty("updater.base", base);
        System.setProperty("updater.pkg", "zoliryzik");
        // Saved so that a test can point user.home at the temp folder, then restored in stop.
        home = System.getProperty("user.home");
    }

    @AfterEach
    void stop() {
        server.stop(0);
        System.clearProperty("updater.url");
        System.clearProperty("updater.base");
        System.clearProperty("updater.pkg");
        System.setProperty("user.home", home);
    }

    private static String await(CompletableFuture<String> f) throws Exception {
        // After 30 seconds get throws TimeoutException, so a callback that never fires fails the
        // test instead of hanging it.
        return f.get(30, TimeUnit.SECONDS);
    }

    @Test
    void checkComparesLatestWithCurrentVersion() {
        // The leading space and trailing newline exercise the trim in check; 1.0.1 is newer than
        // the built-in 1.0.
        files.put("/dist/version.txt", " 1.0.1\n".getBytes(StandardCharsets.UTF_8));
        Updater.Result newer = Updater.check();
        assertNull(newer.error);
        assertEquals("1.0.1", newer.latest);
        assertTrue(newer.available);

        // Equal to the built-in version, so compare returns 0 and available is false.
        files.put("/dist/version.txt", "1.0".getBytes(StandardCharsets.UTF_8));
        Updater.Result same = Updater.check();
        assertNull(same.error);
        assertFalse(same.available);
    }

    @Test
    void checkFailureSetsOnlyError() {
        // files is empty here, so version.txt gets a 404 and fetch throws "HTTP 404".
        Updater.Result missing = Updater.check();
        assertNotNull(missing.error);
        assertFalse(missing.available);
        assertNull(missing.latest);

        // With the server stopped, the connection itself fails, which is a second path into the
        // error branch.
        server.stop(0);
        assertNotNull(Updater.check().error);
    }

    @Test
    void downloadWritesPackageForVersion() throws Exception {
        files.put("/dist/zoliryzik-1.1.deb", new byte[]{1, 2, 3});
        Path dest = tmp.resolve("zoliryzik-update.deb");
        CompletableFuture<String> status = new CompletableFuture<>();
        // Version 1.1 and the .deb extension of dest build /dist/zoliryzik-1.1.deb, the key stored
        // above.
        Updater.downloadAsync("1.1", dest, status::complete);
        assertEquals("downloaded: " + dest, await(status));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(dest));

        CompletableFuture<String> failed = new CompletableFuture<>();
        // No 9.9 file is stored, so the 404 becomes a "download failed: HTTP 404" status.
        Updater.downloadAsync("9.9", dest, failed::complete);
        assertTrue(await(failed).contains("failed"));
    }

    @Test
    void installUnpacksZipIntoStartupFolder() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // An entry inside a subfolder checks that unzip creates the parent folders.
            zip.putNextEntry(new ZipEntry("bin/run-zoliryzik.bat"));
            zip.write("start".getBytes(StandardCharsets.UTF_8));
        }
        Path file = Files.write(tmp.resolve("zoliryzik-update.zip"), bytes.toByteArray());
        // Redirecting user.home makes install create Desktop/zoliryzik-startup under the temp
        // folder.
        System.setProperty("user.home", tmp.toString());
        CompletableFuture<String> status = new CompletableFuture<>();
        Updater.install(file, status::complete);
        assertTrue(await(status).contains("OK"));
        assertEquals("start", Files.readString(tmp.resolve("Desktop/zoliryzik-startup/bin/run-zoliryzik.bat")));
    }

    @Test
    void installReportsRefusedDeb() throws Exception {
        // A single zero byte is not a valid package. "failed" covers a non-zero exit from dpkg or
        // pkexec, and "error" covers an exception such as the command being missing.
        Path file = Files.write(tmp.resolve("zoliryzik-update.deb"), new byte[]{0});
        CompletableFuture<String> status = new CompletableFuture<>();
        Updater.install(file, status::complete);
        String s = await(status);
        assertTrue(s.contains("failed") || s.contains("error"), s);
    }
}
