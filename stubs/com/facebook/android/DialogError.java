package com.facebook.android;

/**
 * Plain stand-in for Facebook's Android SDK: an error of the sign-in dialog.
 */
public class DialogError extends Throwable {
}
