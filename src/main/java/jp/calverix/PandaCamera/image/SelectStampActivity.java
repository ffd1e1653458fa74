package jp.calverix.PandaCamera.image;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;

import jp.calverix.PandaCamera.R;
import jp.calverix.PandaCamera.adapter.StickerAdapter;

/**
 * Shows the drawables the editor hands it as "thumbs" (the stamps) in pages of three-across
 * rows. A tap finishes with the tapped index as the "position" extra; back leaves with
 * RESULT_CANCELED.
 */
public class SelectStampActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_sticker);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new StickerAdapter(this, this, getIntent().getIntArrayExtra("thumbs")));
	}

	@Override
	public void onClick(View v) {
		// StickerAdapter keeps each button's index in its content description.
		Intent data = new Intent();
		data.putExtra("position", Integer.parseInt(v.getContentDescription().toString()));
		setResult(RESULT_OK, data);
		finish();
		overridePendingTransition(R.anim.diagslide_enter_back, R.anim.diagslide_leave_back);
	}
}
