/*
 * Tests PNGImage, a PNG decoder, on small images written by ImageIO. png encodes an image; pixels
 * decodes the bytes with PNGImage and grabs the two pixels of a 2 by 1 image as ARGB. Each test
 * compares those pixels with the expected colours.
 */
package com.gallavan.utils.png;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;

import org.junit.Test;

/** The decoder the art falls back on where ImageIO fails on a PNG, on images ImageIO wrote. */
public class PNGImageTest {

	/**
	 * Progressive mode in ImageIO's PNG writer selects Adam7 interlacing, which the decoder must
	 * reject.
	 */
	private static byte[] png(BufferedImage image, boolean interlaced) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
		writer.setOutput(ImageIO.createImageOutputStream(out));
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setProgressiveMode(interlaced ? ImageWriteParam.MODE_DEFAULT : ImageWriteParam.MODE_DISABLED);
		writer.write(null, new IIOImage(image, null, null), param);
		writer.dispose();
		return out.toByteArray();
	}

	private static int[] pixels(byte[] png) throws Exception {
		int[] argb = new int[2];
		// Grabs the 2 by 1 area with a scan width of 2 into the array; grabPixels blocks until the
		// pixels are delivered.
		new PixelGrabber(new PNGImage(png).getImage(), 0, 0, 2, 1, argb, 0, 2).grabPixels();
		return argb;
	}

	/** red and a transparent blue at palette index 1 */
	private static byte[] palette() throws IOException {
		// Two 8-bit entries: index 0 is red 255 (byte -1) and index 1 is blue 255, and the last
		// argument makes index 1 transparent.
		IndexColorModel colors = new IndexColorModel(8, 2, new byte[] { -1, 0 }, new byte[] { 0, 0 }, new byte[] { 0, -1 }, 1);
		BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_INDEXED, colors);
		// Pixel 1 takes index 1 while pixel 0 keeps index 0, so the row reads red, then
		// transparent.
		image.getRaster().setSample(1, 0, 0, 1);
		return png(image, false);
	}

	@Test
	public void theTransparentPaletteEntryIsTransparent() throws Exception {
		assertArrayEquals(new int[] { 0xFFFF0000, 0 }, pixels(palette()));
	}

	@Test
	public void sixteenBitSamples() throws Exception {
		BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_USHORT_GRAY);
		image.getRaster().setSample(0, 0, 0, 0xFFFF);
		image.getRaster().setSample(1, 0, 0, 0x8080);
		// The decoder keeps the high byte of each 16-bit sample: 0xFFFF gives 0xFF and 0x8080
		// gives 0x80, both as opaque grey.
		assertArrayEquals(new int[] { 0xFFFFFFFF, 0xFF808080 }, pixels(png(image, false)));
	}

	@Test
	public void interlacedAndTruncatedImagesFail() throws Exception {
		byte[] interlaced = png(new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB), true);
		byte[] palette = palette();
		// The second case is the palette image cut to half its bytes; both images must make the
		// constructor throw IOException.
		for (byte[] data : new byte[][] { interlaced, Arrays.copyOf(palette, palette.length / 2) }) {
			try {
				new PNGImage(data);
				fail("no error");
			} catch (IOException expected) {
			}
		}
	}
}
