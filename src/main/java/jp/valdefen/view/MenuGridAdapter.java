/*
 * An adapter for a grid of menu items built from JSON objects, each row showing a caption and an
 * icon cut from one shared sprite image. setImageUrl starts an asynchronous load of that image.
 * When it arrives, a background thread slices one strip per item into iconList and then notifies
 * the callback, after which getView shows the icon at the row's position. clear empties both the
 * items and the icons.
 */
package jp.valdefen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.droidfu.imageloader.ImageLoader;
import com.github.droidfu.imageloader.ImageLoaderHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.valdefen.R;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class MenuGridAdapter extends ArrayAdapter<JSONObject> {

	private LayoutInflater inflater;
	/**
	 * Synchronized because the icons are added from a background thread while getView reads them
	 * on the UI thread.
	 */
	private List<BitmapDrawable> iconList = Collections.synchronizedList(new ArrayList<BitmapDrawable>());
	private String imageUrl;

	public MenuGridAdapter(Context context) {
		super(context, R.layout.app_menu_grid_row);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setImageUrl(String url, MenuImageLoaderCallback callback) {
		this.imageUrl = url;
		getMenuImageBitmap(callback);
	}

	private void getMenuImageBitmap(MenuImageLoaderCallback callback) {
		MenuImageLoaderHandler imageLoadHandler = new MenuImageLoaderHandler(imageUrl, callback);
		ImageLoader.start(imageUrl, imageLoadHandler);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		MenuItemHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.app_menu_grid_row, parent, false);

			ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
			TextView titleView = (TextView) view.findViewById(R.id.titleView);

			holder = new MenuItemHolder();
			holder.imageView = imageView;
			holder.titleView = titleView;

			view.setTag(holder);
		} else {
			holder = (MenuItemHolder) view.getTag();
		}
		
		BitmapDrawable bd = null;
		// Icons may not be sliced yet; a null drawable leaves the image empty until the grid is
		// redrawn.
		if(position < iconList.size()) {
			bd = iconList.get(position);
		}
		holder.imageView.setImageDrawable(bd);
		
		// If either key is missing, the trace is printed and the row has no title or no link.
		holder.titleView.setText(null);
		holder.targetUrl = null;
		try {
			JSONObject item = getItem(position);
			holder.titleView.setText(item.getString("caption"));
			holder.targetUrl = item.getString("linkUrl");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return view;
	}
	
	@Override
	public void clear() {
		super.clear();
		iconList.clear();
	}

	private BitmapDrawable createMenuIconDrawable(Bitmap bm, int index) {
		if(bm == null) {
			return null;
		}
		
		int width = bm.getWidth();
		// Each strip is 80% of the width tall. Width 100 gives height 80, and index 2 gives top
		// 160. With a 200-pixel-tall image that strip is clipped to 40, and index 3 gets 200 − 240
		// = −40 and yields null.
		int height = (int)(width * 0.8);
		int maxHeight = bm.getHeight();
		int top = height * index;
		
		if(top + height > maxHeight) {
			height = maxHeight - top;
		}
		if(height <= 0) {
			return null;
		}
		Bitmap b = Bitmap.createBitmap(bm, 0, top, width, height);
		return new BitmapDrawable(b);
		
	}

	private class MenuImageLoaderHandler extends ImageLoaderHandler {

		MenuImageLoaderCallback callback;
		
		public MenuImageLoaderHandler(String imageUrl, MenuImageLoaderCallback callback) {
			super(null, imageUrl);
			this.callback = callback;
		}

		@Override
		protected boolean handleImageLoaded(final Bitmap bitmap, Message msg) {
			
			Thread t = new Thread(new Runnable() {
			    public void run() {
			    	boolean isLoad = true;
					for (int i = 0; i < getCount(); i++) {
						// add(i, …) throws when i exceeds the list size, so when the first strip
						// failed the later indices are skipped.
						if(i > 0 && iconList.size() == 0) {
							continue;
						}
						BitmapDrawable bd = createMenuIconDrawable(bitmap, i);
						if(bd != null) {
							try {
								// Inserting at i only fits while every earlier index produced a
								// strip. Otherwise the exception stops slicing and the callback is
								// not called.
								iconList.add(i, bd);
							} catch(IndexOutOfBoundsException e) {
								isLoad = false;
								break;
							}
						}
					}
					if(isLoad && callback != null) {
						callback.loadedMenuImage();
					}
			    }
			});
			t.start();
			return true;
		}
	}

	public interface MenuImageLoaderCallback {
		void loadedMenuImage();
	}
	
	public class MenuItemHolder {
		private ImageView imageView;
		private TextView titleView;
		private String targetUrl;
		public String getTargetUrl() {
			return targetUrl;
		}
	}
}
