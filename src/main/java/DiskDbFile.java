/*
 * Serves a DbFile as a forward-only byte stream read from a URL. Load only records the URL, and
 * startUsing must open the stream before moveTo or readnoeof is called. LastPtr holds the offset
 * of the next byte to be read. A backward move reopens the stream and skips forward from zero.
 */
import com.sydaren.find.DbFile;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class DiskDbFile implements DbFile
{
    private URL url;
    private InputStream is;
    private int LastPtr;
	
	public int readnoeof () throws IOException
	{
		LastPtr++;
        return is.read();
	}

	public boolean Load (URL url)
	{
		this.url = url;
		LastPtr = 0;

	    return true;
	}
	
	public void startUsing () throws IOException
	{
		if (is != null)
			return;
		is = url.openStream();
		LastPtr = 0;
	}
	
	public void stopUsing () throws IOException
	{
		if (is != null)
		{
			is.close ();
			is = null;
		}
	}
	
	public boolean moveTo (int Ptr) throws IOException
    {
    	if (Ptr != LastPtr)
		{
			if (Ptr > LastPtr)
			{
		    	FullSkip (Ptr - LastPtr); // this many more bytes needed
			}
		    else
			{
		    	// can't go back: reopen and skip from the start
		    	is.close ();
		    	is = url.openStream();
		    	FullSkip (Ptr);
			}
			
		    LastPtr = Ptr;
		}
    	
    	return true;
    }

    void FullSkip (long NeedSkipCount) throws IOException
    {
	   long SkipNow;
	   while (NeedSkipCount != 0)
	   {
		   SkipNow = is.skip(NeedSkipCount);
		   // A zero skip means no progress was made, so the loop would otherwise never end.
		   if (SkipNow == 0)
			   throw new IOException ("FullSkip: no skip " + url);
		   NeedSkipCount -= SkipNow;
	   }
    }
}
