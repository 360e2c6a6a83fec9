/*
 * Checks a remote version string against the built-in version, downloads the package file for a
 * chosen version, and installs a downloaded file. Every address comes from system properties read
 * at call time, so they can change between calls. check() runs on the caller's thread and returns
 * a Result. downloadAsync and install each start their own thread and report the outcome only as a
 * status string passed to the callback. fetch is the HTTP step shared by check and downloadAsync,
 * and reason turns any exception into the text used for Result.error or a status message.
 */
package com.renritro;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Checks the service's version.txt (system property updater.url), downloads the package from
 * updater.base and installs it. The callbacks are called from a background thread.
 */
public class Updater {
    /**
     * compare parses this as dotted integers, so it must stay in a form like "1.0".
     */
    private static final String VERSION = "1.0";

    /**
     * A new Result has available false and latest and error null; check fills in either latest and
     * available, or error alone.
     */
    public static class Result {
        public boolean available;
        public String latest;
        public String error;
    }

    public static String current() { return VERSION; }

    /**
     * On failure only error is set. latest is available when its dotted parts, compared as
     * numbers, are greater than current()'s.
     */
    public static Result check() {
        Result r = new Result();
        try {
            // trim strips surrounding whitespace and newlines, so a body of " 1.0.1\n" becomes
            // "1.0.1".
            String latest = new String(fetch(System.getProperty("updater.url")), StandardCharsets.UTF_8).trim();
            // latest is assigned only after compare succeeds, so a non-numeric reply leaves latest
            // null and available false, with error set below.
            r.available = compare(latest, current()) > 0;
            r.latest = latest;
        } catch (Exception e) {
            r.error = reason(e);
        }
        return r;
    }

    /**
     * Compares part by part as integers, and a missing part counts as 0. So "1.0" equals "1",
     * "1.0.1" beats "1.0" (1 > 0), and "1.10" beats "1.9" (10 > 9). A non-numeric or empty part,
     * including an empty string, throws NumberFormatException.
     */
    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    /** Fetches updater.base + updater.pkg + "-" + version + the extension of dest into dest. */
    public static void downloadAsync(String version, Path dest, Consumer<String> status) {
        new Thread(() -> {
            String name = dest.getFileName().toString();
            // The extension includes its dot and is taken from dest's name, so dest must contain a
            // dot. Example: dest zoliryzik-update.deb, pkg zoliryzik and version 1.1 give base +
            // "zoliryzik-1.1.deb".
            String ext = name.substring(name.lastIndexOf('.'));
            // updater.base must end with "/" because nothing is inserted between base and pkg.
            String url = System.getProperty("updater.base") + System.getProperty("updater.pkg") + "-" + version + ext;
            try {
                // fetch reads the whole body before Files.write opens dest, so a failed download
                // leaves an existing dest unchanged.
                Files.write(dest, fetch(url));
                status.accept("downloaded: " + dest);
            } catch (Exception e) {
                status.accept("download failed: " + reason(e));
            }
        }).start();
    }

    /**
     * A .zip is unpacked into ~/Desktop/zoliryzik-startup; anything else is installed as a .deb
     * with dpkg -i, through pkexec unless the user is root.
     */
    public static void install(Path file, Consumer<String> status) {
        new Thread(() -> {
            try {
                // The suffix test is case-sensitive, so a name ending in ".ZIP" takes the dpkg
                // path.
                if (file.getFileName().toString().endsWith(".zip")) {
                    // user.home is read on every call, which lets a caller redirect the target
                    // folder.
                    Path dir = Path.of(System.getProperty("user.home"), "Desktop", "zoliryzik-startup");
                    unzip(file, dir);
                    status.accept("install OK: " + dir);
                    return;
                }
                // Root is detected from the user.name property, not from the process's actual
                // user.
                String[] cmd = "root".equals(System.getProperty("user.name"))
                    ? new String[]{"dpkg", "-i", file.toString()}
                    : new String[]{"pkexec", "dpkg", "-i", file.toString()};
                // Output is merged and discarded, so only the exit code reaches status; discarding
                // also keeps dpkg from blocking on a full pipe while waitFor waits.
                Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                int code = p.waitFor();
                status.accept(code == 0 ? "install OK" : "install failed: dpkg exit " + code);
            } catch (Exception e) {
                status.accept("install error: " + reason(e));
            }
        }).start();
    }

    /**
     * Entries are read in order, and each file entry is copied from the stream up to that entry's
     * end. Parent folders, including dir itself, are created as needed, and existing files are
     * overwritten.
     */
    private static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = dir.resolve(e.getName());
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Only status 200 counts as success. Connecting may take up to 10 seconds, and each read may
     * wait up to 30 seconds. disconnect runs in finally whether the request succeeds or fails.
     */
    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(30000);
        try {
            int code = c.getResponseCode();
            if (code != 200) throw new IOException("HTTP " + code);
            try (InputStream in = c.getInputStream()) { return in.readAllBytes(); }
        } finally {
            c.disconnect();
        }
    }

    /**
     * Falls back to the class's simple name when an exception carries no message, so the status
     * text is never "null".
     */
    private static String reason(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }
}
