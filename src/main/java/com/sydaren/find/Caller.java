package com.sydaren.find;

import java.io.IOException;
import java.util.Vector;

/**
 * Call back interface implemented by the class using SearchDb.
 */

public interface Caller
{
	/**
	 * Plain text reported through ReportError(String) when an allocation fails.
	 */
	String NO_MEMORY = "Sorry, not enough memory";

	/*****************************************************************************

	getRuleSet

	The rule set for the caller, or null if rules are not being used.

	 *****************************************************************************/

	RuleSet getRuleSet ();

	/*****************************************************************************
	
	ErrorReported
	
	Returns true if an error was reported.
	
	 *****************************************************************************/
	
	
	public boolean ErrorReported ();

	/*****************************************************************************

	getDbNo

	Get the database to search.

	 *****************************************************************************/

	public int getDbNo ();

	/*****************************************************************************

	DbsAreInMemory

	Returns true if the dbs are already in memory.

	 *****************************************************************************/

	public boolean DbsAreInMemory ();

	/*****************************************************************************

	MakeDbFile

	Return a newly created implementation of the DbFile interface.

	 *****************************************************************************/

	public DbFile MakeDbFile () throws IOException;

	/*****************************************************************************

	SetFactorForDbFileLoad

	Tell the progress class that `factor' units are to be associated with
	the file that is about to be loaded, of `totalBytes' bytes.

	 *****************************************************************************/

	public void SetFactorForDbFileLoad (int factor, int totalBytes);

	/*****************************************************************************

	ReportTotalBytesReceived

	Report the number of bytes read so far.

	 *****************************************************************************/

	public void ReportTotalBytesReceived (int totalBytesReceived);

	/*****************************************************************************

	ReportResult

	Report a match result.

	 *****************************************************************************/

	public int ReportResult (String output);

	/*****************************************************************************

	ReportStopWord

	Report a word which wasn't worth looking up, such as "a", "at" or "the".

	 *****************************************************************************/

	public void ReportStopWord (String word);

	/*****************************************************************************

	ReadWordCounts

	Return true to read the word counts.

	 *****************************************************************************/

	public boolean ReadWordCounts ();

	/*****************************************************************************

	Vector getSearchWords()
	setSearchWords

	Get or set a Vector of SearchItem's built by BuildSearchWords.

	 *****************************************************************************/

	public void setSearchWords (Vector sw);

	/**
	 * The list holds SearchItems. Expression items (operation bit 0x40) hold nested lists in their
	 * expression field.
	 */
	public Vector getSearchWords ();

	/*****************************************************************************

	ReportNotFound

	Report a search word which wasn't in this database.

	 *****************************************************************************/

	public void ReportNotFound (String notfoundWord);

	/*****************************************************************************

	getDb

	Get the associated database.

	 *****************************************************************************/

	public SearchDb getDb ();

	/*****************************************************************************

	SetTotalFactors

	Set the total number of factors in the current search operation.

	 *****************************************************************************/

	public void SetTotalFactors (int totalFields);

	/*****************************************************************************

	isAborting

	Abort if set by user.

	 *****************************************************************************/

	public boolean isAborting ();

	/*****************************************************************************

	Lang

	 *****************************************************************************/

	public String Lang (byte textno);

	/*****************************************************************************

	ReportError

	 *****************************************************************************/

	public int ReportError (String szErrorText);
	/**
	 * Reports an error by message number, so the text can come from the language table.
	 */
	public int ReportError (byte message);

	public void AddFactor (int factor);

	/**
	 * Reports an exception thrown during a lookup; the parse goes on after this call.
	 */
	public void ReportException (Exception e);

}
