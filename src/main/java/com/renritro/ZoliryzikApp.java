/*
 * Hosts a web dashboard in an SWT window. Its address is built from a base service URL plus a
 * token, which comes from the first program argument or from a small dialog and falls back to
 * "guest". After each page load, a progress listener does one of two things: it swaps detected
 * server error pages for a local error page, or it injects script that pins the user agent,
 * darkens light pages and forwards hotkeys to Java through the "hk" browser function. A display
 * key filter maps the same keys natively. Update checks run Updater on a worker thread and report
 * back to an overlay label through asyncExec. The constructor runs the event loop itself and
 * returns only after the window closes.
 */
package com.renritro;

import com.sun.jna.Function;
import com.sun.jna.NativeLibrary;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ZoliryzikApp {
    /**
     * The base address can be overridden with -Dzoli.url; the dashboard address and the default
     * updater addresses are all derived from it.
     */
    private static final String ZOLI = System.getProperty("zoli.url", "https://api.app-service.example");
    private static final String DASH = ZOLI + "/dashboard/";
    /**
     * The same string is pushed into WebKit natively and also returned by navigator.userAgent in
     * the page script.
     */
    private static final String UA = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/605.1.15 (KHTML, like Gecko) ZoLiryzik/1.0 Safari/605.1.15";

    private static final Color RED = new Color(233, 69, 96);
    private static final Color GREEN = new Color(0, 230, 118);
    private static final Color BRIGHT_RED = new Color(255, 23, 68);
    /**
     * The fourth component is alpha, so the overlay background is nearly opaque.
     */
    private static final Color BG = new Color(11, 12, 16, 240);

    /**
     * This is created at field initialisation, before the constructor body runs, so
     * showTokenDialog can already run its event loop on it.
     */
    private Display display = new Display();
    private Shell shell;
    private Browser browser;
    private Label devLabel;
    private boolean tHeld;
    /**
     * Set just before the app calls setText with its own error page, so the completed event caused
     * by that setText is skipped instead of scanned again.
     */
    private boolean replacing; // guard against infinite loop
    /**
     * Cleared on a normal page, on go-home and on retry, so that the next real error is shown
     * again.
     */
    private boolean errShown;  // don't re-inject error page over itself
    /**
     * Appended to the dashboard path; "guest" means no token was entered.
     */
    private String token;

    private String showTokenDialog() { return showTokenDialog(""); }

    /**
     * Builds a small shell and blocks in a nested event loop until it is disposed. Closing it
     * without pressing OK leaves the result empty, which yields "guest"; entering " abc " yields
     * "abc".
     */
    private String showTokenDialog(String preset) {
        Shell dlg = new Shell(display);
        dlg.setText("Введите token");
        dlg.setSize(420, 130);
        dlg.setLocation(400, 300);
        dlg.setLayout(new GridLayout(2, false));

        Label label = new Label(dlg, SWT.NONE);
        label.setText("Token:");
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

        Text input = new Text(dlg, SWT.BORDER);
        if (!preset.isEmpty()) input.setText(preset);
        // Selecting the preset lets the first keystroke replace it.
        input.selectAll();
        input.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Button btn = new Button(dlg, SWT.PUSH);
        btn.setText("OK");
        btn.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 2, 1));
        dlg.setDefaultButton(btn);

        // A one-element array because the listener lambda cannot assign a local variable.
        String[] result = {""};
        btn.addListener(SWT.Selection, ev -> {
            result[0] = input.getText().trim();
            dlg.close();
        });

        dlg.open();
        // Events keep being dispatched here, so the caller waits while the window stays
        // responsive.
        while (!dlg.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }
        String t = result[0];
        return t.isEmpty() ? "guest" : t;
    }

    public ZoliryzikApp() { this(""); }
    /**
     * An empty preset means the dialog runs before any main window exists; the navigation and
     * event loop at the end need the browser, listeners and label set up first.
     */
    public ZoliryzikApp(String preset) {
        token = preset.isEmpty() ? showTokenDialog() : preset;

        shell = new Shell(display);
        shell.setText("zoliryzik-java v" + Updater.current());
        shell.setSize(1280, 820);
        shell.setMinimumSize(400, 300);
        shell.setLayout(new FormLayout());

        browser = new Browser(shell, SWT.NONE);
        FormData bfd = new FormData();
        bfd.left = new FormAttachment(0);
        bfd.right = new FormAttachment(100);
        bfd.top = new FormAttachment(0);
        bfd.bottom = new FormAttachment(100);
        browser.setLayoutData(bfd);
        // Applied before the first load; nav repeats it after every setUrl.
        setWebKitUserAgent(browser, UA);

        // Called from the injected keydown script with a key name in args[0]; asyncExec defers the
        // action until after the JavaScript callback has returned.
        new BrowserFunction(browser, "hk") {
            @Override
            public Object function(Object[] args) {
                display.asyncExec(() -> jsCmd((String) args[0]));
                return null;
            }
        };

        new BrowserFunction(browser, "retry") {
            @Override
            public Object function(Object[] args) {
                display.asyncExec(() -> {
                    // The dialog starts empty when the current token is "guest" and otherwise
                    // shows the current token.
                    String newToken = showTokenDialog(token.equals("guest") ? "" : token);
                    // If both tokens are "guest", nothing would change, so the error page stays
                    // and no reload happens.
                    if (newToken.equals("guest") && token.equals("guest")) return;
                    // Both flags are reset so the new load is examined from scratch.
                    errShown = false;
                    replacing = false;
                    token = newToken;
                    nav(DASH + token);
                });
                return null;
            }
        };



        browser.addProgressListener(new ProgressAdapter() {
            @Override
            public void completed(ProgressEvent e) {
                if (browser.isDisposed()) return;
                // This is the completion of our own error page, so the flag is consumed and the
                // page is left alone.
                if (replacing) { replacing = false; return; }

                // detect server error pages in the loaded content
                String html = browser.getText();
                String errCode = null;
                if (html != null) {
                    if (html.contains("403 Forbidden") || html.contains("Доступ запрещён")) errCode = "403";
                    else if (html.contains("404 Not Found")) errCode = "404";
                    else if (html.contains("500 Internal Server Error")) errCode = "500";
                    else if (html.contains("502 Bad Gateway")) errCode = "502";
                    else if (html.contains("503 Service Unavailable")) errCode = "503";
                }
                if (errCode != null) {
                    if (errShown) return; // error page already injected, break the loop
                    errShown = true;
                    // Must be set before setText, because that call triggers another completed
                    // event.
                    replacing = true;
                    browser.setText(errorPage(errCode));
                    return;
                }

                errShown = false;

                // Backslashes are doubled before quotes are escaped so the UA fits in a
                // single-quoted JS string; reversing the order would double the backslashes added
                // for the quotes.
                String ua = UA.replace("\\", "\\\\").replace("'", "\\'");
                // The script has three independent try blocks, so a failure in one does not stop
                // the others. Theming runs only if no meta named cs exists yet, and adding it
                // marks the page as done. L treats missing or transparent colours as light;
                // otherwise it averages the first three numbers, so rgb(30,30,30) averages 30 and
                // is dark, while rgb(200,200,200) is light. Media elements get a second inversion
                // that restores them. Ctrl+Shift+Z/Q/U, F5 and F11 are forwarded as-is; Ctrl+R
                // without Shift is sent as F5.
                browser.execute("" +
                    "try{Object.defineProperty(navigator,'userAgent',{get:function(){return'" + ua + "'}})}catch(e){}" +
                    "try{" +
                    "if(!document.head.querySelector('meta[name=cs]')){" +
                    "var L=function(b){if(!b||b==='rgba(0, 0, 0, 0)'||b==='transparent')return true;" +
                    "var m=b.match(/\\d+/g);return!m||(+m[0]+ +m[1]+ +m[2])/3>=64};" +
                    "var b1=getComputedStyle(document.body).backgroundColor;" +
                    "var b2=getComputedStyle(document.documentElement).backgroundColor;" +
                    // only invert if both body and html are light (any value, not just white)

                    "if(L(b1)&&L(b2)){" +
                    "var s=document.createElement('style');" +
                    // The filter inverts the root background too: #eee shows as #111.
                    "s.textContent='html{filter:invert(1)hue-rotate(180deg)!important;background:#eee!important}" +
                    "img,video,canvas,svg,iframe{filter:invert(1)hue-rotate(180deg)!important}';" +
                    "document.head.appendChild(s);var m=document.createElement('meta');m.name='cs';document.head.appendChild(m)}}" +
                    "}catch(e){}" +
                    "try{" +
                    "document.addEventListener('keydown',function(e){" +
                    "var k=e.key.toUpperCase(),c=e.ctrlKey,s=e.shiftKey;" +
                    "if(c&&s&&'ZQU'.includes(k)){hk(k);e.preventDefault()}" +
                    "if(e.key==='F11'||e.key==='F5'){hk(e.key);e.preventDefault()}" +
                    "if(c&&!s&&k==='R'){hk('F5');e.preventDefault()}" +
                    "});" +
                    "}catch(e){}");
            }
        });

        // An overlay for update status: it spans 10% to 90% of the width, sits 50 pixels above the
        // bottom and is hidden until showMsg.
        devLabel = new Label(shell, SWT.CENTER);
        devLabel.setForeground(RED);
        devLabel.setBackground(BG);
        devLabel.setFont(new Font(display, "Monospace", 16, SWT.NORMAL));
        devLabel.setAlignment(SWT.CENTER);
        devLabel.setVisible(false);
        FormData lfd = new FormData();
        lfd.left = new FormAttachment(10);
        lfd.right = new FormAttachment(90);
        lfd.bottom = new FormAttachment(100, -50);
        devLabel.setLayoutData(lfd);
        // Puts the label above the browser in z-order so it is drawn over the page.
        devLabel.moveAbove(browser);

        // A display filter sees key events before any widget, so it also works when focus is
        // outside the page script.
        display.addFilter(SWT.KeyDown, this::onKeyDown);

        shell.open();

        nav(DASH + token);

        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }
        // Reached only after the shell is disposed.
        display.dispose();
    }

    /**
     * Unknown names fall through the switch and do nothing.
     */
    private void jsCmd(String cmd) {
        if (browser.isDisposed()) return;
        switch (cmd) {
            // Clearing errShown lets an error on the home page be shown too.
            case "Z" -> { errShown = false; nav(ZOLI); }
            case "Q" -> shell.close();
            case "U" -> checkUpdate();
            case "F5" -> browser.refresh();
            case "F11" -> shell.setFullScreen(!shell.getFullScreen());
        }
    }

    /**
     * Normalises to upper-case letter codes. With Ctrl held the character is a control code from 1
     * to 26, so Ctrl+U gives 21, and 'A'+21-1 is 'U'. A lower-case keyCode such as 'u' (117)
     * becomes 85, which is 'U'.
     */
    private int keyCode(int kc, char ch, boolean ctrl) {
        if (ctrl && ch >= 1 && ch <= 26) return 'A' + ch - 1;
        if (kc >= 'a' && kc <= 'z') return kc - 32;
        return kc;
    }

    /**
     * Checks run in order and stop at the first match; setting doit to false cancels further
     * handling of that key event.
     */
    private void onKeyDown(Event e) {
        boolean ctrl = (e.stateMask & SWT.CONTROL) != 0;
        boolean shift = (e.stateMask & SWT.SHIFT) != 0;
        int kc = keyCode(e.keyCode, e.character, ctrl);

        if (kc == 'Z' && ctrl && shift) { errShown = false; nav(ZOLI); e.doit = false; return; }
        if (ctrl && shift && kc == 'U') { checkUpdate(); e.doit = false; return; }
        if (ctrl && shift && kc == 'Q') { shell.close(); e.doit = false; return; }
        // Shift is not checked here, so Ctrl+Shift+R also refreshes.
        if (kc == SWT.F5 || (ctrl && kc == 'R')) { browser.refresh(); e.doit = false; return; }
        if (kc == SWT.F11) { shell.setFullScreen(!shell.getFullScreen()); e.doit = false; return; }
    }



    /** setUrl resets WebKit's user agent, so it is set again after each load is started. */
    private void nav(String url) {
        if (browser.isDisposed()) return;
        browser.setUrl(url);
        setWebKitUserAgent(browser, UA);
    }


    /**
     * The colour reflects the kind of status: red for errors and failures, green for success.
     */
    private void showMsg(String text, Color color) {
        if (devLabel.isDisposed()) return;
        devLabel.setText(text);
        devLabel.setForeground(color);
        devLabel.setVisible(true);
    }

    private void hideMsg() {
        if (!devLabel.isDisposed()) { devLabel.setVisible(false); devLabel.setText(""); }
    }

    /**
     * An unknown code gets the generic message and no subtitle div. The button calls the "retry"
     * browser function registered in the constructor.
     */
    private static String errorPage(String code) {
        Map<String, String> msgs = Map.of(
            "403", "Ссылка не найдена или истекла.",
            "404", "Страница не найдена.",
            "500", "Внутренняя ошибка сервера.",
            "502", "Плохой шлюз.",
            "503", "Сервис недоступен."
        );
        Map<String, String> sub = Map.of(
            "403", "Запросите новую ссылку в боте или введите другой токен.",
            "404", "Проверьте правильность URL.",
            "500", "Попробуйте позже.",
            "502", "Сервер временно недоступен.",
            "503", "Служба на обслуживании."
        );
        String msg = msgs.getOrDefault(code, "Ошибка сервера.");
        String subMsg = sub.getOrDefault(code, "");
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">" +
            "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
            "<style>" +
            "*{margin:0;padding:0;box-sizing:border-box}" +
            "body{background:#0b0c10;color:#e94560;font-family:system-ui,-apple-system,sans-serif;" +
            "display:flex;flex-direction:column;align-items:center;justify-content:center;" +
            "min-height:100vh;text-align:center;padding:2rem}" +
            ".code{font-size:8rem;font-weight:800;line-height:1;" +
            "background:linear-gradient(135deg,#e94560,#ff6b6b);" +
            "-webkit-background-clip:text;-webkit-text-fill-color:transparent;" +
            "margin-bottom:.5rem;animation:pulse 2s ease-in-out infinite}" +
            "@keyframes pulse{0%,100%{transform:scale(1)}50%{transform:scale(1.04)}}" +
            ".msg{font-size:1.3rem;color:#8892b0;margin:.3rem 0;max-width:400px;line-height:1.5;font-weight:600}" +
            ".sub{font-size:.95rem;color:#5a6478;margin-bottom:1.5rem;max-width:360px;line-height:1.5}" +
            ".btn{padding:.8rem 2rem;border:2px solid #e94560;border-radius:8px;background:0 0;" +
            "color:#e94560;font-size:1rem;cursor:pointer;transition:all .3s;" +
            "font-family:inherit;text-decoration:none;display:inline-block;font-weight:600}" +
            ".btn:hover{background:#e94560;color:#fff;transform:translateY(-2px);box-shadow:0 8px 24px rgba(233,69,96,0.3)}" +
            ".timer{color:#4b5563;font-size:.8rem;margin-top:2rem;font-family:monospace}" +
            "</style></head><body>" +
            "<div class=\"code\">" + code + "</div>" +
            "<div class=\"msg\">" + msg + "</div>" +
            (subMsg.isEmpty() ? "" : "<div class=\"sub\">" + subMsg + "</div>") +
            "<button class=\"btn\" onclick=\"retry()\">Ввести новый токен</button>" +
            "</body></html>";
    }


    /**
     * On Windows it starts a batch file in a folder on the user's desktop; elsewhere it runs a
     * fixed install path. Failures are ignored.
     */
    private void launchInstalled() {
        try {
            if (System.getProperty("os.name", "").toLowerCase().contains("win")) {
                String home = System.getProperty("user.home");
                Path bat = Path.of(home, "Desktop", "zoliryzik-startup",
                    "run-zoliryzik.bat");
                // The empty quoted argument fills start's window-title slot, so the quoted batch
                // path is treated as the command.
                Runtime.getRuntime().exec(new String[]{"cmd", "/c", "start", "\"\"", "\"" + bat + "\""});
            } else {
                Runtime.getRuntime().exec("/opt/zoliryzik/bin/Zoliryzik");
            }
        } catch (Exception ignored) {}
    }

    /**
     * The updater properties are set only when updater.url is absent, so a value given on the
     * command line wins. The network check runs on a new thread, and every widget access is posted
     * back through asyncExec. Statuses are classified by substring: "failed" or "error" show red,
     * "downloaded:" triggers install, and "OK" schedules a relaunch.
     */
    private void checkUpdate() {
        if (System.getProperty("updater.url") == null) {
            System.setProperty("updater.url", ZOLI + "/dist/version.txt");
            System.setProperty("updater.base", ZOLI + "/dist/");
        }
        showMsg("Проверка обновлений...", BRIGHT_RED);
        new Thread(() -> {
            Updater.Result r = Updater.check();
            display.asyncExec(() -> {
                if (devLabel.isDisposed()) return;
                if (r.error != null) {
                    showMsg("Ошибка: " + r.error, RED);
                    display.timerExec(3000, this::hideMsg);
                } else if (r.available) {
                    showMsg("Доступна " + r.latest + "! Скачиваем...", GREEN);
                    boolean isWin = System.getProperty("os.name", "").toLowerCase().contains("win");
                    // The package type follows the OS: a zip on Windows, a deb elsewhere.
                    String ext = isWin ? ".zip" : ".deb";
                    Path dest = Path.of(System.getProperty("java.io.tmpdir"), "zoliryzik-update" + ext);
                    System.setProperty("updater.pkg", "zoliryzik");
                    Updater.downloadAsync(r.latest, dest, status -> {
                        display.asyncExec(() -> {
                            if (devLabel.isDisposed()) return;
                            showMsg(status, status.contains("failed") ? RED : GREEN);
                            if (status.startsWith("downloaded:")) {
                                showMsg("Установка...", BRIGHT_RED);
                                Updater.install(dest, installStatus -> {
                                    display.asyncExec(() -> {
                                        if (devLabel.isDisposed()) return;
                                        showMsg(installStatus,
                                            installStatus.contains("failed") || installStatus.contains("error") ? RED : GREEN);
                                        if (installStatus.contains("OK")) {
                                            // After three seconds the installed copy is launched
                                            // and this window closes, which ends the constructor's
                                            // event loop.
                                            display.timerExec(3000, () -> { launchInstalled(); if (!shell.isDisposed()) shell.close(); });
                                        }
                                    });
                                });
                            }
                        });
                    });
                } else {
                    showMsg("v" + Updater.current() + " последняя", GREEN);
                    display.timerExec(3000, this::hideMsg);
                }
            });
        }).start();
    }

    /**
     * Reflection reaches SWT's internal browser object and its native webView pointer; 0 means no
     * view exists yet. If the direct user-agent symbol cannot be linked, it gets the view's
     * settings object through SWT's WebKitGTK class and sets the agent there. Every Throwable is
     * swallowed, so on other backends this does nothing.
     */
    private static void setWebKitUserAgent(Browser browser, String ua) {
        try {
            Field field = Browser.class.getDeclaredField("webBrowser");
            field.setAccessible(true);
            Object webBrowser = field.get(browser);
            Field viewField = webBrowser.getClass().getDeclaredField("webView");
            viewField.setAccessible(true);
            long webView = viewField.getLong(webBrowser);
            if (webView == 0) return;

            NativeLibrary lib = NativeLibrary.getInstance("webkit2gtk-4.1");
            try {
                Function setUa = lib.getFunction("webkit_web_view_set_user_agent");
                setUa.invoke(new Object[]{webView, ua});
            } catch (UnsatisfiedLinkError e) {
                Class<?> wk = Class.forName("org.eclipse.swt.internal.webkit.WebKitGTK");
                long settings = (long) wk.getMethod("webkit_web_view_get_settings", long.class).invoke(null, webView);
                if (settings == 0) return;
                Function setUa = lib.getFunction("webkit_settings_set_user_agent");
                setUa.invoke(new Object[]{settings, ua});
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Calls libc setenv on the process environment, with overwrite flag 1, only when no_proxy is
     * unset or empty.
     */
    private static void setNoProxy() {
        try {
            NativeLibrary c = NativeLibrary.getInstance("c");
            Function setenv = c.getFunction("setenv");
            String existing = System.getenv("no_proxy");
            if (existing == null || existing.isEmpty()) {
                setenv.invoke(new Object[]{"no_proxy", "api.author-site.example,api.app-service.example,author-site.example,localhost,127.0.0.1", 1});
            }
        } catch (Throwable ignored) {}
    }

    /**
     * The properties are set before the constructor creates the Display, because SWT reads them
     * when it starts.
     */
    public static void main(String[] args) {
        setNoProxy();
        System.setProperty("org.eclipse.swt.browser.DefaultType", "webkit");
        System.setProperty("SWT_GTK3", "1");
        // All stderr output of the process is discarded from here on.
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        String preset = args.length > 0 ? args[0] : "";
        new ZoliryzikApp(preset);
    }
}
