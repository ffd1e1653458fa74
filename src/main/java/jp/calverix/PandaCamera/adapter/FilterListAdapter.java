/*
 * Adapter that feeds seven filter thumbnails to a list or grid, one per position. The position
 * also serves as the item and its id, so callers get the filter index directly. mThumbIds and the
 * nameFilter labels are parallel arrays in the same order, and getCount follows the thumbnail
 * array, so both must grow together.
 */
package jp.calverix.PandaCamera.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import jp.calverix.PandaCamera.R;

public class FilterListAdapter extends BaseAdapter {
	private Context mContext;
	LayoutInflater mInflater;

	public int[] mThumbIds =  {
		R.drawable._1_original,
	    R.drawable._2_monochrome,
	    R.drawable._3_sepia,
	    R.drawable._4_reversal,
	    R.drawable._5_bitmap,
	    R.drawable._6_posterization,
	    R.drawable._7_mosaic
	};
	
	String[] nameFilter;

	public FilterListAdapter(Context c) {
		mContext = c;
		mInflater = LayoutInflater.from(mContext);
		// Labels are resolved once in the constructor, in the same order as mThumbIds; getView
		// does not show them.
		nameFilter = new String[] { mContext.getString(R.string.effect_none),
				mContext.getString(R.string.effect_monochrome),
				mContext.getString(R.string.effect_sepia),
				mContext.getString(R.string.effect_negative),
				mContext.getString(R.string.effect_two_color),
				mContext.getString(R.string.effect_posterize),
				mContext.getString(R.string.effect_mosaic) };
	}

	public int getCount() {
		return mThumbIds.length;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	// show the filter thumbnail for each item, reusing the row view if possible
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused and only its thumbnail image is changed.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.filter_list_adapter, null);
		}
		ImageView thumb = (ImageView) convertView.findViewById(R.id.thumb);
		thumb.setImageResource(mThumbIds[position]);
		return convertView;
	}
}
