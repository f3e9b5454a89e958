package com.sydaren.find;

/**
 *
 * Reads one signed int of 1, 2 or 4 bytes; a set top bit marks the end
 * and is stripped from the value.  Reads with VirtualDbFile.
 *
 * @see VirtualDbFile
 */

final class SignedInt
{
  public int value;
  public boolean atend;

  /**
   * Only sizes 1, 2 and 4 are accepted. With the end bit stripped, the value ranges over 0..127,
   * 0..32767 or 0..2^31-1.
   */
  public SignedInt (short size, VirtualDbFile dbfile)
  throws
    java.io.IOException,
    java.io.EOFException
  {
    switch (size)
    {
      case 1: int a = dbfile.ReadByte();
	      if (a < 0)
	      { atend = true;
		// For example, byte 0x85 reads as -123, so atend is set and value becomes 5.
		a &= 0x7f;
	      }
	      value = a;
	      break;

      case 2: short b = dbfile.ReadWord();
	      if (b < 0)
	      { atend = true;
		b &= 0x7fff;
	      }
	      value = b;
	      break;

      case 4: value = dbfile.ReadDword();
	      if (value < 0)
	      { atend = true;
		value &= 0x7fffffff;
	      }
	      break;

      default:
	      throw new java.io.IOException ("Bad SignedInt size: " + size);
    }
  }
}
