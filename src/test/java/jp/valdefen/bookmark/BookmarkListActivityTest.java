/*
 * Tests BookmarkListActivity and the bookmark star in StartActivity against a BookmarkDatabase on
 * the Robolectric application. add inserts rows, list opens the screen with the caller's title and
 * URL, and ok presses a dialog's positive button and runs the main looper's queued work. List row
 * 0 is a header that offers to add the caller's page, so bookmarks start at position 1 and are
 * listed newest first at the start. The tests rely on a limit of 100 bookmarks, past which adding
 * shows the limit dialog.
 */
package jp.valdefen.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.valdefen.Host;
import jp.valdefen.R;
import jp.valdefen.StartActivity;
import jp.valdefen.config.Config;
import standin.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class BookmarkListActivityTest {
    private BookmarkDatabase db;

    @Before
    public void setUp() {
        db = new BookmarkDatabase(RuntimeEnvironment.getApplication());
    }

    private void add(String title, String url) {
        db.updateAllOrder();
        db.insertBookmark(title, url, null);
    }

    /** The intent StartActivity.showBookmarks sends. */
    private BookmarkListActivity list() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookmarkListActivity.class)
                .putExtra("title", "Page").putExtra("url", "http://p/");
        return Robolectric.buildActivity(BookmarkListActivity.class, intent).setup().get();
    }

    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper's queued tasks after the click lets whatever the button posted
        // finish before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private static EditText field() {
        // Reads the text field from the custom view of the latest alert dialog, so a dialog with
        // that view must have been opened.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.dialog_edittext);
    }

    private static String titles(BookmarkDatabase db) {
        StringBuilder b = new StringBuilder();
        Cursor c = db.queryAllBookmarks();
        while (c.moveToNext()) {
            b.append(c.getString(1)).append(c.getString(2)).append(' ');
        }
        c.close();
        return b.toString().trim();
    }

    @Test
    public void renamesDeletesReordersAndOpensBookmarks() {
        add("A", "http://a/");
        add("B", "http://b/");
        add("C", "http://c/");
        BookmarkListActivity a = list();
        ListView list = a.getListView();
        // Three bookmarks plus the header row make 4.
        assertEquals(4, list.getCount());
        a.findViewById(R.id.button_edit).performClick();
        // Rows start newest first: child 1 is C, renamed here to C2, and child 2 is B, deleted
        // next.
        list.getChildAt(1).findViewById(R.id.button_change).performClick();
        field().setText("C2");
        ok();
        list.getChildAt(2).findViewById(R.id.button_trash).performClick();
        ok();
        a.findViewById(R.id.button_edit).performClick();
        // In sort mode the click on row 2 moves A ahead of C2; the assertion after the second sort
        // press shows the new order stored in the database.
        a.findViewById(R.id.button_sort).performClick();
        shadowOf(list).performItemClick(2);
        a.findViewById(R.id.button_sort).performClick();
        assertEquals("Ahttp://a/ C2http://c/", titles(db));
        shadowOf(list).performItemClick(2);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("http://c/", shadowOf(a).getResultIntent().getStringExtra("url"));
    }

    @Test
    public void aDeleteWhileSortingLeavesTheMovesUndoable() {
        add("A", "http://a/");
        add("B", "http://b/");
        add("C", "http://c/");
        BookmarkListActivity a = list();
        ListView list = a.getListView();
        a.findViewById(R.id.button_sort).performClick();
        // A move is made in sort mode and the looper run before the context menu opens on child 2,
        // whose third entry is chosen and confirmed.
        shadowOf(list).performItemClick(3);
        ShadowLooper.idleMainLooper();
        list.showContextMenuForChild(list.getChildAt(2));
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2);
        ok();
        a.findViewById(R.id.button_reset).performClick();
        a.findViewById(R.id.button_sort).performClick();
        // C is gone and B, A are back in their order before the move, so reset still undid the
        // move after a delete made during sorting.
        assertEquals("Bhttp://b/ Ahttp://a/", titles(db));
    }

    @Test
    public void headerAddsTheCallersPageUpToTheLimit() {
        // 99 rows leave room for exactly one more, so the header's add succeeds once and the
        // second attempt meets the limit at 100.
        for (int i = 0; i < 99; i++) {
            add("t" + i, "http://" + i + "/");
        }
        BookmarkListActivity a = list();
        // The header click opens the add dialog with its field filled from the caller's title.
        shadowOf(a.getListView()).performItemClick(0);
        assertEquals("Page", field().getText().toString());
        ok();
        // After adding, the activity finishes, and exactly one row holds the caller's URL.
        assertTrue(a.isFinishing());
        assertEquals(1, db.queryCountByUrl("http://p/"));
        a = list();
        shadowOf(a.getListView()).performItemClick(0);
        // With 100 rows the header click shows the limit dialog instead, and confirming it adds
        // nothing.
        assertEquals(a.getString(R.string.dialog_title_limit_bookmark), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ok();
        assertEquals(100, db.queryCount());
    }

    @Test
    public void aBookmarkWithoutUrlIsNotOpened() {
        // A bookmark with a null URL; clicking its row, 1 after the header, must leave the
        // activity open.
        add("none", null);
        BookmarkListActivity a = list();
        shadowOf(a.getListView()).performItemClick(1);
        assertFalse(a.isFinishing());
    }

    @Test
    public void starAddsThePageAndTheChosenBookmarkLoads() throws Exception {
        VendorServer server = Host.startServer();
        try {
            new Config(RuntimeEnvironment.getApplication()).getSession().setSid("s1");
            StartActivity start = Host.start(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
            String page = server.baseUrl() + "/c/top";
            String other = server.baseUrl() + "/c/app/2";
            // The current page is stored twice and another app page once, so the star starts
            // selected, its first click removes both copies of the page, and its second adds the
            // page back once.
            for (String url : new String[] {other, page, page}) {
                add("t", url);
            }
            Host.finishPage(start, page);
            View star = start.findViewById(R.id.button_bookmark);
            assertTrue(star.isSelected());
            star.performClick();
            assertEquals(1, db.queryCount());
            star.performClick();
            assertEquals(1, db.queryCountByUrl(page));
            // Tapping the title opens the bookmark list for result with request code 14.
            start.findViewById(R.id.text_title).performClick();
            ShadowActivity.IntentForResult list = shadowOf(start).getNextStartedActivityForResult();
            assertEquals(14, list.requestCode);
            BookmarkListActivity a = Robolectric.buildActivity(BookmarkListActivity.class, list.intent).setup().get();
            // Rows are header, page and other, so row 2 is the other app page, which StartActivity
            // loads once the list's result is passed back.
            shadowOf(a.getListView()).performItemClick(2);
            shadowOf(start).receiveResult(list.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            assertEquals(other, shadowOf(Host.webView(start)).getLastLoadedUrl());

            // 98 rows for i from 2 to 99 join the 2 already stored to make 100, the limit; they
            // are inserted directly, without updateAllOrder.
            for (int i = 2; i < 100; i++) {
                db.insertBookmark("t", "http://" + i + "/", null);
            }
            String app = server.baseUrl() + "/c/app/1";
            // This page is not bookmarked, so the star tries to add it and meets the limit dialog,
            // leaving the count at 100.
            Host.webView(start).loadUrl(app);
            Host.finishPage(start, app);
            star.performClick();
            assertEquals(start.getString(R.string.dialog_title_limit_bookmark), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
            assertEquals(100, db.queryCount());
        } finally {
            server.stop();
        }
    }
}
