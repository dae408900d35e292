/*
 * Decodes non-interlaced PNG data from a byte array or a URL into an AWT Image, all inside the
 * constructor. ChunkReader splits the input into chunks by type name. IHDR fixes the size and
 * pixel layout, PLTE and tRNS supply the palette and transparency, and the zlib-compressed IDAT
 * data is inflated row by row into one raw buffer. Each row is unfiltered in place, then turned by
 * newPixelsRow into ARGB ints in pixel_array, which is handed to ImageUtils and dropped
 * afterwards. Any PNGException reaches callers as an IOException.
 */
package com.gallavan.utils.png;

import com.gallavan.utils.ImageUtils;
import com.gallavan.utils.StreamUtils;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.zip.InflaterInputStream;

/**
 * Ermöglicht das öffnen von PNG-Dateien
 */
public class PNGImage {
  private BufferedInputStream buffered_in; // InputStream, um Daten zu lesen

  // Eigenschaften
  private int width, height; // Breite und Höhe des Bildes in Pixeln
  private byte bit_depth, // Bits/Farbe
      color_type, compression_method, filter_method, interlace_method;
  /**
   * These flags are set from color_type; gray and rgb each combine with is_alpha, and an unlisted
   * color type leaves all flags false and samples_per_pixel at 0.
   */
  private boolean is_gray=false, is_rgb=false, is_palette=false, is_alpha=false;
  // Welche Farbart, was für Informationen vorhanden
  private long transparentColor = -1; // Farbe, die transparent sein soll
  /**
   * Holds packed 0xRRGGBB entries in 256 slots; slots beyond those present in PLTE stay 0.
   */
  private int[] palette = null; // Palette

  /**
   * bytes_per_pixel is at least 1, and bytes_per_row counts the leading filter byte, so row i of
   * the raw buffer starts at i*bytes_per_row.
   */
  private int samples_per_pixel = 0, // 1=Grau/Palette, 2=Grau+Alpha, 3=RGB, 4=RGB+Alpha
      bytes_per_pixel = 0, bytes_per_row = 0; // Anzahl Bytes für einen Pixel und eine Zeile (mit Filter-Byte)

  private ChunkReader chunk_reader = null; // Chunk Reader
  private int[] pixel_array = null; // Pixel
  private ColorModel colorModel = ColorModel.getRGBdefault(); // Farbmodell
  private Image img = null; // Erzeugtes Bild

  /**
   * Konstruktor liest URL der Datei
   * Wirft IOException, wenn etwas nicht stimmt
   * @param url	url, von der Bild geladen werden soll
   * @throws IOException	Fehler beim Erstellen
   */
  public PNGImage(URL url) throws IOException {
    readFromByteArray(StreamUtils.readBytesFromInputStream(url.openConnection().getInputStream()));
  }
  
  /**
   * Konstruktor macht aus Byte-Array das Bild
   * @param b Daten aus denen das Bild werden soll
   * @throws IOException	Fehler in den Daten
   */
  public PNGImage(byte[] b) throws IOException {
    readFromByteArray(b);
  }
  
  /**
   * The steps run in this order because the row size from IHDR and the palette and transparency
   * data must be known before any pixel is converted.
   */
  private void readFromByteArray(byte[] data) throws IOException {
    buffered_in = new BufferedInputStream(new ByteArrayInputStream(data));
    // Vorbereitungen
    try {
      // Daten einlesen
      chunk_reader = new ChunkReader(buffered_in);
      // IHDR Chunk: Größe und Eigenschaften einlesen
      Chunk ch = chunk_reader.getChunk("IHDR");
      if (ch == null)
        throw new PNGException("PNG: Fehler - IHDR Chunk fehlt");
      DataInputStream data_in = new DataInputStream(ch.getInputStream());
      try {
        width = data_in.readInt();
        height = data_in.readInt();
        bit_depth = data_in.readByte();
        color_type = data_in.readByte();
        compression_method = data_in.readByte();
        filter_method = data_in.readByte();
        interlace_method = data_in.readByte();
      } catch (IOException e) {
        throw new PNGException(
          "Fehler in den Daten des IHDR-Chunks: " + e);
      }
      // Only compression 0, filter method 0 and no interlacing are accepted, so rows are stored
      // top to bottom in a single pass.
      if (compression_method != 0)
        throw new PNGException("PNG: unbekannte Komprimierung");
      if (filter_method != 0)
        throw new PNGException("PNG: unbekannter Filter");
      if (interlace_method != 0)
        throw new PNGException("PNG: Interlacing wird nicht unterstützt");
      // The product check keeps width*height, the size of pixel_array, within int range.
      if (width <= 0 || height <= 0 || (long)width * height > Integer.MAX_VALUE)
        throw new PNGException("PNG: ungültige Bildgröße");
      if (color_type == 0) {
        is_gray = true;
        samples_per_pixel = 1;
      }
      if (color_type == 2) {
        is_rgb = true;
        samples_per_pixel = 3;
      }
      if (color_type == 3) {
        is_palette = true;
        samples_per_pixel = 1;
      }
      if (color_type == 4) {
        is_gray = true;
        is_alpha = true;
        samples_per_pixel = 2;
      }
      if (color_type == 6) {
        is_rgb = true;
        is_alpha = true;
        samples_per_pixel = 4;
      }
      // This is the distance back to the same byte of the previous pixel, used by the SUB, AVERAGE
      // and PAETH filters; sub-byte depths round up to 1, e.g. 2-bit gray gives 2/8=0, so 1, while
      // 8-bit RGB gives 3.
      bytes_per_pixel =
        Math.max(1, (samples_per_pixel * bit_depth) / 8);

      long row_bits = (long)samples_per_pixel * bit_depth * width;
      long row_bytes;
      // A row is one filter byte plus its sample bits rounded up to whole bytes, e.g. 1-bit gray
      // at width 10 is 10 bits, so 2+10/8 = 3 bytes.
      if (row_bits % 8 == 0)
        row_bytes = 1 + (row_bits / 8);
        else
        row_bytes = 2 + (row_bits / 8);
      // The check covers the raw buffer allocated below, which holds height+1 rows.
      if (row_bytes < 1 || (height + 1L) * row_bytes > Integer.MAX_VALUE)
        throw new PNGException("PNG: ungültige Bildgröße");
      bytes_per_row = (int)row_bytes;

      // PLTE Chunk: 24 Bit Palette oder null
      ch = chunk_reader.getChunk("PLTE");
      if (ch == null && color_type == 3)
        throw new PNGException("PNG: Fehler - PLTE Chunk fehlt");
      if (ch != null) {
        DataInputStream data_in2 = new DataInputStream(ch.getInputStream());
        // Up to 256 RGB triples are read; a shorter PLTE ends the loop through the caught EOF and
        // leaves the remaining entries at 0.
        palette = new int[256];
        try {
          for (int i = 0; i < 256; i++) {
            int r = data_in2.readUnsignedByte();
            int g = data_in2.readUnsignedByte();
            int b = data_in2.readUnsignedByte();
            palette[i] = r << 16 | g << 8 | b << 0;
          }
        } catch (IOException e) {
        }
      }

      // tRNS Chunk: Palette-Index bzw. grauer Wert bzw. RGB-Wert transparent?
      ch = chunk_reader.getChunk("tRNS");
      if (ch != null) {
        DataInputStream data_in2 = new DataInputStream(ch.getInputStream());
        try {
          // Gray keeps the raw 16-bit sample value, which is later compared before scaling to
          // 0-255.
          if (color_type == 0)
            transparentColor = 0x0000ffff & data_in2.readShort();
          // The three 16-bit samples are packed at bit offsets 32, 16 and 0, the same layout
          // newPixelsRow builds for each pixel, so one long comparison is enough.
          if (color_type == 2)
            transparentColor =
              ((long)(0x0000ffff & data_in2.readShort()) << 32)
                | ((long)(0x0000ffff & data_in2.readShort()) << 16)
                | ((long)(0x0000ffff & data_in2.readShort()) << 0);
          // The first index whose tRNS alpha is 0 becomes the single transparent index; if none is
          // found before the chunk ends, transparentColor stays -1, which no sample matches.
          if (color_type == 3)
            for (int i = 0; i < 256; i++) {
              int j = data_in2.readUnsignedByte();
              if (j == 0) {
                transparentColor = i;
                break;
              }
            }
        } catch (IOException e) {
        }
      }

      // IDAT Chunk: Bild Daten
      pixel_array = new int[width * height];

      ch = chunk_reader.getChunk("IDAT");
      if (ch == null)
        throw new PNGException("PNG: Fehler - IDAT Chunk fehlt");
      // Inflates the IDAT chunk's data as a zlib stream.
      InflaterInputStream idat_stream =
        new InflaterInputStream(ch.getInputStream());

      // pos runs on through rd across rows, so row i lands at offset i*bytes_per_row; the inner
      // loop repeats because read may return fewer bytes than asked.
      int pos = 0;

      byte[] rd = new byte[(height + 1) * bytes_per_row];

      for (int i = 0; i < height; i++) {
        try {
          int r = bytes_per_row;
          while (r > 0) {
            int n = idat_stream.read(rd, pos, r);
            if (n < 0)
              throw new PNGException("PNG: Fehler beim Lesen der Daten");
            r -= n;
            pos += n;
          }
        } catch (IOException e) {
          throw new PNGException("PNG: Fehler beim Lesen der Daten");
        }

        // Reading 8 bits at bit offset 0 gives the row's first byte as an unsigned filter type.
        int filter_type = readBits(rd, i * bytes_per_row, 0, 8);
        if (filter_type < 0 || filter_type > 4)
          throw new PNGException("PNG: Filter wird nicht unterstützt: " + filter_type);
        // Unfiltering works in place: the bytes to the left in this row and all of the previous
        // row are already rebuilt when used, and byte addition wraps modulo 256.
        if (filter_type != 0) {
          int ch1 = i * bytes_per_row + 1;
          for (int j = 0; j < bytes_per_row; j++) {
            switch (filter_type) {
              case 1 : // SUB
                // SUB adds the byte one pixel to the left, e.g. with 8-bit RGB byte 5 adds byte 2.
                rd[ch1] += getRawDataByte(rd, i, j - bytes_per_pixel);
                break;
              case 2 : //UP
                rd[ch1] += getRawDataByte(rd, i - 1, j);
                break;
              case 3 : //AVERAGE
                rd[ch1] += getAverage(getRawDataByte(rd, i, j - bytes_per_pixel),
                  getRawDataByte(rd, i -1, j));
                break;
              case 4 : //PAETH
                rd[ch1] += getPaeth(getRawDataByte(rd, i, j - bytes_per_pixel),
                  getRawDataByte(rd, i -1, j),
                  getRawDataByte(rd, i -1, j - bytes_per_pixel));
                break;
            }
            ch1++;
          }
        }

        newPixelsRow(rd, i, filter_type);
      }
      ch = chunk_reader.getChunk("IEND");
      if (ch == null)
        throw new PNGException("PNG: Fehler - IEND Chunk fehlt");
    } catch (PNGException e) {
      // Callers see only an IOException, with the PNGException kept as its cause.
      throw new IOException("PNG: " + e.getMessage(), e);
    }
    // Runs only after full decoding; pixel_array is released because only img is kept.
    img = ImageUtils.getImageFromPixelArray(pixel_array, width, height);
    pixel_array = null;
  }
  
  /**
   * Returns the unsigned mean rounded down, e.g. 200 and 101 give 150.
   */
  private byte getAverage(byte a, byte b) {
    return (byte)((((int)0x000000FF&a)+((int)0x000000FF&b))/2);
  }

  /**
   * Predicts a+b-c and returns whichever of left, up and upper-left is nearest, preferring a and
   * then b on ties; e.g. a=10, b=20, c=15 predicts 15 and returns c.
   */
  private byte getPaeth(byte a, byte b, byte c) {
    int sum = (((int)0x000000FF&a)+((int)0x000000FF&b)-((int)0x000000FF&c));
    int sumAmA = Math.abs(sum-((int)0x000000FF&a));
    int sumAmB = Math.abs(sum-((int)0x000000FF&b));
    int sumAmC = Math.abs(sum-((int)0x000000FF&c));
    if ((sumAmA<=sumAmB) && (sumAmA<=sumAmC))
      return a;
    if (sumAmB<=sumAmC)
      return b;
    return c;
  }

  /**
   * Returns 0 for positions left of the row or above the first row, which the filters treat as
   * zero; otherwise it indexes past the row's filter byte.
   */
  private byte getRawDataByte(byte[] rd, int y, int x) {
    if (y<0)
      return 0;
    if (x<0)
      return 0;
    return rd[(y*bytes_per_row)+1+x];
  }

  // berechnet Pixel-Zeile
  // rd: raw data
  // pos: Index der Zeile im raw data Array
  private void newPixelsRow(byte[] rd, int pos, int filter_type) {
    // start is the current byte and bpos the bit offset within it; samples under 8 bits are
    // packed, so bpos grows until a byte is used up, while 16-bit samples move start by 2.
    int start = this.bytes_per_row*pos+1;
    int bpos = 0;
    // apos is the first pixel_array index of this row.
    int apos = pos*width;
    int new_r = 0, new_g = 0, new_b = 0, new_a = 0;
    boolean transparent;
    int pixel=0;
    // Samples are scaled to 0-255 by value*255/maxValue, e.g. the 4-bit sample 7 becomes 7*255/15
    // = 119.
    int maxValue = Math.round((float)Math.pow(2, bit_depth))-1;

    for (int i = 0; i < width; i++) {
      transparent = false;
      if (is_rgb) {
        long rgb = 0;
        int red = readBits(rd, start, bpos, bit_depth);
        // rgb keeps the unscaled samples in the tRNS layout for the transparency comparison.
        rgb |= (long)red << 32;
        new_r = red*255/maxValue;
        bpos += bit_depth;
        if (bpos >= 8) {
          start += bpos / 8;
          bpos = 0;
        }
        int green = readBits(rd, start, bpos, bit_depth);
        rgb |= (long)green << 16;
        new_g = green*255/maxValue;
        bpos += bit_depth;
        if (bpos >= 8) {
          start += bpos / 8;
          bpos = 0;
        }
        int blue = readBits(rd, start, bpos, bit_depth);
        rgb |= blue;
        new_b = blue*255/maxValue;
        bpos += bit_depth;
        if (bpos >= 8) {
          start += bpos / 8;
          bpos = 0;
        }
        pixel = new_r << 16 | new_g << 8 | new_b << 0;
        if (rgb == transparentColor)
          transparent = true;
     }
     if (is_gray) {
        // The raw sample is compared before scaling, matching the raw tRNS value.
        int pix = (int)readBits(rd, start, bpos, bit_depth);
        if (pix == transparentColor)
          transparent = true;
        new_r = pix*255/maxValue;
        bpos += bit_depth;
        if (bpos >= 8) {
          start += bpos / 8;
          bpos = 0;
        }
        pixel = new_r<<16 | new_r<<8 | new_r;
     }

      if (is_palette) {
        int index = (int)readBits(rd, start, bpos, bit_depth);
        if (index == transparentColor)
          transparent = true;
        bpos += bit_depth;
        if (bpos >= 8) {
          start += bpos / 8;
          bpos = 0;
        }
        // palette is present here because color type 3 without PLTE is rejected earlier.
        pixel = palette[index];
      }
      // The alpha sample follows the color samples and goes into bits 24-31; pixels with an alpha
      // channel skip the tRNS and marker checks.
      if (is_alpha) {
        new_a = ((int)readBits(rd, start, bpos, bit_depth))*255/maxValue;
        pixel |= new_a << 24;
        bpos += bit_depth;
        if (bpos >= 8) {
          start += bpos / 8;
          bpos = 0;
        }
        pixel_array[apos++] = pixel;
      } else {
        // Without alpha, a pixel becomes fully opaque unless it matches the tRNS entry or equals
        // the marker color, in which case it is stored as 0.
        if (pixel != 0x00FFFFFD && transparent==false) // 0x00FFFFFD ist das RGB für "transparent"
          pixel_array[apos++] = (0xFF000000 | pixel);
        else
          pixel_array[apos++] = 0x00000000;
      }
    }
  }

  // Liest nBits ab Bit wordPos des Bytes bytePos
  // r/g/b/s müssen darum auf bytegrenzen angepasst werden
  private int readBits(byte b[], int bytePos, int wordPos, int nBits) {
    // Forms a big-endian 16-bit word from bytePos and the next byte (0 past the array end), clears
    // the wordPos leading bits and shifts so the nBits field ends at bit 0, e.g. byte 0xB0 with
    // wordPos 2 and nBits 2 gives 3; wordPos+nBits must not exceed 16.
    int word;
    if (bytePos<b.length-1)
      word=((0x000000FF&(int)b[bytePos])<<8)|(0x000000FF&(int)b[bytePos+1]);
    else
      word=((0x000000FF&(int)b[bytePos])<<8);

    word=word&((0xFFFF>>wordPos));
    word=word>>16-wordPos-nBits;
    return word;
  }
  
  /**
   * Liefert zurück, ob das Bild einen alpha-Kanal hat oder nicht
   * @return alpha
   */
  public boolean isAlpha() {
  	// This is true only for color types 4 and 6; tRNS transparency does not set it.
  	return is_alpha;
  }
  
  /**
   * Gibt Bild zurück
   * @return image
   */
  public Image getImage() {
    // The image is built once, in the constructor.
    return img;
  }
}
