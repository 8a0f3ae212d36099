/*
 * Stores images as objects and their pixel data as int arrays, using the priority name as the
 * storage location. Reads go through the inherited object and int lookups.
 */
package com.brilavex.common.cache;

import com.brilavex.common.graphics.GImage;

/**
 * This is a priority cache of images and image data.
 */

public class ImagePriorityCache extends PriorityCache {

   public static final int TYPE_IMAGE = 0;
   public static final int TYPE_IMAGE_DATA = 1;

   /** Constructs a new <tt>ImagePriorityCache</tt> object. */
   public ImagePriorityCache() {
   }

   public void storeImage(String path, GImage image, long size, String priority) {
      // Writes straight to storage, so setStorage must have been called first.
      storage.storeObject(path, image, size, TYPE_IMAGE, priority);
   }

   public void storeImageData(String path, int[] imgData, String priority) {
      storage.storeInts(path, imgData, TYPE_IMAGE_DATA, priority);
   }

   public GImage getImage(String url) {
      Object img = getObject(url);
      // Anything that is not a GImage, including a missing entry, comes back as null.
      if (img != null && img instanceof GImage) img = (GImage)img;
      else img = null;
      return (GImage)img;
   }

   public int[] getImageData(String url) {
      return getInts(url);
   }

}
