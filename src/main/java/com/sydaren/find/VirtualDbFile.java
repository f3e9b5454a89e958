package com.sydaren.find;

import java.net.URL;

/**
 *
 * Wraps a DbFile and adds little-endian number reading and
 * UTF8 string reading on top of it.
 *
 */

public class VirtualDbFile implements DbFile {
	private DbFile dbfile;

	public int readnoeof() throws java.io.IOException{
		return dbfile.readnoeof();
	}

	public int readeof() throws java.io.IOException, java.io.EOFException{
		int ch = readnoeof();
		// A negative value from the wrapped file means end of data, and it becomes an EOFException
		// here.
		if (ch < 0) throw new java.io.EOFException();
		return ch;
	}

	/**Constructor for using a VirtualDbFile to access a real DbFile.
	 *
	 * @param dbfile The DbFile to use.
	 * @param rooturl The URL the DbFile is loaded from.
	 * @throws java.io.IOException if dbfile is null or fails to load
	 */
	public VirtualDbFile(DbFile dbfile, URL rooturl) throws java.io.IOException{
		super();
		this.dbfile = dbfile;

		if (this.dbfile == null) throw new java.io.IOException ("VirtualDbFile: dbfile null");
		if (!this.dbfile.Load(rooturl)) throw new java.io.IOException(
		"VirtualDbFile: dbfile Load fail " + rooturl.toString ());
	}

	public boolean Load(URL rooturl) {
		return dbfile.Load(rooturl);
	}


	short ReadWord() throws java.io.IOException, java.io.EOFException{
		int a = readeof();
		int b = readeof();
		// Little-endian: bytes 0x34 then 0x12 give 0x1234. The cast to short keeps the sign for
		// callers that test the top bit.
		return (short) ((b << 8) + a);
	}



	int ReadDword() throws java.io.IOException, java.io.EOFException{
		int a = readeof();
		int b = readeof();
		int c = readeof();
		int d = readeof();
		// Little-endian. A top byte of 0x80 or above makes the result negative.
		return (d << 24) + (c << 16) + (b << 8) + a;
	}


	int ReadUnsignedInt (int size) throws java.io.IOException, java.io.EOFException{
		int a;

		switch(size){
		case 1: byte b = ReadByte();
			a = b;
			// Converts a signed byte to its unsigned value, e.g. -1 becomes 255.
			if (b < 0) a = (b & 0x7f) + 128;
			return a;
		case 2: short c = ReadWord ();
			a = c;
			if (c < 0) a = (c & 0x7fff) + 32768;
			return a;
		case 4: a = ReadDword();
			// A 4-byte unsigned value that does not fit in a positive int is rejected instead of
			// being wrapped.
			if (a < 0) throw new java.io.IOException ("Dword gone negative");
			return a;

		}
		throw new java.io.IOException ("Bad ReadUnsignedInt size: " + size);
	}


	String ReadString() throws java.io.IOException, java.io.EOFException{
		return ReadString(false);
	}

	public void startUsing() throws java.io.IOException {
		dbfile.startUsing();
	}

	public void stopUsing() throws java.io.IOException {
		dbfile.stopUsing();
	}

	public boolean moveTo(int offset) throws java.io.IOException {
		return dbfile.moveTo(offset);
	}

	/**Read a zero-terminated string, mapping any UTF8 sequences onto Unicode.
	 *
	 * @param breaklftrn If true, linefeed breaks string, and carriage return ignored.
	 * @return The read string.
	 */
	String ReadString(boolean breaklftrn) throws java.io.IOException, java.io.EOFException{

		StringBuffer buffer = new StringBuffer (16);

		while (true)
		{ int bt = readeof();
			if (bt == 0) break; // ends string
			// In line mode, CR is dropped and LF ends the string, so both CRLF and LF line endings
			// work.
			if (breaklftrn && bt == 13) continue;
			if (breaklftrn && bt == 10) break;

			// A lead byte of 10xxxxxx is not a valid start and is rejected. For each zero bit in
			// the next mask position, there are i continuation bytes: 110xxxxx takes 1, 1110xxxx
			// takes 2, and so on up to 4.
			if ((bt & 0x80) != 0)
			{ if ((bt & 0x40) == 0) throw new java.io.IOException ("bad utf8");
			int mask = 0x20;
			int lm = 0x1f;
			int i = 1;
			do
			{ if ((bt & mask) == 0)
			{ bt &= lm;
			for (int j = 0; j < i; j++)
			{ // continuation bytes must be 10xxxxxx
				int bt1 = readeof();
				if ((bt1 & 0xc0) != 0x80) throw new java.io.IOException ("bad utf8");
				bt <<= 6;
				bt += bt1 & 0x3f;
			}
			break;
			}
			mask >>= 1;
			lm >>= 1;
			i++;
			} while (i < 5);
			}
			// Code points above 0xFFFF are cut to 16 bits by the char cast, not turned into
			// surrogate pairs.
			buffer.append ((char) bt);
		}
		return buffer.toString();
	}

	/**
	 * Same decoding as the instance version, but reads from a plain stream and turns a -1 into
	 * EOFException.
	 */
	public static String ReadString(java.io.InputStream is, boolean breaklftrn) throws java.io.IOException, java.io.EOFException{

		StringBuffer buffer = new StringBuffer (16);

		while (true)
		{ int bt = ReadByteSafely (is);
			if (bt == 0) break; // ends string
			if (breaklftrn && bt == 13) continue;
			if (breaklftrn && bt == 10) break;

			if ((bt & 0x80) != 0)
			{ if ((bt & 0x40) == 0) throw new java.io.IOException ("bad utf8");
			int mask = 0x20;
			int lm = 0x1f;
			int i = 1;
			do
			{ if ((bt & mask) == 0)
			{ bt &= lm;
			for (int j = 0; j < i; j++)
			{ // continuation bytes must be 10xxxxxx
				int bt1 = ReadByteSafely(is);
				if ((bt1 & 0xc0) != 0x80) throw new java.io.IOException ("bad utf8");
				bt <<= 6;
				bt += bt1 & 0x3f;
			}
			break;
			}
			mask >>= 1;
			lm >>= 1;
			i++;
			} while (i < 5);
			}
			buffer.append ((char) bt);
		}
		return buffer.toString();
	}

	private static int ReadByteSafely(java.io.InputStream is) throws java.io.IOException, java.io.EOFException{
		int ch = is.read();
		if (ch < 0) throw new java.io.EOFException();
		return ch;
	}

	byte ReadByte() throws java.io.IOException, java.io.EOFException{
		return (byte) readeof();
	}

}
