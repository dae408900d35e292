package com.gallavan.utils.png;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

// Klasse liest Daten aus InputStream in PNGChunks
public class ChunkReader {
  private CRCInputStream crc_in=null;
  private DataInputStream data_in=null;
  private Hashtable chunks=new Hashtable();
  private int temporary_buffer_size=512;

  // Erstellt Chunks aus InputStream und überprüft deren Integrität
  // Wirft Exception, wenn Fehler passieren
  public ChunkReader(InputStream in) throws PNGException {
    crc_in=new CRCInputStream(in);
    data_in=new DataInputStream(crc_in);
    byte[] transport_buffer=new byte[temporary_buffer_size];

    if (!readSignatur(data_in))
      throw new PNGException("PNG: falsche Signatur");

    // Solange Chunks lesen, bis kein Chunk mehr da ist, oder Error auftritt
    boolean chunk_available=true;
    Chunk ch=new Chunk();
    while (chunk_available) {
      int data_size=0;
      int t=0;
      try {
        // Chunk Daten Größe und Chunk Namen lesen
        data_size=data_in.readInt();
        // Checksum reset
        crc_in.reset();
        t=data_in.readInt();
      } catch (IOException e) {
        if (e instanceof EOFException) {
          break;
        } else {
          throw new PNGException("PNG: Fehler beim Lesen eines Chunks: "+e);
        }
      }
      if (t!=ch.getType()) {
        ch.endData();
        ch=new Chunk();
        ch.setType(t);
        // Chunk in chunks hineinpacken, außer er hat einen unbekannten namen
        if (ch.getTypeAsString()!=null)
          chunks.put(ch.getTypeAsString(), ch);
      }

      // Daten in den Chunk kopieren
      try {
        int ileft=data_size;
        while (ileft>0) {
          int bN=0;
          if (ileft>transport_buffer.length)
            bN=data_in.read(transport_buffer);
          else
            bN=data_in.read(transport_buffer, 0, ileft);
          if (bN<0)
            throw new EOFException();
          ch.addData(transport_buffer, 0, bN);
          ileft-=bN;
        }
      }
      catch (IOException e) {
        throw new PNGException("PNG: Fehler beim Lesen der Daten: "+e);
      }

      // Werte der Checksum holen
      long l=crc_in.getCRCValue();
      long crc=0;
      try {
        // CRC ist ein vorzeichenloser 32-Bit-Wert
        crc=0xFFFFFFFFl&data_in.readInt();
      }
      catch (IOException e) {
      }
      if (l!=crc)
        throw new PNGException("PNG: Fehler in der Checksum");
    }
    ch.endData();
  }

  // Überprüft und überspringt die PNG Signatur in Eingabekanal
  // Gibt false zurück, wenn Signatur falsch ist oder Fehler beim Lesen passiert
  private boolean readSignatur(InputStream in) {
    byte[] signatur={(byte)137,80,78,71,13,10,26,10};
    byte[] data=new byte[signatur.length];
    try {
      in.read(data);
    }
    catch (IOException e) {
      return false;
    }
    for (int i=0; i<signatur.length; i++)
      if (data[i]!=signatur[i])
        return false;
    return true;
  }

  // Gibt Chunk des Namens n zurück (wenn er existiert), ansonsten null
  public Chunk getChunk(String n) {
    return (Chunk)chunks.get(n);
  }
}
