package com.sydaren.find;

import java.util.Vector;

/**
 * 
 * One item in the search expression tree. <br>
 *
 * SearchItem contains list of individual words which are anded, ored, or
 * whatever, or a nested expression of further search items.
 */



public class SearchItem
{

  /**
   * The low two bits hold the combining type (see OPERATION_TYPE_MASK); the 0x20, 0x40 and 0x80
   * flags are or-ed on top, covered by OPERATION_MODIFIER_MASK.
   */
  public static final int OPERATION_NONE		= 0;
  public static final int OPERATION_AND			= 1;
  public static final int OPERATION_OR			= 2;
  public static final int OPERATION_ADJACENT		= 3;
  public static final int OPERATION_TYPE_MASK		= 3;
  public static final int OPERATION_STOP_WORD		= 0x20;
  public static final int OPERATION_EXPRESSION		= 0x40;
  public static final int OPERATION_NOT			= 0x80;
  public static final int OPERATION_MODIFIER_MASK	= 0xe0;

  public Vector words;
  public int wordno;


  // nested search items; null when this item holds words
  public Vector expression;
  String OriginalText; // in unchecked search item

  public int operation; // logical operation, OPERATION_*
  public boolean matchCase; // search is case sensitive
  public boolean ListMatchCaseFirst; // First word of list is case sensitive - used only with Lists
  public int dbfieldno; // database field number for fieldlist search
  public boolean lastword; // set on last word item of an expression
  public int wordLenMin;
  public int wordLenMax;
  public Vector parentexpr; // parent level reference


  // unchecked term
  public SearchItem (String text, int dbfieldno)
  {
    OriginalText = text;
    words = null;
    expression = null;
    this.operation = SearchItem.OPERATION_NONE;
    this.dbfieldno = dbfieldno;
  }


  /*=*
   * getint - get an integer from input stream (must be separated by space)
   */
  static private int getint()
  throws
    NumberFormatException // non integer found
  {
    return Integer.parseInt (getword ());
  }


  /*=*
   * getword - get a word from input stream (must be separated by space)
   */
  static private String getword()
  {
    StringBuffer word = new StringBuffer();
    if (word == null) return null;

    while (true)
    { char ch = nextch();

      // A word cut short by the end of the input is dropped, not returned.
      if (ch == SearchItem.END_OF_STRING) return null;
      if (ch == ' ') return word.toString();
      word.append (ch);
    }
  }


  static private boolean getbool()
  throws
    Exception
  {
    String word = getword();
    if (word != null)
    { if (word.equalsIgnoreCase ("true")) return true;
      if (word.equalsIgnoreCase ("false")) return false;
    }

    throw new Exception ("getbool found " + word);
  }


  /**
   * Steps back one character; callers use it only just after a nextch() that did not return
   * END_OF_STRING.
   */
  static private void ungetch()
  {
    siCharNo--;
  }


  /**
   * The parser state is static, so only one string can be parsed at a time and concurrent calls
   * would corrupt each other.
   */
  static private int siNumChars; // no. of character in input string
  static private int siCharNo; // character no. of input string
  static private String strSearchWords; // input string


  static private int nextich() // next input character as hex digit
  {
    char ch = nextch();
    if (ch == SearchItem.END_OF_STRING) return -1;
    if (ch >= '0' && ch <= '9') return ch - '0';
    if (ch >= 'A' && ch <= 'F') return ch - 'A' + 10;

    return -1;
  }

  /**
   * 0xffff is not a valid character, so it can mark the end without clashing with real input.
   */
  static final char END_OF_STRING = 0xffff;
  static private char nextch() // next input character
  {
    if (siCharNo == siNumChars) return SearchItem.END_OF_STRING;
    return strSearchWords.charAt (siCharNo++);
  }


  static private char nextNonBlankCh() // used as delimiter check
  {
    char ch;
    do
    { ch = nextch();
    } while (ch == ' ' && ch != SearchItem.END_OF_STRING);

    return ch;
  }


  public static char safech (int digit)
  {
    // Any value outside 0..15 becomes '!', which nextich() rejects, so a bad digit cannot be read
    // back as a character.
    if (digit < 0 || digit > 15) return '!';
    return hex.charAt (digit);
  }

  static private final String hex = "0123456789ABCDEF";


  /**
   * Reads items up to and including the matching ')'; the opening '(' must already be consumed.
   * Each item is "operation matchCase" followed by either a nested "( ... )" or space-separated
   * words ending in "." Any truncation returns null instead of throwing.
   */
  static private Vector SearchItemsExpr() // from digested text
  throws
    Exception
  {
    Vector SearchItems = new Vector();
    if (SearchItems == null) return null;

    int wordno = 0;
    SearchItem finalsearchitem = null;

    while (true)
    { char ch = nextNonBlankCh();
      if (ch == SearchItem.END_OF_STRING) return null;
      if (ch == ')') break;

      // Puts back the first character of the operation number so getint() sees all of it.
      ungetch();

      SearchItem searchitem = new SearchItem (null, -1); // no OriginalText when parsed from digested text
      if (searchitem == null) return null;
      searchitem.operation = getint();
      searchitem.matchCase = getbool();
      SearchItems.addElement (searchitem);

      ch = nextNonBlankCh();
      if (ch == SearchItem.END_OF_STRING) return null;

      if (ch == '(')
        searchitem.expression = SearchItemsExpr(); // recursively
      else
      { ungetch();
        // Only word items are numbered, counting from 0 within this level; nested expressions get
        // no wordno.
        searchitem.wordno = wordno++;
        searchitem.words = new Vector();
        // Tracks the last word item at this level so it can be flagged as lastword once the level
        // ends.
        finalsearchitem = searchitem;
        if (searchitem.words == null) return null;


        while (true)
        { ch = nextNonBlankCh();
          if (ch == SearchItem.END_OF_STRING) return null;
          if (ch == '.') break;
          ungetch();

          StringBuffer word = new StringBuffer();
          if (word == null) return null;

          while (true)
          { ch = nextch();

            if (ch == SearchItem.END_OF_STRING) return null;
            if (ch == ' ') break;
            // "!hhhh" is four uppercase hex digits giving one 16-bit char, e.g. "!0020" yields a
            // space.
            if (ch == '!')
            { int digit0 = nextich();
              if (digit0 == -1) return null;

              int digit1 = nextich();
              if (digit1 == -1) return null;

              int digit2 = nextich();
              if (digit2 == -1) return null;

              int digit3 = nextich();
              if (digit3 == -1) return null;

              // Shift precedence is lower than addition, so this gives ((d0*16 + d1)*16 + d2)*16 +
              // d3.
              ch = (char) ((((digit0 << 4) + digit1 << 4) + digit2 << 4) + digit3);
            }


            word.append (ch);
          }


          SearchWord searchword = new SearchWord (word.toString());
          if (searchword == null) return null;

          searchitem.words.addElement (searchword);
        }
      }

      ch = nextNonBlankCh();
      if (ch == SearchItem.END_OF_STRING) return null;
      if (ch == ')') break;

      ungetch();
    }

    // If this level holds only nested expressions, no item is flagged.
    if (finalsearchitem != null) finalsearchitem.lastword = true;
    return SearchItems;
  }


  // unsafe characters are coded as !hhhh
  public static String SearchItemsToString (Vector searchitems) // into digested text
  {
    if (searchitems == null) return "null";

    StringBuffer search = new StringBuffer ("( ");
    if (search == null) return "null";

    int nsearchitems = searchitems.size();

    for (int searchitemno = 0; searchitemno < nsearchitems; searchitemno++)
    { SearchItem searchitem = (SearchItem) (searchitems.elementAt (searchitemno));
    search.append (searchitem.operation);
    search.append (' ');
    search.append (searchitem.matchCase);
    search.append (' ');

    // Word items need a non-null words list here, or this throws NullPointerException.
    if (searchitem.expression == null)
      { int nsearchwords = searchitem.words.size();

	for (int wordno = 0; wordno < nsearchwords; wordno++)
	  { SearchWord searchword = (SearchWord) (searchitem.words.elementAt (wordno));
	    int len = searchword.word.length();
	    for (int i = 0; i < len; i++)
	      { char ch = searchword.word.charAt (i);
		if (ch > ' ' && ch != '.' && ch != '"' && ch != '\'' && ch != '(' && ch != ')' && ch != '!' && ch < 0x7f) search.append (ch);
		else
		  { search.append ('!');
		    // Writes the 16 bits high nibble first, matching the order in which the parser
		    // rebuilds them.
		    search.append (SearchItem.safech ((ch >> 12) & 0xf));
		    search.append (SearchItem.safech ((ch >> 8) & 0xf));
		    search.append (SearchItem.safech ((ch >> 4) & 0xf));
		    search.append (SearchItem.safech (ch & 0xf));
		  }
	      }
	    search.append (' ');
	  }
	search.append ('.');
	search.append (' ');
      }
    else
      { search.append (SearchItemsToString (searchitem.expression));
	search.append (' ');
      }
    }
    // Together with the space after each item, every token ends up separated by at least one
    // space, as the parser needs.
    search.append (" )");

    return search.toString();
  }


  /**
   * Returns null for null input, for input that does not start with '(', or for text that is cut
   * short. Not thread-safe, because the parser uses static state.
   */
  public static Vector SearchItemsFromString (String SearchWords)
  throws
    Exception
  {
    strSearchWords = SearchWords;
    if (strSearchWords == null) return null;

    siNumChars = SearchWords.length();
    siCharNo = 0;

    // The first character must be '(' with no leading blanks.
    if (nextch() != '(') return null;

    return SearchItemsExpr();
  }
}
