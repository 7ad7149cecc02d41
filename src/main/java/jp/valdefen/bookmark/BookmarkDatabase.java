/*
 * Stores bookmarks in one SQLite table through a SQLiteOpenHelper that is opened writable in the
 * constructor, so every insert, update, delete and query runs on that handle until close()
 * releases it. Each row holds a title, a URL, an optional PNG-encoded icon, an order number that
 * sorts the listing, and a folder id. New rows get order 0, and the shown caller first shifts
 * every existing row up by one with updateAllOrder so the new row sorts at the top. updateOrder
 * writes explicit positions after a reorder. Counts come from running a query and reading the
 * cursor's row count.
 */
package jp.valdefen.bookmark;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;

public class BookmarkDatabase {
  private static final String TAG = "BookmarkDatabase";

  /**
   * Raising this runs onUpgrade, which only acts on an upgrade from version 2.
   */
  private static final int DATABASE_VERSION = 3;
  private static final String DATABASE_NAME = "bookmark.db";
  private static final String BOOKMARK_TABLE_NAME = "bookmark";

  static final String BOOKMARK_ID_COL = "_id";
  static final String BOOKMARK_TITLE_COL = "title";
  static final String BOOKMARK_URL_COL = "url";
  static final String BOOKMARK_IMAGE_COL = "image";
  static final String BOOKMARK_ORDER_COL = "orderNumber";
  static final String BOOKMARK_FOLDER_ID_COL = "folder_id";

  /**
   * The list activity reads rows by column index (id 0, title 1, url 2, order 4), so reordering
   * this array shifts those indexes.
   */
  private static final String[] BOOKMARK_COLUMNS = {
    BOOKMARK_ID_COL,
    BOOKMARK_TITLE_COL,
    BOOKMARK_URL_COL,
    BOOKMARK_IMAGE_COL,
    BOOKMARK_ORDER_COL,
    BOOKMARK_FOLDER_ID_COL
  };

  private SQLiteDatabase mDb;
  private DatabaseHelper mDatabaseHelper;

  private class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      createBookmarkTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // From version 2, each row's _id is copied into orderNumber so existing rows keep insertion
      // order under the order-number sort; any other old version only gets a warning logged.
      if (oldVersion != DATABASE_VERSION) {
        Log.w(TAG, "Database upgrade from old: " + oldVersion + " to: " + newVersion);
        if (oldVersion == 2) {
          db.execSQL("UPDATE bookmark SET orderNumber = _id");
        }
      }
    }

    private void createBookmarkTable(SQLiteDatabase db) {
      db.execSQL("CREATE TABLE " + BOOKMARK_TABLE_NAME + "("
          + BOOKMARK_ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT, "
          + BOOKMARK_TITLE_COL + " TEXT, "
          + BOOKMARK_URL_COL + " TEXT, "
          + BOOKMARK_IMAGE_COL + " BLOB, "
          + BOOKMARK_ORDER_COL + " INTEGER, "
          + BOOKMARK_FOLDER_ID_COL + " INTEGER"
          + ")");
    }
  }

  public BookmarkDatabase(Context context) {
    mDatabaseHelper = new DatabaseHelper(context);
    // Opening writable here creates or upgrades the file as needed, which runs onCreate or
    // onUpgrade.
    mDb = mDatabaseHelper.getWritableDatabase();
  }

  public void close() {
    mDatabaseHelper.close();
  }

  public void insertBookmark(String title, String url, Bitmap image) {
    ContentValues values = new ContentValues();
    values.put(BOOKMARK_TITLE_COL, title);
    values.put(BOOKMARK_URL_COL, url);
    // A null image leaves the image column unset; PNG is lossless, so the quality argument does
    // not change the bytes.
    if (image != null) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      image.compress(Bitmap.CompressFormat.PNG, 100, out);
      values.put(BOOKMARK_IMAGE_COL, out.toByteArray());
    }
    // Order 0 puts the row first once updateAllOrder has moved the others to 1 and up; the folder
    // id is always 0.
    values.put(BOOKMARK_ORDER_COL, 0);
    values.put(BOOKMARK_FOLDER_ID_COL, 0);
    // No _id is supplied, so AUTOINCREMENT assigns a fresh one and the replace acts as a plain
    // insert.
    mDb.replace(BOOKMARK_TABLE_NAME, null, values);
  }
  
  public void updateBookmark(int id, String newTitle) {
    ContentValues values = new ContentValues();
    values.put(BOOKMARK_TITLE_COL, newTitle);
    mDb.update(BOOKMARK_TABLE_NAME, values, BOOKMARK_ID_COL + " = ?",
               new String[] { String.valueOf(id) });
  }
  
  public void updateOrder(int bookmarkId, int newOrder) {
    ContentValues values = new ContentValues();
    values.put(BOOKMARK_ORDER_COL, newOrder);
    mDb.update(BOOKMARK_TABLE_NAME, values, BOOKMARK_ID_COL + " = ?",
               new String[] { String.valueOf(bookmarkId) });
  }
  
  public void updateAllOrder() {
    // Shifts every row's order by one, e.g. orders 0, 1, 2 become 1, 2, 3, leaving 0 free for the
    // next insert.
    mDb.execSQL("UPDATE " + BOOKMARK_TABLE_NAME + " SET " + BOOKMARK_ORDER_COL + " = " + 
                BOOKMARK_ORDER_COL + " + 1");
  }
  
  public void deleteBookmark(int bookmarkId) {
    mDb.delete(BOOKMARK_TABLE_NAME,
               BOOKMARK_ID_COL + " = ?",
               new String[] { String.valueOf(bookmarkId) });
  }

  /**
   * Removes every row whose URL matches exactly, not just one.
   */
  public void deleteBookmarksByUrl(String url) {
    mDb.delete(BOOKMARK_TABLE_NAME,
               BOOKMARK_URL_COL + " = ?",
               new String[] { url });
  }

  /**
   * Counts by fetching every matching row and reading the cursor size; the cursor is closed before
   * returning.
   */
  public int queryCountByUrl(String url) {
    Cursor c = mDb.query(BOOKMARK_TABLE_NAME,
                         BOOKMARK_COLUMNS,
                         BOOKMARK_URL_COL + " = ?",
                         new String[] { url },
                         null,
                         null,
                         null);
    int count = c.getCount();
    c.close();
    return count;
  }

  public int queryCount() {
    Cursor c = mDb.query(BOOKMARK_TABLE_NAME,
                         BOOKMARK_COLUMNS,
                         null,
                         null,
                         null,
                         null,
                         null);
    int count = c.getCount();
    c.close();
    return count;
  }

  /**
   * Rows come back ascending by orderNumber; the caller owns the returned cursor and must close
   * it.
   */
  public Cursor queryAllBookmarks() {
    return mDb.query(BOOKMARK_TABLE_NAME,
                     BOOKMARK_COLUMNS,
                     null,
                     null,
                     null,
                     null,
                     BOOKMARK_ORDER_COL);
  }

}
