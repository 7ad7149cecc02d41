/*
 * Full-screen list where the user taps apps in the order they should appear. Each tap goes to
 * SortingAppAdapter, which moves the tapped app to the next slot of an already-placed block at the
 * top and records the tap in its history. Back undoes the last tap, Cancel resets all taps, and
 * Close asks before leaving. Done, or a tap that places the last app, opens a confirmation dialog.
 * On "yes" the screen returns RESULT_OK with the reordered list under KEY_APP_LIST. ArrayAdapter
 * edits the list it was given, so valdefenApps already holds the new order when the result is
 * sent.
 */
package jp.valdefen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.github.droidfu.imageloader.ImageLoader;

import java.util.ArrayList;

import jp.valdefen.util.DialogUtil;
import jp.valdefen.view.ImageButton;

/**
 * ＜お知らせ＞に登録したアプリの並び順を設定する
 *
 */
public class SortingAppActivity extends ListActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /** アプリ一覧をIntentに付ける際のKey */
    public static final String KEY_APP_LIST = "app";

    /**
     * The same list object is handed to the adapter, which reorders it in place.
     */
    ArrayList<Parcelable> valdefenApps;

    ArrayList<Integer> history = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the adapter's getView calls ImageLoader.start for the icons.
        ImageLoader.initialize(this.getApplicationContext());

        // requestFeature must come before setContentView, or the framework throws an exception.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.setContentView(R.layout.sorting_app_list);
        // The caller must put the list under KEY_APP_LIST; ValdefenPreferenceActivity does this
        // when it starts this screen.
        this.valdefenApps = this.getIntent().getExtras().getParcelableArrayList(KEY_APP_LIST);

        this.setListAdapter(new SortingAppAdapter(this, R.layout.sorting_app_list_row, this.valdefenApps));
        this.getListView().setOnItemClickListener(this);

        ImageButton close = (ImageButton) this.findViewById(R.id.button_close);
        close.setOnClickListener(this);
        Button cancel = (Button) this.findViewById(R.id.button_cancel);
        cancel.setOnClickListener(this);
        Button done = (Button) this.findViewById(R.id.button_done);
        done.setOnClickListener(this);

        Toast.makeText(this, this.getString(R.string.please_sort_apps), Toast.LENGTH_LONG).show();
    }

    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.button_close:
            this.confirmToFinish();
            break;
        case R.id.button_cancel:
            // With no taps, Cancel just closes without a result. Otherwise it undoes every tap and
            // puts the button label back to "cancel".
            SortingAppAdapter adapter = (SortingAppAdapter) this.getListAdapter();
            if (adapter.getHistorySize() == 0) {
                this.finish();
            } else {
                adapter.resetSort();
                this.setButtonCancelText(0);
            }
            break;
        case R.id.button_done:
            this.showDialogToConfirm();
            break;
        }
    }

    private void confirmToFinish() {
        SortingAppAdapter adapter = (SortingAppAdapter) this.getListAdapter();
        // Nothing has been reordered, so the screen closes without asking; only after at least one
        // tap does the user confirm dropping the order.
        if (adapter.getHistorySize() == 0) {
            this.finish();
            return;
        }

        AlertDialog.Builder b = new AlertDialog.Builder(SortingAppActivity.this)
        .setIcon(R.drawable.kuma)
        .setTitle(R.string.confirm)
        .setMessage(R.string.sorting_app_confirm_to_finish)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SortingAppActivity.this.finish();
            }
        })
        .setNegativeButton(R.string.cancel, null);

        DialogUtil.show(b);
    }

    /**
     * The result goes back to the caller's onActivityResult. There, ValdefenPreferenceActivity
     * saves the list through AppConfig.
     */
    private void updateAndFinish() {
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra(KEY_APP_LIST, this.valdefenApps);
        this.setResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    /**
     * Undoes one tap and refreshes the label with the remaining count. For example, after 3 taps
     * Back leaves 2 and the label stays "reset". With no taps left, it finishes without a result.
     */
    public void undoAppSortOrFinish() {
        SortingAppAdapter adapter = (SortingAppAdapter) this.getListAdapter();

        if (adapter.getHistorySize() != 0) {
            adapter.undoAppSelection();
            this.setButtonCancelText(adapter.getHistorySize());
        } else {
            this.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.undoAppSortOrFinish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * @see android.widget.AdapterView.OnItemClickListener
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Placed rows report isEnabled false in the adapter, so taps land only on apps not yet
        // placed.
        SortingAppAdapter adapter = (SortingAppAdapter) this.getListAdapter();
        adapter.selectToSwapItem(position);
        int historySize = adapter.getHistorySize();
        // With 4 apps, the fourth tap fills every slot and opens the confirmation without waiting
        // for Done.
        if (historySize == adapter.getCount()) {
            this.showDialogToConfirm();
        }
        this.setButtonCancelText(historySize);
    }

    private void setButtonCancelText(int historySize) {
        Button cancel = (Button) this.findViewById(R.id.button_cancel);
        // The label reads "cancel" while nothing is placed, and "reset" once anything is.
        cancel.setText((historySize == 0) ? R.string.cancel : R.string.reset);
    }

    private void showDialogToConfirm() {
        // Answering "no" keeps the screen open with the current order, so the user can undo or
        // reset.
        AlertDialog.Builder b = new AlertDialog.Builder(SortingAppActivity.this)
        .setIcon(R.drawable.kuma)
        .setTitle(R.string.confirm)
        .setMessage(R.string.sorting_app_confirm_to_update_message)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SortingAppActivity.this.updateAndFinish();
            }
        })
        .setNegativeButton(R.string.no, null);

        DialogUtil.show(b);
    }

}
