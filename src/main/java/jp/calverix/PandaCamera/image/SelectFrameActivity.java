package jp.calverix.PandaCamera.image;

import jp.calverix.PandaCamera.config.Config;

/**
 * The stamp picker over the frames, frame_00 to frame_18; position 0 is "no frame".
 */
public class SelectFrameActivity extends SelectStampActivity {

	@Override
	protected int[] getThumbIds() {
		return findDrawables("frame_", "00", 0, Config.NUMBER_OF_FRAMES);
	}
}
