/*
 * Exercises the photo flows reached from StartActivity's page: profile icon capture and upload, a
 * gallery pick that fails to decode, photo submission through PhotoSubmit2Activity with a filter
 * and upload progress, the web file chooser, javascript alert, confirm and prompt dialogs, the
 * page capture screen, and two image effects. Each test starts from a logged-in StartActivity that
 * has run its splash and finished loading the server's top page. Results of other activities are
 * fed back by hand with receiveResult, since Robolectric only records what was started. Native
 * graphics mode makes bitmaps really encode, decode and draw, which the pixel checks rely on.
 */
package jp.valdefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.valdefen.config.Config;
import jp.valdefen.dialog.PhotoSubmitAfterDialog;
import jp.valdefen.image.effect.FantasyfilterEffect;
import jp.valdefen.image.effect.SharpFilterEffect;
import jp.valdefen.util.ImageUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.VendorServer;

/** Profile icon, photo submit with a filter, file input, JS dialogs and the page capture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
    /**
     * The rule starts the server and points the settings URL at it before each test and stops it
     * after, so setUp can already use baseUrl.
     */
    @Rule
    public final Host.Server server = new Host.Server();
    private StartActivity start;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its roots in a static map; each test has a new data directory
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity starts, so the pick flows below run with media images
        // readable.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // A session id marks the user as logged in before StartActivity is built.
        new Config(app).getSession().setSid("s1");
        start = Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // setup leaves StartActivity waiting on the splash it started for a result; Host.splash
        // runs that splash so the settings load, though its result code is not fed back here.
        Host.splash(start);
        // Reporting the top page as finished gives the WebView a current URL and history entry for
        // the link handlers below to run against.
        Host.finishPage(start, server.baseUrl() + "/c/top");
        webView = Host.webView(start);
    }

    /** A red JPEG photo written to the file. */
    private static File photo(File file, int w, int h) throws Exception {
        // One flat colour at the given size, so sizes and colours stay easy to check after a JPEG
        // round trip.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(200, 40, 40));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Written as JPEG, so the app's decoder reads a real image file as a camera or gallery
            // would leave it.
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The page's link is clicked and the picker's item chosen; the activity started for a result. */
    private IntentForResult pick(String link, int item) {
        // The WebViewClient sees the link as if the page had followed it; the app answers with a
        // chooser dialog.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
        // clickOnItem picks by position in the dialog's list: in the tests below 0 is the gallery,
        // 1 the camera and 2 the page capture.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // The newest start-for-result carries the request code the activity expects back with the
        // result.
        return shadowOf(start).getNextStartedActivityForResult();
    }

    private static Bitmap upload(VendorServer.Upload u) {
        // Decodes the raw bytes the server stored for an upload, so tests check the size and
        // pixels of what was really sent.
        return BitmapFactory.decodeByteArray(u.bytes(), 0, u.bytes().length);
    }

    @Test
    public void profileIconIsCroppedUploadedAndThePageReloads() throws Exception {
        // The camera item starts ACTION_IMAGE_CAPTURE under request code 3.
        IntentForResult camera = pick(server.baseUrl() + "/c/profile/camera", 1);
        assertEquals(3, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The capture is expected in the app's temp file, so an 800x600 photo is written there
        // before RESULT_OK is reported with no data intent.
        photo(ImageUtil.getTempFile(start), 800, 600);
        shadowOf(start).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The page reload follows the upload, so waiting for it also waits for the upload to reach
        // the server.
        Host.await(() -> shadowOf(webView).getReloadInvocations() > 0);
        Bitmap icon = upload(server.photos.get(0));
        // 800x600 in, 480x480 out: the icon is cut square and scaled, not only shrunk.
        assertEquals(480, icon.getWidth());
        assertEquals(480, icon.getHeight());
        assertEquals("9999", server.received("/c/api/photo/upload").get(0).query().get("filterType"));
    }

    @Test
    public void anUnreadableImageTakesTheReadErrorDialog() throws Exception {
        // The gallery item uses request code 2.
        IntentForResult gallery = pick(server.baseUrl() + "/c/profile/camera", 0);
        assertEquals(2, gallery.requestCode);
        File junk = new File(start.getCacheDir(), "junk.jpg");
        // Text bytes under a .jpg name, so the file exists and opens but cannot be decoded.
        Files.write(junk.toPath(), "not an image".getBytes());
        shadowOf(start).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(junk)));
        // An always-true condition still idles the main looper once, letting the posted error
        // dialog appear.
        Host.await(() -> true);
        assertEquals(start.getString(R.string.image_read_error_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The failure stops before any upload reaches the server.
        assertTrue(server.photos.isEmpty());
    }

    @Test
    public void photoSubmitFiltersUploadsWithProgressAndLoadsThePhoto() throws Exception {
        // A mailto link to the photo address, rather than a page path, leads into photo
        // submission; its gallery item uses request code 6.
        IntentForResult gallery = pick("mailto:photo@127.0.0.1?subject=photo", 0);
        assertEquals(6, gallery.requestCode);
        Uri picked = Uri.fromFile(photo(new File(start.getCacheDir(), "picked.jpg"), 320, 240));
        shadowOf(start).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Right after the pick, StartActivity starts the submit screen itself under request code
        // 10.
        IntentForResult submit = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(10, submit.requestCode);

        PhotoSubmit2Activity screen = Robolectric.buildActivity(PhotoSubmit2Activity.class, submit.intent).setup().get();
        LinearLayout strip = screen.findViewById(R.id.filter_strip);
        // The filter strip fills asynchronously; the test waits for all 15 thumbnails before
        // tapping one.
        Host.await(() -> strip.getChildCount() == 15);
        screen.findViewById(R.id.photo_submit_area).performClick();
        IntentForResult area = shadowOf(screen).getNextStartedActivityForResult();
        // The area picker is told through the postFrom extra that the photo flow opened it.
        assertEquals("photo", area.intent.getStringExtra("postFrom"));
        // The area result is fed back by hand; its city id reappears as the cityId field of the
        // upload.
        shadowOf(screen).receiveResult(area.intent, Activity.RESULT_OK, new Intent().putExtra("cityId", 131016).putExtra("areaName", "千代田区"));
        ImageView preview = screen.findViewById(R.id.photo_preview);
        // Keeping the current bitmap lets the wait below spot the filtered one by reference.
        Bitmap original = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        // Strip position 12 shows up later as filterType 12 in the upload query.
        strip.getChildAt(12).performClick(); // mono
        Host.await(() -> ((BitmapDrawable) preview.getDrawable()).getBitmap() != original);

        screen.findViewById(R.id.photo_submit_submit).performClick();
        // The determinate bar is read after the submit click and must stand at 100 once the upload
        // is done.
        ProgressBar bar = screen.getDeterminateProgressBar();
        // PhotoSubmitAfterDialog appears once the upload finishes, so waiting for it waits for the
        // post.
        Host.await(() -> ShadowDialog.getLatestDialog() instanceof PhotoSubmitAfterDialog);
        assertEquals(100, bar.getProgress());
        VendorServer.Request post = server.received("/c/api/photo/upload").get(0);
        // The filter goes in the query string, while the mail address from the link and the chosen
        // city go in the form fields.
        assertEquals("12", post.query().get("filterType"));
        assertEquals("photo@127.0.0.1", post.fields().get("mail"));
        assertEquals("131016", post.fields().get("cityId"));
        int c = upload(server.photos.get(0)).getPixel(160, 120);
        // A monochrome pixel keeps red and blue within 12 of each other, where the source red 200
        // and blue 40 differ by 160; the hex colour is printed on failure.
        assertTrue(Integer.toHexString(c), Math.abs(Color.red(c) - Color.blue(c)) < 12);

        // OK on the after dialog finishes the submit screen with a result that StartActivity uses
        // to load the new photo's page.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        Host.await(screen::isFinishing);
        // The submit screen's own result code and intent go back to StartActivity under request
        // 10, as Android would deliver them.
        shadowOf(start).receiveResult(submit.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(server.baseUrl() + "/c/photo/1", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void fileInputHandsTheChosenUriOrNull() {
        // The chrome client's file chooser is called directly with a list-adding callback, so
        // every answer the page would get is recorded, null included.
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        chrome.onShowFileChooser(webView, answers::add, null);
        // Item 0 starts a chooser under request code 15.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        IntentForResult chooser = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(15, chooser.requestCode);
        Uri chosen = Uri.parse("content://media/external/images/media/7");
        shadowOf(start).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        // The chosen URI reaches the page unchanged as the only element of the array.
        assertEquals(chosen, answers.get(0)[0]);

        chrome.onShowFileChooser(webView, answers::add, null);
        // The neutral button backs out without picking, and the page's callback is still called,
        // with null.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.await(() -> answers.size() == 2);
        assertNull(answers.get(1));
    }

    @Test
    public void alertConfirmAndPromptAnswerThePage() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        String url = server.baseUrl() + "/c/top";
        List<JsResult> done = new ArrayList<>();
        // The receiver list counts completions that reach it; the cancelled cases below are
        // checked through the shadow's wasCancelled flag instead.
        JsResult alert = new JsResult(done::add);
        // Returning true means the app shows its own dialog and takes over answering the result.
        assertTrue(chrome.onJsAlert(webView, url, "保存しました~~お知らせ", alert));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        Host.await(() -> done.size() == 1);
        assertTrue(alert.getResult());

        JsResult confirm = new JsResult(done::add);
        chrome.onJsConfirm(webView, url, "消しますか", confirm);
        // Cancel on the confirm dialog must cancel the result, so the page's confirm call gets its
        // answer.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_cancel).performClick();
        Host.await(() -> shadowOf(confirm).wasCancelled());

        JsPromptResult prompt = new JsPromptResult(done::add);
        chrome.onJsPrompt(webView, url, "お名前は", "", prompt);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit1)).setText("くま");
        dialog.findViewById(R.id.button_ok).performClick();
        Host.await(() -> done.size() == 2);
        assertEquals("くま", prompt.getStringResult());

        JsPromptResult backed = new JsPromptResult(done::add);
        chrome.onJsPrompt(webView, url, "お名前は", "", backed);
        // Dismissing the prompt without a button, as back would, must still cancel the result.
        ShadowDialog.getLatestDialog().cancel();
        Host.await(() -> shadowOf(backed).wasCancelled());
    }

    @Test
    public void theCaptureChoiceShowsThePage() {
        // Item 2 of the profile chooser opens ScreenshotActivity with a plain start, not for a
        // result.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, server.baseUrl() + "/c/profile/camera");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent shot = shadowOf(start).getNextStartedActivity();
        assertEquals(ScreenshotActivity.class.getName(), shot.getComponent().getClassName());
        // A 100x200 picture, blue with a red band from y 20 to 40.
        Picture page = new Picture();
        Canvas canvas = page.beginRecording(100, 200);
        canvas.drawColor(Color.BLUE);
        canvas.clipRect(0, 20, 100, 40);
        canvas.drawColor(Color.RED);
        page.endRecording();
        start.getApplicationContext().screenShot = page; // Robolectric's WebView captures nothing
        // Given width 100, height 80 and offset 40, the result must be 80 rows tall with red in
        // its first row and blue by row 20, which fixes where the crop starts within the recorded
        // picture.
        shot.putExtra(ScreenshotActivity.PictureWidth, 100).putExtra(ScreenshotActivity.PictureHeight, 80)
                .putExtra(ScreenshotActivity.PictureOffset, 40);
        ScreenshotActivity screen = Robolectric.buildActivity(ScreenshotActivity.class, shot).setup().get();
        Bitmap b = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.screenshot)).getDrawable()).getBitmap();
        assertEquals(80, b.getHeight());
        assertEquals(Color.RED, b.getPixel(50, 0));
        assertEquals(Color.BLUE, b.getPixel(50, 20));
    }

    @Test
    public void theSaturationMatrixKeepsGreyGrey() {
        // Grey has no saturation, so a saturation matrix has to keep its three channels equal
        // whatever it does to brightness.
        Bitmap grey = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(100, 100, 100));
        int c = new FantasyfilterEffect(start.getResources()).draw(grey).getPixel(0, 0);
        assertEquals(Integer.toHexString(c), Color.red(c), Color.green(c));
        assertEquals(Integer.toHexString(c), Color.red(c), Color.blue(c));
    }

    @Test
    public void theSharpFilterFillsTheEdgeColumns() {
        // In a uniform 4x4 image every pixel should come out unchanged, so an edge column left
        // unfilled by the filter would show as a different colour at x 0 or 3.
        Bitmap grey = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(100, 100, 100));
        Bitmap sharp = new SharpFilterEffect(start.getResources()).draw(grey);
        assertEquals(Color.rgb(100, 100, 100), sharp.getPixel(0, 1));
        assertEquals(Color.rgb(100, 100, 100), sharp.getPixel(3, 2));
    }
}
