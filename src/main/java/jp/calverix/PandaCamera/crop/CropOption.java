/*
 * Holds a title, icon and Intent as plain public fields, with no behavior.
 */
package jp.calverix.PandaCamera.crop;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption {
    public CharSequence title;
    public Drawable icon;
    public Intent appIntent;
}
