/*
 * Checked exception that carries a message about invalid or unsupported PNG data.
 */
package com.gallavan.utils.png;

public class PNGException extends Exception {
  public PNGException(String s) {
    super(s);
  }
}
