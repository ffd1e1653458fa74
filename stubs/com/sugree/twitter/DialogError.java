package com.sugree.twitter;

/**
 * Plain stand-in for the sugree Twitter library: an error of the sign-in dialog.
 */
public class DialogError extends Throwable {
}
