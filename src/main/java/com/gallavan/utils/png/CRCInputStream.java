package com.gallavan.utils.png;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Ein CRCInputStream zum Berechnen der eingelesenen Checksum
 */
public class CRCInputStream extends FilterInputStream {
  private CRC32 checksum = new CRC32();

  public CRCInputStream(InputStream in) {
    super(in);
  }

  // Liest 1 byte, gibt ihn zur Berechnung der Checksum weiter
  // Gibt int Wert des gelesenen byte, oder -1
  public int read() throws IOException {
    int b=in.read();
    checksum.update(b);
    return b;
  }

  // füllt byte array [] mit Daten ein
  // gibt tatsächliche Anzahl eingelesener Bytes zurück
  public int read(byte b[], int off, int len) throws IOException {
    int n=in.read(b, off, len);
    if (n>0)
      checksum.update(b, off, n);
    return n;
  }

  // überspringt n Bytes, indem sie gelesen werden (sie gehen in die Checksum ein)
  // Gibt tatsächliche Anzahl übersprungener Bytes zurück
  public long skip(long n) throws IOException {
    byte b[]=new byte[(int)n];
    return read(b, 0, (int)n);
  }

  // setzt die Checksum auf 0
  public void reset() {
    checksum.reset();
  }

  // Gibt aktuelle Checksum zurück
  public long getCRCValue() {
    return checksum.getValue();
  }
}
