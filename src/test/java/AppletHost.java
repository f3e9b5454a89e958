import com.sydaren.find.PrioritisedPageList;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.Callable;

/**
 * Runs fisCD as a browser's Java plug-in does: a stub with the page's parameters and document
 * base, a context that records the documents it is asked to show, a frame, init() and start().
 */
class AppletHost implements AppletStub, AppletContext
{
	/**
	 * Keys are stored lower-cased and getParameter lower-cases its name, so parameter names match
	 * in any case.
	 */
	final Hashtable params = new Hashtable();
	final Vector shown = new Vector();
	URL documentBase;
	fisCD applet;
	Frame frame;

	AppletHost(URL documentBase, String... nameValues)
	{
		this.documentBase = documentBase;
		// Arguments come in name, value pairs; an odd count throws on its last name.
		for (int i = 0; i < nameValues.length; i += 2)
			params.put(nameValues[i].toLowerCase(), nameValues[i+1]);
	}

	fisCD start()
	{
		applet = new fisCD();
		// The stub must be set before init(), which reads the parameters and the document base
		// through it.
		applet.setStub(this);
		frame = new Frame("fisCD");
		frame.add(applet);
		frame.setSize(700, 500);
		applet.init();
		frame.setVisible(true);
		// start() follows init() and the frame being shown, as in a browser.
		applet.start();
		return applet;
	}

	void stop()
	{
		// stop() may run even when start() failed before the frame was made.
		if (frame != null)
			frame.dispose();
	}

	/** The words the results panel shows above the results, as text. */
	String shown() throws Exception
	{
		ResultsPanel panel = (ResultsPanel)find(applet, ResultsPanel.class, null);
		if (panel == null)
			return "";
		// The private field is read by reflection, so renaming HTMLwords breaks every wait in
		// these tests.
		java.lang.reflect.Field f = ResultsPanel.class.getDeclaredField("HTMLwords");
		f.setAccessible(true);
		Vector words = (Vector)f.get(panel);
		String s = "";
		for (int i = 0; words != null && i < words.size(); i++)
		{
			String word = ((ResultsWord)words.elementAt(i)).word;
			if (word != null)
				s += (s.length() == 0 ? "" : " ") + word;
		}
		return s;
	}

	/** Waits until the results panel shows text, and returns what it shows. */
	String waitFor(String text) throws Exception
	{
		// Gives up after 20 seconds, polling every 50 ms.
		long end = System.currentTimeMillis() + 20000;
		String shown = null;
		while (System.currentTimeMillis() < end)
		{
			shown = shown();
			if (shown.indexOf(text) != -1)
				return shown;
			pause(50);
		}
		throw new AssertionError("not shown: " + text + "\nshown: " + shown);
	}

	static void write(File dir, String name, String text) throws IOException
	{
		dir.mkdirs();
		Files.write(new File(dir, name).toPath(), text.getBytes("UTF-8"));
	}

	/** Writes pages into a new folder and builds the database "db" there with the stand-in. */
	static File site(String name, String stopWords, String... pages) throws IOException
	{
		File dir = new File("target/sites/" + name);
		for (int i = 0; i < pages.length; i += 2)
			write(dir, pages[i], pages[i+1]);
		write(dir, "stop.txt", stopWords);
		MakeIndex.main(new String[] { dir.getPath(), dir.getPath() + "/db", name + " pages", dir + "/stop.txt" });
		return dir;
	}

	/** Searches by Enter in the box and waits for the search to end. */
	String search(String text) throws Exception
	{
		enter(text);
		return waitForSearch();
	}

	/**
	 * Waits until the databases are read and the results panel has been painted once (its first
	 * paint lays out again what it was given before), then for the first page: help, or a search.
	 */
	String waitLoaded() throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end)
		{
			ResultsPanel panel = (ResultsPanel)find(applet, ResultsPanel.class, null);
			if (flag(applet, fisCD.class, "CurrentDbsLoaded") && panel != null && flag(panel, ResultsPanel.class, "lineHeightSet"))
				return waitForSearch();
			pause(50);
		}
		throw new AssertionError("databases not loaded");
	}

	static boolean flag(Object o, Class c, String name) throws Exception
	{
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.getBoolean(o);
	}

	/** Waits until a search has ended and its page is shown, and returns that page. */
	String waitForSearch() throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end)
		{
			String shown = shown();
			Button searchStop = (Button)find(applet, Button.class, null);
			// A search has ended once the first button is enabled again and shows Lang(0).
			if (shown.length() > 0 && searchStop.isEnabled() && searchStop.getLabel().equals(applet.Lang((byte)0)))
				return shown;
			pause(50);
		}
		throw new AssertionError("search did not end: " + shown());
	}

	/** The titles of the results, in order. */
	String titles()
	{
		String s = "";
		Vector found = applet.PplPagesFound;
		for (int i = 0; found != null && i < found.size(); i++)
		{
			PrioritisedPageList ppl = (PrioritisedPageList)found.elementAt(i);
			s += (i == 0 ? "" : "|") + applet.getDb(ppl.dbno).pages[ppl.pageno].Title;
		}
		return s;
	}

	/**
	 * Runs on the event dispatch thread, where the host delivers events. (The JDK's X11 text
	 * field can deadlock when two other threads set its text one after the other.)
	 */
	static Object edt(final Callable call) throws Exception
	{
		// Slot 0 holds the result and slot 1 the exception, which is rethrown here with its own
		// type instead of wrapped by invokeAndWait.
		final Object[] result = new Object[2];
		EventQueue.invokeAndWait(new Runnable()
		{
			public void run()
			{
				try
				{
					result[0] = call.call();
				}
				catch (Exception e)
				{
					result[1] = e;
				}
			}
		});
		if (result[1] != null)
			throw (Exception)result[1];
		return result[0];
	}

	/** A link in the results panel; the applet ignores a second one within half a second. */
	void open(final String link) throws Exception
	{
		// 600 ms is more than the half second within which the applet drops a second link.
		pause(600);
		edt(() -> { applet.DisplayPage(link); return null; });
	}

	/** Types text into the search box and presses Enter there. */
	void enter(final String text) throws Exception
	{
		final TextField box = (TextField)find(applet, TextField.class, null);
		edt(() -> { box.setText(text); return null; });
		key(box, KeyEvent.VK_ENTER, '\n');
	}

	void key(final Component c, final int code, final char ch) throws Exception
	{
		// Only KEY_PRESSED is sent, with no typed or released event.
		edt(() -> { c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, ch)); return null; });
	}

	void click(final String label) throws Exception
	{
		final Button b = (Button)find(applet, Button.class, label);
		if (b == null)
			throw new AssertionError("no button " + label);
		edt(() -> { b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label)); return null; });
	}

	static Component find(Container c, Class type, String label)
	{
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++)
		{
			Component child = children[i];
			// A label is compared only when one is given, and then the match must be a Button. The
			// search is depth-first and returns the first match.
			if (type.isInstance(child) && (label == null || label.equals(((Button)child).getLabel())))
				return child;
			if (child instanceof Container)
			{
				Component found = find((Container)child, type, label);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static void pause(long ms)
	{
		try
		{
			// An interrupt is swallowed; the wait loops end by their own time limit.
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}

	// AppletStub
	public boolean isActive() { return true; }
	public URL getDocumentBase() { return documentBase; }
	public URL getCodeBase() { return documentBase; }
	public String getParameter(String name) { return (String)params.get(name.toLowerCase()); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) {}

	// AppletContext
	public AudioClip getAudioClip(URL url) { return null; }
	public Image getImage(URL url) { return null; }
	public Applet getApplet(String name) { return null; }
	public Enumeration getApplets() { return new Vector().elements(); }
	/**
	 * Without a target the document is recorded as "_self".
	 */
	public void showDocument(URL url) { showDocument(url, "_self"); }
	/**
	 * Each entry is "url target", which the tests compare against.
	 */
	public void showDocument(URL url, String target) { shown.addElement(url + " " + target); }
	public void showStatus(String status) {}
	public void setStream(String key, InputStream stream) {}
	public InputStream getStream(String key) { return null; }
	public Iterator getStreamKeys() { return null; }
}
