package com.sydaren.util;

import java.util.NoSuchElementException;

/**
 * PHDStringTokenizer is a simple string tokenizer class.
 *
 */
public class PHDStringTokenizer {
    private transient int currentPosition;
    private transient int maxPosition;
    private transient String str;
    private transient String delimiters;
    private transient boolean skipped;
    private transient boolean alwaysTrim;
    private static String _Version = "1.2";

    static public String Version() {
        return _Version;
    }

    /**
     * Returns the next token from this string tokenizer
     *
     * @return the next token from this string tokenizer
     */
    public String nextToken() {
        // Consecutive delimiters are not collapsed: only one delimiter after the previous token is
        // skipped, so "a,,b" with "," yields "a", then an empty string, then "b".
        skipDelimiter();
        if (currentPosition >= maxPosition)
            throw new NoSuchElementException();
        int start = currentPosition;
        // Stops on the first delimiter without consuming it; skipDelimiter consumes it on the next
        // call, which is why skipped is cleared here.
        for ( ; currentPosition < maxPosition; currentPosition++ )
            if ( delimiters.indexOf( str.charAt( currentPosition )) >= 0 )
                break;
        skipped = false;
        String rval = str.substring( start, currentPosition );
        return (alwaysTrim) ? rval.trim(): rval;
    }

    /**
     * Constructs a string tokenizer for the specified string.
     *
     * @param str a string to be parsed.
     */
    public PHDStringTokenizer(String str) {
        this( str, " \t\n\r", false );
    }

    /**
     * Constructs a string tokenizer for the specified string.
     *
     * @param str a string to be parsed.
     * @param delimiters delimiter set characters used to parse the string
     */
    public PHDStringTokenizer(String str, String delimiters) {
        this( str, delimiters, false );
    }

    /**
     * Constructs a string tokenizer for the specified string.
     *
     * @param str a string to be parsed.
     * @param delimiters delimiter set characters used to parse the string
     * @param trim trim whitespace from the start and end of returned substring
     */
    public PHDStringTokenizer(String str, String delimiters, boolean trim) {
        this.str = str;
        this.delimiters = delimiters;
        this.alwaysTrim = trim;
        currentPosition = 0;
        // A null str throws NullPointerException here; an empty str gives no tokens at all.
        maxPosition = this.str.length();
        // Starts as if a delimiter was already skipped, so a leading delimiter is returned as an
        // empty first token rather than skipped.
        skipped = true;
    }

    /**
     * Tests if there are more tokens available from this tokenizer's string.
     *
     * @return <code>true</code> if there are more tokens available from this
     * tokenizer's string; <code>false</code> otherwise.
     */
    public boolean hasMoreTokens() {
        skipDelimiter();
        if (currentPosition >= maxPosition)
            return false;
        else
            return true;
    }

    /**
     * Skip a delimiter.
     */
    private void skipDelimiter() {
        // Idempotent between tokens: hasMoreTokens may be called any number of times without
        // eating more than one delimiter.
        if ( skipped ) return;
        if ( currentPosition >= maxPosition ) return;
        if ( delimiters.indexOf( str.charAt( currentPosition )) >= 0 ) {
            currentPosition++;
            skipped = true;
        }
    }

} /* End of class PHDStringTokenizer */
