package com.gallavan.utils.png;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

// Hilfsklasse, die einen PNG Chunk darstellt
public class Chunk {
  private int type=0;
  private ByteArrayOutputStream data_stream=new ByteArrayOutputStream();

  static private Hashtable chunk_types=new Hashtable();

  // Mögliche Chunk Typen
  static {
    chunk_types.put(new Integer(0x49484452), "IHDR");
    chunk_types.put(new Integer(0x504c5445), "PLTE");
    chunk_types.put(new Integer(0x49444154), "IDAT");
    chunk_types.put(new Integer(0x49454e44), "IEND");
    chunk_types.put(new Integer(0x74524e53), "tRNS");
  }

  // Erstellt neuen Chunk
  public Chunk() {
  }

  // Liefert Daten als InputStream
  // Kann dabei beliebig oft benutzt werden
  public InputStream getInputStream() {
    return new ByteArrayInputStream(data_stream.toByteArray());
  }

  // Liefert Typ des Chunks
  public int getType() {
    return type;
  }

  // Liefert Typ des Chunks als String
  // Gibt null zurück, wenn der Typ nicht angemeldet ist (chunk_types)
  public String getTypeAsString() {
    return (String)chunk_types.get(new Integer(type));
  }

  // fügt Daten an Chunk an
  public void addData(byte[] b, int o, int l) {
    data_stream.write(b, o, l);
  }

  // beendet den Vorgang des Hinzufügens von Daten
  public void endData() {
    try {
      data_stream.close();
    }
    catch(IOException e) {
    }
  }

  // Setzt Typ des Chunks
  public void setType(int t) {
    type = t;
  }
}
