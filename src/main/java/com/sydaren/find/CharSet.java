package com.sydaren.find;

/**
 * The character rules shared by the query parser, the highlighter and the results panel:
 * case folding, the mapping of look-alike characters, and the classes that split words.
 */
public final class CharSet
{
	/**
	 * Lower-cases character by character, so the result does not depend on the default locale
	 * and keeps the length of s.
	 */
	public static String ToUnicodeLowerCase (String s)
	{
		// The buffer is sized to s, which the loop fills one char for one char; a null s throws
		// NullPointerException.
		StringBuffer sb = new StringBuffer (s.length());
		for (int i = 0; i < s.length(); i++)
		{
			sb.append (ToUnicodeLowerCaseCh (s.charAt (i)));
		}
		return sb.toString();
	}

	public static char ToUnicodeLowerCaseCh (char c)
	{
		// Character.toLowerCase(char) ignores the default locale and always returns exactly one
		// char, which keeps ToUnicodeLowerCase length-preserving.
		return Character.toLowerCase (c);
	}

	/**
	 * Maps typographic quotes and odd spaces onto their plain forms; every other character,
	 * letter case included, is kept as it is.
	 */
	public static char MapUnicodeChar (char c)
	{
		switch (c)
		{
		// Control spacing and no-break spaces fold to a plain space, so they split words exactly
		// as ' ' does.
		case '\t': case '\n': case '\r': case '\f': case '\u00A0': case '\u202F': case '\u205F':
		case '\u3000':
			return ' ';
		case '\u2018': case '\u2019': case '\u201A': case '\u201B': case '\u2032':
			return '\'';
		case '\u201C': case '\u201D': case '\u201E': case '\u201F': case '\u2033':
			return '\"';
		}
		// U+2000 to U+200A are the fixed-width spaces, en quad through hair space.
		if (c >= '\u2000' && c <= '\u200A')
		{
			return ' ';
		}
		return c;
	}

	public static boolean IsUnicodeSpace (char c)
	{
		// isWhitespace leaves out the no-break spaces and isSpaceChar leaves out tab and line
		// breaks, so both tests are needed to cover all spaces.
		return Character.isWhitespace (c) || Character.isSpaceChar (c);
	}

	/**
	 * True for white space, punctuation, symbols and control characters: everything that splits
	 * words.
	 */
	public static boolean IsUnicodeSeparator (char c)
	{
		if (IsUnicodeSpace (c))
		{
			return true;
		}
		// Letters, digits and combining marks stay inside words; '_' is connector punctuation, so
		// it splits them, as '-' does in "well-known".
		switch (Character.getType (c))
		{
		case Character.CONNECTOR_PUNCTUATION: case Character.DASH_PUNCTUATION:
		case Character.START_PUNCTUATION: case Character.END_PUNCTUATION:
		case Character.INITIAL_QUOTE_PUNCTUATION: case Character.FINAL_QUOTE_PUNCTUATION:
		case Character.OTHER_PUNCTUATION: case Character.MATH_SYMBOL:
		case Character.CURRENCY_SYMBOL: case Character.MODIFIER_SYMBOL:
		case Character.OTHER_SYMBOL: case Character.CONTROL:
			return true;
		}
		return false;
	}

	/**
	 * False for the characters of scripts written without spaces (Thai, Lao, Khmer, Myanmar,
	 * CJK and kana), each of which is a word of its own.
	 */
	public static boolean IsUnicodeCharLatin (char c)
	{
		return !(   (c >= '\u0E00' && c <= '\u0EFF')		// Thai, Lao
				 || (c >= '\u1000' && c <= '\u109F')		// Myanmar
				 || (c >= '\u1780' && c <= '\u17FF')		// Khmer
				 || (c >= '\u2E80' && c <= '\u9FFF')		// CJK, kana, Bopomofo
				 || (c >= '\uF900' && c <= '\uFAFF')		// CJK compatibility
				 || (c >= '\uFF65' && c <= '\uFF9F'));		// half-width katakana
	}

	/**
	 * True for a word in a right-to-left script such as Hebrew or Arabic.
	 */
	public static boolean IsUnicodeRTL (String word)
	{
		for (int i = 0; i < word.length(); i++)
		{
			// A single right-to-left character makes the whole word RTL; an empty word gives
			// false.
			byte d = Character.getDirectionality (word.charAt (i));
			if (d == Character.DIRECTIONALITY_RIGHT_TO_LEFT || d == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC)
			{
				return true;
			}
		}
		return false;
	}

	public static boolean WordHasSomeCapitals (String word)
	{
		for (int i = 0; i < word.length(); i++)
		{
			char c = word.charAt (i);
			// Title-case letters count as capitals too.
			if (Character.isUpperCase (c) || Character.isTitleCase (c))
			{
				return true;
			}
		}
		return false;
	}

	/** The vowels behind '$' in stem rules, y included. */
	public static boolean IsVowel (char c)
	{
		// The char is lower-cased first, so capital and accented Latin-1 vowels match as well.
		return "aeiouy\u00E0\u00E1\u00E2\u00E3\u00E4\u00E5\u00E6\u00E8\u00E9\u00EA\u00EB\u00EC\u00ED\u00EE\u00EF\u00F2\u00F3\u00F4\u00F5\u00F6\u00F8\u00F9\u00FA\u00FB\u00FC\u00FD\u00FF".indexOf (ToUnicodeLowerCaseCh (c)) != -1;
	}

	/** The consonants behind '#' in stem rules: letters that are not vowels. */
	public static boolean IsConsonant (char c)
	{
		// Digits are not letters, so a digit is neither a vowel nor a consonant.
		return Character.isLetter (c) && !IsVowel (c);
	}
}
