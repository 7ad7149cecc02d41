/*
 * Launches StartActivity through the launcher intent against a local server and reports the
 * resulting screen. Host starts the server and the activity, and the page URL is read back from
 * the activity's WebView. That page's HTML is fetched again over plain HTTP so its title and menu
 * URL can be passed to the activity's JavaScript bridge methods. Each listed view's visibility and
 * enabled state, the menu grid size and any showing dialog are then printed, and the decor view is
 * drawn into a PNG. The finally block stops the server whatever step throws.
 */
package jp.valdefen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.VendorServer;

/**
 * The start command (see README): runs the launcher StartActivity against the stand-in server as
 * Android would, lets the splash finish and the routing load the start page, then prints what the
 * screen shows and saves it to target/start-screen.png. Not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartLauncher {
    @Test
    public void start() throws Exception {
        VendorServer server = Host.startServer();
        try {
            StartActivity start = Host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
            // The URL the WebView was told to load; it is used both to finish the page load and to
            // fetch the same HTML again below.
            String url = Host.webView(start).getUrl();
            Host.finishPage(start, url);
            // The WebView's part: answer the page's javascript: calls from the page the server sent.
            String html = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
            // find returns an empty string when the page has no title, so setTitle then receives
            // "" rather than null.
            Host.js(start, "setTitle", find(html, "<title>(.*?)</title>"));
            String menu = find(html, "id=\"spMenuUrl\"[^>]*>(.*?)<");
            // createAppMenu runs on its own thread and Host.await is given the condition that this
            // thread has ended, so the state printed below is read only after createAppMenu has
            // returned.
            Thread page = new Thread(() -> Host.js(start, "createAppMenu", menu));
            page.start();
            Host.await(() -> !page.isAlive());

            System.out.println("loaded URL : " + url);
            System.out.println("title      : " + ((TextView) start.findViewById(R.id.text_title)).getText());
            // Every id listed must exist in the activity's layout, since v is dereferenced below
            // without a null check.
            for (int id : new int[] { R.id.button_menu, R.id.text_title, R.id.button_bookmark, R.id.button_option_menu,
                    R.id.button_back, R.id.button_forward, R.id.button_reload, R.id.button_stop, R.id.toolbar,
                    R.id.app_picker, R.id.menu_grid_view }) {
                View v = start.findViewById(id);
                // %-28s pads the resource entry name to 28 characters so the states line up, e.g.
                // button_stop, then spaces, then "hidden, disabled" for a hidden view that is also
                // disabled.
                System.out.println(String.format("%-28s %s%s", start.getResources().getResourceEntryName(id),
                        v.isShown() ? "shown" : "hidden", v.isEnabled() ? "" : ", disabled"));
            }
            GridView grid = start.findViewById(R.id.menu_grid_view);
            // A grid with no adapter set is reported as 0 items.
            System.out.println("menu grid  : " + (grid.getAdapter() == null ? 0 : grid.getAdapter().getCount()) + " items");
            // The latest dialog may already have been dismissed, hence the isShowing check; a
            // showing dialog is printed through its toString.
            Dialog dialog = ShadowDialog.getLatestDialog();
            System.out.println("dialog     : " + (dialog != null && dialog.isShowing() ? dialog : "none"));

            View root = start.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, and Android's createBitmap rejects
            // a width or height of 0; the NATIVE graphics mode on the class lets draw produce real
            // pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, so target/ must already exist; PNG is
            // lossless, so the quality value 100 has no effect.
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen     : target/start-screen.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Returns the first capture group of the first match, or "" when nothing matches; DOTALL lets
     * the lazy .*? span line breaks, and it stops at the earliest text that completes the match.
     */
    private static String find(String html, String regex) {
        Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(html);
        return m.find() ? m.group(1) : "";
    }
}
