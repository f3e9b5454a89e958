/*
 * Extends SearchDb, passing the directory to its constructor, and adds two fields.
 */
import com.sydaren.find.SearchDb;

import java.util.Vector;

public class AppletSearchDb extends SearchDb
{
	int BasePageCount;
	Vector searchWords;
	
	public AppletSearchDb (String _directory)
	{
	    super (_directory);
	}
}
