package jp.valdefen;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import jp.valdefen.config.Config;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.VendorServer;

/**
 * Plays the Android host's part in tests: the stand-in server, the splash round trip, page loads
 * and waiting on the main looper.
 */
public final class Host {
    /**
     * Holds only static helpers; no instances are made.
     */
    private Host() {
    }

    /** Starts the stand-in server and points the settings URL at it. */
    public static VendorServer startServer() throws Exception {
        // Started outside any rule, so the caller must stop it, as the tests that use it do in a
        // finally block or before building activities.
        Server server = new Server();
        server.start();
        return server;
    }

    /** The stand-in server as a test rule: started, with the settings URL at it, around each test. */
    public static final class Server extends VendorServer implements TestRule {
        public Server() {
            super(0);
        }

        @Override
        public void start() throws IOException {
            super.start();
            // The settings URL is static and so is shared by every activity. It is set on each
            // start so that the splash in every test reads this server.
            Config.URL_SETTINGS = settingsUrl();
        }

        @Override
        public Statement apply(Statement test, Description description) {
            return new Statement() {
                @Override
                public void evaluate() throws Throwable {
                    // The server is stopped in finally, so a failing test does not leave it
                    // running into the next one.
                    start();
                    try {
                        test.evaluate();
                    } finally {
                        stop();
                    }
                }
            };
        }
    }

    /** Runs the main looper until the condition holds, for up to 15 seconds. */
    public static void await(BooleanSupplier condition) {
        // The deadline is 15000 ms from the first check.
        long end = System.currentTimeMillis() + 15000;
        // If the condition already holds, the loop body never runs. Only the idle after the loop
        // is done, so await(() -> true) just drains the main looper once.
        while (!condition.getAsBoolean()) {
            // Posted work is run before the deadline is checked, so a condition met by the last
            // idle still passes.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                // fail throws, which is the only way out of the loop besides the condition.
                fail("timed out");
            }
            try {
                // The 20 ms pause lets work on other threads, such as server replies and bridge
                // calls, move on between passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Runs anything posted by the work that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the splash screen StartActivity asked for and returns its result code. */
    public static int splash(Activity start) {
        // This takes the queued intent off the queue. A caller that still needs it has to peek at
        // it first, as launch does.
        Intent intent = shadowOf(start).getNextStartedActivityForResult().intent;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        await(splash::isFinishing);
        return shadowOf(splash).getResultCode();
    }

    /**
     * Starts StartActivity with the intent as Android does: it stops behind the splash screen,
     * comes back, gets the splash result, and resumes.
     */
    public static ActivityController<StartActivity> launch(Intent intent) {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, intent).setup();
        StartActivity start = controller.get();
        // Peeked, not taken, so splash can still take it; the same intent is needed again to
        // deliver the result.
        Intent splashIntent = shadowOf(start).peekNextStartedActivityForResult().intent;
        // Android stops StartActivity while the splash covers it.
        controller.pause().stop();
        int result = splash(start);
        // The result must arrive after restart and start but before resume, which is the order
        // Android uses for onActivityResult.
        controller.restart().start();
        shadowOf(start).receiveResult(splashIntent, result, null);
        controller.resume();
        await(() -> true);
        return controller;
    }

    public static StartActivity start(Intent intent) {
        return launch(intent).get();
    }

    public static WebView webView(Activity start) {
        return start.findViewById(R.id.webview);
    }

    /** Tells the page's client that the url loaded; the page keeps its url through javascript: calls. */
    public static void finishPage(Activity start, String url) {
        WebView webView = webView(start);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The history entry comes first, so the client callbacks see the url as the current page.
        shadowOf(webView).pushEntryToHistory(url);
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
        ReflectionHelpers.setField(shadowOf(webView), "originalUrl", url);
        await(() -> true);
    }

    /** The object the page reaches as "android". */
    public static Object bridge(Activity start) {
        return shadowOf(webView(start)).getJavascriptInterface("android");
    }

    /** Calls a method of the page bridge as the page's script would. */
    public static Object js(Activity start, String method, Object... args) {
        Object bridge = bridge(start);
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            // Matches on name and argument count only, and the first such method found is used.
            // Overloads with the same count can't be told apart.
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    // Needed for methods the bridge does not make public.
                    m.setAccessible(true);
                    return m.invoke(bridge, args);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // No method on the bridge has this name with this many parameters.
        throw new IllegalArgumentException(method);
    }
}
