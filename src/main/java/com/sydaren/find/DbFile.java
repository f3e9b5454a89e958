/*
 * Declares the file contract for the search database, which Caller.MakeDbFile creates: load from a
 * URL, bracket use with startUsing and stopUsing, then position with moveTo and read with
 * readnoeof.
 */
package com.sydaren.find;

import java.io.IOException;
import java.net.URL;

/**
 * The database file interface.
 */

public interface DbFile
{
	/**
	 * Read failures surface as IOException rather than as a return value.
	 */
	public int readnoeof () throws IOException;

	/*****************************************************************************

	Load

	 *****************************************************************************/

	public boolean Load (URL url);

	/*****************************************************************************

	Start and stop using this file.

	 *****************************************************************************/

	public void startUsing () throws IOException;

	/**
	 * Pairs with startUsing; either end can throw IOException.
	 */
	public void stopUsing () throws IOException;

	/*****************************************************************************

	moveTo - move to `p'

	 *****************************************************************************/

	public boolean moveTo (int p) throws IOException;

}
