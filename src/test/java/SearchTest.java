/*
 * Writes three small pages and a stop-word list into one site, indexes them into the database db,
 * and starts one shared AppletHost on it. Each test searches through the host and checks the text
 * the results panel shows or the result titles. The pages are built for specific checks: a meta
 * description and animal field, an anchor before cat hat x hat, a capitalised Milk, a hyphenated
 * word and three CJK characters. Other tests start a second host with LoadAllDbs and compare it
 * with this one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Searches, through fisCD on a database the stand-in builds. */
public class SearchTest
{
	static File site;
	static AppletHost host;

	@BeforeClass
	public static void start() throws Exception
	{
		// a, the, on, at, in and near are the stop words. The tests on phrases and on ignored
		// common words depend on the and in being in this list.
		site = AppletHost.site("search", "a\nthe\non\nat\nin\nnear\n",
			"a-dogs.htm", "<html><head><title>Dogs</title><meta name=\"description\" content=\"All about dogs\">"
				+ "<meta name=\"animal\" content=\"canine\"></head><body><p>A dog barks at the cat. Dogs like bones.</p>"
				+ "<p><a name=\"hats\"></a>cat hat x hat</p></body></html>",
			"b-cats.htm", "<html><head><title>Cat care</title><meta name=\"animal\" content=\"feline\"></head>"
				+ "<body>A cat sat on the mat. Cats like Milk.</body></html>",
			"c-birds.htm", "<html><head><title>Birds</title></head><body>A bird sings near the milk bottle. Its well-known song: \u65e5\u672c\u8a9e.</body></html>");
		host = new AppletHost(site.toURI().toURL(), "index1", "db");
		host.start();
		host.waitLoaded();
	}

	@AfterClass
	public static void stop()
	{
		host.stop();
	}

	@Test
	public void helpShowsTheDatabase() throws Exception
	{
		host.click("Help");
		String help = host.waitFor("search pages");
		assertTrue(help, help.matches(".*Contains: 3 pages and \\d+ words\\..*"));
		assertTrue(AppletHost.find(host.applet, java.awt.Button.class, "Search").isEnabled());
	}

	@Test
	public void searchByEnterAndByButton() throws Exception
	{
		assertTrue(host.search("cat").indexOf("2 pages found") != -1);
		// Cat care has cat in its title, and Dogs has cat only in its body.
		assertEquals("title hit first", "Cat care|Dogs", host.titles());

		final java.awt.TextField box = (java.awt.TextField)AppletHost.find(host.applet, java.awt.TextField.class, null);
		AppletHost.edt(() -> { box.setText("milk"); return null; });
		host.click("Search");
		assertTrue(host.waitForSearch().indexOf("2 pages found") != -1);
		// Cat care spells Milk with a capital and Birds writes milk, so both pages match the
		// unquoted word.
		assertEquals("Cat care|Birds", host.titles());

		assertTrue(host.search("zebra").indexOf("These words were not found in any pages: zebra") != -1);
		assertTrue(host.search("  ").indexOf("Nothing to search for") != -1);
	}

	@Test
	public void queryLanguage() throws Exception
	{
		// Single quotes keep the case, so only Cat care's capitalised Milk matches.
		host.search("'Milk'");
		assertEquals("Cat care", host.titles());
		// bones matches bon* and bird matches b?rd.
		host.search("bon*");
		assertEquals("Dogs", host.titles());
		host.search("b?rd");
		assertEquals("Birds", host.titles());
		host.search("\"dog barks\"");
		assertEquals("Dogs", host.titles());
		assertTrue(host.search("\"barks dog\"").indexOf("not in this order") != -1);
		host.search("\"cat in the hat\"");
		// in and the are stop words. The phrase therefore reduces to cat followed by hat, which
		// a-dogs.htm has after its hats anchor.
		assertEquals("stop words inside a phrase", "Dogs", host.titles());
		host.search("(cat OR bird) NOT dog");
		assertEquals("Cat care|Birds", host.titles());
		host.search("(dog OR well'known)(milk)");
		// The apostrophe is punctuation and splits well'known into well known, which matches
		// well-known in Birds; Dogs has dog but no milk, so it is left out.
		assertEquals("a closing parenthesis ends an implied phrase", "Birds", host.titles());
		assertTrue(host.search("the bird").indexOf("Ignored common words: the") != -1);
		assertEquals("Birds", host.titles());
	}

	@Test
	public void charactersSplitAndFoldWords() throws Exception
	{
		host.search("BIRD");
		assertEquals("case folding", "Birds", host.titles());
		host.search("well-known");
		assertEquals("separators join an implied phrase", "Birds", host.titles());
		host.search("known-well");
		// Separators join the parts as a phrase, so reversing them finds nothing.
		assertEquals("", host.titles());
		// The page has three CJK characters. The second one alone finds Birds, while the first two
		// in reverse order match no page.
		host.search("\u672c");
		assertEquals("a CJK character is a word of its own", "Birds", host.titles());
		host.search("\u672c\u65e5");
		assertEquals("", host.titles());
	}

	@Test
	public void loadingAllDatabasesGivesTheSameResults() throws Exception
	{
		// LoadAllDbs makes this host hold the database in memory. Its panel text and titles must
		// equal those of the shared host for each query.
		AppletHost memory = new AppletHost(site.toURI().toURL(), "index1", "db", "LoadAllDbs", "yes");
		try
		{
			memory.start();
			memory.waitLoaded();
			assertTrue(memory.applet.DbsAreInMemory() && !host.applet.DbsAreInMemory());
			String[] queries = { "cat", "\"dog barks\"", "b?rd OR milk" };
			for (int i = 0; i < queries.length; i++)
			{
				assertEquals(host.search(queries[i]), memory.search(queries[i]));
				assertEquals(host.titles(), memory.titles());
			}
		}
		finally
		{
			memory.stop();
		}
	}

	@Test
	public void openingAResultHighlightsIt() throws Exception
	{
		host.search("cat OR zebra");	// a word that is not found leaves the others highlighted
		// JSObject.sent collects the scripts the applet sends to the page; clearing it first means
		// only this open's script is counted.
		netscape.javascript.JSObject.sent.removeAllElements();
		host.open("ppl:0");
		assertTrue("no highlighting script", netscape.javascript.JSObject.sent.size() == 1);
		String script = (String)netscape.javascript.JSObject.sent.elementAt(0);
		assertTrue(script, script.indexOf(new java.net.URL(site.toURI().toURL(), "b-cats.htm") + "") != -1);
		// With highlighting on, opening a result sends a script naming the page URL instead of
		// calling showDocument.
		assertTrue(host.shown.isEmpty());

		// The expected output has the word cat wrapped in <B> with a yellow background, and an
		// anchor named by highlightFirstAnchor() inserted into the HTML.
		String html = host.applet.highlight("<html><body><p>My <a href='x'>cat</a> sat.</p></body></html>", true, false);
		assertTrue(html, html.indexOf("<B>cat</B>") != -1 && html.indexOf("background: yellow") != -1);
		assertTrue(html, html.indexOf("NAME='" + host.applet.highlightFirstAnchor() + "'") != -1);
	}

	@Test
	public void fieldNarrowsASearch() throws Exception
	{
		// Only b-cats.htm has animal set to feline, so Dogs, which also contains cat, drops out.
		// ClearFields runs in finally so other searches are not narrowed.
		host.applet.SetField("animal", "feline");
		try
		{
			host.search("cat");
			assertEquals("Cat care", host.titles());
		}
		finally
		{
			host.applet.ClearFields();
		}
	}
}
