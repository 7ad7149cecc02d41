/*
 * Shows the stored bookmarks in a list with a header row that adds the page passed in the
 * launching intent, and lets the user open, rename, delete and reorder them. onCreate loads every
 * row from BookmarkDatabase into the bookmarks list that backs an ArrayAdapter; list positions are
 * one higher than list indexes because of the header. The state field (NORMAL, EDIT, SORT) decides
 * which buttons show, whether the per-row trash and change buttons appear, and how taps are
 * handled, and setState always clears the sort history. In SORT each tapped row moves up after the
 * rows already placed, history records where it came from so back and reset can undo, and done
 * writes each list index as the stored order. Opening a bookmark returns its URL as the result;
 * adding one finishes the activity.
 */
package jp.valdefen.bookmark;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.valdefen.ValdefenApplication;
import jp.valdefen.R;
import jp.valdefen.config.Config;
import jp.valdefen.view.ImageButton;

public class BookmarkListActivity extends ListActivity implements OnClickListener {

  private static final int CONTEXT_MENU_SHOW_BOOKMARK = 0;
  private static final int CONTEXT_MENU_EDIT_BOOKMARK = 1;
  private static final int CONTEXT_MENU_DELETE_BOOKMARK = 2;
  /**
   * The header occupies list position 0, so the bookmark at list index i is at position i + 1.
   */
  private static final int LIST_POSITION_HEADER = 0;
  private View bookmarkAddView;
  
  /**
   * Indexes into the query columns; index 3 (image) and 5 (folder id) are not read here.
   */
  private static final int BOOKMARK_ID_COL_INDEX = 0;
  private static final int BOOKMARK_TITLE_COL_INDEX = 1;
  private static final int BOOKMARK_URL_COL_INDEX = 2;
  private static final int BOOKMARK_ORDER_COL_INDEX = 4;
  
  private BookmarkDatabase bookmarkDatabase;
  private Button editButton;
  private Button sortButton;
  private ImageButton closeButton;
  private Button resetButton;

  private TextView bookmarkSortText;
  private State state = State.NORMAL;
  private ArrayAdapter<Bookmark> adapter;
  private List<Bookmark> bookmarks = new ArrayList<Bookmark>();
  /**
   * Holds, for each sort move in order, the list index the bookmark had before it moved; its size
   * is also how many bookmarks are already placed at the top.
   */
  private ArrayList<Integer> history = new ArrayList<Integer>();
  
  public static enum State {
    NORMAL, EDIT, SORT
  }
  
  /**
   * In-memory copy of one row; folderId is always built as 0 here.
   */
  public class Bookmark {
    public int id;
    public String title;
    public String url;
    public int order;
    public int folderId;
    
    public Bookmark(int id, String title, String url, int order, int folderId) {
      this.id = id;
      this.title = title;
      this.url = url;
      this.order = order;
      this.folderId = folderId;
    }
  }

  protected Config getConfig() {
    return ((ValdefenApplication)getApplication()).getConfig();
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.bookmark_list);

    getListView().setScrollingCacheEnabled(false);
    registerForContextMenu(getListView());

    View bookmarkListHeader = getLayoutInflater().inflate(R.layout.bookmark_list_header, null);
    bookmarkSortText = (TextView)bookmarkListHeader.findViewById(R.id.bookmark_header_sort);
    bookmarkAddView = bookmarkListHeader.findViewById(R.id.bookmark_header_add);
    getListView().addHeaderView(bookmarkListHeader);
    
    bookmarkDatabase = new BookmarkDatabase(this);
    // Rows come sorted by order number, so bookmarks starts in display order.
    Cursor c = bookmarkDatabase.queryAllBookmarks();
    c.moveToFirst();
    for(int i = 0; i < c.getCount(); ++i) {
      bookmarks.add(new Bookmark(c.getInt(BOOKMARK_ID_COL_INDEX),
                                 c.getString(BOOKMARK_TITLE_COL_INDEX),
                                 c.getString(BOOKMARK_URL_COL_INDEX),
                                 c.getInt(BOOKMARK_ORDER_COL_INDEX), 0));
      c.moveToNext();
    }
    c.close();
    
    adapter = new ArrayAdapter<Bookmark>(this, R.layout.bookmark_list_row, bookmarks) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
          // Check if an existing view is being reused, otherwise inflate the view
          View v = convertView;
          if (v == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
                                          Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.bookmark_list_row, null);
          }

          TextView titleText = (TextView)v.findViewById(R.id.bookmark_title);
          Bookmark book = getItem(position);
          titleText.setText(book.title);
          
          View trash = v.findViewById(R.id.button_trash);
          // The tag is the list position (adapter index + 1) because onClick resolves the bookmark
          // through getItemAtPosition, which counts the header.
          trash.setTag(position + 1);
          trash.setOnClickListener(BookmarkListActivity.this);
          View change = v.findViewById(R.id.button_change);
          change.setTag(position + 1);
          change.setOnClickListener(BookmarkListActivity.this);
          if (state == State.EDIT) {
            trash.setVisibility(View.VISIBLE);
            change.setVisibility(View.VISIBLE);
          } else {
            trash.setVisibility(View.GONE);
            change.setVisibility(View.GONE);
          }
          
          v.setEnabled(isEnabled(position));
          
          if (position%2 == 0) {
            v.setBackgroundResource(R.drawable.bookmark_selector_background_even);
          } else {
            v.setBackgroundResource(R.drawable.bookmark_selector_background_odd);
          }
          
          return v;
      }

      @Override
      public boolean isEnabled(int position) {
        // An adapter index below the history size is a row already placed during SORT, so it is
        // disabled and cannot be tapped again; outside SORT history is empty and every row is
        // enabled.
        return position >= history.size();
      }
    };
    getListView().setAdapter(adapter);
    
    
    closeButton = (ImageButton)findViewById(R.id.button_close);
    closeButton.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        finish();
      }
    });

    editButton = (Button) findViewById(R.id.button_edit);
    // Edit starts disabled on an empty list; deleteBookmark disables it again when the last row
    // goes, and nothing here re-enables it because adding finishes the activity.
    editButton.setEnabled(adapter.getCount() != 0);
    editButton.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        if (state == State.EDIT) {
          setState(State.NORMAL);
        } else {
          setState(State.EDIT);
        }
      }
    });

    resetButton = (Button)findViewById(R.id.button_reset);
    resetButton.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        // Undoes moves newest first until history is empty, restoring the order the list had on
        // entering SORT.
        while (undoOrder())
          ;
      }
    });
    resetButton.setEnabled(false);
    
    sortButton = (Button) findViewById(R.id.button_sort);
    sortButton.setEnabled(adapter.getCount() != 0);
    sortButton.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        if (state == State.SORT) {
          // Done in SORT writes every bookmark's current index as its order, e.g. list [C, A, B]
          // stores C=0, A=1, B=2; every row is rewritten, not only the moved ones.
          for (int i = 0; i < bookmarks.size(); ++i) {
            Bookmark book = bookmarks.get(i);
            bookmarkDatabase.updateOrder(book.id, i);
          }
          setState(State.NORMAL);
        } else {
          setState(State.SORT);
        }
      }
    });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    bookmarkDatabase.close();
  }

  private void showBookmark(String url) {
    // A null or empty URL does nothing and the activity stays open.
    if (TextUtils.isEmpty(url)) {
      return;
    }

    Intent intent = new Intent();
    // The caller receives the URL under the "url" extra.
    intent.putExtra("url", url);
    setResult(RESULT_OK, intent);
    finish();
  }
  
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    // In SORT a header tap is ignored; a header tap in any other state adds a bookmark.
    if (state == State.SORT) {
      if (position != LIST_POSITION_HEADER) {
        sortList(position);
      }
    } else if (position == LIST_POSITION_HEADER) {
      addBookmark();
    } 
    else if (getListView().getChoiceMode() == AbsListView.CHOICE_MODE_NONE) {
      super.onListItemClick(l, v, position, id);
      Bookmark book = (Bookmark)getListView().getItemAtPosition(position);
      showBookmark(book.url);
    }
  }

  private void addBookmark() {
    // At 100 or more stored bookmarks only an alert is shown and nothing is added.
    if (bookmarkDatabase.queryCount() >= 100) {
      new AlertDialog.Builder(BookmarkListActivity.this).setTitle(R.string.dialog_title_limit_bookmark)
                  .setIcon(R.drawable.kuma).setMessage(R.string.dialog_message_limit_bookmark).setCancelable(true)
                  .setPositiveButton(R.string.ok, null).show();
      return;
    }
    
    LayoutInflater dialogInflater = LayoutInflater.from(this);
    View view = dialogInflater.inflate(R.layout.bookmark_edit_dialog, null);
    final EditText edit = (EditText) view.findViewById(R.id.dialog_edittext);
    // The title, URL and favicon come from the intent that started this activity; only the title
    // can be changed by the user.
    edit.setText(getIntent().getStringExtra("title"));
    TextView msgText = (TextView)view.findViewById(R.id.dialog_textview);
    msgText.setText(R.string.dialog_message_add_bookmark);
    new AlertDialog.Builder(BookmarkListActivity.this)
                   .setView(view)
                   .setTitle(R.string.dialog_title_add_bookmark)
                   .setIcon(R.drawable.kuma)
                   .setCancelable(true)
                   .setNegativeButton(R.string.cancel, null)
                   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            String url = getIntent().getStringExtra("url");
            Bitmap favicon = (Bitmap) getIntent().getParcelableExtra("favicon");
            // Shifting all orders before inserting with order 0 makes the new row sort first, e.g.
            // orders 0, 1 become 1, 2 and the new row is 0; the activity then finishes without
            // refreshing the list.
            bookmarkDatabase.updateAllOrder();
            bookmarkDatabase.insertBookmark(edit.getText().toString(), url, favicon);
            finish();
          }
        }).show();
  }
  
  private void sortList(int position) {
    // Moves the tapped bookmark to index history.size(), just after those already placed, and
    // records its old index (position - 1 for the header). Example: [A, B, C] with nothing placed,
    // tapping C (position 3) gives [C, A, B] and history [2]; tapping B (position 3) then gives
    // [C, B, A] and history [2, 2].
    Bookmark book = (Bookmark)getListView().getItemAtPosition(position);
    bookmarks.remove(book);
    bookmarks.add(history.size(), book);
    history.add(position - 1);
    adapter.notifyDataSetChanged();
    resetButton.setEnabled(true);
  }
  
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
    // The header row gets no context menu.
    if (position == LIST_POSITION_HEADER) {
      return;
    }
    
    Bookmark book = (Bookmark)getListView().getItemAtPosition(position);
    menu.setHeaderTitle(book.title);
    menu.add(0, CONTEXT_MENU_SHOW_BOOKMARK, 0, R.string.dialog_title_open_bookmark);
    menu.add(0, CONTEXT_MENU_EDIT_BOOKMARK, 1, R.string.context_menu_edit_bookmark);
    menu.add(0, CONTEXT_MENU_DELETE_BOOKMARK, 2, R.string.context_menu_delete_bookmark);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
    // The position counts the header, matching getItemAtPosition.
    int position = info.position;
    if(position == LIST_POSITION_HEADER) {
      return false;
    }
    
    Bookmark book = (Bookmark) getListView().getItemAtPosition(info.position);
    switch (item.getItemId()) {
      case CONTEXT_MENU_SHOW_BOOKMARK:
        showBookmark(book.url);
        return true;
      case CONTEXT_MENU_EDIT_BOOKMARK:
        editBookmark(book);
        return true;
      case CONTEXT_MENU_DELETE_BOOKMARK:
        deleteBookmark(book);
        return true;
    }
    return super.onContextItemSelected(item);
  }

  public void setState(State state) {
    this.state = state;
    
    switch (state) {
      case NORMAL:
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        editButton.setText(R.string.edit);
        editButton.setVisibility(View.VISIBLE);
        sortButton.setText(R.string.sort);
        sortButton.setVisibility(View.VISIBLE);
        bookmarkSortText.setVisibility(View.GONE);
        bookmarkAddView.setVisibility(View.VISIBLE);
        resetButton.setVisibility(View.GONE);
        break;
      case EDIT:
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        editButton.setText(R.string.done);
        sortButton.setVisibility(View.GONE);
        resetButton.setVisibility(View.GONE);
        break;
      case SORT:
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        sortButton.setText(R.string.done);
        resetButton.setVisibility(View.VISIBLE);
        resetButton.setEnabled(false);
        editButton.setVisibility(View.GONE);
        bookmarkSortText.setVisibility(View.VISIBLE);
        bookmarkAddView.setVisibility(View.GONE);
        break;
    }
    // Clearing history re-enables every row through isEnabled and ends the undo chain; the
    // in-memory order is kept as is.
    history.clear();
    adapter.notifyDataSetChanged();
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back in EDIT returns to NORMAL; in SORT it undoes one move per press and leaves SORT unsaved
    // only when nothing is left to undo; otherwise default handling applies.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (state == State.EDIT) {
        setState(State.NORMAL);
        return true;
      } else if (state == State.SORT) {
        if (history.size() > 0) {
          undoOrder();
        } else {
          setState(State.NORMAL);
        }
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  private boolean undoOrder() {
    if (history.size() == 0) return false;
    
    // The latest placed bookmark sits at index history.size() - 1, and reinserting it at its
    // recorded index reverses the latest sortList because any later moves are already undone. From
    // the example in sortList, [C, B, A] with history [2, 2] returns to [C, A, B], then to [A, B,
    // C].
    Bookmark book = bookmarks.remove(history.size() - 1);
    int oldPosition = history.remove(history.size() - 1);
    bookmarks.add(oldPosition, book);
    adapter.notifyDataSetChanged();
    if (history.size() == 0) {
      resetButton.setEnabled(false);
    }
    return true;
  }

  public void onClick(View v) {
    // The tag is the list position set in getView.
    int position = (Integer)v.getTag();
    final Bookmark book = (Bookmark) getListView().getItemAtPosition(position);
    if(v.getId() == R.id.button_change) {
      editBookmark(book);
    } else {
      deleteBookmark(book);
    }
  }
  
  private void editBookmark(final Bookmark book) {
    LayoutInflater dialogInflater = LayoutInflater.from(this);
    View view = dialogInflater.inflate(R.layout.bookmark_edit_dialog, null);
    final EditText edit = (EditText) view.findViewById(R.id.dialog_edittext);
    edit.setText(book.title);
    TextView msgText = (TextView)view.findViewById(R.id.dialog_textview);
    msgText.setText(R.string.dialog_message_edit_bookmark);
    new AlertDialog.Builder(BookmarkListActivity.this)
                   .setView(view)
                   .setTitle(R.string.dialog_title_edit_bookmark)
                   .setIcon(R.drawable.kuma)
                   .setCancelable(true)
                   .setNegativeButton(R.string.cancel, null)
                   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // Only the title changes, in memory and in the database; the order is untouched.
            book.title = edit.getText().toString();
            bookmarkDatabase.updateBookmark(book.id, book.title);
            adapter.notifyDataSetChanged();
          }
        }).show();
  }

  private void deleteBookmark(final Bookmark book) {
    new AlertDialog.Builder(this)
        .setTitle(R.string.dialog_title_delete_bookmark)
        .setIcon(R.drawable.kuma)
        .setMessage(R.string.dialog_message_delete_bookmark)
        .setCancelable(true)
        .setNegativeButton(R.string.cancel, null)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              bookmarkDatabase.deleteBookmark(book.id);
              // The sort moves are undone around the removal and made again, so history holds
              // indexes of the list without the deleted bookmark.
              List<Bookmark> placed = new ArrayList<Bookmark>(bookmarks.subList(0, history.size()));
              while (undoOrder())
                ;
              // The bookmark leaves both the list and the placed set, then each remaining placed
              // bookmark is tapped again at its new position (index + 1) in its original placement
              // order. Example: [C, A, B] with history [2], deleting A: undoing gives [A, B, C],
              // removing A gives [B, C], and re-placing C at position 2 gives [C, B] with history
              // [1].
              bookmarks.remove(book);
              placed.remove(book);
              for (Bookmark placedBook : placed) {
                sortList(bookmarks.indexOf(placedBook) + 1);
              }
              adapter.notifyDataSetChanged();
              // When the last bookmark is gone the activity returns to NORMAL and disables both
              // mode buttons.
              if (adapter.getCount() == 0) {
                setState(State.NORMAL);
                editButton.setEnabled(false);
                sortButton.setEnabled(false);
              }
            }
        })
        .show();
  }
}
