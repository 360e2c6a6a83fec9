/*
 * Runs the whole application end to end. A loopback server records each request's path and
 * User-Agent and serves small generated pages. Each test starts ZoliryzikApp on the single windows
 * thread, finds its SWT Display and window, and then acts through syncExec, synthetic key events
 * and JavaScript run in the browser. waitFor polls for up to 20 seconds until a probe gives a
 * value other than null or false. Teardown closes the window with Ctrl+Shift+Q and waits for the
 * app's task to end, so the next test starts on the same thread with no display left over.
 */
package com.renritro;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the real window under X (xvfb-run) against a server on 127.0.0.1, one window a test, all on
 * one thread: WebKitGTK aborts when a later display is made on another thread.
 */
class ZoliryzikAppTest {
    /**
     * Both strings are matched exactly against shell titles to find the main window and the token
     * dialog.
     */
    private static final String TITLE = "zoliryzik-java v1.0";
    private static final String DIALOG = "Введите token";
    /**
     * Gives true when the page head holds a meta named cs; the tests read this as the sign that
     * the program inverted the page.
     */
    private static final String INVERTED = "return !!document.head.querySelector('meta[name=cs]')";
    /**
     * Server threads append while the test thread reads, hence the copy-on-write lists.
     */
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    private static final List<String> agents = new CopyOnWriteArrayList<>();
    /**
     * Written by the test thread and read by the server thread; null makes version.txt answer 404.
     */
    private static volatile String version;
    private static HttpServer server;
    /**
     * One thread for every app instance, as the class comment requires.
     */
    private static final ExecutorService windows = Executors.newSingleThreadExecutor();

    /**
     * Completes when the app's task ends; close and the shortcut test wait on it.
     */
    private Future<?> running;
    private Display display;
    private Shell shell;
    private Browser browser;

    @BeforeAll
    static void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            requests.add(path);
            agents.add(ex.getRequestHeaders().getFirst("User-Agent"));
            int code = 200;
            // By default a white page whose title and body are the request path.
            String body = page("#fff", path);
            // A 403 for this token is how the tests reach the program's error page.
            if (path.equals("/dashboard/bad")) { code = 403; body = page("#fff", "403 Forbidden"); }
            // No style at all, so the background is left to the browser.
            if (path.equals("/plain")) body = "<title>plain</title>no background";
            // Black background, used as the dark case in the inversion test.
            if (path.equals("/black")) body = page("#000", "black");
            if (path.equals("/dist/version.txt")) {
                if (version == null) { code = 404; body = "404 Not Found"; } else body = version;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(code, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        // Set once before any app starts; inverted builds its URLs from it.
        System.setProperty("zoli.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterAll
    static void stopServer() { server.stop(0); }

    private static String page(String background, String text) {
        return "<!DOCTYPE html><html><head><title>" + text + "</title><style>html,body{background:" + background
            + "}</style></head><body>" + text + "</body></html>";
    }

    @BeforeEach
    void clear() { requests.clear(); agents.clear(); version = "1.0"; }

    @AfterEach
    void close() throws Exception {
        // Sends the quit shortcut only when a window was found and the display is still alive,
        // since the shortcut test may already have quit. running.get then rethrows any exception
        // from the app's task.
        if (shell != null && !display.isDisposed()) key(SWT.CONTROL | SWT.SHIFT, 'q');
        running.get(20, TimeUnit.SECONDS);
    }

    private void start(String token) throws Exception {
        CompletableFuture<Thread> thread = new CompletableFuture<>();
        // The task records its thread before the constructor runs, so the test can find the
        // Display by thread while the app is still running on it.
        running = windows.submit(() -> { thread.complete(Thread.currentThread()); new ZoliryzikApp(token); });
        Thread app = thread.get();
        // findDisplay gives null until the app has created its display, and waitFor retries until
        // then.
        display = waitFor(() -> Display.findDisplay(app));
    }

    private void window() throws Exception {
        shell = waitFor(() -> shell(TITLE));
        // Not polled: the Browser must already be a direct child when the titled shell appears,
        // otherwise get throws.
        browser = ui(() -> (Browser) Arrays.stream(shell.getChildren()).filter(c -> c instanceof Browser).findFirst().get());
    }

    private Shell shell(String title) {
        // Returns null when no shell has that title, which waitFor treats as "not yet".
        return ui(() -> Arrays.stream(display.getShells()).filter(s -> s.getText().equals(title)).findFirst().orElse(null));
    }

    /** Types the token into the open token dialog and presses OK. */
    private void answerDialog(String token) throws Exception {
        // Every Text child gets the token, then every Button child gets a Selection event.
        Shell dialog = waitFor(() -> shell(DIALOG));
        display.syncExec(() -> {
            for (Control c : dialog.getChildren()) {
                if (c instanceof Text) ((Text) c).setText(token);
            }
            for (Control c : dialog.getChildren()) {
                if (c instanceof Button) c.notifyListeners(SWT.Selection, new Event());
            }
        });
    }

    /** Sends a key through the display's filters, as a key pressed in the window. */
    private void key(int mask, int code) {
        display.syncExec(() -> {
            Event e = new Event();
            e.stateMask = mask;
            e.keyCode = code;
            shell.notifyListeners(SWT.KeyDown, e);
        });
    }

    /** Waits until the browser shows the page at path, fully loaded. */
    private void shown(String path) throws Exception {
        // Joins the path and ready state, so /dashboard/demo loaded gives
        // "/dashboard/democomplete". Any exception from evaluate while a page is loading is
        // retried by waitFor.
        waitFor(() -> (path + "complete").equals(ui(() -> browser.evaluate("return location.pathname+document.readyState"))));
    }

    /**
     * Counts exact path matches since the last clear, so repeated loads of the same path can be
     * told apart.
     */
    private long count(String path) { return requests.stream().filter(path::equals).count(); }

    private <T> T ui(Supplier<T> s) {
        // The one-element array lets the lambda hand back its result; syncExec blocks until the UI
        // thread has run it, so r[0] is set before it is read.
        Object[] r = new Object[1];
        display.syncExec(() -> r[0] = s.get());
        @SuppressWarnings("unchecked") T t = (T) r[0];
        return t;
    }

    private static <T> T waitFor(Supplier<T> probe) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        RuntimeException last = null;
        while (System.currentTimeMillis() < end) {
            try {
                T v = probe.get();
                // null and Boolean.FALSE mean "keep waiting", and any other value, such as true or
                // a Shell, ends the wait.
                if (v != null && !Boolean.FALSE.equals(v)) return v;
            } catch (RuntimeException e) {
                last = e; // a display that is still being created
            }
            Thread.sleep(50);
        }
        // The last exception, if any, becomes the cause of the failure.
        return fail("timed out", last);
    }

    @Test
    void tokenArgumentLoadsItsDashboard() throws Exception {
        start("demo");
        window();
        // Only the server's record proves that the dashboard for the token was requested.
        waitFor(() -> requests.contains("/dashboard/demo"));
        assertEquals(TITLE, ui(shell::getText));
    }

    @Test
    void emptyTokenDialogLoadsGuestDashboard() throws Exception {
        start("");
        // A blank answer is expected to fall back to the guest dashboard.
        answerDialog("  ");
        window();
        waitFor(() -> requests.contains("/dashboard/guest"));
    }

    @Test
    void errorPageRetriesWithNewToken() throws Exception {
        start("bad");
        window();
        waitFor(() -> ui(browser::getText).contains("Ввести новый токен"));
        // Clicking the error page's .btn element should open the token dialog, which answerDialog
        // then waits for.
        display.syncExec(() -> browser.execute("document.querySelector('.btn').click()"));
        answerDialog("fresh");
        waitFor(() -> requests.contains("/dashboard/fresh"));
    }

    @Test
    void lightPagesAreInvertedDarkOnesAreNot() throws Exception {
        start("demo");
        window();
        // The white dashboard is inverted first, which shows that inversion runs before the other
        // pages are tried.
        waitFor(() -> ui(() -> browser.evaluate(INVERTED)));
        // /plain sets no background and is expected to be inverted; /black is expected to be left
        // as it is.
        assertEquals(true, inverted("/plain"));
        assertEquals(false, inverted("/black"));
    }

    /** Loads path and, once the program has handled the load, tells whether it was inverted. */
    private Object inverted(String path) throws Exception {
        AtomicInteger loads = new AtomicInteger();
        display.syncExec(() -> {
            // The listener is added in the same syncExec as setUrl, so the completion event cannot
            // arrive before the listener exists.
            browser.addProgressListener(ProgressListener.completedAdapter(e -> loads.incrementAndGet()));
            browser.setUrl(System.getProperty("zoli.url") + path);
        });
        // Checking the pathname as well keeps a completed load of the previous page from passing
        // for this one.
        waitFor(() -> loads.get() > 0 && path.equals(ui(() -> browser.evaluate("return location.pathname"))));
        return ui(() -> browser.evaluate(INVERTED));
    }

    @Test
    void shortcutsNavigateReloadAndToggleFullScreen() throws Exception {
        start("demo");
        window();
        shown("/dashboard/demo");
        // Ctrl+Shift+Z should load the home page "/", so it is the first request for "/" since
        // clear.
        key(SWT.CONTROL | SWT.SHIFT, 'z');
        waitFor(() -> count("/") == 1);
        shown("/");
        // F5 reloads, giving the second "/" request.
        key(0, SWT.F5);
        waitFor(() -> count("/") == 2);
        key(0, SWT.F11);
        // F11 should switch the shell to full screen.
        waitFor(() -> ui(shell::getFullScreen));
        // The page's own key handler forwards through the hk bridge.
        display.syncExec(() -> browser.execute("document.dispatchEvent(new KeyboardEvent('keydown',{key:'F5'}))"));
        waitFor(() -> count("/") == 3);
        // Every load the program made, the first, home and reloads, carried its user agent.
        assertTrue(agents.stream().allMatch(a -> a.contains("ZoLiryzik/1.0")), agents.toString());
        key(SWT.CONTROL | SWT.SHIFT, 'q');
        // The quit shortcut ends the app's task, so running completes and the shell is disposed;
        // close then finds the display disposed and skips the key.
        running.get(20, TimeUnit.SECONDS);
        assertTrue(shell.isDisposed());
    }

    @Test
    void updateCheckShowsResultAboveBrowser() throws Exception {
        start("demo");
        window();
        // The status label is found among the shell's direct children.
        Label label = ui(() -> (Label) Arrays.stream(shell.getChildren()).filter(c -> c instanceof Label).findFirst().get());
        key(SWT.CONTROL | SWT.SHIFT, 'u');
        // Version 1.0 on the server equals the app's version, so the label reports v1.0 as the
        // newest.
        waitFor(() -> ui(label::getText).equals("v1.0 последняя"));
        // Being the shell's first child places the label above the browser.
        assertTrue(ui(() -> label.isVisible() && shell.getChildren()[0] == label));

        // A null version makes version.txt return 404, so the next check shows the error text.
        version = null;
        key(SWT.CONTROL | SWT.SHIFT, 'u');
        waitFor(() -> ui(label::getText).startsWith("Ошибка"));
    }
}
