/*
 * List adapter that sorts apps by moving each tapped item into the next slot of a block at the
 * top. history is a stack of the original positions of those taps. Its size equals how many items
 * are already placed, and those rows are disabled. Undoing pops the last position and moves the
 * item at index history.size() back there, which reverses the latest move exactly. Row views are
 * reused through a ViewHolder, and icons load asynchronously through ImageLoader.
 */
package jp.valdefen;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.droidfu.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 並び順を設定するためのAdapter
 *
 */
public class SortingAppAdapter extends ArrayAdapter<Parcelable> {

    private static final String TAG = "SortingAppAdapter";

    private LayoutInflater inflater;
    private ArrayList<Integer> history = new ArrayList<Integer>();

    public SortingAppAdapter(Context context, int textViewResourceId, List<Parcelable> objects) {
        super(context, textViewResourceId, objects);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            // Reused views keep their holder in the tag, so lookups by id happen only when a row
            // is first inflated.
            convertView = this.inflater.inflate(R.layout.sorting_app_list_row, null);
            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.text1);
            holder.imageView = (ImageView) convertView.findViewById(R.id.image1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ValdefenApp app = this.getItem(position);
        holder.textView.setText(app.getName());
        if (app.getIconUrl() != null) {
            // When there is no icon URL the image is cleared, so a reused row does not keep the
            // previous app's icon.
            ImageLoader.start(app.getIconUrl(), holder.imageView);
        } else {
            holder.imageView.setImageDrawable(null);
        }
        // Set on every bind because a reused view may come from a row whose placed state was
        // different.
        convertView.setEnabled(this.isEnabled(position));

        return convertView;
    }

    /**
     * アイテムを返す
     * @see android.widget.ArrayAdapter#getItem(int)
     */
    @Override
    public ValdefenApp getItem(int position) {
        // This cast assumes every item is a ValdefenApp.
        return (ValdefenApp) super.getItem(position);
    }

    /**
     * Undoes every tap without refreshing after each step, then refreshes the list once.
     */
    public void resetSort() {
        while(this.undoAppSelection(false)){};
        this.notifyDataSetChanged();
    }

    public boolean undoAppSelection() {
        return this.undoAppSelection(true);
    }

    public boolean undoAppSelection(boolean notifyDataSetChanged) {
        if (this.history.size() == 0) {
            return false;
        }

        // 配列からHistoryを除く
        int oldPosition = this.history.remove(this.history.size()-1);

        int position = this.history.size();
        this.swapItem(position, oldPosition, notifyDataSetChanged);

        return true;
    }

    public void selectToSwapItem(int from) {
        // Does nothing once every item is placed.
        if (this.history.size() >= getCount()) {
            return;
        }

        // 選択済みの数の位置に入れ替え
        this.swapItem(from, this.history.size());
        this.history.add(from);
    }

    private void swapItem(int from, int to) {
        this.swapItem(from, to, true);
    }

    /**
     * Moves rather than swaps: the item is removed and inserted at the target, so the items in
     * between shift by one.
     */
    private void swapItem(int from, int to, boolean notifyDataSetChanged) {
        Parcelable fromItem = this.getItem(from);
        this.remove(fromItem);
        this.insert(fromItem, to);

        if (notifyDataSetChanged) {
            this.notifyDataSetChanged();
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows above index history.size() are placed and cannot be tapped again.
        return position >= this.history.size();
    }

    private static class ViewHolder {
        TextView textView;
        ImageView imageView;
    }

    public int getHistorySize() {
        return this.history.size();
    }
}
