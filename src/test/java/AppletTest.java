/*
 * Builds one shared site before any test: two folders, each with two pages indexed into its own
 * database, plus a rules file and a French language file. It then starts a single AppletHost on
 * that site and waits for the first page. Each test drives that host through AppletHost by
 * searching, opening ppl:, ss:, ipdb: and lang: links, pressing keys and clicking buttons. It then
 * checks result titles or the URLs recorded in host.shown. Because every test shares the host,
 * tests that switch language or pre-search set it back in a finally block. Tests that need other
 * parameters start their own host and stop it in finally.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.TextField;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The applet's other features, on two databases (one/db, two/db) the stand-in builds. */
public class AppletTest
{
	static File site;
	static URL base;
	static AppletHost host;

	@BeforeClass
	public static void start() throws Exception
	{
		site = new File("target/sites/applet");
		// The words after the named anchor carry it, so a hit on good or shoes in this page opens
		// run.htm#tips.
		page("one", "run.htm", "Running", "He is running fast. <a name=\"tips\"></a> Good shoes help.");
		page("one", "walk.htm", "Walking", "A calm walk in the park. Shoes matter. Shoes shoes.");
		page("two", "swim.htm", "Swimming", "Swim in the pool. Water and shoes do not mix.");
		page("two", "bike.htm", "Cycling", "A bicycle ride is fun.");
		// Gives rulesWidenASearch what it needs: the stem line lets run reach the indexed running,
		// and the second line ties bike to the page that only says bicycle.
		AppletHost.write(site, "rules.txt", "1\nen\nTest rules\n*#,*##ing\nbicycle,bike\n");
		// The L_ keys replace the English labels once French is chosen; the languages test looks
		// for Chercher, Aide and the French nothing-to-search text.
		AppletHost.write(site, "french.txt", "3\nlanguage=fr\ncountry=FR,BE\nlocalname=Fran\\u00e7ais\nenglishname=French\n"
			+ "L_SEARCH=Chercher\nL_HELP=Aide\nL_NO_SEARCH=Rien \\u00e0 chercher\n");
		base = site.toURI().toURL();
		// index1 joins both databases with ';' and index2 names only two/db; these are the two
		// entries the Indexes page offers. With Highlight off, opening a result goes to
		// showDocument and lands in host.shown.
		host = new AppletHost(base, "index1", "one/db;two/db", "index2", "two/db", "rules", "rules.txt",
			"Languages", "french.txt", "help", "http://127.0.0.1/help.htm", "Highlight", "off");
		host.start();
		// Every test assumes the databases are read and the first page is shown.
		host.waitLoaded();
	}

	static void page(String folder, String name, String title, String body) throws Exception
	{
		AppletHost.write(new File(site, folder), name, "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>");
		// Indexes the whole folder again after each page, so the second call for a folder writes
		// the database holding both of its pages.
		MakeIndex.main(new String[] { site + "/" + folder, site + "/" + folder + "/db", "Pages " + folder });
	}

	@AfterClass
	public static void stop()
	{
		host.stop();
	}

	@Test
	public void openAResult() throws Exception
	{
		// Only run.htm contains good, so ppl:0 is that page and its URL carries the anchor that
		// precedes the word.
		host.search("good");
		host.open("ppl:0");
		assertEquals(new URL(base, "one/run.htm#tips") + " _self", host.shown.lastElement());

		host.search("walk");
		Component panel = AppletHost.find(host.applet, ResultsPanel.class, null);
		// The earlier open counts as a link, so this waits past the half-second in which a second
		// one would be ignored.
		AppletHost.pause(600);
		host.key(panel, KeyEvent.VK_TAB, '\t');
		host.key(panel, KeyEvent.VK_ENTER, '\n');
		assertEquals("Tab then Enter", new URL(base, "one/walk.htm") + " _self", host.shown.lastElement());
	}

	@Test
	public void helpButtonAndF1ShowTheHelpUrl() throws Exception
	{
		// Clears the recorded documents so the count below holds only the Help click and the F1
		// key: two entries, the second opened in a new window.
		host.shown.removeAllElements();
		host.click("Help");
		host.key(AppletHost.find(host.applet, TextField.class, null), KeyEvent.VK_F1, KeyEvent.CHAR_UNDEFINED);
		assertEquals(2, host.shown.size());
		assertEquals("http://127.0.0.1/help.htm _blank", host.shown.elementAt(1));
	}

	@Test
	public void subsets() throws Exception
	{
		// The subsets page lists each database by the description given when it was built.
		host.click("Subsets");
		assertTrue(host.waitFor("Pages one").indexOf("Pages two") != -1);
		host.open("ss:none");
		assertTrue(host.search("shoes").indexOf("No subsets are selected.") != -1);
		// After ss:none, the link ss:1 picks the second database, two/db, so only Swimming is
		// found. SelectSubset counts from 1, so below SelectSubset(1, ...) is one/db.
		host.open("ss:1");
		host.search("shoes");
		assertEquals("Swimming", host.titles());
		host.applet.SelectSubset(1, true);
		host.applet.SelectSubset(2, false);
		host.search("shoes");
		// walk.htm holds shoes three times and run.htm once; the expected order puts Walking
		// first.
		assertEquals("Walking|Running", host.titles());
		host.applet.SelectSubset(2, true);
		host.search("shoes");
		// Both subsets are selected again, so all three pages containing shoes come back.
		assertEquals(3, host.applet.PplPagesFound.size());
	}

	@Test
	public void indexes() throws Exception
	{
		// Polls for up to ten seconds until the Indexes button is enabled, since clicking a
		// disabled button would show nothing.
		long end = System.currentTimeMillis() + 10000;
		while (!AppletHost.find(host.applet, java.awt.Button.class, "Indexes").isEnabled() && System.currentTimeMillis() < end)
			AppletHost.pause(50);
		host.click("Indexes");
		// index1's entry shows both database descriptions and index2's shows only Pages two.
		assertTrue(host.waitFor("Select index:").matches(".*Pages one Pages two .*Pages two.*"));
		// As with subsets, the link counts from 0, so ipdb:1 is index2. SelectIndex(1) below
		// returns to index1.
		host.open("ipdb:1");
		host.waitFor("File: two/db");
		host.search("shoes");
		assertEquals("Swimming", host.titles());
		host.applet.SelectIndex(1);
		host.waitFor("File: one/db;two/db");
		host.search("shoes");
		assertEquals(3, host.applet.PplPagesFound.size());
	}

	@Test
	public void languages() throws Exception
	{
		host.click("Languages");
		// Each language appears under its local name followed by its English name in parentheses;
		// French comes first, so it is lang:0.
		assertTrue(host.waitFor("Select language:").indexOf("Fran\u00e7ais (French) English") != -1);
		host.open("lang:0");
		try
		{
			assertTrue(AppletHost.find(host.applet, java.awt.Button.class, "Chercher") != null);
			assertTrue(AppletHost.find(host.applet, java.awt.Button.class, "Aide") != null);
			// A blank query must produce the L_NO_SEARCH text from french.txt.
			assertTrue(host.search(" ").indexOf("Rien \u00e0 chercher") != -1);
		}
		finally
		{
			// Switches back to English so the later tests find the Search and Help labels.
			host.open("lang:1");
		}

		// A separate host with only two/db and the language file checks what choosing French shows
		// there: the local name, then the language code and the country list.
		AppletHost french = new AppletHost(base, "index1", "two/db", "Languages", "french.txt");
		try
		{
			french.start();
			french.waitLoaded();
			french.open("lang:0");
			french.waitFor("Fran\u00e7ais, frFR,BE");
		}
		finally
		{
			french.stop();
		}
	}

	@Test
	public void rulesWidenASearch() throws Exception
	{
		// No page contains run as a whole word, so only the stem rule can find Running; likewise
		// bike reaches Cycling only through the synonym line.
		host.search("run");
		assertEquals("stem", "Running", host.titles());
		host.search("bike");
		assertEquals("synonym", "Cycling", host.titles());
	}

	@Test
	public void escapeRecallsTheEarlierSearch() throws Exception
	{
		host.search("walk");
		host.search("swim");
		TextField box = (TextField)AppletHost.find(host.applet, TextField.class, null);
		// Escape in the box replaces swim with the query searched before it.
		host.key(box, KeyEvent.VK_ESCAPE, (char)27);
		assertEquals("walk", box.getText());
	}

	@Test
	public void pageScriptCalls() throws Exception
	{
		// SetSearch changes the box text, so it runs on the event thread like every other text
		// change here.
		AppletHost.edt(() -> { host.applet.SetSearch("fun"); return null; });
		assertEquals("fun", ((TextField)AppletHost.find(host.applet, TextField.class, null)).getText());
		String html = (String)AppletHost.edt(() -> host.applet.SearchAndGetResults("walk"));
		assertTrue(html, html.startsWith("1 page found") && html.indexOf("Walking") != -1);
		// Three pages contain shoes. With these arguments, the returned HTML must begin with the
		// run.htm#tips link and must not include Walking.
		html = (String)AppletHost.edt(() -> host.applet.SearchAndGetResults2("shoes", 2, 2, false, 5));
		assertTrue(html, html.startsWith("<B><A HREF=\"one/run.htm#tips\"") && html.indexOf("Walking") == -1);
		// The pre-search text goes in front of every query, so walk is searched as swim OR walk.
		host.applet.SetPreSearch("swim OR");
		try
		{
			host.search("walk");
			assertEquals("Swimming|Walking", host.titles());
		}
		finally
		{
			// A single space sets the pre-search back to nothing, so later searches are not
			// widened.
			host.applet.SetPreSearch(" ");
		}
	}

	@Test
	public void reorderAndCutResults() throws Exception
	{
		// Sorting by title gives Running, Swimming, Walking, and maxResults 2 cuts this to the
		// first two, with one result reported as not shown.
		AppletHost other = new AppletHost(base, "index1", "one/db;two/db", "ReorderResults", "title ascending", "maxResults", "2");
		try
		{
			other.start();
			other.waitLoaded();
			assertTrue(other.search("shoes").indexOf("1 more results not shown") != -1);
			assertEquals("Running|Swimming", other.titles());
		}
		finally
		{
			other.stop();
		}
	}

	@Test
	public void searchFromThePageUrl() throws Exception
	{
		// The q parameter in the document base URL makes the applet search shoes at load, so
		// waitLoaded returns that search.
		AppletHost other = new AppletHost(new URL(base, "page.htm?q=shoes"), "index1", "one/db;two/db",
			"ReorderResults", "wordcount descending", "DontUseAnchors", "", "Highlight", "off");
		try
		{
			other.start();
			other.waitLoaded();
			assertEquals("Walking|Running|Swimming", other.titles());
			// ppl:1 is Running, the second result; with DontUseAnchors its URL must not have the
			// #tips anchor.
			other.open("ppl:1");
			assertEquals(new URL(base, "one/run.htm") + " _self", other.shown.lastElement());
		}
		finally
		{
			other.stop();
		}
	}

	@Test
	public void freeLicenceKeepsItsPageLimit() throws Exception
	{
		File many = new File("target/sites/many");
		// Writes 62 pages, p100 to p161, all containing common, two more than the free licence's
		// display limit of 60.
		for (int i = 0; i < 62; i++)
			AppletHost.write(many, "p" + (100 + i) + ".htm", "<html><body>common page</body></html>");
		MakeIndex.main(new String[] { many.getPath(), many + "/db", "Many" });
		AppletHost other = new AppletHost(many.toURI().toURL(), "index1", "db", "Highlight", "off");
		try
		{
			other.start();
			other.waitLoaded();
			other.click("Help");
			String help = other.waitFor("Free licence");
			assertTrue(help, help.indexOf("THE DISPLAY LIMIT IS 60 FILES.") != -1);
			other.search("common");
			// ppl:61 is the 62nd result. The applet must refuse it with the page-limit message and
			// open nothing, leaving other.shown empty.
			other.open("ppl:61");
			assertTrue(other.waitFor("Cannot show page").indexOf("page limit (60) exceeded.") != -1);
			assertTrue(other.shown.isEmpty());
		}
		finally
		{
			other.stop();
		}
	}
}
