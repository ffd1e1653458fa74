package jp.calverix.PandaCamera.image;

/**
 * The stamp picker over the frames the editor hands it; position 0 is "no frame".
 */
public class SelectFrameActivity extends SelectStampActivity {
}
