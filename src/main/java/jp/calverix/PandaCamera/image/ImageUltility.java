/*
 * Declares an empty class with no fields or methods.
 */
package jp.calverix.PandaCamera.image;

public class ImageUltility {
}
