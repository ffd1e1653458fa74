/*
 * Pages a sticker set through a ViewPager: each page is a vertical stack of rows holding three
 * square image buttons, with as many rows as fit on the screen. The constructor computes the row
 * count once from the display size, getCount derives the page count from it, and instantiateItem
 * fills each page from the matching slice of mThumbIds. Every visible button gets the shared click
 * listener and carries its index in mThumbIds as its content description, so a click identifies
 * the sticker.
 */
package jp.calverix.PandaCamera.adapter;

import android.app.Activity;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import jp.calverix.PandaCamera.R;
import jp.calverix.PandaCamera.ultility.Ultility;

public class StickerAdapter extends PagerAdapter {
	Activity mContext;
	LayoutInflater mInflater;
	View.OnClickListener listener;

	public int[] mThumbIds;
	int width, height, numItemOfPage, numRow;

	public StickerAdapter(Activity c, View.OnClickListener listener, int[] thumbs) {
		mContext = c;
		mInflater = LayoutInflater.from(mContext);
		this.mThumbIds = thumbs;
		this.listener = listener;

		width = mContext.getWindowManager().getDefaultDisplay().getWidth();
		height = mContext.getWindowManager().getDefaultDisplay().getHeight();
		// The status bar is taken as 25 dp, and 63 dp more are reserved; both are subtracted from
		// the screen height.
		int statusBarHeight = (int) Math.ceil(25 * mContext.getResources()
				.getDisplayMetrics().density);
		int subHeight = Ultility.dpToPixel(mContext, 63)
				+ statusBarHeight;
		height = height - subHeight;
		// square cells, three per row
		numRow = height / (width / 3);
		numItemOfPage = numRow * 3;

	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public int getCount() {
		// Rounds up so a partial last page still counts: 30 stickers at 12 per page give ceil(2.5)
		// = 3 pages.
		return (int) Math.ceil((float) mThumbIds.length / numItemOfPage);
	}

	@Override
	public Object instantiateItem(View view, int position) {
		// Each page starts at position × numItemOfPage; page 2 with 12 per page starts at index
		// 24.
		int startPosition = position * numItemOfPage;
		ViewGroup parent = (ViewGroup) mInflater.inflate(
				R.layout.linear_layout_fill_parent, null);
		for (int i = 0; i < numRow; i++) {
			ViewGroup sub = (ViewGroup) mInflater.inflate(
					R.layout.sticker_item_row, null);
			ImageButton item1 = (ImageButton) sub.findViewById(R.id.item1);
			ImageButton item2 = (ImageButton) sub.findViewById(R.id.item2);
			ImageButton item3 = (ImageButton) sub.findViewById(R.id.item3);

			// Once the thumbnails run out the remaining slots are hidden, so in the example the
			// last page shows indexes 24 to 29 in two rows and two rows of hidden buttons.
			if (startPosition < mThumbIds.length) {
				item1.setImageResource(mThumbIds[startPosition]);
				item1.setContentDescription(String.valueOf(startPosition));
				item1.setOnClickListener(listener);
				startPosition++;
			} else {
				item1.setVisibility(View.GONE);
			}

			if (startPosition < mThumbIds.length) {
				item2.setImageResource(mThumbIds[startPosition]);
				item2.setContentDescription(String.valueOf(startPosition));
				item2.setOnClickListener(listener);
				startPosition++;
			} else {
				item2.setVisibility(View.GONE);
			}

			if (startPosition < mThumbIds.length) {
				item3.setImageResource(mThumbIds[startPosition]);
				item3.setContentDescription(String.valueOf(startPosition));
				item3.setOnClickListener(listener);
				startPosition++;
			} else {
				item3.setVisibility(View.GONE);
			}

			parent.addView(sub);
			// Layout params exist only after addView, and the cast relies on the root inflated
			// from linear_layout_fill_parent being a LinearLayout; the height makes each row as
			// tall as a cell is wide.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) sub.getLayoutParams();
			params.height = (width / 3);
			sub.setLayoutParams(params);
		}
		((ViewPager) view).addView(parent);
		return parent;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself, so an identity comparison matches pages.
		return view == object;
	}

	@Override
	public Parcelable saveState() {
		// Returning null means no pager state is saved.
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}

}
