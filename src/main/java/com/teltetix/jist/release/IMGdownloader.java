/*
 * Declares an empty public class with no fields or methods.
 */
package com.teltetix.jist.release;

public class IMGdownloader {
}
