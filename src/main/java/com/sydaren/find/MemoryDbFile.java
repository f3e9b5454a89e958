/*
 * Holds a whole file fetched from a URL in one byte array and serves it byte by byte from a
 * movable read position. Load must succeed before reads return data; until then the size is zero,
 * so readnoeof gives -1 and moveTo gives false. An optional Caller receives running byte counts
 * during Load and any exception it throws; without one the exception is printed, unless reporting
 * was turned off.
 */
package com.sydaren.find;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

////////////////////////////////////////////////////////////////////////////

public class MemoryDbFile implements DbFile {
  /**
   * Backing array; after a successful Load its length equals buffersize exactly.
   */
  private byte []buffer;
  private int buffersize;
  /**
   * Index of the next byte readnoeof returns; moveTo may leave it outside the data.
   */
  private int bufferptr;
  private boolean reportLoadError = true;
  private Caller caller;

/**
 * Returns the byte at the read position as 0 to 255 and advances, or -1 without advancing when the
 * position is below zero or at or past the end.
 */
public int readnoeof() throws IOException {
  if (bufferptr >= 0 && bufferptr < buffersize) {
    int i = buffer[bufferptr++];
    // Java bytes are signed, so a stored 0xC8 reads as -56 and masking gives 200.
    if (i < 0) {
      i &= 0xff;
    }
    return i;
  }
  return -1;
  }

public MemoryDbFile() {
  }

//////////////////////////////////////////////////////////////////
// Load the file into memory.
//////////////////////////////////////////////////////////////////
public boolean Load(URL url) {
  InputStream fileInputStream = null;
  try {
    fileInputStream = url.openStream();
    int bufferlen = 10000;  // buffer starts 10K long (and may need to grow)
    buffer = new byte[bufferlen];
    if (buffer == null) {
      return false;
    }
    int bytes = 0;
    int bytesread = 0;
    int filefinished = 0;

    // Each pass fills the buffer until it is full or the stream ends, and a full buffer grows
    // fourfold before the next pass. For a 25000-byte file, 10000 bytes fill the first array, it
    // grows to 40000, the next pass reads 15000 more and meets the end, and the data is then
    // copied into an exact 25000-byte array.
    for (;;) {
      int toread = bufferlen - bytes;
bytereadloop:
      do {
      if (toread == 0) {
        break bytereadloop;
      }
      int bytes_just_read =
          fileInputStream.read(buffer, bytes, toread);
      if (bytes_just_read == -1) {
        filefinished = 1;
        break bytereadloop;
      }
      bytesread += bytes_just_read;
      toread -= bytes_just_read;
      bytes += bytes_just_read;
      // The running total is reported, not the size of this chunk.
      if (caller != null) {
        caller.ReportTotalBytesReceived(bytesread);
      }
      } while (true);
      if (filefinished != 0) {
        break;
      }
      if (bytes == bufferlen && bytes == bytesread) {
        // The buffer needs to be bigger
        int newbufferlen = bufferlen * 4;
        if (newbufferlen < bufferlen) {
          // Integer overflow - file too large
          return false;
        }
        byte[] newbuffer = new byte[newbufferlen];
        if (newbuffer == null) {
          return false;
        }
        System.arraycopy (buffer, 0, newbuffer, 0, bufferlen);
        buffer = newbuffer;
        bufferlen = newbufferlen;
      } else {
        return false;
      }
    }
    buffersize = bytesread;
    bufferptr = 0;
    // Make the buffer the "right" size
    fileInputStream.close();
    byte []tmpbuffer = buffer;
    buffer = new byte[bytesread];
    if (buffer == null) {
      return false;
    }
    System.arraycopy (tmpbuffer, 0, buffer, 0, bytesread);
    return true;
  } catch (Exception e) {
    // With reporting off, a failed load just returns false with no message.
    if (reportLoadError) {
      if (caller != null) {
        caller.ReportException(e);
      } else {
        e.printStackTrace();
      }
    }
    return false;
  } finally {
    // A failed or refused load releases the stream too
    try { if (fileInputStream != null) fileInputStream.close(); } catch (IOException e) { }
  }
}

////////////////////////////////////////////////////////////////////////////

public MemoryDbFile(boolean reportLoadError) {
  // Turning reporting off makes Load fail silently; this constructor sets no Caller.
  this.reportLoadError = reportLoadError;
}

////////////////////////////////////////////////////////////////////////////

public MemoryDbFile(Caller caller) {
  this.caller = caller;
}

////////////////////////////////////////////////////////////////////////////
// (This does nothing for a Memory "file")
////////////////////////////////////////////////////////////////////////////
public void startUsing() throws IOException {
}

////////////////////////////////////////////////////////////////////////////
// (This does nothing for a Memory file)
////////////////////////////////////////////////////////////////////////////

public void stopUsing() throws IOException {
}

////////////////////////////////////////////////////////////////////////////
// Returns true on success, or false if the position is out of range.
////////////////////////////////////////////////////////////////////////////

public boolean moveTo(int position) throws IOException {
  // The position is stored even when out of range, so readnoeof returns -1 until a valid position
  // is set.
  bufferptr = position;
  if (bufferptr >= 0 && bufferptr < buffersize) {
    return true;
  }
  return false;
}

} // MemoryDbFile
