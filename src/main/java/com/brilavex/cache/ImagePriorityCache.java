/*
 * Image cache that stores decoded images as sized objects and raw pixels as int arrays in the
 * storage, keyed by URL, and reads them back through the inherited getObject and getInts.
 */
package com.brilavex.cache;

import com.brilavex.common.graphics.GImage;

public class ImagePriorityCache extends PriorityCache {
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_IMAGE_DATA = 1;

    public ImagePriorityCache() {

    }

    public void storeImage(String url, GImage image, long size, String source) {
        // The type constant is passed in the storage's config argument.
        storage.storeObject(url, image, size, TYPE_IMAGE, source);
    }

    public void storeImageData(String url, int[] data, String source) {
        storage.storeInts(url, data, TYPE_IMAGE_DATA, source);
    }

    public GImage getImage(String url) {
        Object o = getObject(url);
        // Returns null when nothing is stored for the URL or the object is not a GImage.
        if (o != null && (o instanceof GImage)) {
            return (GImage) o;
        } else {
            return null;
        }
    }

    public int[] getImageData(String url) {
        int[] o = getInts(url);

        return o;
    }

}
