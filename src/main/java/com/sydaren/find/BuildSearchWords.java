package com.sydaren.find;

import com.sydaren.lang.Language;

import java.io.EOFException;
import java.util.Vector;

/**
 * BuildSearchWords parses a query string and builds a list of search words
 * and parenthesized sub-expressions.
 */
public class BuildSearchWords
{
	private Caller caller;

	/** The database against which the search is carried out */
	private SearchDb db;

	/** The list of words (and sub-expressions) being built up */
	private Vector currentExpression;

	/** The field that the next word belongs to, or -1 if it belongs to the database */
	private int currentDbFieldNo;

	/** Temporary store for the current word */
	private StringBuffer currentWord;

	/** true if we are processing a word inside a doubly-quoted phrase */
	private boolean inDquotes;

	/** true if we are processing an implied phrase, ended by a space */
	private boolean inSoftDquotes;

	/** true if we are processing a word inside single quotes (case sensitive) */
	private boolean inSquotes;

	/** nesting level of parentheses */
	private int parentheses;

	/** Used to flag next expression as excluded e.g. NOT . . . */
	private boolean nextIsNOT;

	/** The last word to be stored */
	private SearchItem lastSearchItem;

	/** A stack of expressions */
	private Vector parents;

	/** The upper case version of the AND operator */
	private String ANDupper = "AND";

	/** The lower case version of the AND operator */
	private String ANDlower = "and";

	/** The upper case version of the OR operator */
	private String ORupper = "OR";

	/** The lower case version of the OR operator */
	private String ORlower = "or";

	/** The upper case version of the NOT operator */
	private String NOTupper = "NOT";

	/** The lower case version of the NOT operator */
	private String NOTlower = "not";

	/** The SearchWords found for the item currently being looked up */
	Vector outWords;

	/** Where to insert any upper/lower matchers found */
	int MatchCaseInsertPos;

	/** true if any found */
	boolean AnyCaseMatchersFound;

	/*****************************************************************************

	Handle the end of an expression marked by ')' or possibly ' ' for a single
	word quoted expression.

	 *****************************************************************************/

	private void StopExpression ()
	{
		// A dangling NOT is reported and the expression stays open, so parents keeps its entry.
		if (nextIsNOT)                      // oops, a dangling NOT operator
		{
            caller.ReportError (NOTupper + caller.Lang (Language.L_INCORRECT_PLACE));
			return;
		}

		// The local shadows the field so the closed list can still be inspected after the field
		// moves back to the enclosing list.
		Vector currentExpression = this.currentExpression;  // expression being closed
		this.currentExpression = (Vector)parents.elementAt (parents.size() - 1);

		/****************************************
		 * If the closed expression holds a single
		 * word with the 0x20 flag, pass the flag
		 * on to the expression's own item
		 ****************************************/

		int opReverse = 0;

		// lastSearchItem is dereferenced without a null check, so this relies on the one-element
		// case always having stored a word in the closed list.
		if (   currentExpression.size() == 1
			&& (lastSearchItem.operation & SearchItem.OPERATION_STOP_WORD) != 0)
		{
			// only one word in this complex expression
			opReverse = SearchItem.OPERATION_STOP_WORD;
		}

		// Remove the expression from the nesting stack:
		parents.removeElement (this.currentExpression);

        int size = this.currentExpression.size();  // User's current expression

		// remove the item of an empty expression
        if (lastSearchItem == null)
        {
			// The enclosing list's last element is the expression item added by StartExpression;
			// with no word stored it is dropped, and size shrinks to match.
			this.currentExpression.removeElementAt (--size);
        }
        lastSearchItem = null;

        // After closing, lastSearchItem becomes the expression item itself, so a following AND/OR
        // sets the operator bits on the whole group.
        if (size > 0)   // expression which isn't empty
        {
			lastSearchItem = (SearchItem)this.currentExpression.lastElement();

			if (opReverse != 0)
			{
				lastSearchItem.operation |= opReverse;
			}
		}
	}


	/*****************************************************************************

	Handle the word that's been accumulated in `currentWord'.

	 *****************************************************************************/

	private void StoreSearchWord ()
	{
		// The Arabic article is stripped before the empty check, so a word that is only the
		// article is dropped.
		if (Language.StartsWithArabicThe (currentWord))
		{
			// trim off AL-
			currentWord = new StringBuffer (currentWord.toString().substring (2));
		}

		// Separators call this freely, so an empty buffer is the common case and must do nothing.
		if (currentWord.length() == 0)
		{
			return;
		}

		String word = currentWord.toString();

		/*****************************************************************
		 * Force end of pseudo-expression delimited by singly quoted text
		 * if next word is AND/OR/NOT.
		 *****************************************************************/

		String lcase = CharSet.ToUnicodeLowerCase (word);

		// Operator words end a soft phrase first, so "a'b and c" reads as the phrase a b, then
		// AND, then c.
		if (   inSoftDquotes                    // pseudo expression from singly quoted text
			&& (   lcase.equals(ANDlower)
				|| lcase.equals(ORlower)
				|| lcase.equals(NOTlower)) )
		{
			inSoftDquotes = false;
			inDquotes = false;
			if (lastSearchItem != null)
			{
				lastSearchItem.lastword = true;	// mark last word in soft phrase
			}
			StopExpression ();
		}

		/*************************
		 * Look for operator names
		 *************************/

		if (!inDquotes)     // can't interpret them within quoted phrases
		{
			// Operators are matched in lower case, so "And" and "AND" both act as the operator in
			// the current language.
			if (lcase.equals(ANDlower))
			{
				// AND operator
				if (lastSearchItem == null || (lastSearchItem.operation & SearchItem.OPERATION_TYPE_MASK) != 0)
				{                           // Oops - no word before it, or previous word was an operator
					caller.ReportError (ANDupper + caller.Lang (Language.L_INCORRECT_PLACE));
					return;
				}
				else
				{
					if (nextIsNOT)          // oops, a dangling NOT operator
					{
						caller.ReportError (NOTupper + caller.Lang (Language.L_INCORRECT_PLACE));
						return;
					}

					// AND operator
					lastSearchItem.operation =  (lastSearchItem.operation & SearchItem.OPERATION_MODIFIER_MASK)
											+   SearchItem.OPERATION_AND;
					currentWord.setLength (0);
					return;
				}
			}
			else if (lcase.equals(ORlower))
			{
				// OR operator
				if (lastSearchItem == null || (lastSearchItem.operation & SearchItem.OPERATION_TYPE_MASK) != 0)
				{                           // Oops - no word before it, or previous word was an operator
					caller.ReportError (ORupper + caller.Lang (Language.L_INCORRECT_PLACE));
					return;
				}
				else
				{
					if (nextIsNOT)          // oops, a dangling NOT operator
					{
						caller.ReportError (NOTupper + caller.Lang (Language.L_INCORRECT_PLACE));
						return;
					}

					lastSearchItem.operation =  (lastSearchItem.operation & SearchItem.OPERATION_MODIFIER_MASK)
											+   SearchItem.OPERATION_OR;
					currentWord.setLength (0);
					return;
				}
			}
			else if (lcase.equals(NOTlower))
			{
				/** NOT/- operator
				 * Toggle NOT flag:
				 * NOT NOT text equals text
				 */
				nextIsNOT = ! nextIsNOT;
				currentWord.setLength (0);
				return;
			}
		}

		// Ignore common or short words
		boolean isStopWord = false;

		if (db.StopWords != null)
		{
			if (db.StopWords.containsKey (lcase))
			{
				isStopWord = true;
				caller.ReportStopWord (word);
			}
		}

		/************************************************************************
		 * If matching case then the word must not contain wild-cards ? or *
		 ************************************************************************/

		if (inSquotes)
		{
			// Case-sensitive words are looked up exactly, so wild cards cannot be combined with
			// single quotes.
			if ((word.indexOf ('*') != -1) || (word.indexOf ('?') != -1))
			{
				caller.ReportError (Language.L_BAD_WILD);
				return;
			}
		}

		/** Check for sole * inside a phrase */
		if (inDquotes && word.equals ("*"))
		{
			// * encountered

			if (!inSoftDquotes)
			{
				caller.ReportError (Language.L_BAD_ASTERISK_DQ);
				return;
			}

			// Otherwise it ends the implied phrase after clearing
			// the operator bits of the words gathered so far

			inSoftDquotes = false;
			inDquotes = false;
			int size = currentExpression.size();
			for (int i = 0; i < size; i ++)
			{
				SearchItem item = (SearchItem)currentExpression.elementAt (i);
				// Phrase bits are cleared so the words already gathered no longer act as a phrase.
				item.operation =    item.operation & SearchItem.OPERATION_MODIFIER_MASK;
			}
			StopExpression ();
		}

		/**********************************************************
		 * Make a search item for the word and store it in the
		 * current expression
		 **********************************************************/

		SearchItem searchItem = new SearchItem(word,currentDbFieldNo);

			if (searchItem == null)
			{
				caller.ReportError (Caller.NO_MEMORY);
				return;
			}

		searchItem.words = new Vector();

			if (searchItem.words == null)
			{
				caller.ReportError (Caller.NO_MEMORY);
				return;
			}

		searchItem.matchCase = inSquotes;

		// Number the words in the expression consecutively
		searchItem.wordno = lastSearchItem == null ? 0 : lastSearchItem.wordno + 1;

		searchItem.lastword = false; // not the last word in a consecutive words search
		searchItem.parentexpr = currentExpression;

		searchItem.ListMatchCaseFirst = false;  // mark upper/lower case mix exact matches separately

		// stop words are flagged with 0x20
		searchItem.operation = isStopWord ? SearchItem.OPERATION_STOP_WORD : SearchItem.OPERATION_NONE;

		/** Words in a phrase get both operator bits; a preceding NOT excludes the word */

		if (inDquotes)
		{
			// Both operator bits (3) mark a phrase word. A following AND/OR is not parsed inside
			// quotes, so the bits stay.
			searchItem.operation |= SearchItem.OPERATION_ADJACENT;
		}

		if (nextIsNOT)
		{
			searchItem.operation |= SearchItem.OPERATION_NOT;
		}

		// Make a new SearchWord to hold the word
		SearchWord searchword = new SearchWord (word);

            if (searchword == null)
            {
                caller.ReportError (Caller.NO_MEMORY);
                return;
            }

		searchItem.words.addElement (searchword);

		/**
		 * Add wild cards and look for stems and synonyms.
		 * true if the word list is already complete
		 */
		boolean gotAllWords = false;

		if (!inSquotes)	// single quoted matching case
		{
			// A bare "*" matches all words, so its word list is emptied and the NOT bit is
			// flipped: "*" becomes 0x80, and "NOT *" becomes 0.
			if (word.equals ("*"))
            {
                searchItem.words.removeAllElements ();	// means match all words
				searchItem.operation ^= SearchItem.OPERATION_NOT;
		        gotAllWords = true;
            }
            else
            {
				gotAllWords = AddWildCardsStemsAndSynonyms (searchItem, word);
			}
		}

		// Stop words and completed wild-card lists skip the lookup, so a stop word keeps its one
		// unresolved SearchWord.
		if (!gotAllWords && !isStopWord)		/* if something to look for */
		{
			// If it exists, look-up the word
			LookupWords (searchItem, inSquotes);
		}

		// The item is added only after the lookup, so an aborted or failed lookup still leaves the
		// item in place.
		currentExpression.addElement (searchItem);

		lastSearchItem = searchItem;

		currentWord.setLength (0);
		// NOT applies to one word only. StartExpression clears it in the same way for a group.
		nextIsNOT = false;
	}

	/*****************************************************************************

	Look up a word in the sorted word list of a field

	 *****************************************************************************/

	private void LookupFieldWord (SearchItem searchItem, String wordTerm, String cLower,
									boolean matchCase)
							throws Exception
	{
		// Each field's word list is sorted by lower-case word and ends with an empty string.
		// Records follow each word as a dword.
		DbField fi = (DbField)db.fields.elementAt (searchItem.dbfieldno);

		VirtualDbFile FieldsWordListFile = db.FieldsWordListFile;

		// Seek to list of words for this field in Fields Word List:
		FieldsWordListFile.moveTo (fi.fwlptr);

		for (;;)
		{
			// Read the word
			String word = FieldsWordListFile.ReadString (false);

			// End of this list?
			int len = word.length();
			if (len == 0)
			{
				return;
			}

			int record = FieldsWordListFile.ReadDword();	// word's record number in DB

			// cLower less than the stored word (a negative result) means the sorted list has
			// passed the term, so the scan stops.
			int wordComparison = cLower.compareTo (CharSet.ToUnicodeLowerCase (word));

			if (wordComparison == 0)
			{
				// Without matchCase every case variant is added. With it only the exact spelling
				// is added, and the scan ends at the first hit.
				if (!matchCase || wordTerm.equals (word))
				{
					// Add the word to the word list
					addSearchWord (word, record, searchItem, wordTerm);
					if (!matchCase)	// keep going if exact case not specified
					{
						continue;	// next matcher
					}
					return; // found single matching case word
				}
			}

			// Reached a word > current word:
			if (wordComparison < 0)
			{
				return;		// word not in list, sorted alphabetically
			}
		}
	}

	/*****************************************************************************

	Look for a word search term in the database word list through the word
	hash table. The records following the first match hold the other case
	variants of the same word.

	 *****************************************************************************/

	private void LookupDbWord (SearchItem searchItem, String wordTerm, String cLower,
									boolean matchCase)
							throws Exception
	{
		// primary key
		int pk = SearchDb.stringHashCode (cLower) % db.hashtableentries;

		int pos;
		boolean atend;
		String word;

		for (;;)
		{
			// check for null entry in hash table = word not in DB
			int ix = db.WordHashTableIsShort	?	db.ShortWordHashTable [pk]
												:	db.IntWordHashTable [pk];

			// Zero marks an empty hash slot, so record offset 0 can never hold a word.
			if (ix == 0)
			{
				return;			// no record present for this hash value
			}

			// Seek to word record we are interested in
			db.WordList.moveTo (ix);

			// Each record starts with a signed number whose atend flag marks the last case variant
			// in its group.
			SignedInt np = new SignedInt (db.prionosize, db.WordList);
			pos = np.value;
			atend = np.atend;
			word = db.WordList.ReadString ();

			if (CharSet.ToUnicodeLowerCase (word).equals (cLower))
			{
				break;		// found the first word with this lower case form
			}

			// Probe the next slot, wrapping at the end of the table
			if (++ pk == db.hashtableentries)
			{
				pk = 0;
			}

		} // end of loop

		// With matchCase off this is always true, so the first variant is added and then every
		// following variant is added too.
		boolean wordMatchCase = !matchCase || word.equals (wordTerm);

		if (wordMatchCase)
		{
			// Add the word to the word list
			addSearchWord (word, pos, searchItem, wordTerm);
		}

		// When the first variant already matched exactly with matchCase on, no further variants
		// are read.
		if (!matchCase || !wordMatchCase)
		{
			// Read the case variants until the last one
			while (!atend)
			{
				SignedInt np = new SignedInt (db.prionosize, db.WordList);
				int variantpos = np.value;
				atend = np.atend;
				String variant = db.WordList.ReadString ();

				if (matchCase && variant.equals (wordTerm))
				{
					wordMatchCase = true;
				}

				if (wordMatchCase)
				{
					addSearchWord (variant, variantpos, searchItem, wordTerm);
					if (!matchCase)	// keep going if exact case not specified
					{
						continue;
					}
					return;			// found single matching case word
				}
			}
		}
	}

	/*****************************************************************************
	
	WildCardSearch
	
	Scan the list of all words for pattern match with searchString.
	Create and add a Word for each match found.
					
	 *****************************************************************************/
	
	
	private void WildCardSearch (Vector dest, String searchString)
	{
		// The destination is emptied first, so any word added earlier is replaced by the wild-card
		// matches.
		dest.removeAllElements ();
		
		// Collapse each "**" into a single "*"
		
		for (;;)
		{
			int doublewild = searchString.indexOf ("**");
			
			if (doublewild == -1)
			{
				break;
			}
			
			// found a "**"
			searchString = searchString.substring (0, doublewild) + searchString.substring (doublewild + 1);
		}
		
		searchString = CharSet.ToUnicodeLowerCase (searchString);
		
		Vector wsi_list = GetWildSearchItems (searchString);
		
		int size = wsi_list.size();
		
		// The pattern reaches here only if it contains "?" or "*", so the item list is never
		// empty.
		WildSearchItem firstSearchItem = (WildSearchItem)wsi_list.elementAt (0);
		WildSearchItem lastSearchItem = (WildSearchItem)wsi_list.elementAt (size-1);
		
		try
		{
			// Position 1 starts the word list; offset 0 is the empty-slot value in the hash table.
			db.WordList.moveTo (1);	// go to start of word list
			
			// Reading stops when the word list raises EOFException, caught below; aborting ends it
			// early.
			while (!caller.isAborting())
			{
				// Read the next word and its record pointer
				int pos = new SignedInt(db.prionosize,db.WordList).value;
				String word = db.WordList.ReadString ();

				String wlower = CharSet.ToUnicodeLowerCase (word);

				// if word matches our pattern, add to list of matching words
				if (WildCardMatch (wlower, wsi_list, firstSearchItem, lastSearchItem))
				{
					// Add the word to the word list
					SearchWord sw = new SearchWord (word, pos);
					if (sw == null)
					{
                        caller.ReportError (Caller.NO_MEMORY);
                        return;
					}
					dest.addElement (sw);
				}
			}
		}
		catch (EOFException e)		// end of word list
		{}
		catch (Exception e)
		{caller.ReportException (e);}
		
		wsi_list.removeAllElements ();
	}


	/*****************************************************************************
	
	SearchItemMatch - match input string with list of SearchItem's
					
	 *****************************************************************************/
	
	
	private boolean SearchItemMatch (String input, Vector list, int start, int end)
	{
		// An empty range of items matches whatever input is left, and the "*" branch relies on
		// this.
		if (start > end)	// all items used
		{
			return true;	// all of each preceeding search item matched
		}
		
		String rest;
		
		// not end: keep trying to match this item and then next items
		WildSearchItem si = (WildSearchItem)list.elementAt (start);
		
		if (si.str != null)		// if not "?" or "*"
		{
			// Matching "abcdef" with curr item "abc" ?

			if (!input.startsWith (si.str))
			{
				return false;	// this WSI doesn't match start of input
			}
			
			// Remaining items must match the rest of the input. There is no end anchor, so a
			// trailing plain string only has to be a prefix.
			rest = input.substring (si.strlen);
			
			// continue to match next search items
			
			return SearchItemMatch (rest, list, start + 1, end);
		}
		
		int inputlen = input.length();
		
		rest = input;
		
		if (si.asterisk)		// flag to match any number of characters
		{
			// if this is the last match item then finish
			if (start == end)
			{
				return true;		// matched all preceeding items
			}
			
			// keep trying to match the remaining items
			// at each position of the rest of the input
			
			if (SearchItemMatch (input, list, start + 1, end))
			{
				return true;	// rest of string matches tail of list
			}

			// pos starts at 1 because the call above already tried the empty match, and it stops
			// before inputlen, so "*" is never tried against an empty remainder.
			for (int pos = 1; pos < inputlen; pos ++)
			{
				rest = input.substring (pos);
				
				if (SearchItemMatch (rest, list, start + 1, end))
				{
					return true;
				}
			}
			
			return false;
		}
		
		if (si.onechar)			// "?" so must have some characters left
		{
			if (inputlen == 0)
			{
				return false;	// no input string left
			}
			
			// skip one character and see if rest matches
			
			rest = input.substring (1);
			
			if (start == end)	// the last SearchItem?
			{
				if (inputlen == 1)
				{
					return true;	// finished ok: 1 character was matched!
				}
				
				// A final "?" must use exactly the last character. For example, "b" against "bc"
				// fails.
				return false;			// search item had 1 character, string had more
			}
			
			return SearchItemMatch (rest, list, start + 1, end);
		}
		
		return false;
	}
	
	
	/*****************************************************************************
	
	FindDbFieldNo
					
	 *****************************************************************************/
	
	
	private int FindDbFieldNo (SearchField fieldname)
	{
		if (db.fields == null)
		{
			return -1;
		}

		int size = db.fields.size();

		for (int i = 0; i < size; i ++)
		{
			DbField field = (DbField)db.fields.elementAt (i);

			// db.fields is sorted by lower-case name, so the scan can stop at the first larger
			// name.
			int c = (fieldname.lcname.compareTo (field.lcname));
			if (c == 0)
			{
				return i;	// name found in list
			}

			// Not equal
			if (c < 0)
			{
				break;		// fields are sorted: passed where the name would be
			}
		}

		return -1;		// field not in list
	}
	
	
	/*****************************************************************************
	
	doBuildSearchWords

	Parse one query text into search items
					
	 *****************************************************************************/
	
	
	public void doBuildSearchWords (char [] searchWords, int length)
	{
		// The buffer is reused for every word and reset after each one is stored.
		currentWord = new StringBuffer (length);
		
		if (currentWord == null)
		{
			return;
		}
		
		currentWord.setLength (0);
		
		parents = new Vector ();
		
		if (parents == null)
		{
			caller.ReportError (Caller.NO_MEMORY);
			return;
		}
		
		inDquotes = false;
		inSoftDquotes = false;
		inSquotes = false;
		parentheses = 0;
		nextIsNOT = false;
		lastSearchItem = null;
		
		// map the query characters
		for (int i = 0; i < length; i++)
		{
			// The caller's array is changed in place, so the characters are mapped before any
			// parsing.
			searchWords [i] = CharSet.MapUnicodeChar (searchWords [i]);
		}
		
		for (int index = 0; index < length; index++)
		{
			if (caller.isAborting())
			{
				return;
			}

			char c = searchWords [index];
			
			if (c == '\"')					// Phrase characters
			{
				// The pending word goes to the current expression before the quote opens or closes
				// one.
				StoreSearchWord ();
				
				// it is legal for inSoftDquotes to be true
				// here only if it was set by a single quote
				
				if (inSoftDquotes)
				{
					inSoftDquotes = false;
				}
				else
				{
					inDquotes = !inDquotes;	// toggle quoted text state
					
					if (inDquotes)
					{
						StartExpression ();
					}
					else
					{
						// Tag last word in phrase
						
						if (lastSearchItem != null)
						{
							lastSearchItem.lastword = true;
						}
						
						// Stop quoted-phrase expression
						
						StopExpression ();
					}
				}
			}
			else if (c == '\'')		     	// Single quote - always word separator
			{
				// true if first character preceeded by a delimiter (or start)
				boolean startOfWord = currentWord.length() == 0;

				// true if last character of search set
				boolean endOfSet = index == length - 1;

				// opening quote: starts a case sensitive word
				boolean startOfQuoted = startOfWord;

				// closing quote: ends a case sensitive word
				boolean endOfQuoted = !startOfWord;

				// A quote at the start of a word opens a case-sensitive word only if another quote
				// follows, so a lone apostrophe acts as a separator.
				if (startOfWord && !endOfSet)
				{
					// Only an opening quote if another quote follows
					startOfQuoted = false;

					for (int i = index+1; i < length; i++)
					{
						if (searchWords [i] == '\'')
						{
							startOfQuoted = true;
							break;
						}
					}
				}

				// A quote inside a word joins its parts as an implied phrase

				boolean wordDelimiter = false;

				// A quote followed by a non-space, as in "l'eau", turns the two parts into an
				// implied phrase rather than ending a quoted word.
				if (endOfQuoted && !endOfSet && !CharSet.IsUnicodeSpace (searchWords [index+1]))
				{
					wordDelimiter = true;
					endOfQuoted = false;
				}

				if (startOfQuoted)
				{
					inSquotes = true;
				}

				if (wordDelimiter && !inDquotes)		// word delimiter quoted phrase
				{
					inDquotes = true;
					inSoftDquotes = true;	// ended by a space
					StartExpression();
				}

				// The word is stored while inSquotes is still set, so the closing quote marks this
				// word as case sensitive.
				StoreSearchWord ();			// Results in currentWord being empty

				if (endOfQuoted)
				{
					inSquotes = false;
				}
			}
			else if (c == '(')
			{
				// Parentheses cannot be nested inside a phrase.
				if (inDquotes)
				{
                    caller.ReportError (Language.L_BAD_BRACKETS);
                    return;
				}

				StoreSearchWord ();

				StartExpression ();
			}
			// Close an expression as delimited by ')'
			else if (c == ')')
			{
				StoreSearchWord ();

				// An implied phrase ends with the group that holds it
				if (inSoftDquotes)
				{
					inSoftDquotes = false;
					inDquotes = false;
					if (lastSearchItem != null)
					{
						lastSearchItem.lastword = true;
					}
					StopExpression ();
				}

				StopExpression ();
			}
			else if ((CharSet.IsUnicodeSpace (c)) && c != '*' && c != '?')
			{
				StoreSearchWord ();

				// Phrase mode
				if (inSoftDquotes)
				{
					inSoftDquotes = false;
					inDquotes = false;
					if (lastSearchItem != null)
					{
						lastSearchItem.lastword = true;
					}
					StopExpression ();
				}
			}
			// Word separators
			else if (CharSet.IsUnicodeSeparator (c) && c != '*' && c != '?')
			{
				// Start subexpression if more than one word
				if (!inDquotes)
				{
					inDquotes = true;
					inSoftDquotes = true;
					StartExpression ();
				}

				StoreSearchWord ();
			}
			else if (!CharSet.IsUnicodeCharLatin (c))		// non-Latin character
			{
				StoreSearchWord ();

				// Start subexpression if more than one word
				if (!inDquotes)
				{
					inDquotes = true;
					inSoftDquotes = true;
					StartExpression ();
				}

				// Each such character is a word of its own in the phrase

				currentWord.append (c);
				StoreSearchWord ();
			}
			// Add the character to the current word
			else
			{
				currentWord.append (c);
			}
		} // end for

		// The last word has no separator after it and is stored here.
		StoreSearchWord ();

		if (nextIsNOT)			// oops, a dangling NOT operator
		{
            caller.ReportError (NOTupper + caller.Lang (Language.L_INCORRECT_PLACE));
			return;
		}

		// Implied phrase not closed?
		if (inSoftDquotes)  
		{
			if (lastSearchItem != null)
			{
				lastSearchItem.lastword = true;
			}
			StopExpression ();
		}
	}
	
	
	/*****************************************************************************
	
	WildCardMatch -
				
	If word matches pattern return true
					
	 *****************************************************************************/
	
	
	private boolean WildCardMatch (String wlower, Vector wsi_list,
									WildSearchItem firstSearchItem,
									WildSearchItem lastSearchItem)
	{
		int patlen = wlower.length();
		
		int wsilistlen = wsi_list.size();
		
		// if first search item is a non-wildcard search item
		boolean startscond = firstSearchItem.str != null;
		
		// if last search item is a non-wildcard search item
		boolean endscond = ((WildSearchItem)wsi_list.elementAt (wsilistlen-1)).str != null;
		
		// Only one search term and it is wild card
		
		if (wsilistlen == 1)
		{
			// Only one item, and it is a wild card, so no plain string has to match.
			if (firstSearchItem.asterisk)		// the wildard was "*", match all strings
			{
				return true;			// i.e. word content isn't specified
			}
			
			// patlen is the whole word length here, so a lone "?" matches any one-character word.
			return patlen == 1;		// 1 character only and that is "?"
		}
		
		// Word string starts with search item and ends with search item
		
		int startpos = 0;		// index into WSI list
		int endpos = wsilistlen-1;
		
		if (startscond)
		{
			if (!wlower.startsWith (firstSearchItem.str))
			{
				return false;
			}
			
			// strip starting string from word
			wlower = wlower.substring (firstSearchItem.strlen);
			patlen -= firstSearchItem.strlen;
			// skip WSI
			startpos ++;
		}
		
		if (endscond)
		{
			// if not the word's right-most part then FALSE
			if (!wlower.endsWith (lastSearchItem.str))
			{
				return false;
			}
			
			// strip ending string from word
			wlower = wlower.substring (0, patlen - lastSearchItem.strlen);
			patlen -= lastSearchItem.strlen;
			
			endpos --;
		}
		
		// If only one wild card is left between the start and end strings
		
		if (startpos == endpos)
		{
			if (((WildSearchItem)wsi_list.elementAt (startpos)).asterisk)
			{
				return true;			// i.e. word content isn't specified
			}
			
			return patlen == 1;		// 1 character only and that is "?"
		}
		
		// Match the remaining WSI's with the rest of the word
		
		return SearchItemMatch (wlower, wsi_list, startpos, endpos);
	}
	
	/*****************************************************************************
	
	addSearchWord
	
	Add a word found to the start or end of current outWords list.
	Words matching the search term's case exactly are kept at the start.
					
	 *****************************************************************************/
	
	private void addSearchWord (String word, int record,
								SearchItem searchItem, String wordTerm)
	{
		SearchWord sw = new SearchWord (word, record);
		if (sw == null)
		{
			return;		// oops, couldn't make node
		}
		
		/** If TERM="word" was found exactly in DB */
		
		if (searchItem.ListMatchCaseFirst && word.equals (wordTerm))	// found exactly what we were looking for
		{
			// Exact-case hits go in the front block in the order found; MatchCaseInsertPos marks
			// where that block ends.
			outWords.insertElementAt (sw, MatchCaseInsertPos++);
			
			sw.ListMatchCaseFirst = true;
			
			AnyCaseMatchersFound = true;
		}
		else				// any case equivalent
		{
			outWords.addElement (sw);
		}
	}
	
	
	/*****************************************************************************

	StoreOperatorNames
	
	Get the operator names in the given language.

	 *****************************************************************************/

	private void StoreOperatorNames (Language lang)
	{
		String s;

		// Message numbers 57 to 59 give the operator names in the language; a null result falls
		// back to English.
		s = lang.Lang (Language.L_AND);
		if (s == null)
		{
			s = "AND";
		}
		ANDupper = s;
		ANDlower = CharSet.ToUnicodeLowerCase (s);

		s = lang.Lang (Language.L_OR);
		if (s == null)
		{
			s = "OR";
		}
		ORupper = s;
		ORlower = CharSet.ToUnicodeLowerCase (s);

		s = lang.Lang (Language.L_NOT);
		if (s == null)
		{
			s = "NOT";
		}
		NOTupper = s;
		NOTlower = CharSet.ToUnicodeLowerCase (s);
	}

	
	/*****************************************************************************

	BasicCheck -

	Check for unclosed quotes.
	Check for unclosed parentheses.
	Check that quoted phrases can be searched for.

	 *****************************************************************************/

	public boolean BasicCheck (Caller caller, char [] searchWords, int length, Vector qf)
	{
		// Check base value first
		if (!BasicCheck (caller, searchWords, length))
		{
			return false;	// error
		}

		if (qf == null)
		{
			// no query fields, search only base value
			return true;
		}

		// if here, check query field values

		int size = qf.size();

		for (int i = 0; i < size; i ++)
		{
			SearchField sf = (SearchField)qf.elementAt (i);
			
			if (!BasicCheck (caller, sf.SearchText, sf.SearchTextLen))
			{
				return false;
			}
		}

		return true;
	}

	public boolean BasicCheck (Caller caller, char [] searchWords, int length)
	{
		SearchDb db = caller.getDb();
		
		int unclosedQuotes = 0;
		int unclosedParentheses = 0;
		
		for (int i = 0; i < length; i++)
		{
			char c = searchWords [i];
			
			if (c == '\"')
			{
				unclosedQuotes ++;
			}
			
			if (c == '(')
			{
				unclosedParentheses ++;
			}
			
			if (c == ')')
			{
				unclosedParentheses --;
				if (unclosedParentheses < 0)
				{
					// After -100 the count cannot return to zero, so a ')' before any '(' is
					// always reported as unbalanced.
					unclosedParentheses = -100;		// error: ')' without '('
				}
			}
		}
		
		// Any odd numbered quotes
		if (unclosedQuotes % 2 == 1)
		{
			caller.ReportError (Language.L_2DQ_NEEDED);
			return false;
		}
		
		// Any unbalanced parentheses
		if (unclosedParentheses != 0)
		{
			caller.ReportError (Language.L_MISMATCHED_PARENTHESES);
			return false;
		}

		// Check for quoted phrase but no positions

		if (unclosedQuotes > 0 && !db.databaseHasPositions)
		{
			caller.ReportError (Language.L_NO_CONTIG);
			return false;
		}

		return true;
	}
	
	
	/*****************************************************************************
	
	buildSearchWords
	
	Create a list of search items (which link to search words).
	The search items let us handle brackets and NOT, AND and OR.
										
	 *****************************************************************************/
	
	
	public void buildSearchWords (Caller caller, char [] searchWords, int length, Language lang)
	{
		buildSearchWords (caller, searchWords, length, lang, null);
	}
	
	public void buildSearchWords (Caller caller, char [] searchWords,
									int length, Language lang, Vector qf)
	{
		this.caller = caller;
		
		db = this.caller.getDb();
		
		StoreOperatorNames (lang);
		
		currentExpression = new Vector();
		
		if (currentExpression == null)
		{
			return;
		}
		
		// The caller gets the top-level list before parsing and sees the items as they are added.
		this.caller.setSearchWords (currentExpression);
		
		// -1 selects the whole database. The field loop below sets each field number in turn, and
		// the field items go into the same top-level list.
		currentDbFieldNo = -1;	// query on whole database
		
		// Now handle the query
		
		doBuildSearchWords (searchWords, length);
		
		if (this.caller.ErrorReported())
		{
			return;
		}
		
		// if here then base value was ok
		
		if (qf == null)
		{
			// no query fields, search only base value
			return;
		}
		
		// if here, process query field values
		
		int size = qf.size();
		
		for (int i = 0; i < size; i ++)
		{
			SearchField sf = (SearchField)qf.elementAt (i);
			
			currentDbFieldNo = FindDbFieldNo (sf);
			
			if (currentDbFieldNo == -1)
			{
				// Field not in file
				caller.ReportError ("Field " + sf.lcname + " not in search database");
				return;
			}
			
			doBuildSearchWords (sf.SearchText, sf.SearchTextLen);
			
			if (caller.ErrorReported())
			{
				return;
			}
		}
	}
	
	
	/*****************************************************************************
	
	LookupWords
	
	Look up each word of a search item in the word list or field list.
	There may be more than one match for each.
	Put the results on `si.words'
	
	 *****************************************************************************/
	
	
	private void LookupWords (SearchItem si, boolean matchCase)
	{
		int size = si.words.size();
		
		outWords = new Vector();	
		
		if (outWords == null)
		{
			return;
		}
		
		// Insert exact case words as we find them
		MatchCaseInsertPos = 0;
		
		AnyCaseMatchersFound = false;
		
		try
		{
			// Each SearchWord holds one term (the word, or rule variants added by
			// ProcessRulesForSearchItem). All their matches are collected in outWords.
			for (int i = 0; i < size && !caller.isAborting(); i ++)
			{
				SearchWord sw = (SearchWord)si.words.elementAt (i);
				
				String wordTerm = sw.word;
				
				String cLower = CharSet.ToUnicodeLowerCase (wordTerm);
				
				if (si.dbfieldno != -1)
				{
					LookupFieldWord (si, wordTerm, cLower, matchCase);
				}
				else
				{
					LookupDbWord (si, wordTerm, cLower, matchCase);
				}
			}
		}
		catch (Exception e)
		{
			caller.ReportException (e);
		}
		
		// substitute the found words for the search terms
		si.words = outWords;
		
		// If no exact-case word was found, the item drops the separate exact-match listing.
		if (!AnyCaseMatchersFound)
		{
			si.ListMatchCaseFirst = false;
		}
	}
	
	/*****************************************************************************
	
	AddWildCardsStemsAndSynonyms
	
	Do a wild card search for words with wild card patterns, or apply
	the rules for non wild-card words.
	
	RETURNS true if a wild card search was done
	
	 *****************************************************************************/
	
	
	private boolean AddWildCardsStemsAndSynonyms (SearchItem searchItem, String word)
	{
		if ((word.indexOf ('?') != -1) || (word.indexOf ('*') != -1))	// see if it contains '?' or '*'
		{
            // The wild-card matches replace the word's own entry, so no stems or synonyms are
            // added.
            WildCardSearch (searchItem.words, word);
			
            return true;
		}
		// maybe 1 character is upper case
		searchItem.ListMatchCaseFirst = CharSet.WordHasSomeCapitals (word);
		
		// no rules for a single non-Latin character
		boolean doNotProcessRule = (word.length() == 1 && !CharSet.IsUnicodeCharLatin (word.charAt(0)));
		
		if (!doNotProcessRule)
		{
			RuleSet rs = caller.getRuleSet();
			if (rs != null)
			{
				rs.ProcessRulesForSearchItem (searchItem, word);
			}
		}

		return false;
	}

	
	/*****************************************************************************
	
	GetWildSearchItems

	Split a wild card pattern into "*", "?" and plain string items
	
	 *****************************************************************************/
	
	
	private Vector GetWildSearchItems (String searchString)
	{
		Vector list = new Vector();

		int off = 0;
		int sslen = searchString.length();
		String wildstr = null;

		while (off < sslen)
		{
			char c = searchString.charAt (off);
			boolean wild = (c == '*');
			boolean onec = (c == '?');

			// A wild card ends any plain run, so items alternate between text and single wild
			// cards. For example, "ab?c*" gives "ab", ?, "c", *.
			if ((wild || onec) && wildstr != null)
			{
				// wild card ends the plain string so far
				list.addElement (new WildSearchItem (false, false, wildstr));
				wildstr = null;
			}

			if (wild)
			{
				list.addElement (new WildSearchItem (true, false, null));
			}
			else if (onec)
			{
				list.addElement (new WildSearchItem (false, true, null));
			}
			else	// letters of word
			{
				if (wildstr == null)
				{
					wildstr = new String();
				}
				wildstr = wildstr + c;
			}

			off ++;
		}
		
		// save any trailing plain string
		
		if (wildstr != null)
		{
			list.addElement (new WildSearchItem (false, false, wildstr));
		}
		
		return list;
	}
	
	
	/*****************************************************************************
	
	StartExpression - Add a new expression sublist as node
					
	 *****************************************************************************/
	
	
	private void StartExpression ()
	{
		SearchItem si = new SearchItem(null,currentDbFieldNo);
		
		if (si == null)
		{
			caller.ReportError (Caller.NO_MEMORY);
			return;
		}
		
		si.expression = new Vector();
		
		if (si.expression == null)
		{
			caller.ReportError (Caller.NO_MEMORY);
			return;
		}

		// 64 (0x40) marks an expression item whose words are in si.expression; it has no operator
		// bits until an AND or OR follows.
		si.operation = SearchItem.OPERATION_EXPRESSION;		// expression item

		if (nextIsNOT)
		{
			si.operation |= SearchItem.OPERATION_NOT;
		}

		// add to enclosing expression
		currentExpression.addElement (si);
		// The enclosing list is pushed onto parents, and StopExpression pops it back into
		// currentExpression.
		parents.addElement (currentExpression);
		currentExpression = si.expression;

		// lastSearchItem is null so the first word's wordno restarts at 0, and so that an AND/OR
		// right after "(" is reported as an error.
		lastSearchItem = null;						// first word in new expression

		// Clear NOT flag
		nextIsNOT = false;
	}

	
}
