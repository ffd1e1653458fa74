package com.facebook.android;

/**
 * Plain stand-in for Facebook's Android SDK: an error the server reports.
 */
public class FacebookError extends RuntimeException {
}
