package com.sydaren.util;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.StringTokenizer;

/**
 * PHDUtils is a set of static utility methods.
 *
 */
public class PHDUtils {
    private static String _Version = "1.3.2";

    static private final Object colours[][] = {
        { "black", Color.black },
        { "blue", Color.blue },
        { "cyan", Color.cyan },
        { "darkgray", Color.darkGray },
        { "darkgrey", Color.darkGray },
        { "gray", Color.gray },
        { "grey", Color.gray },
        { "green", Color.green },
        { "lightgray", Color.lightGray },
        { "lightgrey", Color.lightGray },
        { "magenta", Color.magenta },
        { "orange", Color.orange },
        { "pink", Color.pink },
        { "red", Color.red },
        { "white", Color.white },
        { "yellow", Color.yellow },
        { "maroon", new Color( 132, 0, 0 ) },
        { "olive", new Color( 132, 132, 0 ) },
        { "navy", new Color( 0, 0, 132 ) },
        { "purple", new Color( 132, 0, 132 ) },
        { "teal", new Color( 0, 132, 132 ) },
        { "lime", new Color( 0, 255, 0 ) },
        { "aqua", new Color( 0, 255, 255 ) },
        { "fushia", new Color( 255, 0, 255 ) },
        { "silver", new Color( 198, 198, 198 ) }
    };

    static private final String hexLetters = "abcdef";

    /**
     * Get an integer parameter for an applet.
     *
     * @param applet the applet to use
     * @param param the param string to look for
     * @param base the default value if not set
     *
     * @return int  the value of the param if found otherwise @default
     */
    public static int getIntParameter( Applet applet, String param, int base ) {
        String value = applet.getParameter( param );
        if ( value != null ) {
            try {
                // Any unparsable value, including an empty one, silently keeps the default.
                base = Integer.parseInt(value.trim());
            }
            catch ( NumberFormatException e ) {
            }
        }
        return base;
    } /* End of method PHDUtils.getIntParameter */

    /**
     * Get a possible multiline string parameter (C escape format) for an applet.
     *
     * @param applet the applet to use
     * @param param the param string to look for
     * @param dflt the default value if not set
     *
     * @return String  the value of the cstring param if found otherwise @default
     */
    public static String getCStringParameter( Applet applet, String param, String dflt ) {
        String value = applet.getParameter( param );
        if ( value == null )
            return dflt;
        else
            return decodeCString( value );
    } /* End of method PHDUtils.getCStringParameter */

    /**
     * Returns the version number of the PHDUtils class.
     *
     * @return the version number of the PHDUtils class as a String.
     */
    static public String Version() {
        return _Version;
    }

    static private String[] fontlist;
    static private int optionStartPos;
    static private String fontName;
    static private int fontSize = 12;
    static private int fontStyle;

    static private boolean fontNameSet;
    static private boolean fontSizeSet;

    /**
     * Works on the shared static font state set up by getFontParameter, so calls from two threads
     * at once would mix their results.
     */
    static private void ProcessOption( String option ) {
	// A leading digit is tried as a size first, with an optional "pt" suffix; only the first valid
	// size counts, and a later or unparsable number falls through to be matched as a font name.
	if ( option.length() > 0 && Character.isDigit( option.charAt(0) )) {
            if ( option.endsWith( "pt" ))
		option = option.substring( 0, option.length()-2 );
	    if ( !fontSizeSet ) {
		try {
                    fontSize = Integer.parseInt( option );
                    fontSizeSet = true;
		    return;
		}
		catch( NumberFormatException e ) {
                }
	    }
	}

	if ( option.equals( "bold" )) {
            // Styles accumulate onto the default font's style, so "bold" on an italic default
            // gives bold italic.
            fontStyle |= Font.BOLD;
	    return;
	}

	if ( option.equals( "italic" )) {
            fontStyle |= Font.ITALIC;
	    return;
	}

	if ( fontNameSet ) return;

	// Options arrive lowercased, so names are matched case-insensitively; the original casing from
	// the toolkit list is kept for the Font.
	for ( short i = 0; i < fontlist.length; i++ ) {
	    if ( option.equals(fontlist[i].toLowerCase() )) {
		fontName = fontlist[i];
		fontNameSet = true;
	    }
	}
    } /* End of PHDUtils.ProcessOption */

    /**
     * Decode a String following the C escape strings in it.
     *
     * @param str the C escaped string
     *
     * @return String    the result of decoding <code>str</code>
     */
    public static String decodeCString( String str ) {
        String s = str;
        int p = 0;

        while( (p = s.indexOf( '\\', p )) != -1 ) {
            // A trailing lone backslash is left in place and decoding stops.
            if ( s.length() - p - 1 == 0 ) return s;
            p++;
            // s1 is everything before the backslash; p now indexes the escape character.
            String s1 = s.substring( 0, p-1 );
            char ch = s.charAt( p );
            switch( ch ) {
              case 'n':
                s = s1 + '\n' + s.substring( p+1 );
                break;

              case 'r':
                s = s1 + '\r' + s.substring( p+1 );
                break;

              case 't':
                s = s1 + '\t' + s.substring( p+1 );
                break;

              case '\\':
                // Drops the first backslash and keeps the second; p already points past the
                // removed one, so the kept backslash is not rescanned as a new escape.
                s = s1 + s.substring( p );
                break;

               case 'u':
		 {
                   int v1 = -1;
                   int v2 = -1;
                   int v3 = -1;
                   int v4 = -1;
                   try {
                       v1 = hexValue(s.charAt(p+1)); /* u      */
                       v2 = hexValue(s.charAt(p+2)); /* uX     */
                       v3 = hexValue(s.charAt(p+3)); /* uXX    */
                       v4 = hexValue(s.charAt(p+4)); /* uXXX   */
                   }
                   catch( StringIndexOutOfBoundsException e ) {
                   }
                   // With no hex digit after 'u', the backslash and 'u' are left as text and
                   // scanning resumes after them.
                   if ( v1 == -1  ) p++;
                   else if ( v2 == -1 )
                       s = s1 + ((char)v1) + s.substring(p+2);
                   else if ( v3 == -1 || v4 == -1 )
                       s = s1 + ((char)((v1<<4)+v2)) + s.substring(p+3);
                   else
                       s = s1 + ((char)((v1<<12)+(v2<<8)+(v3<<4)+v4)) + s.substring(p+5);
                 }
 		 break;

               default:
		 {
		   // Any other escape character leaves both the backslash and the character unchanged.
		   if ( !Character.isDigit(ch) ) break;
                   // Digits are read as decimal, not octal: "\65" gives 'A', and up to three
                   // digits are taken, so "\100" gives 'd'.
                   int v1 = ch - '0';
                   int v2 = -1;
                   int v3 = -1;
                   try {
                       ch = s.charAt(p+1);
                       if ( Character.isDigit(ch) ) {
                           v2 = ch - '0';
                       }
                       ch = s.charAt(p+2);
                       if ( Character.isDigit(ch) ) {
                           v3 = ch - '0';
                       }
                   }
                   catch( StringIndexOutOfBoundsException e ) {
                   }
                   if ( v2 == -1  )
                       s = s1 + ((char)v1) + s.substring(p+1);
                   else if ( v3 == -1 )
                       s = s1 + ((char)((v1*10)+v2)) + s.substring(p+2);
                   else
                       s = s1 + ((char)((v1*100)+(v2*10)+v3)) + s.substring(p+3);
                 }
		 break;
            }
        }

        return s;
    }

    /**
     * Remove selected characters from a string.
     *
     * @param str the String to filter
     * @param rem the characters to remove from <code>str</code>
     *
     * @return String   the result of filtering <code>str</code>
     */
    public static String StripString( String str, String rem ) {
        if ( str == null || rem == null ) return str;
        // Removes every occurrence of each character in rem in turn; an empty rem returns str
        // unchanged.
        for ( short ci = 0; ci < rem.length(); ci++ ) {
            char ch = rem.charAt( ci );
            int p = 0;
            int p1 = 0;
            String s = str;

            str = "";
            while( (p1=s.indexOf(ch,p)) != -1 ) {
                str += s.substring( p, p1 );
                p = p1+1;
            }
            str += s.substring(p);
        }

        return str;
    } /* End of method PHDUtils.StripString */

    /**
     * Get a spaceless string parameter for an applet.
     *
     * @param applet the applet for which the param is sought
     * @param param the param to get from <code>applet</code>
     *
     * @return String    the string value of <code>param</code> or null if param not found
     */
    public static String getNoSpacesParameter( Applet applet, String param ) {
        String str = applet.getParameter(param);
        if ( str == null ) return null;
        return StripString(str," ");
    } /* End of method PHDUtils.getNoSpacesParameter */

    /**
     * Get the background colour of an applet from its "bgcolor"
     * (or "bgcolour") param, parsed as by <code>parseColour</code>.
     *
     * @param applet the applet for which the colour is sought
     * @param defcol the default colour if the param is unset or unparsable
     *
     * @return Color     the decoded color value
     */
    public static Color getBgColour( Applet applet, Color defcol ) {
        // Spaces are stripped before parsing, so "12 . 34 . 56" still parses as decimal
        // components.
        String str = getNoSpacesParameter( applet, "bgcolor" );
	if ( str == null ) {
            str = getNoSpacesParameter( applet, "bgcolour" );
	}
	return parseColour( str, defcol );
    } /* End of method PHDUtils.getBgColour */

    /**
     * Get the foreground colour of an applet from its "fgcolor"
     * (or "fgcolour") param, parsed as by <code>parseColour</code>.
     *
     * @param applet the applet for which the colour is sought
     * @param defcol the default colour if the param is unset or unparsable
     *
     * @return Color     the decoded color value
     */
    public static Color getFgColour( Applet applet, Color defcol ) {
        String str = getNoSpacesParameter( applet, "fgcolor" );
	if ( str == null ) {
            str = getNoSpacesParameter( applet, "fgcolour" );
	}
	return parseColour( str, defcol );
    } /* End of method PHDUtils.getFgColour */

    /**
     * Get a font parameter for an applet.
     *
     * @param applet the applet for which the font param is sought
     * @param param the font param string to look for
     * @param defaultFont the default Font if param undefined
     *
     * @return Font the font described by the param, based on <code>defaultFont</code>,
     *              or <code>defaultFont</code> if the param is undefined
     */
    public static Font getFontParameter( Applet applet, String param, Font defaultFont ) {

	// These flags and fields are static, so each call resets them before parsing; the defaults
	// match the font that would result if the param held no usable options.
	fontNameSet = false;
	fontSizeSet = false;

	if ( defaultFont == null ) {
            fontName = "TimesRoman";
            fontSize = 12;
            fontStyle = Font.PLAIN;
	}
	else {
	    fontName = defaultFont.getName();
	    fontSize = defaultFont.getSize();
	    fontStyle = defaultFont.getStyle();
	}

	String fontstr = applet.getParameter( param );

	// With no param the caller's defaultFont is returned as is, which may be null.
	if ( fontstr == null ) return defaultFont;

	fontstr = fontstr.toLowerCase();

	fontlist = applet.getToolkit().getFontList();

	// A "font:" prefix is optional and ignored.
	if ( fontstr.startsWith( "font:" ))
	    fontstr = fontstr.substring( 5 );

	String option;
	boolean first = true;

	while ((option = nextOption( fontstr, first )) != null ) {
	    first = false;
	    ProcessOption( option );
	}

	Font font = new Font( fontName, fontStyle, fontSize );

	return font;
    } /* End of method PHDUtils.getFontParameter */

    /**
     * Parse out the next option specified for a font spec.
     *
     * @param option - the part string to parse for the next option
     * @param first - use true for first call, then false.
     * @return String - the next option found in <code>option</code>, or null
     *                  if there are not more options
     */
    static private int chPos;
    /**
     * chPos is static and carries the scan position between calls; passing first as true resets
     * it, so each new string must start with first true.
     */
    static private String nextOption( String option, boolean first ) {
	String opt = "";

	if ( first )
	    chPos = 0;

	boolean ingroup = false;
	boolean inquote = false;

	while( chPos < option.length() ) {
	    char ch = option.charAt(chPos++);

	    // Tabs and line breaks count as spaces between options.
	    if ( ch == '\t' || ch == '\r' || ch == '\n' )
		ch = ' ';

	    if ( ! ingroup ) {
		if ( ch != ' ' ) {
		    ingroup = true;
		    // A quoted option may hold spaces, such as a multi-word font name; the quotes are not
		    // part of the result.
		    if ( ch == '\'' ) {
			inquote = true;
			opt = "";
			optionStartPos = chPos;
		    }
		    else {
			inquote = false;
			opt = "" + ch;
			optionStartPos = chPos-1;
		    }
		}
	    }
	    else {
		if ( ch == ' ' ) {
		    if ( !inquote )
			return opt;
		    else
			opt += ch;
	        }
		else if ( !inquote )
		    opt += ch;
		else {
		    if ( ch == '\'' )
			return opt;
		    else
			opt += ch;
		}
	    }
	}

	// An option ending at the end of the string, or an unclosed quote, is still returned.
	if ( opt.length() > 0 )
            return opt;
        return null;
    } /* End of method PHDUtils.nextOption */

    /**
     * Returns -1 for anything that is not a hex digit, which decodeCString uses as its stop
     * signal.
     */
    private static int hexValue(char ch) {
	if ( Character.isDigit(ch)) {
	    return ch - '0';
        }
	else {
	    char lch = Character.toLowerCase(ch);
	    int p = hexLetters.indexOf(lch);
	    if ( p == -1 )
	        return -1;
	    else
	        return p+10;
        }
    } /* End of method PHDUtils.hexValue */

    /**
     * Parse a 'color' string in the manner typically used in HTML.
     * Color is specified as "#rrggbb" (where rr, gg & bb are given as hex values)
     * or "rr.gg.bb" (where rr, gg, bb are given as decimal values)
     * or as a color name (this is one of the following : black
     * blue cyan darkgray darkgrey gray grey green lightgray lightgrey magenta
     * orange pink red white yellow maroon olive navy purple teal lime aqua
     * fushia silver).
     *
     * @param colstr the string holding the color value
     * @param defCol - default color. Returned if any parsing problems
     *
     * @return Color     the decoded color value
     */
    public static Color parseColour( String colstr, Color defCol ) {
	if ( colstr == null || colstr.length() == 0 ) return defCol;
	Color colour;
	int ptr = 0;
	String col;
	int col_str_len = colstr.length();

	if ( colstr.charAt(ptr) == '#' ) {
	    ptr++; col_str_len--;
	}

	try {
	    int r, g, b;
	    // Tried first as dotted decimal; a hex string like "ff0000" has no dots, so nextToken
	    // fails after one token and control moves to the hex branch.
	    StringTokenizer tokens = new StringTokenizer(colstr.substring(ptr),".");
	    r = Integer.parseInt(tokens.nextToken());
	    g = Integer.parseInt(tokens.nextToken());
	    b = Integer.parseInt(tokens.nextToken());
	    // Color throws IllegalArgumentException for components outside 0..255, which is also
	    // caught and falls through to the other forms.
	    colour = new Color(r,g,b);
	    return colour;
	}
	catch( Exception e) {

	    // Hex form needs exactly six digits after an optional '#', e.g. "#ff8000" gives red 255,
	    // green 128, blue 0.
	    if ( col_str_len == 6 ) {
		try {
		    int r, g, b;
		    r = Integer.parseInt( colstr.substring(ptr,ptr+2), 16 );
		    g = Integer.parseInt( colstr.substring(ptr+2,ptr+4), 16 );
		    b = Integer.parseInt( colstr.substring(ptr+4,ptr+6), 16 );
		    colour = new Color(r,g,b);
		    return colour;
		}
		catch( NumberFormatException e2 ) {
		}
	    }

	    // Names are matched case-insensitively and only after the numeric forms fail.
	    col = colstr.substring(ptr).toLowerCase();

	    for ( int i = 0; i < colours.length; i++ )
		if ( col.equals( colours[i][0] )) {
		    colour = (Color) colours[i][1];
		    return colour;
		}

	    return defCol;
	}


    } /* End of method PHDUtils.parseColour */

    /**
     * Show info str on Graphics area of <code>wind</code>.
     *
     * @param wind the Component that is being written to
     * @param gr the Graphics object to paint to
     * @param str the String to paint
     */
    public static void ShowInfo(Component wind, Graphics gr, String str, Color bg, Color fg) {
      ShowInfo( new Rectangle( wind.getSize() ), gr, str, bg, fg );

    } /* End of method PHDUtils.ShowInfo */

    /**
     * Show info str on Graphics area of <code>wind</code>.
     *
     * @param wind the Rectangle that is being written to
     * @param gr the Graphics object to paint to
     * @param str the String to paint
     */
    public static int ShowInfo( Rectangle wind, Graphics gr, String str, Color bg, Color fg ) {
      int ptsize = gr.getFont().getSize();
      int y = wind.y;

      // A null string draws nothing, not even the background.
      if ( str == null ) return y;

      // Lines are spaced by the font's point size, and text starts one line below the top so the
      // first baseline is inside the area.
      y += ptsize;
      FontMetrics fm = gr.getFontMetrics();
      int deltax = fm.stringWidth( " " );
      int x = deltax;

      if ( bg != null )
	  { gr.setColor( bg );
	    gr.fillRect( wind.x, wind.y, wind.width, wind.height );
	  }

      gr.setColor( fg );

      String delim = " \t\n\r";
      // Delimiters are returned as tokens so line breaks can be seen; spaces and tabs are dropped,
      // and each word gets one space width added after it instead.
      StringTokenizer st = new StringTokenizer( str, delim, true );
      while( st != null && st.hasMoreTokens() ) {
	  String tok = st.nextToken();
          if ( tok.length() == 1 && delim.indexOf(tok.charAt(0)) != -1 ) {
	      char ch = tok.charAt(0);
	      if ( ch != '\r' && ch != '\n' ) continue;
	      x = deltax;
	      y += ptsize;
	      continue;
	  }
	  int w = fm.stringWidth( tok ) + deltax;
	  // Wraps before a word that would pass the right edge; a single word wider than the area is
	  // still drawn and overflows.
	  if ( x + w > wind.width ) {
	      x = deltax;
	      y += ptsize;
	  }
	  gr.drawString( tok, x+wind.x, y );
	  x += w;
      }

      // Returns the last baseline used, so a caller can continue drawing below it.
      return y;
    } /* End of method PHDUtils.ShowInfo */

} /* End of class PHDUtils */
