package jp.valdefen.bookmark;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookmarkDatabaseTest {
    @Test
    public void newestBookmarkListsFirstAndDeleteByUrlRemovesEveryCopy() {
        BookmarkDatabase db = new BookmarkDatabase(RuntimeEnvironment.getApplication());
        for (String url : new String[] {"http://a/", "http://b/", "http://a/"}) {
            db.updateAllOrder();
            db.insertBookmark(url, url, null);
        }
        Cursor c = db.queryAllBookmarks();
        c.moveToFirst();
        assertEquals("http://a/", c.getString(2));
        c.moveToNext();
        assertEquals("http://b/", c.getString(2));
        c.close();
        assertEquals(2, db.queryCountByUrl("http://a/"));
        db.deleteBookmarksByUrl("http://a/");
        assertEquals(1, db.queryCount());
        db.close();
    }
}
