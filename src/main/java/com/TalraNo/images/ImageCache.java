/*
 * Declares an empty class with no fields or methods.
 */
package com.TalraNo.images;

public class ImageCache {
}
