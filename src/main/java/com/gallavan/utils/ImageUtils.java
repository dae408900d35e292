/*
 * Converts between AWT images and flat int pixel arrays stored row by row, with the image width as
 * each row's length.
 */
package com.gallavan.utils;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

public class ImageUtils {

	public static int[] getPixelArrayFromImage(Image image) {
		// The image must already be loaded, since getWidth(null) and getHeight(null) return -1
		// until the size is known.
		int[] pixelArray = new int[image.getWidth(null) * image.getHeight(null)];
		PixelGrabber grabber = new PixelGrabber(image, 0, 0, image.getWidth(null), image
				.getHeight(null), pixelArray, 0, image.getWidth(null));
		try {
			grabber.grabPixels();
		} catch (InterruptedException e) {
			// An interrupted grab gives null instead of a partial array.
			return null;
		}
		return pixelArray;
	}

	public static Image getImageFromPixelArray(int[] pixelArray, int width, int height) {
		MemoryImageSource source = new MemoryImageSource(width, height, pixelArray, 0, width);
		source.setAnimated(false);
		return Toolkit.getDefaultToolkit().createImage(source);
	}
}
