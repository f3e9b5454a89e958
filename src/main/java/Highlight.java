import com.sydaren.find.CharSet;
import com.sydaren.find.SearchItem;
import com.sydaren.find.SearchWord;
import com.sydaren.lang.Language;

import java.util.Vector;

/**
 * Inserts highlight markup and anchors into a copy of an HTML page. Every position field is an
 * offset into htmlOut, which grows as markup is inserted, so pending positions must be shifted by
 * the length each insertion adds.
 */
class Highlight
{
    private String HilightPre = "<SPAN STYLE='background: yellow;'><FONT COLOR=red><B>";
    private int	       HilightPreLen;
    private String HilightPost = "</B></FONT></SPAN>";
    private int         HilightPostLen;
    private String NavBack = "<B>&lt;</B>";
    private String NavNext = "<B>&gt;</B>";
    private String AnchorName = "fisanchor";
    private String AnchorNavPreStart = "<A HREF='#";
    private String AnchorHerePreStart ="<A NAME='";
    private String AnchorPreEnd = "'>";
    private String AnchorPost = "</A>";
    
    // highlight this
    private Vector words;
    private boolean navigate, findBody;
    private String	RememberedFirstAnchorName = "";
    private String	RememberedFirstFoundWord;

    // intermediates
    private boolean foundBody;
    private boolean IgnoreText;	// set inside nospy divs, applet, script and style

    // so we can call MatchesWord() for each word
    private SearchItem siWords = new SearchItem (null, -1);
    
    // original raw html not to be modified
    private char[] htmlIn;
    private int  htmlInLen;	// quick access to htmlIn.length

    // position in both input and output html
    private int wordStartPos;
    private int wordEndPos;
    private int tagStartPos = -1;
    private int tagAStartPos = -1;
    private int wordStartTagAStartPos = -1;

    // the highlight that needs to be closely examined/ammended because it's neighbouring expressions
    private int adjAnchorPos = -1;
    private int adjStartPos;
    private int adjEndPos;
    private int adjWordNo;
    private Vector adjParentExpr;

    // the current highlight being examined
    private int hiliteAnchorPos = -1;
    private int hiliteStartPos;
    private int hiliteEndPos;

    // output html and current position within it
    private StringBuffer htmlOut;
    private int outLen, outPos;
    private int outMaxLen;	// don't do a full incrementer readjust each time unnecessarily
    
    private int	highlightedCount;	// number of references to the bookmarks

    // set when a non-matching or non-adjacent expression found -- to flush adj exprs
    private boolean FoundNonMatcher;
    private boolean FoundFirstHighlight;

    private StringBuffer 	currentWord = new StringBuffer ();

    public Highlight (String _HilightPre,
			String _HilightPost,
			String _NavBack,
			String _NavNext,
			String _AnchorName)
    {
    	// A null argument keeps the default. Lengths are cached after any replacement.
    	if (_HilightPre != null)
    		HilightPre = _HilightPre;
    	HilightPreLen = HilightPre.length ();
    	if (_HilightPost != null)
    		HilightPost = _HilightPost;
    	HilightPostLen = HilightPost.length ();
		if (_NavBack != null)
			NavBack = _NavBack;
		if (_NavNext != null)
			NavNext = _NavNext;
		if (_AnchorName != null)
			AnchorName = _AnchorName;
    }
    
    /**
     * Name of the first reference anchor, or "" when nothing was highlighted.
     */
    String highlightAnchor () { return RememberedFirstAnchorName; }

    private void ProcessWord (
    	boolean isnontext	// a table cell or heading tag
    )
    {
    	// Words inside ignored regions are dropped, but the next word start still moves so offsets
    	// stay aligned with htmlOut.
    	if (IgnoreText)
    	{
    		// but everything else needs to be recorded
    		currentWord.setLength (0);
    		wordStartPos = outPos+1;
    		return;
    	}

		SearchItem si;
		// With findBody set, text before the body tag is never matched.
		if (currentWord.length() > 0
		    &&
		    (!findBody || foundBody)
		)
		{
		    // no lower-case form yet: MatchesWord works it out
		    si = MatchesWord (currentWord.toString(), null, siWords);
		    if (si != null)
		    {
				if (RememberedFirstFoundWord == null)
				    RememberedFirstFoundWord = currentWord.toString();
				HighlightWord (si, wordStartTagAStartPos, wordStartPos, wordEndPos);
		    }
		    else
		    	FoundNonMatcher = true;

		    currentWord.setLength (0);
		}

		if (isnontext)
		    FoundNonMatcher = true;

		// This is called on the separator at outPos, before outPos is incremented, so the next
		// word begins at the following character.
		wordStartPos = outPos+1;
		// Remembers any link open at the word's start so the reference anchor can go before that a
		// tag.
		wordStartTagAStartPos = tagAStartPos;
    }

    /**
     * Writes one highlight and returns the total number of characters inserted. Positions held for
     * later text must add this value: a pending hit at 100 becomes 100 plus the returned length.
     */
    private int ActuallyHighlightWord (int anchorPos,
					int startPos,
					int endPos,
					boolean linkNext
    )
    {
		// anchorAbsent is 1 when the word is not inside an a href. Back and next links are added
		// only in that case.
		int inc = 0, anchorAbsent = anchorPos != -1 ? 0 : 1;
		// no enclosing anchor: put the reference anchor at the word itself
		if (anchorPos == -1)
		    anchorPos = startPos;

		// Reference anchors go on every hit when navigating, otherwise only on the first hit, so
		// highlightAnchor() has a target.
		if (navigate
		    ||
		    highlightedCount == 0
		)
		{
		    // put the back anchor before the word (if necessary)
		    if (
		    	highlightedCount > 0
		    	&&
		    	anchorAbsent != 0
		    )
		    {
				// don't add another anchor back if within an existing anchor tag
				int localhighlightedCount = highlightedCount - 1;
				String an =
					AnchorNavPreStart
					+
					AnchorName
					+
					localhighlightedCount
					+
					AnchorPreEnd
					+
					NavBack
					+
					AnchorPost;
				int anLen = an.length();

				// The back link points at the previous anchor, highlightedCount - 1, so it is
				// never added to the first hit.
				InsertHTML (startPos, an, anLen);
				startPos += anLen;
				endPos += anLen;
				inc += anLen;
		    }

		    if (highlightedCount == 0)
				RememberedFirstAnchorName = AnchorName + highlightedCount;

		    // put the reference anchor before the word
		    String an = AnchorHerePreStart + AnchorName + highlightedCount + AnchorPreEnd + AnchorPost;
		    int anLen = an.length();
		    // With no enclosing link, anchorPos still holds the word's original start, so the
		    // reference anchor lands before the back link just inserted.
		    InsertHTML (anchorPos, an, anLen);
		    startPos += anLen;
		    endPos += anLen;
		    inc += anLen;
		}

		InsertHTML (startPos, HilightPre, HilightPreLen);
		// Inserting HilightPre moved the word end by HilightPreLen, so the closing markup goes
		// after that.
		int	inpos = endPos + HilightPreLen, outpos = inc + HilightPreLen;
		InsertHTML (inpos, HilightPost, HilightPostLen);
		inpos += HilightPostLen;
		outpos += HilightPostLen;

		// linkNext is false only for the final flush, so the last highlight gets no next link to
		// an anchor that doesn't exist.
		if (
		    navigate
		    &&
		    linkNext
		    &&
		    anchorAbsent != 0
		)
		{
		    // put the next anchor after the word
		    // don't add another anchor next if within an existing anchor tag
		    String an =
				AnchorNavPreStart
				+
				AnchorName
				+
				(highlightedCount + 1)
				+
				AnchorPreEnd
				+
				NavNext
				+
				AnchorPost;
		    int anLen = an.length();
		    InsertHTML (inpos, an, anLen);
		    outpos += anLen;
		}

		// Must come last: the anchors above use the current count, and the next link uses count +
		// 1.
		highlightedCount++;	// having finished adding all the other stuff, important to update

		return outpos;
    }

    /*
    This searches recursively through the parse tree for all expressions and subexpressions to
    set the min/max length of all non-expression words as well as to lower-case all 
    case-insensitive words as the actual web-page is matched by this.
     */
    private void SetWordRanges (SearchItem parentItem)
    {
		// 0 means "unset" for both minimum and maximum. For example, leaves "cat" and "horse" give
		// a range of 3 to 5. Case-insensitive words are lower-cased in place inside the caller's
		// expression tree.
		int minlen = 0, maxlen = 0, localexpressions = parentItem.expression.size();

		// derived sub-counting
		for (int expressioncount = 0; expressioncount < localexpressions; expressioncount++)
		{
		    SearchItem si = (SearchItem) parentItem.expression.elementAt (expressioncount);
		    if ((si.operation & SearchItem.OPERATION_EXPRESSION) == 0)
		    {
				si.wordLenMin = si.wordLenMax = 0;

				int wordcount = si.words.size();
				if (si.operation == SearchItem.OPERATION_NOT
				    &&
				    wordcount == 0
				)
				{
				    // Skips the range update below, so a wordless item does not pull the parent's
				    // minimum down to 0.
				    continue; // wordless item does not count towards the ranges
				}
				else
				{
				    for (int wordcounter = 0; wordcounter < wordcount; wordcounter++)
				    {
						SearchWord sw = (SearchWord) si.words.elementAt (wordcounter);
						String localword = sw.word;
						if (! si.matchCase)
						{
						    localword = CharSet.ToUnicodeLowerCase (localword);
						    sw.word = localword;	// lower-cased words are used in the actual matching of the page
						}
						int len = localword.length();
						if (len > si.wordLenMax)
						    si.wordLenMax = len;
						if (si.wordLenMin == 0
						    ||
						    len < si.wordLenMin
						)
						    si.wordLenMin = len;
				    }
				}
		    }
		    else
		    	SetWordRanges (si);

		    if (si.wordLenMax > maxlen)
		    	maxlen = si.wordLenMax;
		    // A child left at 0 has no words and leaves minlen as it is.
		    if (si.wordLenMin != 0
		    	&&
		    	(minlen == 0
		    	||
		    	si.wordLenMin < minlen)
		    )
		    	minlen = si.wordLenMin;
		}
		parentItem.wordLenMin = minlen;
		parentItem.wordLenMax = maxlen;
    }
    
    private boolean ProcessTag (
    	String tag,
    	Vector attlist
    )
    {
    	int attcount = attlist.size();

	if (tag.equals ("a"))
	{
	    for (int counter = 0; counter < attcount; counter++)
	    {
			String att = (String) attlist.elementAt (counter);
			att = CharSet.ToUnicodeLowerCase(att);
			if (att.startsWith("href="))
			{
				// opens up or creates a (longer) A tag
			    tagAStartPos = tagStartPos;
			    if (currentWord.length() > 0)
			    {
			    	// word already started: its link starts where the word does
			    	wordStartTagAStartPos = wordStartPos;
			    }
			}
	    }
	    tagStartPos = -1; // means: don't force new word to start - i.e., just a formatting tag

		return true;
	}
	
	if (tag.equals ("/a"))
	{
	    tagAStartPos = -1;
	    tagStartPos = -1; // means: formatting tag
		
		return true;
	}

	tagStartPos = -1; // not an anchor tag
	
	if (tag.equals ("br")
	    ||
	    tag.equals ("p")
	    ||
	    tag.equals ("hr")
	    ||
	    tag.equals ("wbr")
	    ||
	    tag.equals ("li")
	    ||
	    tag.equals ("dl")
	    ||
	    tag.equals ("dt")
	    ||
	    tag.equals ("dd")
	)
	{
	    ProcessWord (false);	// word break
		
	    return true;
	}	    

	if (tag.equals ("td")
	    ||
	    tag.equals ("/td")
	    ||
	    tag.equals ("th")
	    ||
	    tag.equals ("/th")
	    ||
	    tag.equals ("h1")
	    ||
	    tag.equals ("h2")
	    ||
	    tag.equals ("h3")
	    ||
	    tag.equals ("h4")
	    ||
	    tag.equals ("h5")
	    ||
	    tag.equals ("h6")
	    ||
	    tag.equals ("/h1")
	    ||
	    tag.equals ("/h2")
	    ||
	    tag.equals ("/h3")
	    ||
	    tag.equals ("/h4")
	    ||
	    tag.equals ("/h5")
	    ||
	    tag.equals ("/h6")
	)
	{
	    ProcessWord (true);	// word break that also ends any run of adjacent hits
		
	    return true;
	}

	if (tag.equals ("div"))
	{
	    // catch "class=nospy"
	    for (int counter = 0; counter < attcount; counter++)
	    {
			String att = (String) attlist.elementAt (counter);
			att = CharSet.ToUnicodeLowerCase(att);
			if (att.equals ("class=nospy")
			    ||
			    att.equals ("class=\"nospy\"")
			    ||
			    att.equals ("class=nospytext")
			    ||
			    att.equals ("class=\"nospytext\"")
			)
			{
			    IgnoreText = true;	// still record offsets
			}
	    }

		return true;
	}

	if (tag.equals ("applet")
	    ||
	    tag.equals ("script")
	    ||
	    tag.equals ("style")
	)
	{
	    IgnoreText = true;	// still record offsets

		return true;
	}

	if (tag.equals ("/div")
	    ||
	    tag.equals ("/applet")
	    ||
	    tag.equals ("/script")
	    ||
	    tag.equals ("/style")
	)
	{
	    IgnoreText = false;

		return true;
	}

	if (findBody
	    &&
	    tag.equals ("body")
	)
	{
	    foundBody = true;
	    // Drops any partial word collected before the body.
	    currentWord.setLength (0);	// not useful until here
	}
	else if (
	    findBody
	    &&
	    !foundBody
	    &&
	    tag.equals ("meta")
	)
	{
	    boolean ct = false;
		String content = null;
	    for (int counter = 0; counter < attcount; counter++)
	    {
			String att = (String) attlist.elementAt (counter);
			att = CharSet.ToUnicodeLowerCase(att);
			if (att.equals("http-equiv=content-type"))
			{
			    ct = true;
			}
			else if (att.startsWith("content="))
			{
			    content = att;
			}
	    }
	    if (ct)
	    {
			// A content-type meta before the body with no content, or any other charset, makes the
			// whole highlight return "".
			if (content == null
			    ||
			    !(content.equals("content=text/html; charset=windows-1252")
				||
				content.equals("content=text/html; charset=iso-8859-1")
			    )
			)
			{
				// unsupported character set: give up
			    return false;
			}
	    }
	}

	return true;
    }

    /*
    Queue a matched word for highlighting: adjacent hits are merged into one highlight,
    adjust and account for the added HTML, add formatting changes to the output html stream.
    */

    private void HighlightWord (
		SearchItem si,
		int anchorPos,
		int startPos,
		int endPos
    )
    {
		/*
		Word belonging to a multi-word expression: highlighted once its last word is found
		*/
		if ((si.operation & SearchItem.OPERATION_TYPE_MASK) == SearchItem.OPERATION_ADJACENT)
		{
	    	if (FoundNonMatcher)
				adjWordNo = 0;

			// A word that is not the expected next one restarts the run, and only wordno 0 may
			// start it.
			if (// Only perform if either
			adjWordNo != si.wordno
			|| // we are working on a new wordno
			adjParentExpr != si.parentexpr // or new parent
			)
			{
				adjWordNo = 0; // overwrite start of new run
				if (si.wordno != 0)
		    	// a run can only start at the first word
					return;
			}
			
			// set the cluster boundaries
		    if (adjWordNo == 0) // entering first time
			{
		    	this.adjAnchorPos = anchorPos;
				adjStartPos = startPos;
				this.adjEndPos = endPos;
			}
		    else
		    	this.adjEndPos = endPos; // extend the cluster

		    if (si.lastword)
		    {
				// The previous pending highlight is written first. The new cluster's positions
				// then shift by the length that write added.
				int lengthAdded = 0;
				if (FoundFirstHighlight)
					lengthAdded = ActuallyHighlightWord (this.hiliteAnchorPos, hiliteStartPos, hiliteEndPos, true);
				int oldHiliteAnchorPos = this.hiliteAnchorPos;
				this.hiliteAnchorPos = this.adjAnchorPos;
				// An enclosing link shared with the flushed highlight keeps its position; a
				// different one is shifted.
				if (this.adjAnchorPos != -1
				&&
				oldHiliteAnchorPos != this.adjAnchorPos
				)
				   this.hiliteAnchorPos += lengthAdded;
				// The open link start shifts only when the flushed highlight had no enclosing link
				// of its own.
				if (oldHiliteAnchorPos == -1
				 &&
				 tagAStartPos != -1
				)
				   tagAStartPos += lengthAdded;
				hiliteStartPos = adjStartPos + lengthAdded;
				hiliteEndPos = adjEndPos + lengthAdded;
				FoundFirstHighlight = true;
				adjWordNo = 0; // back to start for next expression
				// Makes the next single hit flush this phrase instead of extending it.
				FoundNonMatcher = true; // don't keep old cluster around!
				
			} else
			{
		    	// not the last word yet
				adjWordNo++;
				adjParentExpr = si.parentexpr;
				FoundNonMatcher = false; // ie, preserve cluster
			}
		    
		    return;
		} 

		/*
		Single word matches
		*/
		if (
		!FoundFirstHighlight
		)
		{
		    // first hit
		    this.hiliteAnchorPos = anchorPos;
		    // The first hit is only recorded. It is written when a later hit or the end of the
		    // scan flushes it, which decides whether it gets a next link.
		    hiliteStartPos = startPos;
		    hiliteEndPos = endPos;
		    FoundFirstHighlight = true;
		} else // several hits
		{
		    // A partly matched phrase run is abandoned; the pending highlight is flushed and this
		    // hit becomes the new pending one.
		    if (adjWordNo != 0) {
		    	// flush the pending highlight and start a new one
				int lengthAdded = ActuallyHighlightWord (this.hiliteAnchorPos, hiliteStartPos, hiliteEndPos, true);
				int oldHiliteAnchorPos = this.hiliteAnchorPos;
				this.hiliteAnchorPos = anchorPos;
				if (
				anchorPos != -1
				&&
				oldHiliteAnchorPos != anchorPos
				)
					this.hiliteAnchorPos += lengthAdded;
				if (
				oldHiliteAnchorPos == -1
				&&
				tagAStartPos != -1
				)
					tagAStartPos += lengthAdded;
				hiliteStartPos = startPos + lengthAdded;
				hiliteEndPos = endPos + lengthAdded;
				adjWordNo = 0; // doesn't start next one
			} else
			{
			    // Single hits with no non-matching word between them merge into one highlight
			    // span.
			    if (!FoundNonMatcher)
			    {
			    	hiliteEndPos = endPos; // adjacent hit: extend the current highlight
			    } else
			    {
					int lengthAdded = ActuallyHighlightWord (this.hiliteAnchorPos, hiliteStartPos, hiliteEndPos, true);
					int oldHiliteAnchorPos = this.hiliteAnchorPos;
					this.hiliteAnchorPos = anchorPos;
					if (
					anchorPos != -1
					&&
					oldHiliteAnchorPos != anchorPos
					)
					 this.hiliteAnchorPos += lengthAdded;
					if (
					oldHiliteAnchorPos == -1
					&&
					tagAStartPos != -1
					)
					 tagAStartPos += lengthAdded;
					hiliteStartPos = startPos + lengthAdded;
					hiliteEndPos = endPos + lengthAdded;
			    }
			}
		}
		FoundNonMatcher = false;
		adjWordNo = 0; // back to start for next expression
    }
    
    void InsertHTML (int insertpoint, String inserthtml, int len)
    {
	// Capacity roughly doubles: with outLen 1000 and outMaxLen 1000, inserting 50 chars reserves
	// 2000.
	if (outLen + len > outMaxLen)
	{
	    outMaxLen = outLen * 2;
	    if (outLen + len > outMaxLen)
		outMaxLen = outLen + len;
			htmlOut.ensureCapacity (outMaxLen);
	}
	htmlOut.insert (insertpoint, inserthtml);
			// Inserted text lands before the current scan point, so outPos moves by len to keep
			// pointing at the same input character.
			outPos += len;
    }

    /*
    Explores each expression at each word position, with maximum-minimum word length constraints.
     */
    private SearchItem MatchesWord (String word, String lcword, SearchItem nextParent)
    {
	int wlen = word.length();
	// Quick reject using the range that SetWordRanges stored for the whole subtree; it must have
	// run first.
	if (wlen < nextParent.wordLenMin
	    ||
	    wlen > nextParent.wordLenMax
	)
	    // expanded to include sub-expressions min/max len
	    return null;	// since it's so quick, this should save time if it is needed

	// maintain this one instance of lcword for all subs instead of calculating for each
	if (lcword == null)
	    lcword = CharSet.ToUnicodeLowerCase (word);

	int localexpressions = nextParent.expression.size();

	// derived sub-counting
	for (int expressioncount = 0; expressioncount < localexpressions; expressioncount++)
	{
	    SearchItem si = (SearchItem) nextParent.expression.elementAt (expressioncount);
	    if ((si.operation & SearchItem.OPERATION_EXPRESSION) != 0) // sub-sub-expressions
	    {
			si = MatchesWord (word, lcword, si);
			// The first matching leaf in expression order wins, so item order decides which
			// SearchItem, with its operation, comes back.
			if (si != null)	// allows only for first one to match, OR-ishness
				return si;
	    }
	    else // it's raw word patterns, must just match...
	    {
			if (wlen < si.wordLenMin
			    ||
			    wlen > si.wordLenMax
			)
			    continue;

			int wordscount = si.words.size();
			for (int wordscounter = 0; wordscounter < wordscount; wordscounter++)
			{
			    SearchWord sw = (SearchWord) si.words.elementAt (wordscounter);
			    if (si.matchCase)
			    {
				if (sw.word.equals (word))
				    // this must be exact for this word
				    return si;
			    }
			    else
			    {
				// Case-insensitive leaf words were lower-cased by SetWordRanges, so they are
				// compared with lcword.
				if (sw.word.equals (lcword))
				    return si;
			    }
			}
	    }
	}

	return null;	// no match
    }

    String DoHighlight (
		String htmlInString,
		Vector searchexpressions,
		boolean _navigate, boolean _findbody
    )
    {
	// State is reset on every call so nothing carries over from a previous page.
	RememberedFirstAnchorName = ""; // no references
	RememberedFirstFoundWord = null;

	words = searchexpressions;
	navigate = _navigate;
	findBody = _findbody;

	try
	{
	    if (htmlInString == null
		||
		siWords == null
	    )
	    {
		System.err.println ("DoHighlight: null doc / no memory");	
		return "";
	    }

		// Wraps the caller's expressions in one item with bit 0x40 set, so SetWordRanges and
		// MatchesWord recurse into them as a sub-expression.
		siWords.expression = words;
		siWords.operation = SearchItem.OPERATION_EXPRESSION;

		SetWordRanges (siWords);	// precalc ranges for all expression leaves

		// A minimum still at 0 means no leaf words, so the page comes back unchanged.
		if (siWords.wordLenMin == 0)
		{
		    System.err.println ("DoHighlight: no words to highlight");
		    return htmlInString;
		}

	    htmlInLen = htmlInString.length();
	    htmlIn = new char [htmlInLen];
	    if (htmlIn == null)
	    {
			System.err.println ("DoHighlight: htmlIn fail");
		    return htmlInString;
	    }
	    htmlInString.getChars (0,htmlInLen, htmlIn, 0);

	    htmlOut = new StringBuffer (htmlInString);
	    outLen = htmlInLen;
			outMaxLen = htmlInLen;

	    IgnoreText = false;

		adjAnchorPos = -1;
		adjStartPos = 0;
		adjEndPos = 0;
		adjWordNo = 0;
		adjParentExpr = null;

		hiliteAnchorPos = -1;
		hiliteStartPos = 0;
		hiliteEndPos = 0;

		outPos = 0;
		wordStartPos = 0;
		wordEndPos = 0;
		tagStartPos = -1;
		tagAStartPos = -1;
		wordStartTagAStartPos = -1;
	
		currentWord.setLength (0);
		highlightedCount = 0;
		FoundNonMatcher = false;
		FoundFirstHighlight = false;

		// false only comes from an unsupported charset meta.
		if (ScanForWords () == false)
		{
			htmlIn = null;	// free
			return ""; // unsupported page: return nothing
		}

		// Flushes the last pending highlight, with no next link.
		if (FoundFirstHighlight)
			ActuallyHighlightWord (hiliteAnchorPos, hiliteStartPos, hiliteEndPos, false);
			}
	    catch (Throwable th)
		{
			System.err.println ("DoHighlight fail " + th.getMessage());
			th.printStackTrace();
			htmlOut = new StringBuffer (htmlInString);	// the page comes back unchanged
						}

		htmlIn = null;	// free

		return htmlOut.toString();
    }
    
    private boolean ScanForWords ()
    {
    	char		c;
    	
		foundBody = false;

		// name of the tag being read
	StringBuffer	tag = new StringBuffer ();
	if (tag == null)
	{
	    return false;	// OOM
	}
		Vector			attlist = new Vector ();
	if (attlist == null)
	{
	    return false;	// OOM
	}
	boolean			inAtt, inTag = false, inTagQuotes = false;
	StringBuffer		att = new StringBuffer ();
	if (att == null)
	{
	    return false;	// OOM
	}
		inAtt = false;

    	for (int n = 0; n < htmlInLen; n++)
    	{
			c = CharSet.MapUnicodeChar (htmlIn[n]);
    	    
			//
			// scan through the tag attributes
			//
			if (inTag)
			{
			    if (inTagQuotes)
			    {
					// Inside quotes, spaces and '>' do not end an attribute or tag. The quote
					// characters themselves are not stored.
					if (c == '"')
			    	    inTagQuotes = false;
			    	else
					{
			    	    if (inAtt)
			    	    	att.append(c);
			    	}
			    }
			    else if (c == '"')
			    	inTagQuotes = true;
			    else if (c == ' ')
			    {
			    	if (att.length() > 0)
			    	{
						attlist.addElement (att.toString());
						att.setLength (0);
			    	}
			    	// Text before the first space is the lower-cased tag name; text after it goes
			    	// to attributes.
			    	inAtt = true;
			    }
			    else if (c == '>')
			    {
			    	if (att.length() > 0)
						attlist.addElement (att.toString());
					if (! ProcessTag (tag.toString(), attlist))
						return false;
			    	inTag = false;
			        // With no word pending, the next word starts just after '>'.
			        if (currentWord.length() == 0) 
			        	// so it knows where the next word starts
			        {
			            wordStartPos = outPos+1;
			            wordStartTagAStartPos = tagAStartPos;
			        }
			    }
			    else
			    {
			        if (inAtt)
			            // starting to catch "nospy" in class=nospy
			        	att.append(c);
			        else
			            tag.append(CharSet.ToUnicodeLowerCaseCh (c));
			    }
			}
			//
			// scan through the body text
			//
			else if (c == '<') 
			{
			    inTag = true;
			    // outPos is an output offset, so the '<' is recorded where it sits in htmlOut.
			    tagStartPos = outPos;
			    inTagQuotes = false;
			    inAtt = false;
				att.setLength (0);
			    attlist.removeAllElements();
			    tag.setLength (0);
			}
			else if (
				c == '&'
				&&
				n + 5 < htmlInLen
				&&
				htmlIn[n+1] == 'n'
				&&
				htmlIn[n+2] == 'b'
				&&
				htmlIn[n+3] == 's'
				&&
				htmlIn[n+4] == 'p'
				&&
				htmlIn[n+5] == ';'
			)
			{
				// The entity ends the word. With "&nbsp;" at 40, ProcessWord sets the next start
				// to 41 and the +5 moves it to 46, just past ';'.
				ProcessWord (false);

				// skip the rest of the &nbsp;
				n += 5;
				outPos += 5;
				wordStartPos += 5;	// since ends before &nbsp;
			}
			else if
			(
				CharSet.IsUnicodeSeparator (c)
			)
			{
					ProcessWord (false);
			}
			// each non-latin character is a word on its own
			else if (! CharSet.IsUnicodeCharLatin(c))
			{
			    // Each such character is a word of its own. wordStartPos is pulled back by one
			    // because ProcessWord set it past this character.
			    ProcessWord (false); 
			    // previous word is finished

			    wordStartPos--;
				// current word starts (or ends) right here
				currentWord.append (c);
			    wordEndPos = outPos+1;
			    ProcessWord (false);
			}
			else
			{
				currentWord.append (c);
			    wordEndPos = outPos+1; // last candidate latin 

				// When the first two characters satisfy Language.StartsWithArabicThe, they are
				// discarded and matching continues on the rest of the word.
				if (currentWord.length() == 2)
				{
					if  (Language.StartsWithArabicThe (currentWord))
						currentWord.setLength (0);
				}
			}

			outPos++; // output stream position, consistent with the returned offset
    	} 
    	// Flushes a word that runs to the end of the input.
    	ProcessWord (false);
		return true;
    }

    /**
     * null when no word matched.
     */
    String highlightFirstWord () { return RememberedFirstFoundWord; }
}
