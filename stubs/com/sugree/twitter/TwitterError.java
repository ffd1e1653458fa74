package com.sugree.twitter;

/**
 * Plain stand-in for the sugree Twitter library: an error Twitter reports.
 */
public class TwitterError extends Throwable {
}
