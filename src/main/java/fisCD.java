/*
 * Search applet that loads prebuilt index databases, runs queries typed into its text field or
 * passed in from page JavaScript, and renders results, help, subset, index and language pages as
 * markup in a ResultsPanel. init reads the applet parameters, resolves DocumentBase, checks the
 * key file, chooses a language and rule set, builds the controls with relayout, and starts a
 * thread that reads the databases. run picks its job by comparing the current thread with the
 * stored Thread fields. Links clicked in the results come back through DisplayPage2 as ppl:,
 * ipdb:, lang: or ss: pseudo-URLs. Searches run on their own thread and share currentDbs,
 * currentDbNo, PplPagesFound and the searching and aborting flags with the UI thread.
 */
import com.sydaren.find.BuildSearchWords;
import com.sydaren.find.Caller;
import com.sydaren.find.DbFile;
import com.sydaren.find.DoSearch;
import com.sydaren.find.MemoryDbFile;
import com.sydaren.find.Page;
import com.sydaren.find.PrioritisedPageList;
import com.sydaren.find.RuleSet;
import com.sydaren.find.SearchDb;
import com.sydaren.find.SearchField;
import com.sydaren.find.SearchItem;
import com.sydaren.find.VirtualDbFile;
import com.sydaren.lang.Language;
import com.sydaren.util.PHDStringTokenizer;
import com.sydaren.util.PHDUtils;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.net.URL;
import java.util.Date;
import java.util.Vector;

import netscape.javascript.JSObject;

/**
 * Implements Runnable so that one instance is the body of the database-reading,
 * description-reading and search threads. It also passes itself as the Caller to the find library,
 * in calls such as BasicCheck(this, ...), DoSearch(this) and DoReadIndexDb(this).
 */
public final class fisCD extends Applet
		implements
		Runnable,
		Caller{

	private static final String AppName="FindinSite-CD";
	private String Version = "6.22";
	private static final String VersionDate = "20 May 2014";
	private static final String DocURL = "http://www.vendor.example/fiscd/";
	private static final String supportEmail = "support@vendor.example";
	private static final char copyrightchar = '\u00A9';
	private static final String copyright = "Copyright "+copyrightchar+" 1998-2014 Example Vendor";
	private static String Evaluation = "Free licence";
	private static String Temp = "Temporary licence";
	private static String LookupError = "Lookup error";

	private String defaultResultsLayout = "<B><TITLE_LINK></B><FILENAME><BLOCKQUOTE><ABSTRACT></BLOCKQUOTE>";
	private String defaultPopupWindowPage = "fiscdpop.htm";

	/**
	 * Values for screenLayout. LAYOUT_VERTICAL stacks the buttons under the search field; any
	 * other value puts them to its right.
	 */
	private static int LAYOUT_NORMAL=0;
	private static int LAYOUT_VERTICAL=1;
	/**
	 * Bit flags for ReorderResults. init sets one key bit and may OR in
	 * REORDER_RESULTS_DESCENDING, so "title descending" gives 0x04|0x01 = 0x05. ReorderResults
	 * tests the key bits in this order: word count, then revision, then the text keys.
	 */
	public static int REORDER_RESULTS_OFF=0;
	public static int REORDER_RESULTS_DESCENDING=0x01;
	public static int REORDER_RESULTS_FILENAME=0x02;
	public static int REORDER_RESULTS_TITLE=0x04;
	public static int REORDER_RESULTS_ABSTRACT=0x08;
	public static int REORDER_RESULTS_REVISION=0x10;
	public static int REORDER_RESULTS_WORDCOUNT=0x20;

	/**
	 * Search text to run once the databases are loaded. It is taken from the page URL's query in
	 * init and updated by each StartSearch. Because it is static, it is shared by all instances
	 * loaded by the same class loader.
	 */
	private static String LastSearch;

	/**
	 * Starting line for the first results page. It is copied from ResultsPanel.firstLine in init
	 * and reset to 0 after its first use.
	 */
	private int ResultsPanelFirstLine;

	public URL DocumentBase;
	private String target;

	private Color BgColour = new Color(255,255,204);
	private Color FieldBgColour = Color.white;
	private Color FgColour = Color.black;
	private Color FieldFgColour = FgColour;
	private Color buttonBgColor = new Color(236,233,216);
	private Color buttonFgColor = FgColour;
	private String HelpUrl;
	private boolean HelpPresent = true;
	private String HelpText;
	private boolean DontUseAnchors;

	private Color linkColour = Color.blue;
	private Color selboxColour = Color.lightGray;
	private String resultsLayout;
	/**
	 * Taken from the ResultsLines parameter as "lines,spacing" and passed to each new
	 * ResultsPanel.
	 */
	private int linesPerResult = 3;
	private int lineSpacingPerResult;
	/**
	 * Cap on the number of results kept after sorting. 0 means no cap; it is the default and the
	 * value negative input is clamped to.
	 */
	private int maxResults;
	private String HighlightParam;
	private int screenLayout = LAYOUT_NORMAL;
	public int ReorderResults = REORDER_RESULTS_OFF;
	private boolean LoadAllDbs;
	private boolean ShowSubsets = true;
	private boolean ShowSubsetsAtStartup;
	private boolean ShowLanguages = true;
	private boolean reallyShowSubsets;
	private boolean ShowSearchTextInResults;
	private boolean ShowFullSearchTextInResults;
	private boolean AddSearchToASPResults;
	private boolean AddSearchWordsToASPResults;
    boolean FullScroll;
	private boolean getFocus=true;

	private String setFieldsFn;
	private String PopupWindowPage;
	private boolean PopupUsingURL;

	private String IEhiliteLoadMethod;
	private String fisIconName = "fiscd.gif";
	private int fisIconWidth = 32;
	private int fisIconHeight = 32;

	private String ExtraHelpUrl;
	private String ExtraHelp1;
	private boolean NoInitialHelp;

	private boolean IsJDK10 = true;
	private boolean JavaVMisIE;
	boolean BrowserIsNavigator3or4;
	private boolean BrowserIsNavigator6plusHighlight;
    boolean RunningInAppleMac;
    private boolean RunningInAppleMacIE;
    private boolean RunningInAppleMacN6plus;
    boolean ErrorReported;

    boolean ExceptionReported;
	private String ErrorMsg;
	private String BaseErrorMsg;
	private String LastNotFoundMsg;

	private fisIcon fisicon;
	private TextField Lookfor;
	private Button SearchStop;
	private Button Help;
	private Button Subsets;
	private Button Languages;
	private Button Indexes;
	private boolean IndexDbsRead;
	private Label Loading;
	private Label LoadingProgress;
	private Font LoadingFont = new Font("Dialog", Font.PLAIN, 50);
	private Color LoadingColour = Color.red;
	private boolean ShowIndexes;
	private String clientLanguage;
	private String clientCountry;
	private String TooEarlyRemakePageHTML;

	private ResultsPanel mainPanel;
	private Font mainFont = new Font("Dialog", Font.PLAIN, 12);

	/**
	 * Result list of PrioritisedPageList entries, where position n is the number in a ppl:n link.
	 * It is set to null whenever the panel shows something else, so that DisplayPage2 refuses a
	 * stale ppl: link.
	 */
	Vector PplPagesFound;
	/**
	 * Result count before the maxResults cut, so the summary line can say how many results were
	 * left out.
	 */
	private int HitCountBeforeMaxResults;
	/**
	 * Set and cleared by the search thread. The Search/Stop button and the Enter key read it to
	 * choose between starting and aborting a search.
	 */
	private boolean searching;
	/**
	 * Handshake with SearchAndGetResults2. The caller's thread is stored here; the search thread
	 * builds SearchResultsHTML, sets endSearch and interrupts the caller. The caller nulls this
	 * field on timeout, so the search thread stops appending results and skips the signal.
	 */
	private Thread endSearchThread;
	private boolean endSearch;
	private String SearchResultsHTML;
	/**
	 * Seconds SearchAndGetResults2 waits for a started search. Values of zero or below fall back
	 * to 15.
	 */
	private int sagrSearchTimeout=15;
	/**
	 * 1-based first and last results to include in SearchResultsHTML. 0 means from the start, or
	 * to the end.
	 */
	private int SearchResultsFrom;
	private int SearchResultsTo;
	private boolean SearchResultsHeader=true;

	/**
	 * Distinct past search strings, plus the index that the next ESC press recalls. An index of -1
	 * means the next ESC clears the field and wraps to the newest entry.
	 */
	private Vector LookforHistory = new Vector();
	private int LastHistoryItemNo = -1;
	private Thread SearchThread;
	boolean aborting;
	private String LookforString;
	private String PostSearchString;
	private String PreSearchString;
	private Vector SearchFields;

	/**
	 * Page limits. pl holds the limit in force, 0 meaning none, and starts at the evaluation value
	 * until hsvkkk accepts a key. psl gates the icon, extra-help and help-text parameters read in
	 * init and drops the attribution in SearchResultsHTML.
	 */
	private final int EVALUATION_LICENCE_PAGE_LIMIT = 60;
	private final int PERSONAL_LICENCE_PAGE_LIMIT = 200;
	private boolean temp;
	private String EvaluationTempNotice = Evaluation;
	private int pl=EVALUATION_LICENCE_PAGE_LIMIT;
	private boolean psl;
	/**
	 * Prefix put in front of the key file, icon and supplied language file names, resolved against
	 * the code base. It is empty when the parameter is absent.
	 */
	private String SystemFilesOffset="";

	Language currentLanguage;
	Vector languages;

	Vector rules;
	RuleSet currentRuleSet;

	private URL IndexDbBase;
	private IndexParam currentIp;
	Vector IndexParams;

	private Thread ReadIndexParamsThread;
	private boolean IndexParamsRead;
	private boolean AllDbsAvailable;
	/**
	 * Databases of the current index, in the same order as currentIp.dbs once ReadIndexDbs has
	 * dropped unreadable ones. currentDbNo is the cursor getDb() uses; it is moved by the read and
	 * search loops and by DisplayPage2.
	 */
	Vector currentDbs = new Vector();
	int currentDbNo = -1;
	int numCurrentDbs;
	/**
	 * True only once the databases are read and a startup page has been chosen.
	 * SearchAndGetResults2 waits on it.
	 */
	private boolean CurrentDbsLoaded;
	private Thread ReadDbThread;
	private boolean ReadDbShowHelp;
	private boolean ReadDbShowHelpSummary;

	private boolean DoHighlight = true;
	private boolean HighlightNoPopup;
	private boolean HighlightFrameSet;
	private int HighlightFrameSetFrameNo;
	private boolean HighlightIENavigate = true;
	private boolean HighlightNoJump;
	private boolean HighlightUsingIE4plus;
	/**
	 * JavaScript window of the page holding the applet. When it is null, every eval-based
	 * highlighting path and setFieldsFn are turned off.
	 */
	private JSObject hiliteOurWindow;
	private String hiliteOurWindowFrameName;
	private Highlight hiliteTool;
	/**
	 * Time of the last accepted DisplayPage2 call, in milliseconds.
	 */
	long LastDisplayPageTime;


	private static final String hex = "0123456789ABCDEF";

	/**
	 * JavaScript prelude that reports script errors in an alert showing the message, URL and line.
	 * It is placed in front of each fisLight command.
	 */
	private String fisLightCmdError = "function fislighterr(m,u,l) { "+
				"	alert(m+' '+u+' '+l); "+
				"	return true; }; "+
				"window.onerror = fislighterr; ";

	/**
	 * Pieces that DisplayHighlightedPage joins into
	 * window.parent.frames[n].document.fisLight.show2(link, target, nojump, searchwords, false),
	 * so that a helper in frame n shows the page.
	 */
	private String fisLightCmdFrameset1 = fisLightCmdError+
				"window.parent.frames[";
	private String fisLightCmdFrameset2 = "].document.fisLight.show2('";
	private String fisLightCmdFrameset3 = "','";
	private String fisLightCmdFrameset4 = "',";
	private String fisLightCmdFrameset4a = ",'";
	private String fisLightCmdFrameset5 = "',false); ";

	/**
	 * Popup script for the HighlightUsingIE4plus path. It opens PopupWindowPage and polls every
	 * 500 ms until the popup's body has real content, then calls the popup's fisLight.show2. If
	 * the popup cannot be opened or has no fisLight, the link is opened in _self instead.
	 */
	private String fisLightCmdIEPopup1 = fisLightCmdError+
				"function fislighthi2() { "+
				"	self.clearInterval(tid); "+
				"	w = window.open('";
	private String fisLightCmdIEPopup1a1 = "','_blank','width=400,height=200,resizable=yes,directories=no,location=no,menubar=no,scrollbars=no,status=no,toolbar=no',true); "+
				"	if( w==null) "+
				"	{ "+
				"		window.open('";
	private String fisLightCmdIEPopup1a2 =
				"			','_self'); "+
				"	} "+
				"	else "+
				"		tid = self.setInterval('fislighthi()',500); "+
				"}; "+
				"function fislighthi() { "+
				"	if( w.document.readyState!='complete') "+
				"		return; "+
				"	var html = w.document.body.innerHTML; "+
				"	if( html==null || html=='' || html=='\\r\\n<P>&nbsp;</P>' || html=='<P>&nbsp;</P>') "+
				"		return; "+
				"	self.clearInterval(tid); "+
				"	if( w.document.fisLight==null) "+
				"	{ "+
				"		w.close(); "+
				"		window.open('";
	private String fisLightCmdIEPopup1b =
				"			','_self'); "+
				"		return; "+
				"	} "+
				"	w.document.fisLight.show2('";
	private String fisLightCmdPopup2 = "','";
	private String fisLightCmdPopup3 = "',";
	private String fisLightCmdPopup3a = ",'";
	private String fisLightCmdPopup4 = "',true); }; ";
	private String fisLightCmdIEPopup5 = "var w = null; var tid = self.setInterval('fislighthi2()',1); ";

	/**
	 * Popup variant for PopupUsingURL. It passes the link, target, nojump flag and search words to
	 * PopupWindowPage in the query string instead of calling into the popup.
	 */
	private String fisLightCmdURLPopup1 = fisLightCmdError+
				"var w = window.open('";
	private String fisLightCmdURLPopup1a = "?";
	private String fisLightCmdURLPopup2 = "','_blank','width=400,height=200,resizable=yes,directories=no,location=no,menubar=no,scrollbars=no,status=no,toolbar=no',true); ";

	/**
	 * Popup variant for BrowserIsNavigator6plusHighlight. It calls show2 from a load listener once
	 * the popup's title is set.
	 */
	private String fisLightN6HiliteCmd1 = fisLightCmdError+
				"function fislighthi(evt) "+
				"{ "+
				"	if( w.document.title=='') "+
				"		return; "+
				"	w.document.fisLight.show2('";
	private String fisLightN6HiliteCmd5 = "var w = window.open('";
	private String fisLightN6HiliteCmd5a = "','_blank','width=400,height=200,resizable=yes,directories=no,location=no,menubar=no,scrollbars=no,status=no,toolbar=no',false); "+
									"if( w) "+
									"	w.addEventListener('load',fislighthi, false); ";

	/**
	 * Script that opens the link in the target window and polls every 500 ms until its body is
	 * loaded. It then replaces the body with document.fisCD.highlight(html, ...), jumps to the
	 * first highlight anchor unless nojump is set, and stops polling. Script errors are silently
	 * swallowed.
	 */
	private String IEHiliteCmd1 = "function fiscdieerr(m,u,l) { "+
				"	return true; }; "+
				"function fiscdiehi() { "+
				"	if( w.document.readyState!='complete') "+
				"		return; "+
				"	var html = w.document.body.innerHTML; "+
				"	if( html==null || html=='' || html=='\\r\\n<P>&nbsp;</P>' || html=='<P>&nbsp;</P>') "+
				"		return; "+
				"	w.document.body.innerHTML = document.fisCD.highlight(html,";
	private String IEHiliteCmd2 = ",false); "+
				"	var firstanchor = document.fisCD.highlightFirstAnchor(); ";
	private String IEHiliteCmd2a = "	if( firstanchor!='') "+
				"		w.location.hash = firstanchor; ";
	private String IEHiliteCmd2b = "	self.clearInterval(tid); ";
	private String IEHiliteCmd2c = "}; window.onerror = fiscdieerr; var w = window.open('";
	private String IEHiliteCmd3 = "','";
	private String IEHiliteCmd4 = "'); var tid = self.setInterval('fiscdiehi()',500); ";

	/**
	 * Same highlighting as IEHiliteCmd, but triggered by the opened window's load event instead of
	 * by polling.
	 */
	private String N6HiliteCmd1 = "function fiscdn6err(m,u,l) { "+
				"	return true; "+
				"}; "+
				"function fiscdn6hi(evt) "+
				"{ "+
				"	if( w.document.title=='') "+
				"		return; "+
				"	var html = w.document.body.innerHTML; "+
				"	w.document.body.innerHTML = document.fisCD.highlight(html,";
	private String N6HiliteCmd2 = ",false); "+
				"	var firstanchor = document.fisCD.highlightFirstAnchor(); ";
	private String N6HiliteCmd2a = "	if( firstanchor!='') "+
				"		w.location.hash = firstanchor; ";
	private String N6HiliteCmd2b = "}; window.onerror = fiscdn6err; var w = window.open('";
	private String N6HiliteCmd3 = "','";
	private String N6HiliteCmd4 = "'); w.addEventListener('load',fiscdn6hi, false); ";


	/**
	 * Builds the subset page: "select all" and "select none" links, plus one checkbox per
	 * database. Each checkbox's ss:i link is the index into currentIp.dbs that DisplayPage2 and
	 * getCheckboxSetting use. With one database, only the optional error text is shown.
	 * PplPagesFound is cleared because the panel no longer shows results.
	 */
	private void ShowSubsets( String ErrorMsg)
	{
		PplPagesFound = null;
		String s="";
		if( ErrorMsg!=null)
		{
			s += ErrorMsg+"<P><P>";
		}
		if( numCurrentDbs > 1)
		{
			if( currentIp.dbSetDescription != null)
			{
				s += "<B>"+currentIp.getDescription(this)+"</B><P><P>";
			}
			s += Lang(Language.L_SELECT_SUBSETS)+"<BLOCKQUOTE>";
			s += "<A HREF=ss:all>"+Lang(Language.L_SUBSET_SELECTALL)+"</A>"+
				Lang(Language.L_SUBSET_DIVIDE)+"<A HREF=ss:none>"+Lang(Language.L_SUBSET_SELECTNONE)+"</A>"+
				"<P>";

			for( int i = 0; i < numCurrentDbs; i++)
			{
				AppletSearchDb db = (AppletSearchDb)getDb(i);
				s += "<CHECKBOX HREF=ss:"+i+">"+"<HANGING 4><TABIN 4>"+db.Description+"<P>";
			}
		}
		mainPanel.RemakePage(s);
	}


	/**
	 * Reads each comma-separated rule file relative to IndexDbBase; a file that fails is logged
	 * and skipped. rules is always a new Vector afterwards, even for a null list, so
	 * FindBestRuleSet can size it.
	 */
	void loadRuleSets( String urls)
	{
		rules = new Vector();
		if( urls==null) return;
		PHDStringTokenizer st = new PHDStringTokenizer( urls, ",", true);
		if( st == null) return;

		while( st.hasMoreTokens())
		{
			String url = st.nextToken();
			try
			{
				RuleSet rs = new RuleSet();
				rs.ReadRules( new URL( IndexDbBase, url), url);
				rules.addElement( rs);
			}
			catch( Exception e)
			{
				System.err.println( "Could not read rule set: "+url);
			}
		}
	}


	/**
	 * Loads languages from a comma list whose entries have the form file;lang;country, for example
	 * "fr.txt;fr;CA". Codes given in the entry replace those read from the file, and a missing
	 * country becomes "". Files are resolved against dbBase, and any failure is logged with the
	 * file name.
	 */
	private void LoadLanguageList( String files, Vector onlyLanguages, URL dbBase)
	{
		if( files==null)
			return;
		PHDStringTokenizer st = new PHDStringTokenizer( files, ",", true);
		if( st == null)
			return;

		while( st.hasMoreTokens())
		{
			String file = st.nextToken();
			PHDStringTokenizer st2 = new PHDStringTokenizer( file, ";", true);
			if( st2 == null)
				return;
			if( !st2.hasMoreTokens())
				return;
			String file2 = st2.nextToken();
			String lang = null;
			String country = null;
			if( st2.hasMoreTokens())
			{
				lang = st2.nextToken();
				if( st2.hasMoreTokens())
					country = st2.nextToken();
			}

			Language l = null;
			try
			{
				URL u = new URL( dbBase, file2);
				if( u != null)
				{
					InputStream is = u.openStream();
					if( is != null)
					{
						l = new Language( is);
						if( l != null)
						{
							if( lang != null)
							{
								l.languageCode = lang;
								l.countryCode = country==null? "" : country;
							}
							AddLangIfOKandNotAlreadyPresent( l, onlyLanguages);
						}
					}
				}
			}
			catch( Exception e)
			{
			}
			if( l==null)
				System.err.println( "Could not load language: "+file2);
		}
	}


/**
 *	Returns true if onlyLanguages is null, or if onlyLanguages contains the given Language
 */
	private boolean LocaleOK( Language l, Vector onlyLanguages)
	{
		if( onlyLanguages == null)
			return true;
		// The match is exact on the lowercased locale; loadLanguages has already lowercased the
		// allowed list.
		String loc = l.getLocale().toLowerCase();
		int n = onlyLanguages.size();
		for( int i=0; i<n; i++)
		{
			String s = (String)onlyLanguages.elementAt(i);
			if( loc.equals( s))
				return true;
		}
		return false;
	}


/**
 *	Returns the current rule set.
 */
	public RuleSet getRuleSet()
	{
		return currentRuleSet;
	}


	/**
	 * Picks the rule set for a locale in this order: exact language and country; with no client
	 * country, the first of that language with an empty country; the first of that language; the
	 * first rule set. It returns null only when no rule sets loaded. Example: for lc "de" and cc
	 * "AT", with de/DE then de/AT loaded, it returns de/AT; with only de/DE loaded, it returns
	 * de/DE.
	 */
	RuleSet FindBestRuleSet( String lc, String cc)
	{
		RuleSet best = null;
		boolean countryChecked = cc.length() <= 0? false : true;
		int n = rules.size();
		if( n==0)
			return null;

		for( int i=0; i<n; i++)
		{
			RuleSet rs = (RuleSet)rules.elementAt(i);
			if( rs.languageCode==null || !lc.equals(rs.languageCode))
				continue;
			if( countryChecked && cc.equals( rs.countryCode))
				return rs;
			if( !countryChecked  && rs.countryCode.length()==0)
				return rs;
			if( best == null)
				best = rs;
		}
		if( best == null)
			best = (RuleSet)rules.elementAt( 0);
		return best;
	}


/**
 *	Searches for the given criteria
 */
	public void Search( String s)
	{
		try
		{
			if( Lookfor == null)
				return;
			if( s!=null)
				Lookfor.setText( s);
			// No waiting thread is passed, so the results go only to the panel.
			StartSearch( null);
		}
		catch( Throwable e)
		{
			System.err.println( e.toString());
		}
	}


/**
 *	Called when user selects HTML page to browse.
 *	@param	url	URL to display, e.g. "ppl:anchor_no", where anchor_no
 *		is index into Vector of <TT>PrioritisedPageList</TT>s.
 */
	public void DisplayPage( String url)
	{
		DisplayPage2( url, null);
	}


	private boolean DisplayHighlightedPage( URL url, String linkName, String target)
	{
		Vector sw = getSearchWords();
		// The return value tells the caller whether it should still open the page itself; true
		// means no script opened it.
		if( hiliteOurWindow==null || sw==null) return true;

		// Only HTML and ASP pages are highlighted. The fragment and query are dropped before the
		// extension is tested, so "/docs/page.html#top" is tested as "/docs/page.html".
		String urlFile = url.getFile().toLowerCase();
		int n = urlFile.indexOf( '#');
		if( n != -1)
			urlFile = urlFile.substring( 0, n);
		n = urlFile.indexOf( '?');
		if( n != -1)
			urlFile = urlFile.substring( 0, n);

		if( !urlFile.endsWith( ".htm")
				&& !urlFile.endsWith( ".html")
				&& !urlFile.endsWith( ".asp"))
			return true;

		// newWindow is true when the page would load into the applet's own window or frame. In
		// that case a popup helper is used unless HighlightNoPopup is set, and HighlightFrameSet
		// switches a same-frame target to the frameset path.
		boolean thisFrame = target.equals( hiliteOurWindowFrameName);
		boolean newWindow = target.equals( "_self") || thisFrame;

		// If a new window, apply HighlightNoPopup parameter
		if( newWindow && HighlightNoPopup) return true;

		// For a new frame, use the frameset method
		if( HighlightFrameSet && thisFrame)
			newWindow = false;

		// A lone NOT item with no words leaves nothing to highlight.
		if( sw.size()==1 )
		{
			SearchItem si = (SearchItem) sw.elementAt(0);
			if( si.operation==SearchItem.OPERATION_NOT && si.words.size()==0)
				return true;
		}

		if( newWindow )
		{
			try
			{
				String s = SearchItem.SearchItemsToString( sw);
				// Popup choices are tried in order: the URL-passing popup, then the script-polling
				// popup, then the load-listener popup. Any other browser opens the page normally.
				if( PopupUsingURL && HighlightUsingIE4plus)
				{
					String urlStuff =
						"url="+MakeSafeForURLQuery( linkName)+
						"&target="+MakeSafeForURLQuery( target)+
						"&nojump="+(HighlightNoJump?"true":"false")+
						"&sw="+MakeSafeForURLQuery( s);
					s = fisLightCmdURLPopup1+PopupWindowPage+fisLightCmdURLPopup1a+urlStuff+fisLightCmdURLPopup2;
					hiliteOurWindow.eval( s);
				}
				else if( HighlightUsingIE4plus)
				{
					s = fisLightCmdIEPopup1+PopupWindowPage+fisLightCmdIEPopup1a1+linkName+ fisLightCmdIEPopup1a2+
						linkName+ fisLightCmdIEPopup1b+
						linkName+ fisLightCmdPopup2+target+ fisLightCmdPopup3+HighlightNoJump+ fisLightCmdPopup3a+s+
						fisLightCmdPopup4+ fisLightCmdIEPopup5;
					hiliteOurWindow.eval( s);
				}
				else if( BrowserIsNavigator6plusHighlight)
				{
					s = fisLightN6HiliteCmd1+linkName+fisLightCmdPopup2+target+ fisLightCmdPopup3+HighlightNoJump+ fisLightCmdPopup3a+s+
						fisLightCmdPopup4+ fisLightN6HiliteCmd5+PopupWindowPage+ fisLightN6HiliteCmd5a;
					System.err.println( "fisLightJScmd: "+s);
					hiliteOurWindow.eval( s);
				}
				else
					return true;
			}
			catch (Throwable e)
			{
				hiliteOurWindow.eval( "alert('Could not show page using fisLight')");
			}
		}
		else if( HighlightFrameSet)
		{
			if( !HighlightUsingIE4plus)
				return true;
			try
			{
				String s = SearchItem.SearchItemsToString( sw);
				s = fisLightCmdFrameset1+HighlightFrameSetFrameNo+ fisLightCmdFrameset2+
					linkName+ fisLightCmdFrameset3+
					target+ fisLightCmdFrameset4+HighlightNoJump+ fisLightCmdFrameset4a+
					s+ fisLightCmdFrameset5;
				hiliteOurWindow.eval( s);
			}
			catch( Exception e)
			{
				hiliteOurWindow.eval( "alert('Could not show page using fisLight')");
			}
		}
		else
		{
			// Other targets are opened by the injected script itself, which then rewrites the
			// page. The fragment is cut off because the script jumps to the first highlight anchor
			// instead.
			String jsCmd;
			if( HighlightUsingIE4plus)
			{
				String urlBase = linkName;
				int i = linkName.lastIndexOf( '#');
				if( i != -1)
					urlBase = linkName.substring( 0, i);

				jsCmd = IEHiliteCmd1+HighlightIENavigate+ IEHiliteCmd2;
				if( !HighlightNoJump)
					jsCmd += IEHiliteCmd2a;
				jsCmd += IEHiliteCmd2b;
				// If the IEhiliteLoadMethod parameter names a page method, the script calls it in
				// the opened window after highlighting, when that method exists.
				if( IEhiliteLoadMethod != null)
					jsCmd += " if( w."+IEhiliteLoadMethod+"!==null) { w."+IEhiliteLoadMethod+"(); } ";
				jsCmd += IEHiliteCmd2c+urlBase+IEHiliteCmd3+target+IEHiliteCmd4;
				hiliteOurWindow.eval( jsCmd);
			}
			else if( BrowserIsNavigator6plusHighlight)
			{
				try
				{
					String urlBase = linkName;
					n = linkName.lastIndexOf( '#');
					if( n != -1)
						urlBase = linkName.substring( 0, n);

					jsCmd = N6HiliteCmd1+"true"+N6HiliteCmd2;
					if( !HighlightNoJump)
						jsCmd += N6HiliteCmd2a;
					jsCmd += N6HiliteCmd2b+urlBase+N6HiliteCmd3+target+N6HiliteCmd4;
					hiliteOurWindow.eval( jsCmd);
				}
				catch( Exception e)
				{
					System.err.println( "BrowserIsNavigator6Highlight exception "+e.getMessage());
					return true;
				}
			}
			else
				return true;
		}
		// Reached only after a script has opened the page, so the caller must not open it again.
		return false;
	}


/**
 *	Callback routine called by database search routine.
 */
	public int ReportResult( String fileName)
	{
		return 0;
	}


/**
 *	Gets basic applet information (name, version, and copyright).
 */
	public final String getAppletInfo()
	{
		// The parts are separated with line feeds.
		char LF = 10;
		return AppName+LF
			+copyright+LF
			+"Version "+Version+", "+VersionDate+LF
			+"A. Developer, developer@vendor.example\n";
	}


	/**
	 * Lists every available index as an ipdb:i link. i is the position in IndexParams counting
	 * unavailable indexes too, so DisplayPage2 and StatusForLink index the same Vector. Database
	 * descriptions are listed under an index only when it has several databases and listDbDescrs
	 * is set.
	 */
	private void ShowIndexes()
	{
		PplPagesFound = null;
		String s = "<B>"+Lang(Language.L_SELECT_INDEX)+"</B><BLOCKQUOTE>";
		int x = IndexParams.size();
		for( int i=0; i<x; i++)
		{
			IndexParam ip = (IndexParam)IndexParams.elementAt(i);
			if( ip.Available)
			{
				int y = ip.dbs.size();
				String desc = ip.getDescription( this);
				s += "<A HREF='ipdb:"+i+"'>"+desc+"</A>";
				if( y <= 1 || !ip.listDbDescrs)
					s += "<P><P>";
				else
				{
					s += "<BLOCKQUOTE>";
					for( int j=0; j<y; j++)
					{
						IndexParamDb ipd = (IndexParamDb)ip.dbs.elementAt(j);
						s += ipd.Description;
						if( j < y-1)
							s += "<P>";
					}
					s += "</BLOCKQUOTE><P>";
				}
			}
		}
		s += "</BLOCKQUOTE>";
		mainPanel.RemakePage(s);
	}


	public void showStatus( String status)
	{
		try
		{
			// Repeated identical text is not resent; currentStatus starts as a value that will not
			// match the first real status. A null status throws, and the exception is swallowed.
			if( status.equals( currentStatus))
				return;

			currentStatus = status;
			super.showStatus( status);
		}
		catch( Throwable e)
		{
		}
	}


	private String ShowStopWords( String s, boolean isHTML)
	{
		// Appends the stop words collected by ReportStopWord to the prefix s; with isHTML they are
		// wrapped in parentheses. Example: words "the" and "of" with isHTML give s + "(" + the
		// L_STOP_WORDS text + "<B>the of </B>)". Returns "" when no stop words were reported.
		if( AllStopWords == null)
			return "";
		String ss = s;
		if( isHTML)
			ss += "(";
		ss += Lang(Language.L_STOP_WORDS)+"<B>";
		int n = AllStopWords.size();
		for( int i=0; i<n; i++)
		{
			String sw = (String)AllStopWords.elementAt(i);
			ss += sw+" ";
		}
		ss += "</B>";
		if( isHTML)
			ss += ")";
		return ss;
	}


	public void ClearFields()
	{
		SearchFields = null;
	}


	/**
	 * Rebuilds the whole control area from scratch, because the button labels come from the
	 * current language and the set of buttons comes from ShowSubsets, ShowIndexes, ShowLanguages
	 * and HelpPresent. Called from init and after each database read or language change.
	 */
	private void relayout()
	{
		removeAll();
		SearchStop = null;
		Subsets = null;
		Indexes = null;
		Languages = null;
		Help = null;
		mainPanel = null;

		Panel p = new Panel();
		p.setLayout( new FlowLayout());

		SearchStop = new Button( Lang(Language.L_SEARCH));
		SearchStop.setForeground( buttonFgColor);
		SearchStop.setBackground( buttonBgColor);
		SearchStop.setFont( mainFont);
		p.add( SearchStop);
		// Search stays disabled until the databases are read.
		SearchStop.enable( AllDbsAvailable);

		// A Subsets button only makes sense with more than one database. action() checks this
		// flag, not ShowSubsets.
		reallyShowSubsets = ShowSubsets && numCurrentDbs>1;

		if( reallyShowSubsets)
		{
			Subsets = new Button( Lang(Language.L_SUBSETS));
			Subsets.setForeground( buttonFgColor);
			Subsets.setBackground( buttonBgColor);
			Subsets.setFont( mainFont);
			p.add( Subsets);
		}

		if( ShowIndexes)
		{
			Indexes = new Button( Lang(Language.L_INDEXES));
			Indexes.setForeground( buttonFgColor);
			Indexes.setBackground( buttonBgColor);
			Indexes.setFont( mainFont);
			Indexes.enable( IndexParamsRead);
			p.add( Indexes);
		}

		if( ShowLanguages)
		{
			Languages = new Button( Lang(Language.L_LANGUAGES));
			Languages.setForeground( buttonFgColor);
			Languages.setBackground( buttonBgColor);
			Languages.setFont( mainFont);
			p.add( Languages);
		}

		if( HelpPresent)
		{
			Help = new Button( Lang(Language.L_HELP));
			Help.setForeground( buttonFgColor);
			Help.setBackground( buttonBgColor);
			Help.setFont( mainFont);
			p.add( Help);
		}

		Panel p2 = new Panel();
		p2.setLayout( new BorderLayout());
		Image fisiconImage = null;
		try
		{
			URL u = getCodeBase();
			if( u == null)
				u = DocumentBase;
			fisiconImage = getImage( u, SystemFilesOffset+fisIconName);
		}
		catch( Exception e)
		{
			System.err.println( "FindinSite-CD: Could not load image "+fisIconName);
			fisiconImage = null;
		}
		fisicon = new fisIcon( fisiconImage, fisIconWidth, fisIconHeight);
		p2.add( "West", fisicon);


		Lookfor = new TextField( 30);
		try
		{
			Lookfor.setForeground( FieldFgColour);
			Lookfor.setBackground( FieldBgColour);
		}
		catch( Throwable e)
		{
		}

		Lookfor.setFont( mainFont);
		p2.add( "Center", Lookfor);

		if( screenLayout == LAYOUT_VERTICAL)
		{
			Panel p3 = new Panel();
			p3.setLayout( new BorderLayout());
			p3.add("North", p2);
			p3.add("South", p);
			add("North", p3);
		}
		else
		{
			p2.add("East", p);
			add("North", p2);
		}


		// Until the databases are read, the centre shows a large loading label and the bottom
		// shows a progress label that showStatusWithPercent updates. The results panel is created
		// but not added.
		if( !IndexDbsRead)
		{
			Lookfor.setText( Lang(Language.L_LOADING));
			Lookfor.setEnabled( false);
			Loading = new Label( Lang(Language.L_LOADING));
			Loading.setFont( LoadingFont);
			Loading.setForeground( LoadingColour);
			add("Center", Loading);

			LoadingProgress = new Label( "below");
			LoadingProgress.setFont( mainFont);
			add("South", LoadingProgress);
		}
		else
		{
			Loading = null;
			LoadingProgress = null;
		}

		mainPanel = new ResultsPanel( this, mainFont, linkColour, selboxColour, resultsLayout, linesPerResult, lineSpacingPerResult);
		mainPanel.setForeground( FgColour);
		mainPanel.setBackground( BgColour);

		if( IndexDbsRead)
			add("Center", mainPanel);

		// Lays out every nested container, because a single layout() call does not recurse.
		layoutAllContainers( this);

		// An error reported before the panel existed is replayed now and then forgotten.
		if( TooEarlyRemakePageHTML != null)
		{
			mainPanel.RemakePage( TooEarlyRemakePageHTML);
			TooEarlyRemakePageHTML = null;
		}
	}


	String currentStatus = "xxyyz";

/**
 *	Check whether Aborting searching databases.
 */
	public boolean isAborting()
	{
		return aborting;
	}


	public String Lang( byte code)
	{
		// Returns placeholder text instead of failing when no language has been chosen yet.
		if( currentLanguage == null)
			return "currentLanguage null";
		return currentLanguage.Lang( code);
	}


	private String AsLink( String s, int anchor, String linkUrl, String target, boolean unavail)
	{
		// Pages beyond the licence limit are shown as plain text. With highlighting on, the
		// onClick handler calls DisplayPage2 on the applet named fisCD. That call always returns
		// false, so the browser's own navigation to the href is cancelled and the applet opens the
		// page.
		if( unavail)
			return s;
		String l = "<A HREF=\""+linkUrl+"\"";
		if( target != null)
			l += " TARGET=\""+target+"\"";
		if( DoHighlight)
			l += " onClick=\"return document.fisCD.DisplayPage2('ppl:"+anchor+"','"+linkUrl+"')\"";
		l += ">"+s+"</A>";
		return l;
	}


	private boolean PreprocessSearchText()
	{
		// Clears old results and errors first. Pre- and post-search text wrap the user's text: pre
		// "site", text "cat dog" and post "NOT x" give "site ( cat dog ) NOT x". Empty text is
		// accepted only when field searches are set; otherwise L_NO_SEARCH is reported and false
		// is returned.
		clearResults();
		LookforString = null;
		if( Lookfor != null)
			LookforString = Lookfor.getText();
		if( LookforString==null)
			LookforString = "";

		if( PreSearchString!=null || PostSearchString!=null )
		{
			String s = "";
			if( PreSearchString!=null )
				s = PreSearchString+" ";
			if( LookforString.length()>0)
				s += "( "+LookforString+" ) ";
			if( PostSearchString!=null )
				s += PostSearchString;
			LookforString = s;
		}
		LookforString = LookforString.trim();
		if( LookforString.length()==0 && (SearchFields==null || SearchFields.size()==0))
		{
			ReportError( Language.L_NO_SEARCH);
			return false;
		}
		return true;
	}


/**
 *	Sets a field for field-specific search.
 */
	public boolean SetField( String fieldName, String searchString)
	{
		// Field names are stored lowercased, so lookup ignores case. A null, empty or blank
		// searchString removes that field; otherwise the first entry with the same name is
		// updated, or a new entry is added. Returns false only for a null name. Example:
		// SetField("Author", "  ") removes "author".
		if( fieldName == null)
			return false;
		String lcn = fieldName.toLowerCase();
		if( searchString != null)
		{
			searchString = searchString.trim();
			if( searchString.length()==0)
				searchString = null;
		}
		if( SearchFields == null)
		{
			SearchFields = new Vector();
		}
		if( SearchFields == null)
			return false;
		SearchField sf = null;
		int n = SearchFields.size();
		for( int i=0; i<n; i++)
		{
			SearchField tsf = (SearchField)SearchFields.elementAt(i);
			if( tsf.lcname.equals( lcn))
			{
				sf = tsf;
				if( searchString==null)
					SearchFields.removeElementAt(i);
				else
					sf.setSearch( searchString);
				break;
			}
		}
		if( sf==null && searchString != null)
		{
			sf = new SearchField( lcn, searchString);
			SearchFields.addElement( sf);
		}
		return true;
	}


	private Vector SearchOneDb( char[] search, int searchLen)
	{
		// Searches the database at currentDbNo, which SearchAllDbs sets. Returns the page list, or
		// null when a check fails, no words are built, an error is reported or some words are
		// missing. In the last case AllWordsNotFound is narrowed instead.
		AppletSearchDb db = (AppletSearchDb)getDb();

		BuildSearchWords bsw = new BuildSearchWords();
		if( bsw == null)
		{
			ReportError( NO_MEMORY);
			return null;
		}

		if( !bsw.BasicCheck( this, search, searchLen, SearchFields))
			return null;

		bsw.buildSearchWords( this, search, searchLen, currentLanguage, SearchFields);
		// buildSearchWords reports problems through ReportError, so the flag is checked rather
		// than a return value.
		if( ErrorReported)
			return null;

		if( db.searchWords == null)
		{
			ReportError( "buildSearchWords returned null searchWords");
			return null;
		}

		if( db.searchWords.size() == 0)
		{
			ReportError( Lang(Language.L_WORDS_NOT_FOUND)+" <B>"+new String( search)+"</B><P>");
			return null;
		}

		DoSearch doSearch = new DoSearch();
		if( doSearch == null)
		{
			ReportError( NO_MEMORY);
			return null;
		}
		// A null from SearchResultsPossible means the search can run. A database searched
		// successfully leaves AllWordsNotFound as an empty Vector, so later databases cannot add
		// words back to it.
		Vector notFound = doSearch.SearchResultsPossible( this);
		if( notFound==null)
		{
			AllWordsNotFound = new Vector();
			return doSearch.DoSearch( this);
		}

		// Keeps only the words missing from every database tried so far. Example: if the first
		// database lacks [x, y] and the second lacks [y], the list becomes [y].
		if( AllWordsNotFound != null)
		{
			int n1 = AllWordsNotFound.size();
			int n2 = notFound.size();
			for( int i=0; i<n1; i++)
			{
				String word = (String)AllWordsNotFound.elementAt(i);
				boolean found = false;
				for( int j=0; j<n2; j++)
				{
					if( ((String)notFound.elementAt(j)).equals( word))
					{
						found = true;
						break;
					}
				}
				if( !found)
				{
					// Stepping i and n1 back keeps the scan on the element that slid into this
					// slot.
					AllWordsNotFound.removeElementAt(i);
					i--;
					n1--;
				}
			}
		}
		else
		{
			AllWordsNotFound = notFound;
		}
		return null;
	}


/**
 *	Check whether we're loading all databases.
 */
	public boolean DbsAreInMemory()
	{
		return LoadAllDbs;
	}


/**
 *	Shows help information
 *	@param showEnterTextMsg	true = show only the summary information
 */
	private void ShowHelp(boolean showEnterTextMsg, boolean IsFirstHelp)
	{
		// Full help with a help URL opens that page in a new window, except for the startup help.
		// Otherwise a template of %NAME% tokens, or the HelpText read in init, is filled in by
		// ReplaceText. showEnterTextMsg true drops the usage and licence parts and keeps only the
		// index, language, locale and Java details.
		if( !showEnterTextMsg && HelpPresent && HelpUrl!=null && !IsFirstHelp)
		{
			DisplayPageInBrowser( HelpUrl, "_blank", false);
			return;
		}

		PplPagesFound = null;
		String s = new String();
		SearchDb db = null;
		// db is used below only behind AllDbsAvailable, where currentDbs holds at least one
		// database.
		if( AllDbsAvailable)
			db = (AppletSearchDb)currentDbs.elementAt(0);
		if( showEnterTextMsg || HelpText==null)
		{
			if( !showEnterTextMsg)
			{
				if( AllDbsAvailable)
				{
					s += "<HANGING 1><B>%ENTER_TEXT%<P>";
					s += "<HANGING 1>%SEL_PAGE%</B><P>";
					s += "<P>";

					String hang = "<HANGING 1>";
					// The normal layout indents the tips by one extra tab.
					if( screenLayout == LAYOUT_NORMAL)
						hang = "<TABIN 1><HANGING 2>";
					s += hang+"%HELP_TOP%<P>";
					if( db.databaseHasDifferentCases)
						s += hang+"%HELP_MATCH%<P>";
					if( db.databaseHasPositions)
						s += hang+"%HELP_ADJACENT%<P>";
					s += hang+"%HELP_WILD%<P>";
					s += hang+"%LOGICAL_OPERATORS%";
					s += "<P>";
				}
				else
				{
					s += "%HELP_UNREADABLE%<P>";
				}
				String thisPageHang = "<HANGING 1>";
				if( ExtraHelp1 != null)
				{
					s += "<P>"+thisPageHang;
					if( ExtraHelpUrl != null)
						s += "<A HREF='"+ExtraHelpUrl+"'>";
					s += ExtraHelp1;
					if( ExtraHelpUrl != null)
						s += "</A>";
					s += "<P>";

				}

				s += "<P>";
				s += thisPageHang+"<B>"+AppName+"</B> version %VERSION%, %VERSIONDATE%<P>";
				s += thisPageHang+"%COPYRIGHT%<P>";
				s += thisPageHang+"%DOC_URL%&nbsp; Email: %SUPPORT_EMAIL%<P>";
				// Licence lines: "Licensed" when pl is 0 or the personal limit and the key is not
				// temporary; the notice text, which a full key empties; and a warning when the
				// index holds more pages than pl allows.
				if( (pl==0 || pl==PERSONAL_LICENCE_PAGE_LIMIT) && !temp)
					s += "Licensed<P>";
				if( EvaluationTempNotice.length() != 0)
					s += EvaluationTempNotice+"<P>";
				if( pl!=0 && currentIp.TotalPageCount > pl)
					s += thisPageHang+"TOO MANY PAGES FOR THIS LICENCE.  THE DISPLAY LIMIT IS "+pl+" FILES.<P>";

				s += "<P>";
			}

			s += "%DATABASE_INFO%";
			s += "%LANGUAGE_INFO%";
			s += "<I>%L_USER_LOCALE%</I><HANGING 8><TABIN 8>%USER_LOCALE%";
			if( currentRuleSet != null)
			{
				s += "<P>";
				s += "<I>%L_RULESET%</I><HANGING 8><TABIN 8>%RULESET%";
			}
			s += "<P>";
			s += "<I>Java:</I><HANGING 8><TABIN 8>%JAVA_VERSION%";
		}
		else
			s = HelpText;

		s = ReplaceText( s, "%VERSION%", Version);
		s = ReplaceText( s, "%VERSIONDATE%", VersionDate);
		s = ReplaceText( s, "%ENTER_TEXT%", Lang(Language.L_ENTER_TEXT));
		s = ReplaceText( s, "%SEL_PAGE%", Lang(Language.L_HELP_SEL_PAGE));
		s = ReplaceText( s, "%HELP_TOP%", Lang(Language.L_HELP_TOP));
		s = ReplaceText( s, "%HELP_MATCH%", Lang(Language.L_HELP_MATCH));
		s = ReplaceText( s, "%HELP_ADJACENT%", Lang(Language.L_HELP_ADJACENT));
		s = ReplaceText( s, "%HELP_WILD%", Lang(Language.L_HELP_WILD));
		s = ReplaceText( s, "%LOGICAL_OPERATORS%", Lang(Language.L_HELP_LOGICAL_OPERATORS1)
			+Lang(Language.L_AND)
			+", "+Lang(Language.L_OR)
			+", "+Lang(Language.L_NOT)
			+Lang(Language.L_HELP_LOGICAL_OPERATORS2));
		s = ReplaceText( s, "%HELP_UNREADABLE%", Lang(Language.L_HELP_UNREADABLE));
		s = ReplaceText( s, "%COPYRIGHT%", copyright);
		s = ReplaceText( s, "%DOC_URL%", "<A HREF='"+DocURL+"'>"+DocURL+"</A>");
		s = ReplaceText( s, "%SUPPORT_EMAIL%", "<A HREF='mailto:"+supportEmail+"'>"+supportEmail+"</A>");
		String dbInfo = "";
		if( AllDbsAvailable)
		{
			dbInfo += "<B>"+Lang(Language.L_INDEX)+"</B><BLOCKQUOTE>";
			String indexName = currentIp.getDescription( this);
			if( indexName == null)
				indexName = db.Description;
			dbInfo += "<I>"+Lang(Language.L_DESCRIPTION)+"</I><HANGING 8><TABIN 8>"+indexName;
			dbInfo += "<P>";
			dbInfo += "<I>"+Lang(Language.L_CONTAINS)+"</I><HANGING 8><TABIN 8>"+currentIp.TotalPageCount+Lang(Language.L_PAGES_AND) +currentIp.TotalWordCount+Lang(Language.L_WORDS)+"<P>";
			if( currentDbs.size()==1)
			{
				dbInfo += "<I>"+Lang(Language.L_CREATED)+"</I><HANGING 8><TABIN 8>"+db.CreationDate+"<P>";
				// The site line lists BaseUrl0 first, then each BaseUrls entry, separated by
				// commas.
				boolean urlPresent = db.BaseUrl0 == null? false : true;
				if( urlPresent || db.BaseUrlCount>0)
				{
					dbInfo += "<I>"+Lang(Language.L_SITE)+"</I><HANGING 8><TABIN 8>";
					if( urlPresent)
						dbInfo += db.BaseUrl0;
					for( int i=0; i<db.BaseUrlCount; i++)
					{
						if( urlPresent)
							dbInfo += ", ";
						dbInfo += db.BaseUrls[i];
						urlPresent = true;
					}
					dbInfo += "<P>";
				}
			}
			dbInfo += "<I>"+Lang(Language.L_FILE)+"</I><HANGING 8><TABIN 8>"+currentIp.dbspec+"<P>";
			dbInfo += "</BLOCKQUOTE>";
		}
		s = ReplaceText( s, "%DATABASE_INFO%", dbInfo);
		String languageInfo = "";
		if( currentLanguage.languageName != null)
		{
			languageInfo += "<B>"+Lang(Language.L_LANGUAGE)+"</B><BLOCKQUOTE>";
			languageInfo += "<I>"+Lang(Language.L_LANGUAGE)+"</I><HANGING 8><TABIN 8>"+currentLanguage.languageName;
			languageInfo += ", "+currentLanguage.getAllLocales();
			if( currentLanguage.languageNameInEnglish != null && !currentLanguage.languageName.equals(currentLanguage.languageNameInEnglish))
				languageInfo += " ("+currentLanguage.languageNameInEnglish+")";
			languageInfo += "<P>";
		}
		s = ReplaceText( s, "%LANGUAGE_INFO%", languageInfo);
		s = ReplaceText( s, "%L_USER_LOCALE%", Lang(Language.L_USER_LOCALE));
		s = ReplaceText( s, "%USER_LOCALE%", clientLanguage+" "+clientCountry);
		s = ReplaceText( s, "%L_RULESET%", Lang(Language.L_RULESET));
		// ReplaceText turns a null replacement into "", so the token disappears when no rule set
		// is active.
		s = ReplaceText( s, "%RULESET%", currentRuleSet==null? null : currentRuleSet.info());
		s = ReplaceText( s, "%JAVA_VERSION%", System.getProperty("java.version"));

		mainPanel.RemakePage(s);
		if( AllDbsAvailable && getFocus)
			Lookfor.requestFocus();
	}


/**
 *	Creates a DbFile for this database.
 */
	public DbFile MakeDbFile()
			throws
			java.io.IOException{
		// Databases are read fully into memory when LoadAllDbs is set; init sets it by default for
		// http index bases.
		if( LoadAllDbs)
			return new MemoryDbFile( this);
		return new DiskDbFile();
	}


/**
 *	Gets full URL of a page
 */
	public String FullUrl( int dbno, Page page, int anchorno)
	{
		SearchDb db = getDb(dbno);
		if( db == null)
			return "FullUrl duff dbno";
		String url = page.Name;
		if( !SearchDb.isAbsoluteURL( url))
		{
			if( page.BaseUrlNo != 0)
			{
				int n = page.BaseUrlNo & 0xFF;
				url = db.BaseUrls[n-1]+url;
			}
			if( !SearchDb.isAbsoluteURL( url))
			{
				if( db.BaseUrl0 != null)
					url = db.BaseUrl0 + url;
			}
		}
		if( !DontUseAnchors && anchorno != 0)
		{
			anchorno += (page.AnchorBaseNo-1);
			url += "#"+db.AnchorName( anchorno);
		}
		return url;
	}


	private void OverwriteLanguageStringsFromParameter( Language l)
	{
		// Reads the parameters Lang_<language><country>_1, _2 and so on until the first missing
		// number, for example Lang_frCA_1. Each value is "name,text": the trimmed part before the
		// first comma names the string, and the rest is unescaped by ConvertFromPropertyFormat.
		// Rejected values and values without a comma are logged.
		String propPrefix = "Lang_"+l.languageCode+l.countryCode+"_";
		for( int i=1;; i++)
		{
			String str = getParameter( propPrefix+i);
			if( str==null)
				return;
			boolean ok = false;
			int n = str.indexOf( ',');
			if( n!=-1)
				ok = l.ChangeString( str.substring( 0, n).trim(), ConvertFromPropertyFormat(str.substring(n+1)));
			if( !ok)
				System.err.println( "Language string change invalid: "+str);
		}
	}


/**
 *	Stores the text to search AFTER the main search string.
 */
	public void SetPostSearch( String str)
	{
		// A null argument throws on trim and the exception is swallowed. Blank text also becomes
		// null, so PreprocessSearchText skips it.
		try
		{
			PostSearchString = str;
			if( PostSearchString.trim().length()==0)
				PostSearchString = null;
		}
		catch( Throwable e)
		{
			System.err.println( e.toString());
		}
	}


	private void AbortSearch()
	{
		// Runs on the UI thread. It sets aborting for the search code to see and checks every
		// DELAY_TIME (250 ms). After MaxDelayUnits checks (40, i.e. 10 s) it stops the thread
		// outright on each further pass, under the same lock SearchThread uses to clear
		// SearchThread.
		int anyInterrupts = 0;
		while( searching && SearchThread != null && SearchThread.isAlive())
		{
			aborting = true;
			try
			{
				Thread.currentThread().sleep( DELAY_TIME);
			}
			catch( InterruptedException ie)
			{
			}
			if( ++anyInterrupts >= MaxDelayUnits)
			{
				synchronized( fisCD.this)
				{
					if( SearchThread != null)
						SearchThread.stop();
				}
			}
		}
		SearchThread = null;
		aborting = false;
		searching = false;
	}


	private void JDK10ClearTopByte( char[] str, int strlen)
	{
		for( int i=0; i<strlen; i++)
		{
			int c = str[i];
			if( (c&0xff00) != 0)
			{
				c &= 255;
				str[i] = (char)c;
			}
		}
	}


	Language FindBestLanguage()
	{
		// Preference order: a language whose countryCodes include the client country; with no
		// client country, one of the client language with an empty country; the first of the
		// client language; the plain "en" language; the first loaded. Returns null only when none
		// loaded. Example: client fr/CH picks a fr language whose countryCodes hold FR and CH.
		Language best = null;
		Language en = null;
		boolean countryChecked = clientCountry.length() <= 0? false : true;

		int n = languages.size();
		for( int i=0; i<n; i++)
		{
			Language l = (Language)languages.elementAt(i);
			if( l.languageCode.equals("en") && l.countryCode.length()==0)
				en = l;
			if( !clientLanguage.equals( l.languageCode))
				continue;
			if( countryChecked)
			{
				int m = l.countryCodes.size();
				for( int j=0; j<m; j++)
				{
					String s = (String)l.countryCodes.elementAt(j);
					if( clientCountry.equals( s))
						return l;
				}
			}
			if( !countryChecked && l.countryCode.length()==0)
				return l;
			if( best == null)
				best = l;
		}
		if( best == null)
		{
			best = en;
			if( best==null && n>0)
				best = (Language)languages.elementAt( 0);
		}
		return best;
	}


	private boolean ReadIndexDbs( IndexParam ip)
	{
		// Reads every database of ip and drops unreadable ones from ip.dbs, so its indexes stay
		// aligned with currentDbs. Each database records the number of pages before it as
		// BasePageCount: sizes 40 and 30 give offsets 0 and 40 and a TotalPageCount of 70.
		// currentDbNo is the loop index, so it names the database being read while ReadIndexDb
		// runs; it is reset to 0 afterwards.
		numCurrentDbs = ip.dbs.size();
		currentDbs.removeAllElements();
		ip.TotalPageCount = 0;
		ip.TotalWordCount = 0;
		for( currentDbNo=0; currentDbNo < numCurrentDbs; currentDbNo++)
		{
			AppletSearchDb db = ReadIndexDb( (IndexParamDb)ip.dbs.elementAt(currentDbNo));
			if( db == null)
			{
				ip.dbs.removeElementAt( currentDbNo);
				numCurrentDbs--;
				currentDbNo--;
			}
			else
			{
				db.BasePageCount = ip.TotalPageCount;
				currentDbs.addElement( db);
				ip.TotalPageCount += db.PageCount;
				ip.TotalWordCount += db.lcWordCount;
			}
		}
		currentDbNo=0;
		if( numCurrentDbs <= 0)
			return false;
		return true;
	}


/**
 *	Called when user takes some action whilst using the applet.
 */
	public boolean action( Event evt, Object what)
	{
		// The Search button doubles as Stop while a search runs.
		if( evt.target == SearchStop)
		{
			if( searching)
				AbortSearch();
			else
				StartSearch( null);
		}
		else if( HelpPresent && evt.target == Help)
			ShowHelp( false, false);
		else if( reallyShowSubsets && evt.target == Subsets)
			ShowSubsets( null);
		else if( ShowIndexes && evt.target == Indexes)
			ShowIndexes();
		else if( ShowLanguages && evt.target == Languages)
			ShowLanguages();
		return super.action( evt, what);
	}


/**
 *	Highlights the search words in the given HTML; called from page JavaScript.
 */
	public String highlight( String html, boolean allUserText, boolean updateCurrentAnchorName)
	{
		// Without search words, the HTML is returned unchanged.
		Vector searchWords = getSearchWords();
		if( searchWords == null)
			return html;
		return hiliteTool.DoHighlight( html, searchWords, allUserText, updateCurrentAnchorName);
	}


	private void ReadIndexParamDescription( IndexParam ip)
	{
		// Reads only the description from the start of each database's .his file: a format byte of
		// 0 or 1, a 21- or 34-byte header that is skipped, then the string. dbURLs and
		// dbDescriptions cache the results, so a database shared by several indexes is read once.
		// Any failure marks the whole index unavailable.
		InputStream is = null;
		try
		{
			int n = ip.dbs.size();
			for( int i=0; i<n; i++)
			{
				IndexParamDb ipdb = (IndexParamDb)ip.dbs.elementAt(i);
				String hisFileName = ipdb.URLNoExt+".his";
				boolean found = false;

				int x = dbURLs.size();
				for( int j=0; j<x; j++)
				{
					if( ((String)dbURLs.elementAt(j)).equals( hisFileName))
					{
						ipdb.Description = (String)dbDescriptions.elementAt(j);
						found = true;
						break;
					}
				}
				if( found)
					continue;

				URL dbUrl = new URL( IndexDbBase, hisFileName);
				is = dbUrl.openStream();
				int dbformat = is.read();
				if( dbformat<0 || dbformat>1)	throw new Exception();	// Bad database format
				byte[] header = new byte[34];
				is.read( header, 0, dbformat==0? 21 : 34);
				ipdb.Description = VirtualDbFile.ReadString( is, false);
				is.close();

				dbURLs.addElement( hisFileName);
				dbDescriptions.addElement( ipdb.Description);
			}
		}
		catch( Exception e)
		{
			try { if( is != null) is.close(); } catch( IOException e2) { }
			ip.Available = false;
			return;
		}
	}


	private boolean StartSearch( Thread wakeUpThread)
	{
		// setFieldsFn, when given, is a page function called before each search after the fields
		// are cleared. It must return true, or the search is refused.
		if( setFieldsFn != null && hiliteOurWindow != null)
		{
			ClearFields();
			boolean ok = false;
			try
			{
				Object result = hiliteOurWindow.call( setFieldsFn, null);
				if( result != null && result.toString().equals( "true"))
					ok = true;
			}
			catch( Throwable e)
			{
				System.err.println( e.toString());
			}
			if( !ok)
			{
				ReportError( "Error calling setFieldFn <B>"+setFieldsFn+" </B>");
				return false;
			}
		}
		if( !PreprocessSearchText())
			return false;
		// The thread waiting for results, or null for an interactive search. SearchThread reports
		// back to it.
		endSearchThread = wakeUpThread;
		endSearch = false;
		SearchResultsHTML = null;
		SearchThread = new Thread(this);
		SearchThread.start();
		// Remembered so ReadIndexDbsAndRelayout can rerun this search after the databases are
		// reloaded.
		LastSearch = LookforString;
		return true;
	}


/**
 *	Sets the text in the search field.
 */
	public void SetSearch( String s)
	{
		try
		{
			if( Lookfor == null)
				return;
			Lookfor.setText( s);
		}
		catch( Throwable e)
		{
			System.err.println( e.toString());
		}
	}


/**
 *	Stores the text to search BEFORE the main search string.
 */
	public void SetPreSearch( String str)
	{
		try
		{
			PreSearchString = str;
			if( PreSearchString.trim().length()==0)
				PreSearchString = null;
		}
		catch( Throwable e)
		{
			System.err.println( e.toString());
		}
	}


/**
 *	Stores the search words for the current database.
 */
	public void setSearchWords( Vector searchWords)
	{
		AppletSearchDb db = (AppletSearchDb) getDb();
		db.searchWords = searchWords;
	}


	public void run()
	{
		// The same run() serves three threads, told apart by comparing the current thread with
		// fields set before start(). Any other thread, including the caller on
		// SearchAndGetResults2's synchronous path, runs a search.
		if( Thread.currentThread() == ReadDbThread)
		{
			ReadIndexDbsAndRelayout(false);
			ReadDbThread = null;
		}
		else if( Thread.currentThread() == ReadIndexParamsThread)
		{
			try
			{
				// Description reading waits 1.5 s, then fills in the index descriptions and
				// enables the Indexes button.
				Thread.currentThread().sleep( 1500);
				ReadIndexParamDescriptions();
			}
			catch( InterruptedException ie)
			{
			}
			ReadIndexParamsThread = null;
		}
		else
			SearchThread();
	}


	public Vector getSearchWords()
	{
		// Returns the words of the database at currentDbNo; DisplayPage2 sets currentDbNo to the
		// clicked result's database before highlighting.
		AppletSearchDb db = (AppletSearchDb) getDb();
		return db.searchWords;
	}


	public void ReportNotFound( String word)
	{
		LastNotFoundMsg = word;
	}


	public void SetTotalFactors( int f)
	{
		// Starts a progress run. PercentDone moves from 1 toward 99 as AddFactor adds completed
		// factors against this total.
		PercentTotalFactors = f;
		PercentCompletedFactor = 0;
		PercentDone = 1;
		showStatusWithPercent( PercentDone);
	}


/**
 *	Initialises the applet
 */
	public void init(){
		System.err.println( "FindinSite-CD "+Version+", "+VersionDate+".   "+copyright);
		DocumentBase = getDocumentBase();
		// When the browser gives no document base, it is derived in turn from the class loader
		// text, the location of fisCD.class inside fiscd.jar, window.location.href, and finally
		// the DocumentBase parameter. The applet stops with an error if all of these fail.
		if( DocumentBase == null)
		{
			String ClassLoaderString = getClass().getClassLoader().toString();
			// Takes the text between ", " and "]" in the class loader's description, kept only if
			// it starts with file:.
			String s = StringFromToCheck( ClassLoaderString, ", ", "]", "file:");
			if( s != null)
			{
				try
				{
					DocumentBase = new URL( s);
				}
				catch( Throwable e)
				{
				}
			}
			if( DocumentBase==null)
			{
				String CLstring = getClass().getClassLoader().getResource( "fisCD.class" ).toString();
				// Example: "jar:file:/C:/cd/fiscd.jar!/fisCD.class" gives "file:/C:/cd/".
				s = StringFromToCheck( CLstring, "jar:", "fiscd.jar", "file:");
				if( s != null)
				{
					try
					{
						DocumentBase = new URL( s);
					}
					catch( Throwable e)
					{
					}
				}
				if( DocumentBase==null)
				{
					try
					{
						JSObject w = JSObject.getWindow( this);
						if( w != null)
						{
							Object value = w.eval( "window.location.href");
							if( value != null)
								DocumentBase = new URL( value.toString());
						}
					}
					catch( Throwable e)
					{
					}
					if( DocumentBase==null)
					{
						String documentBaseParam = getParameter("DocumentBase");
						if( documentBaseParam==null)
						{
							System.err.println( "getDocumentBase() null and DocumentBase parameter not set.");
							ReportError( "Sorry, the search tool cannot run.  DocumentBase not set");
							return;
						}
						String s2 = documentBaseParam.replace( '\\', '/');
						while( true)
						{
							int n = s2.indexOf( "//");
							if( n==-1)	break;
							s2 = s2.substring( 0, n) + s2.substring( n+1);
						}
						try
						{
							DocumentBase = new URL( s2);
						}
						catch( Throwable e)
						{
						}
						if( DocumentBase==null)
						{
							System.err.println( "Cannot set DocumentBase: "+s2);
							ReportError( "Sorry, the search tool cannot run. DocumentBase invalid: "+s2);
							return;
						}
					}
				}
			}
		}

		ResultsPanelFirstLine = ResultsPanel.firstLine;
		SystemFilesOffset = getParameter("SystemFilesOffset");
		if( SystemFilesOffset==null)
			SystemFilesOffset = "";
		// The key check runs before the parameters it gates are read, because it sets pl, psl and
		// the notice text.
		hsvkk();

		BaseErrorMsg = PHDUtils.getCStringParameter( this, "msg", null);
		target = getParameter("target");
		if( target==null)
			target = "_self";
		BgColour = PHDUtils.getBgColour( this, BgColour);
		FgColour = PHDUtils.getFgColour( this, FgColour);
		buttonFgColor = PHDUtils.parseColour( PHDUtils.getNoSpacesParameter( this, "buttonfgcolor"), FgColour);
		buttonBgColor = PHDUtils.parseColour( PHDUtils.getNoSpacesParameter( this, "buttonbgcolor"), buttonBgColor);
		FieldFgColour = PHDUtils.parseColour( PHDUtils.getNoSpacesParameter( this, "fieldfgcolor"), FgColour);
		FieldBgColour = PHDUtils.parseColour( PHDUtils.getNoSpacesParameter( this, "fieldbgcolor"), FieldBgColour);
		linkColour = PHDUtils.parseColour( PHDUtils.getNoSpacesParameter( this, "linkColor"), linkColour);
		selboxColour = PHDUtils.parseColour( PHDUtils.getNoSpacesParameter( this, "selboxColor"), selboxColour);
		String defaultLocale = getParameter("defaultlocale");
		if( psl)
		{
			// fisicon is "name,width,height". Width and height default to 32, and a non-positive
			// or unparseable size leaves the built-in icon.
			String fisiconParam = getParameter("fisicon");
			if( fisiconParam != null)
			{
				try
				{
					PHDStringTokenizer st = new PHDStringTokenizer( fisiconParam, ",", true);
					String name = st.nextToken();
					int w = 32;
					int h = 32;
					if( st.hasMoreTokens())
					{
						w = Integer.parseInt(st.nextToken());
						if( st.hasMoreTokens())
							h = Integer.parseInt(st.nextToken());
					}
					if( w>0 && h>0) 		// Just ignore invalid sizes
					{
						fisIconName = name;
						fisIconWidth = w;
						fisIconHeight = h;
					}
				}
				catch( Exception e)
				{
				}
			}
			ExtraHelp1 = getParameter( "extrahelp1");
			if( ExtraHelp1 != null)
			{
				// extrahelp1 is "url,text". Without a comma the whole value is the text and no
				// link is made.
				int n = ExtraHelp1.indexOf( ',');
				if( n != -1)
				{
					ExtraHelpUrl = ExtraHelp1.substring( 0, n).trim();
					ExtraHelp1 = ExtraHelp1.substring( n+1).trim();
					if( ExtraHelp1.length()==0)
						ExtraHelp1 = null;
				}
			}
			if( getParameter("noinitialhelp") != null)
				NoInitialHelp = true;
		}
		if( getParameter("DontUseAnchors") != null)
			DontUseAnchors = true;
		// ReorderResults is "key [ascending|descending]". An unknown key leaves sorting off, and
		// the direction word is then ignored.
		String ReorderResultsParam = getParameter("ReorderResults");
		if( ReorderResultsParam!=null)
		{
			String lcParam = ReorderResultsParam.toLowerCase();
			PHDStringTokenizer st = new PHDStringTokenizer( lcParam, " ", true);
			if( st.hasMoreTokens())
			{
				String s = st.nextToken();
				if( s.equals("filename"))
					ReorderResults = REORDER_RESULTS_FILENAME;
				else if( s.equals("title"))
					ReorderResults = REORDER_RESULTS_TITLE;
				else if( s.equals("abstract"))
					ReorderResults = REORDER_RESULTS_ABSTRACT;
				else if( s.equals("revision") || s.equals("priority"))
					ReorderResults = REORDER_RESULTS_REVISION;
				else if( s.equals("wordcount"))
					ReorderResults = REORDER_RESULTS_WORDCOUNT;
				if( ReorderResults!= REORDER_RESULTS_OFF && st.hasMoreTokens())
				{
					s = st.nextToken();
					// Ascending is the default, so this branch only clears the descending bit.
					if( s.equals( "ascending"))
						ReorderResults &= ~REORDER_RESULTS_DESCENDING;
					else if( s.equals( "descending"))
						ReorderResults |= REORDER_RESULTS_DESCENDING;
				}
			}
		}
		String layoutParam = getParameter("layout");
		if( layoutParam != null && layoutParam.equals("vertical"))
			screenLayout = LAYOUT_VERTICAL;

		mainFont = PHDUtils.getFontParameter( this, "font", mainFont);
		if( mainFont == null)
			mainFont = getFont();
		LoadingFont = PHDUtils.getFontParameter( this, "loadingfont", LoadingFont);
		LoadingColour = PHDUtils.parseColour( PHDUtils.getNoSpacesParameter( this, "loadingcolor"), LoadingColour);
		resultsLayout = getParameter("ResultsLayout");
		if( resultsLayout == null)
			resultsLayout = defaultResultsLayout;
		String resultsLinesParam = getParameter("ResultsLines");
		if( resultsLinesParam != null)
		{
			try
			{
				// ResultsLines is "lines" or "lines,spacing", for example "4,2". On a bad number,
				// any field parsed before it keeps its new value.
				int n = resultsLinesParam.indexOf( ',');
				String linesToken = resultsLinesParam;
				if( n != -1)
				{
					linesToken = linesToken.substring( 0, n);
					resultsLinesParam = resultsLinesParam.substring( n+1);
				}
				linesPerResult = Integer.parseInt( linesToken);
				if( n != -1)
					lineSpacingPerResult = Integer.parseInt( resultsLinesParam);
			}
			catch( NumberFormatException nfe)
			{
			}
		}
		String indexDbBaseParam = getParameter("IndexDbBase");
		if( indexDbBaseParam != null)
		{
			// IndexDbBase may be CodeBase, DocBase or an absolute URL. When it is unset or
			// invalid, the document base is used.
			if( indexDbBaseParam.equalsIgnoreCase( "CodeBase"))
				IndexDbBase = getCodeBase();
			else if( indexDbBaseParam.equalsIgnoreCase( "DocBase"))
				IndexDbBase = DocumentBase;
			else
			{
				try
				{
					IndexDbBase = new URL( indexDbBaseParam);
				}
				catch( Throwable e)
				{
					System.err.println( "Cannot set IndexDbBase: "+e.toString());
				}
			}
		}
		if( IndexDbBase == null)
			IndexDbBase = DocumentBase;
		HelpUrl = getParameter("help");
		// help=off removes the Help button; any other value is the URL ShowHelp opens.
		if( HelpUrl != null && HelpUrl.toLowerCase().equals( "off"))
			HelpPresent = false;
		if( psl)
		{
			String helpText = getParameter("helptext");
			if( helpText != null)
			{
				try
				{
					URL u = new URL( IndexDbBase, helpText);
					HelpText = "";
					InputStream in = u.openStream();
					DataInputStream di = new DataInputStream(in);
					String line;
					// Line breaks are dropped, so the help text must carry its own markup.
					while( (line = di.readLine()) != null)
						HelpText += line;
					di.close();
				}
				catch( Exception e)
				{
					System.err.println( "Could not read help text: "+helpText);
					HelpText = null;
				}
			}
		}
		// In-memory loading is the default only when indexes come over http; LoadAllDbs=yes or no
		// overrides it.
		LoadAllDbs = IndexDbBase.getProtocol().toLowerCase().equals( "http");
		String loadAllDbsParam = getParameter("LoadAllDbs");
		if( loadAllDbsParam != null)
		{
			String s = loadAllDbsParam.trim().toLowerCase();
			if( s.equals( "yes"))
				LoadAllDbs = true;
			else if( s.equals( "no"))
				LoadAllDbs = false;
		}
		String showSubsetsParam = getParameter("ShowSubsets");
		if( showSubsetsParam != null)
		{
			String s = showSubsetsParam.trim().toLowerCase();
			if( s.equals( "no"))
				ShowSubsets = false;
			else if( s.equals( "startup"))
				ShowSubsetsAtStartup = true;
		}
		String showLanguagesParam = getParameter("ShowLanguages");
		if( showLanguagesParam != null)
		{
			String s = showLanguagesParam.trim().toLowerCase();
			if( s.equals( "no"))
				ShowLanguages = false;
		}
		String fullScrollParam = getParameter("FullScroll");
		if( fullScrollParam != null)
		{
			String s = fullScrollParam.trim().toLowerCase();
			if( s.equals( "yes"))
				FullScroll = true;
		}
		if( getParameter( "ShowSearchTextInResults") != null)
		{
			ShowSearchTextInResults = true;
		}
		if( getParameter( "ShowFullSearchTextInResults") != null)
		{
			ShowFullSearchTextInResults = true;
		}
		if( getParameter( "AddSearchToASPResults") != null)
		{
			AddSearchToASPResults = true;
		}
		if( getParameter( "AddSearchWordsToASPResults") != null)
		{
			AddSearchWordsToASPResults = true;
		}
		String sagrSearchTimeoutParam = getParameter("sagrSearchTimeout");
		if( sagrSearchTimeoutParam != null)
		{
			try
			{
				sagrSearchTimeout = Integer.parseInt( sagrSearchTimeoutParam);
			}
			catch( NumberFormatException nfe)
			{
			}
		}
		if( sagrSearchTimeout <= 0)
			sagrSearchTimeout = 15;

		String getFocusParam = getParameter("getFocus");
		if( getFocusParam != null)
		{
			String lcParam = getFocusParam.toLowerCase();
			if( lcParam.equals( "false") || lcParam.equals( "off"))
				getFocus = false;
		}
		setFieldsFn = getParameter("setFieldsFn");
		PopupWindowPage = getParameter("PopupWindow");
		if( PopupWindowPage==null)
			PopupWindowPage = defaultPopupWindowPage;
		if( getParameter( "PopupUsingURL") != null)
		{
			PopupUsingURL = true;
		}

		String maxResultsParam = getParameter("maxResults");
		if( maxResultsParam != null)
		{
			try
			{
				maxResults = Integer.parseInt( maxResultsParam);
			}
			catch( NumberFormatException nfe)
			{
			}
		}
		if( maxResults < 0)
			maxResults = 0;
		IEhiliteLoadMethod = getParameter("IEhiliteLoadMethod");
		HighlightParam = getParameter("Highlight");
		DoHighlight = true;
		HighlightIENavigate = true;
		HighlightNoJump = false;
		if( HighlightParam != null)
		{
			HighlightParam = HighlightParam.toLowerCase();
			// Highlight is a space-separated list such as "frameset,2 nojump". A negative frame
			// number becomes 0, and an unparseable one keeps the previous value.
			PHDStringTokenizer st = new PHDStringTokenizer( HighlightParam, " ", true);
			while( st.hasMoreTokens())
			{
				String s = st.nextToken();
				if( s.equals("on"))
					DoHighlight = true;
				else if( s.equals("off"))
					DoHighlight = false;
				else if( s.equals("nonav"))
					HighlightIENavigate = false;
				else if( s.equals("nojump"))
					HighlightNoJump = true;
				else if( s.startsWith("frameset"))
				{
					HighlightFrameSet = true;
					int comma = s.indexOf( ',');
					if( comma != -1)
					{
						try
						{
							HighlightFrameSetFrameNo = Integer.parseInt( s.substring( comma+1));
							if( HighlightFrameSetFrameNo < 0)
								HighlightFrameSetFrameNo = 0;
						}
						catch( NumberFormatException nfe)
						{
						}
					}
				}
				else if( s.equals("nopopup"))
					HighlightNoPopup = true;
				else
					System.err.println( "FindinSite-CD: Unrecognised value for highlight parameter: "+s);
			}
		}
		String HighlightStartParam = getParameter("HighlightStart");
		String HighlightStopParam = getParameter("HighlightStop");
		String HighlightNavBackParam = getParameter("HighlightNavBack");
		String HighlightNavNextParam = getParameter("HighlightNavNext");
		String HighlightAnchorNameParam = getParameter("HighlightAnchorName");
		if( DoHighlight)
		{
			// The navigator's appName and the integer before the first dot of appVersion ("5.0
			// (...)" gives 5) choose between three outcomes: HighlightUsingIE4plus, highlighting
			// turned off, or BrowserIsNavigator6plusHighlight. If the page's JavaScript cannot be
			// reached, highlighting is turned off.
			HighlightUsingIE4plus = false;
			try
			{
				hiliteOurWindow = JSObject.getWindow(this);
				JSObject jsobj;
				jsobj = (JSObject)(hiliteOurWindow.getMember("navigator"));
				String appName = (String)(jsobj.getMember("appName"));
				String appVersion = (String)(jsobj.getMember("appVersion"));
				jsobj = (JSObject)(hiliteOurWindow.getMember("window"));
				hiliteOurWindowFrameName = (String)(jsobj.getMember("name"));
				try
				{
					String av4int = appVersion;
					int ndot = av4int.indexOf( '.');
					if( ndot != -1)
						av4int = appVersion.substring( 0, ndot);
					int major = Integer.parseInt( av4int);
					if( appName.equals("Microsoft Internet Explorer") && major >= 4)
						HighlightUsingIE4plus = true;
					else if( appName.equals("Netscape") && major <= 4)
					{
						DoHighlight = false;
						hiliteOurWindow = null;
					}
					else if( appName.equals("Netscape"))
						BrowserIsNavigator6plusHighlight = true;
				}
				catch( Throwable e)
				{
				}
			}
			catch( Throwable e)
			{
				DoHighlight = false;
				hiliteOurWindow = null;
			}
		}
		if( DoHighlight)
			hiliteTool = new Highlight( HighlightStartParam,
										HighlightStopParam,
										HighlightNavBackParam,
										HighlightNavNextParam,
										HighlightAnchorNameParam);

		// setFieldsFn needs the window even when highlighting is off.
		if( setFieldsFn!=null && hiliteOurWindow==null)
		{
			try
			{
				hiliteOurWindow = JSObject.getWindow(this);
			}
			catch( Throwable e)
			{
				hiliteOurWindow = null;
			}
		}
		try
		{
			// A query in the page URL supplies the startup search: the value of its first
			// parameter, with '+' read as a space and %XX decoded. Example: "?q=red+car%21&x=1"
			// gives "red car!".
			URL windowURL = new URL( DocumentBase, "");
			String WindowURLstring = windowURL.toString();
			int n = WindowURLstring.lastIndexOf( '?');
			if( n != -1)
			{
				LastSearch = WindowURLstring.substring( n+1);
				n = LastSearch.indexOf( '=');
				if( n != -1)
				{
					LastSearch = LastSearch.substring( n+1);
					n = LastSearch.indexOf( '&');
					if( n != -1)
						LastSearch = LastSearch.substring( 0, n);
					StringBuffer sb = new StringBuffer();
					for( int i=0; i<LastSearch.length(); i++)
					{
						char c = LastSearch.charAt( i);
						if( c == '+')
							c = ' ';
						if( c == '%')
						{
							c = (char)Integer.parseInt( LastSearch.substring( i+1, i+3), 16);
							i += 2;
						}
						sb.append( c);
					}
					LastSearch = new String( sb);
				}
			}
		}
		catch( Exception e)
		{
		}
		// A defaultlocale such as "frCA" splits into "fr" and "CA". It is replaced by the JVM's
		// locale whenever the fisjdk11 class can be loaded, which is attempted on any runtime
		// whose version does not start with "1.0".
		clientLanguage = "en";
		clientCountry = "";
		if( defaultLocale != null)
		{
			clientLanguage = defaultLocale.substring( 0, 2).toLowerCase();
			clientCountry = defaultLocale.substring( 2).toUpperCase();
		}
		try
		{
			if( !(System.getProperty("java.version").substring(0,3).equals( "1.0")))
			{
				fisjdk10 fjdk11 = (fisjdk10)Class.forName( "fisjdk11").newInstance();
				clientLanguage = fjdk11.getLanguage();
				clientCountry = fjdk11.getCountry();
				IsJDK10 = false;
			}
		}
		catch( Throwable e)
		{
		}
		try
		{
            String javaVendor = System.getProperty("java.vendor");
            if( javaVendor != null)
            {
				BrowserIsNavigator3or4 = javaVendor.startsWith("Netscape");
				JavaVMisIE = javaVendor.startsWith("Microsoft");
			}
            String osName = System.getProperty("os.name");
            if( osName != null && osName.startsWith("Mac OS"))
            {
				// When os.name starts with "Mac OS", highlighting is always off and the results
				// layout is passed through MacN6N7ParameterFix.
				RunningInAppleMac = true;
				DoHighlight = false;
				if( BrowserIsNavigator3or4)
				{
					if( resultsLayout != null)
						resultsLayout = resultsLayout.replace( '\007', ' ');
					if( HighlightStartParam != null)
						HighlightStartParam = HighlightStartParam.replace( '\007', ' ');
					if( HighlightStopParam != null)
						HighlightStopParam = HighlightStopParam.replace( '\007', ' ');
				}
				else
				{
					try
					{
						JSObject w = JSObject.getWindow(this);
						JSObject jsobj = (JSObject)(w.getMember("navigator"));
						RunningInAppleMacN6plus = ((String)(jsobj.getMember("appName"))).equals("Netscape");
					}
					catch( Throwable e)
					{
					}
					RunningInAppleMacIE = !RunningInAppleMacN6plus;
				}

				resultsLayout = MacN6N7ParameterFix( resultsLayout);
				MacN6N7ParameterFix( HighlightStartParam);
				MacN6N7ParameterFix( HighlightStopParam);
			}
		}
		catch( Throwable e)
		{
		}


		// Without an index1 parameter the applet stops here. ShowIndexes is on only when
		// IndexParams holds more than one index.
		currentIp = IndexParam.LoadIndexParameters( this, clientLanguage, clientCountry);
		if( currentIp == null)
		{
			ReportError( "No 'index1' parameter");
			return;
		}
		ShowIndexes = IndexParams.size()>1;


		languages = new Vector();
		String useLanguages = getParameter("UseLanguages");
		loadLanguages( getParameter("Languages"), Language.suppliedLanguageFileList, useLanguages);
		currentLanguage = FindBestLanguage();
		if( currentLanguage == null)
		{
			ReportError( "No languages available");
			return;
		}
		// A Languages button is pointless with only one language.
		if( languages.size()<=1)
			ShowLanguages = false;


		loadRuleSets( getParameter("rules"));
		currentRuleSet = FindBestRuleSet( clientLanguage, clientCountry);


		setLayout( new BorderLayout());
		setForeground( FgColour);
		setBackground( BgColour);
		relayout();

		// Startup read with no forced help, so ReadIndexDbsAndRelayout chooses between the subset
		// page, a search from the URL and the initial help.
		ReadDbShowHelp = false;
		ReadDbShowHelpSummary = false;
		ReadDbThread = new Thread( this);
		ReadDbThread.start();
		if( ShowIndexes)
		{
			ReadIndexParamsThread = new Thread( this);
			ReadIndexParamsThread.start();
		}
	}


/**
 *	Reports on an error.
 */
	public int ReportError( String msg)
	{
		// Messages accumulate until clearResults resets ErrorReported: the first is prefixed by
		// the msg parameter's text, and later ones are appended. Before the panel exists, the text
		// goes to stderr and paint(). Either way, TooEarlyRemakePageHTML keeps it for relayout to
		// replay. Always returns 0.
		PplPagesFound = null;
		if( mainPanel != null)
		{
			if( ErrorReported)
				ErrorMsg += "<P>"+msg;
			else if( BaseErrorMsg != null)
				ErrorMsg = BaseErrorMsg+"<P>"+msg;
			else
				ErrorMsg = msg;
			TooEarlyRemakePageHTML = ErrorMsg;
			mainPanel.RemakePage( ErrorMsg);
			ErrorReported = true;
		}
		else
		{
			TooEarlyRemakePageHTML = msg;
			System.err.println( msg);
			ErrorMsg = msg;
			repaint();
		}
		return 0;
	}


	public int ReportError( byte code)
	{
		return ReportError( Lang( code));
	}


	private boolean hsvkk()
	{
		// Reads the key file from the code base. Any failure is logged and returns false, leaving
		// the free-licence defaults of pl and the notice text.
		DataInputStream istr = null;
		try
		{
			URL u = getCodeBase();
			if( u == null)
				u = DocumentBase;
			u = new URL( u, SystemFilesOffset+"fiskey.hik");
			istr = new DataInputStream( u.openStream());
			boolean r = hsvkkk( istr);
			istr.close();
			return r;
		}
		catch( Exception e)
		{
			System.err.println( "vkk "+e.toString());
		}
		return false;
	}


	public void ReportException( Exception ex)
	{
		// Only flags the exception; SearchAllDbs reports LookupError when such a search finds
		// nothing.
		ex.printStackTrace();
		ExceptionReported = true;
	}


	private void clearResults()
	{
		// Also resets the error state, so the next ReportError starts a new message instead of
		// appending.
		PplPagesFound = null;
		HitCountBeforeMaxResults = 0;
		mainPanel.RemakePage( "");
		if( getFocus)
			Lookfor.requestFocus();
		ErrorReported = false;
		ErrorMsg = null;
		ExceptionReported = false;
		LastNotFoundMsg = null;
	}


	private void ReorderResults( Vector pages)
	{
		// Shell sort on 1-based positions with gaps 1, 4, 13, ... (3h+1): for 10 results the gap
		// grows to 13, then the passes run with 4 and 1. Keys are word count, revision number as
		// an unsigned byte, or lowercased file name, title or abstract. n compares the earlier
		// element with the current one, so ascending stops shifting once the earlier key is not
		// greater, and descending once it is not smaller.
		boolean reorderWords, reorderByFilename, reorderByTitle, reorderByAbstract, reorderByRevision, descending;

		reorderWords = (ReorderResults & REORDER_RESULTS_WORDCOUNT) == 0?	false : true;
		reorderByFilename = (ReorderResults & REORDER_RESULTS_FILENAME) == 0?	false : true;
		reorderByTitle = (ReorderResults & REORDER_RESULTS_TITLE) == 0?	false : true;
		reorderByAbstract = (ReorderResults & REORDER_RESULTS_ABSTRACT) == 0?	false : true;
		reorderByRevision = (ReorderResults & REORDER_RESULTS_REVISION) == 0?	false : true;
		descending = (ReorderResults & REORDER_RESULTS_DESCENDING) == 0?	false : true;

		int size = pages.size();

		int i, j, increment;
		PrioritisedPageList pplK;
		PrioritisedPageList pplKplusIncrement;

		String filename = "";
		int wordcount = 0;
		int revision = 0;

		String filename2 = "";
		int wordcount2;
		int revision2;

		// Shell sort
		increment = 1;
		do
		{
			increment = 3*increment+1;
		}
		while( increment<=size);
		do
		{
			Page page;
			SearchDb db;
			increment /= 3;
			for( i=increment+1; i<=size; i++)
			{
				pplK = (PrioritisedPageList)pages.elementAt(i-1);
				db = getDb( pplK.dbno);
				page = db.pages[pplK.pageno];
				if( reorderWords)
				{
					wordcount = pplK.wordcount;
				}
				else if( reorderByRevision)
				{
					revision = page.RevisionNo&0xff;
				}
				else
				{
					if( reorderByFilename)
						filename = page.Name;
					else if( reorderByTitle)
						filename = page.Title;
					else if( reorderByAbstract)
						filename = page.Abstract;
					filename = filename.toLowerCase();
				}
				j = i;

				do
				{
					pplKplusIncrement = (PrioritisedPageList)pages.elementAt(j-increment-1);
					db = getDb( pplKplusIncrement.dbno);
					page = db.pages[pplKplusIncrement.pageno];
					revision2 = page.RevisionNo&0xff;	// RevisionNo is unsigned

					wordcount2 = pplKplusIncrement.wordcount;
					int n = revision2 - revision;
					if( reorderWords)
					{
						n = wordcount2 - wordcount;
					}
					else if( !reorderByRevision)
					{
						if( reorderByFilename)
							filename2 = page.Name;
						else if( reorderByTitle)
							filename2 = page.Title;
						else if( reorderByAbstract)
							filename2 = page.Abstract;
						filename2 = filename2.toLowerCase();
						n = filename2.compareTo( filename);
					}

					if( !descending && n<=0 || descending && n>=0)
						break;
					pages.setElementAt( pplKplusIncrement, j-1);
					j -= increment;
				}
				while( j>increment);

				pages.setElementAt( pplK, j-1);
			}
		} while( increment != 1);
	}


	void AddLangIfOKandNotAlreadyPresent( Language l, Vector onlyLanguages)
	{
		// Languages are unique by lowercased locale, and the first one loaded wins. Parameter
		// string overrides are applied only to languages that are kept.
		if( !LocaleOK( l, onlyLanguages))
			return;
		String newLocale = l.getLocale().toLowerCase();
		int n = languages.size();
		for( int i=0; i<n; i++)
		{
			Language l2 = (Language)languages.elementAt(i);
			if( l2.getLocale().toLowerCase().equals( newLocale))
				return;
		}
		OverwriteLanguageStringsFromParameter( l);
		languages.addElement( l);
	}


	public boolean ErrorReported()
	{
		return ErrorReported;
	}


	/**
	 * Checks the key line read by hsvkk. On success it sets temp, EvaluationTempNotice, pl and
	 * psl; any failed check returns false without changing them.
	 */
	private boolean hsvkkk( DataInputStream f)
			throws
			IOException{
		String s;
		if( (s = f.readLine()) == null)
			return false;
		int length = s.length();
		if( length==0)
			return false;

		// Split s around "," characters
		PHDStringTokenizer st = new PHDStringTokenizer( s, ",", true);
		long kcode = Long.parseLong( st.nextToken(), 12);
		String s2 = st.nextToken();

		int length1 = s2.length()-1;
		if( s2.endsWith("c"))
		{
			s2 = s2.substring( 0, length1);
			length1--;
		}

		char kc = s2.charAt( length1);
		long lastPart = Long.parseLong( s2.substring(0, length1), 12);
		if( !Character.isDigit( kc))
		{
			return false;
		}
		int total = 2;
		for( int i=0; i<length; i++)
		{
			char kkk = s.charAt( i);
			if( !Character.isDigit( kkk))
			{
				continue;
			}
			total += kkk-'0';
		}


		int kkk = kc-'0';
		if( kkk != (total-kkk) % 10)
		{
			return false;
		}


		int kcode1 = (int)(kcode / 1000000);
		int key = (int)( (kcode % 1000000) / 1000);
		int kcode2 = (int)(kcode % 1000);
		if( kcode2 == 446
				|| kcode2 == 174
				|| kcode2==598
				|| kcode2==190)
			return false;
		Date d;
		int year;
		int month;
		int days = (int)(lastPart % 10000);
		month = days / 100;
		year = days % 100;
		if( year < 90)
			year += 100;
		if( kcode1 < 1 || kcode1 > 50
				|| month < 1 || month > 12
				|| year < 100 || year > 115
				|| kcode2 < 100 || kcode2 > 999)
		{
			return false;
		}
		// A temporary key is refused once the current month is past the month and year it carries.
		// Otherwise it removes the page limit and marks the licence temporary.
		if( key == 113)
		{
			d = new Date();
			int m = d.getMonth()+1;
			int Year  = d.getYear();
			if( Year > year || Year==year && m > month)
			{
				System.err.println( "FindinSite-CD temporary licence expired");
				return false;
			}
			temp = true;
			EvaluationTempNotice = Temp;
			pl = 0;
			return true;
		}
		if( key < 110 || key > 114)
			return false;
		EvaluationTempNotice = new String();
		if( key == 114)
			pl = PERSONAL_LICENCE_PAGE_LIMIT;
		else
			pl = 0;
		if( key == 112)
			psl = true;
		return true;
	}


	private String ReplaceText( String usingStr, String replaceStr, String replaceWith)
	{
		// Replaces every occurrence, rescanning from the start each time; a null replacement
		// deletes the token. Example: ("a%X%b%X%", "%X%", "1") gives "a1b1".
		if( replaceWith == null)
			replaceWith = new String();
		if( replaceStr == null || replaceWith == null)
			return usingStr;
		String s = usingStr;
		int ll = replaceStr.length();
		int p;
		while((p = s.indexOf( replaceStr)) != -1)
			s = s.substring(0, p) + replaceWith + s.substring(p + ll);
		return s;
	}


	void loadLanguages( String files, String denied, String onlyLanguagesStr)
	{
		// Order matters because the first language per locale is kept. Files from the Languages
		// parameter (relative to IndexDbBase) come first, then the built-in Language(null), then
		// the supplied list under the code base and SystemFilesOffset. UseLanguages limits the
		// allowed locales; a value of exactly "en" skips the supplied list.
		Vector onlyLanguages = null;
		boolean englishRequired = false;
		if( onlyLanguagesStr != null)
		{
			onlyLanguages = new Vector();
			if( onlyLanguages == null)
				return;
			String s = onlyLanguagesStr.toLowerCase();
			if( s.equals("en"))
				englishRequired = true;
			PHDStringTokenizer st = new PHDStringTokenizer( s, ",", true);
			if( st == null)
				return;
			while( st.hasMoreTokens())
				onlyLanguages.addElement( st.nextToken());
		}
		LoadLanguageList( files, onlyLanguages, IndexDbBase);
		Language l = new Language( null);
		if( l == null)
			return;
		AddLangIfOKandNotAlreadyPresent( l, onlyLanguages);
		if( englishRequired)
			return;
		try
		{
			URL u = getCodeBase();
			if( u == null)
				u = DocumentBase;
			u = new URL( u, SystemFilesOffset);
			LoadLanguageList( denied, onlyLanguages, u);
		}
		catch( Exception ex)
		{
		}
	}


/**
 *	Performs search of all databases using specified search string and returns
 *		formatted search results.
 */
	public String SearchAndGetResults2( String str, int from, int to, boolean Header, int timeout)
	{
		try
		{
			// Waits up to timeout seconds (default 20) in half-second steps for the databases,
			// then runs the search. from and to are 1-based and inclusive, with 0 meaning
			// unbounded, so from 11 and to 20 return results 11 to 20. Returns HTML, or a wait,
			// timeout or error text; never null.
			Thread t = Thread.currentThread();
			if( timeout <= 0)
				timeout = 20;
			int nTimesWaiting = timeout * 2;

			int i;
			for( i=0; i<nTimesWaiting; i++)
			{
				try
				{
					if( CurrentDbsLoaded)
						break;
					Thread.currentThread().sleep(500);
				}
				catch( InterruptedException ie)
				{
					break;
				}
			}
			if( !CurrentDbsLoaded)
			{
				String errorString = "Please try again later";
				if( currentLanguage != null)
					errorString = Lang( Language.L_SEARCH_WAIT);
				return errorString;
			}

			SearchResultsFrom = from;
			SearchResultsTo = to;
			SearchResultsHeader = Header;

			Lookfor.setText( str);

			// On RunningInAppleMacN6plus the search runs on the calling thread through run(),
			// which sees a thread other than the stored ones and runs SearchThread.
			if( RunningInAppleMacN6plus)
			{
				if( !PreprocessSearchText())
					return "PreprocessSearchText failed";
				endSearchThread = t;
				endSearch = false;
				SearchResultsHTML = null;
				run();
			}
			else
			{
				if( StartSearch( t))
				{
					String fisCDTimedOut = null;
					// Polls once a second; SearchThread interrupts this thread when it finishes,
					// cutting the sleep short. On timeout, the waiting-thread field is cleared so
					// the search thread stops adding results, and the timeout text is appended.
					for( i=0; i<sagrSearchTimeout; i++)
					{
						try
						{
							Thread.currentThread().sleep(1000);
						}
						catch( InterruptedException ie)
						{
						}
						if( endSearch)
						{
							fisCDTimedOut = "";
							break;
						}
					}
					if( !endSearch)
					{
						endSearchThread = null;
						fisCDTimedOut = Lang(Language.L_SEARCH_TIMEDOUT);
						if( SearchResultsHTML != null)
							SearchResultsHTML += "<P>"+fisCDTimedOut;
						else
							SearchResultsHTML = fisCDTimedOut;
					}
				}
				else
					SearchResultsHTML = ErrorMsg;
			}

			if( SearchResultsHTML == null)
				return "No results returned";
			return SearchResultsHTML;
		}
		catch( Throwable ee)
		{
			ee.printStackTrace();
			return "SearchAndGetResults: "+ee.toString();
		}
	}


/**
 *	Sets the factor used to calculate the current completion percentage when
 *		loading database files.
 */
	public void SetFactorForDbFileLoad( int factor, int nBytes)
	{
		// Gives the next file a share of the 98-point range in proportion to factor. Example:
		// factor 50 of a 200 total gives 24 points after integer division.
		reportBasePercent = PercentDone;
		reportAddPercent = (int)(factor * 98 / PercentTotalFactors);
		reportTotalBytes = nBytes;
		reportAmountPercentDone = 0;
	}


/**
 *	Updates the completion percentage from the number of bytes received when loading database files.
 */
	public void ReportTotalBytesReceived( int nBytes)
	{
		int percent;
		// With no size known, each call moves half the remaining way: base 10 and share 24 give
		// 22, 28, 31. Otherwise progress is proportional: 5000 of 20000 bytes gives 10 + 6 = 16.
		if( reportTotalBytes==0)
			percent = reportBasePercent+(reportAmountPercentDone += (reportAddPercent-reportAmountPercentDone)/2);
		else
		{
			float fpercent = reportTotalBytes != 0? (float)nBytes/(float)reportTotalBytes : 1;
			percent = reportBasePercent + (int)(fpercent*reportAddPercent);
		}
		showStatusWithPercent( percent);
	}


/**
 *	Called when user selects a link.
 *	@param urlData	"ppl:n" where n is an index into the Vector of <TT>PrioritisedPageList</TT>s,
 *		"ipdb:n", "lang:n", "ss:..." or any other URL to display.
 *	@param overridePage	URL to show instead of the found page's URL, or null.
 */
	public boolean DisplayPage2( String urlData, String overridePage)
	{
		// Ignore repeated clicks within half a second.
		long now = System.currentTimeMillis();
		if( now < LastDisplayPageTime+500)
			return false;
		LastDisplayPageTime = now;
		boolean highlightPage = true;
		String url = urlData;
		String target = "_self";
		if( urlData.startsWith("ppl:"))
		{
			if( PplPagesFound==null)
			{
				showStatus( "URL error: "+urlData);
				return false;
			}
			// anchor_no indexes PplPagesFound. currentDbNo is set to the result's database, so
			// getSearchWords, used by highlighting, reads that database's words.
			int anchor_no = Integer.parseInt( urlData.substring(4));
			PrioritisedPageList ppl = (PrioritisedPageList)PplPagesFound.elementAt(anchor_no);
			currentDbNo = ppl.dbno;
			AppletSearchDb db = (AppletSearchDb) getDb( ppl.dbno);
			Page page = db.pages[ppl.pageno];
			if( overridePage == null)
				url = FullUrl( ppl.dbno, page, ppl.anchorno);
			else
				url = overridePage;
			target = db.getTarget( page.TargetNo);
			// The limit applies to the page's position across all databases. With pl 60, page 25
			// of a database whose BasePageCount is 40 is position 65 and is refused.
			if( pl > 0 && db.BasePageCount+ppl.pageno >= pl)
			{
				String h = "<P><B>Cannot show page<B> <I>"+url+"</I>&nbsp; <B>in Free/Personal version because page limit ("+pl+") exceeded.</B><P><P>";
				PplPagesFound = null;
				mainPanel.RemakePage( h);
				return false;
			}
		}
		else if( urlData.startsWith("ipdb:"))
		{
			// Switching index rereads its databases on a new thread, then shows the summary help.
			int index = Integer.parseInt( urlData.substring(5));
			IndexParam newIp = (IndexParam)IndexParams.elementAt(index);
			if( !newIp.Available)
			{
				ShowHelp( true, false);
				return false;
			}

			currentIp = newIp;

			ReadDbShowHelp = true;
			ReadDbShowHelpSummary = true;
			ReadDbThread = new Thread(this);
			ReadDbThread.start();
			return false;
		}
		else if( urlData.startsWith( "lang:"))
		{
			// A new language changes the labels and the rule set but not the databases. The
			// relayout therefore runs here with subsetChanged true, which skips the reread.
			int index = Integer.parseInt( urlData.substring( 5));
			Language newLang = (Language)languages.elementAt( index);
			currentLanguage = newLang;
			currentRuleSet = FindBestRuleSet( currentLanguage.languageCode, currentLanguage.countryCode);
			ReadDbShowHelp = true;
			ReadDbShowHelpSummary = false;
			ReadIndexDbsAndRelayout(true);
			return false;
		}
		else if( urlData.startsWith("ss:"))
		{
			// ss:all and ss:none set every database and redraw the list. ss:n only flips one flag,
			// and a non-number is ignored.
			String subsetStr = urlData.substring(3);
			if( subsetStr.equals("all") || subsetStr.equals("none"))
			{
				boolean state = subsetStr.equals("all");
				for( int i=0; i<numCurrentDbs; i++)
				{
					IndexParamDb ipdb = (IndexParamDb)currentIp.dbs.elementAt(i);
					ipdb.Selected = state;
				}
				ShowSubsets( null);
				return false;
			}
			try
			{
				int subsetNo = Integer.parseInt(subsetStr);
				IndexParamDb ipdb = (IndexParamDb)currentIp.dbs.elementAt(subsetNo);
				ipdb.Selected = !ipdb.Selected;
			}
			catch( NumberFormatException ne)
			{
			}
			return false;
		}
		else
			highlightPage = false;
		// Links that are not ppl: are opened without highlighting.
		DisplayPageInBrowser( url, target, highlightPage);
		System.gc();
		return false;
	}


	public void start(){
		if( Lookfor != null && getFocus)
			Lookfor.requestFocus();
	}


/**
 *	Returns true if word counts are needed to reorder the results.
 */
	public boolean ReadWordCounts()
	{
		if( (ReorderResults & REORDER_RESULTS_WORDCOUNT) == 0)	return false;
		return true;
	}


	private void SearchAllDbs()
	{
		// Clears the per-search accumulators, then searches each selected database in turn with
		// currentDbNo as the loop index, moving each hit into PplPagesFound. A reported error
		// stops the loop. If no database is selected, the subset page is shown with a message
		// instead.
		int lookforstringlen = LookforString.length();
		char[] str = LookforString.toCharArray();
		if( str == null)
			return;
		if( IsJDK10)
			JDK10ClearTopByte( str, lookforstringlen);
		boolean atLeastOneDbSelected = false;
		AllWordsNotFound = null;
		AllStopWords = null;
		PplPagesFound = new Vector();
		for( currentDbNo=0; currentDbNo < numCurrentDbs; currentDbNo++)
		{
			IndexParamDb ipdb = (IndexParamDb)currentIp.dbs.elementAt(currentDbNo);
			if( ipdb.Selected)
			{
				atLeastOneDbSelected = true;
				Vector pptemp = SearchOneDb( str, lookforstringlen);
				if( ErrorReported)
					break;
				if( pptemp==null)
					continue;
				int n = pptemp.size();

				for( int i=0; i<n; i++)
				{
					PplPagesFound.addElement( pptemp.firstElement());
					pptemp.removeElementAt(0);
				}
			}
		}

		if( !atLeastOneDbSelected)
		{
			ShowSubsets( Lang( Language.L_NO_SUBSETS_SELECTED));
			ErrorReported = true;
			return;
		}

		// No hits is not an error in itself. It reports only the last not-found message, or
		// LookupError when an exception was flagged.
		if( PplPagesFound == null || PplPagesFound.size()==0)
		{
			PplPagesFound = null;
			if( LastNotFoundMsg != null)
				ReportError( LastNotFoundMsg);
			if( ExceptionReported)
			{
				ReportError( LookupError);
				return;
			}
		}
		else
		{
			// Lists from several databases are merged by Normalise before the optional sort and
			// the maxResults cut.
			if( numCurrentDbs>1)
				PplPagesFound = PrioritisedPageList.Normalise( PplPagesFound);

			if( ReorderResults != REORDER_RESULTS_OFF)
				ReorderResults( PplPagesFound);

			HitCountBeforeMaxResults = PplPagesFound.size();
			if( maxResults > 0 && HitCountBeforeMaxResults > maxResults)
				PplPagesFound.setSize( maxResults);
		}
	}


/**
 *	Select subset <T>nbr</T> for searching
 */
	public void SelectSubset( int nbr, boolean selected)
	{
		try
		{
			int subsets = currentIp.dbs.size();
			// nbr is 1-based. Out-of-range values, and any value when the index has a single
			// database, are ignored.
			if( nbr < 1 || nbr > subsets || subsets == 1)
				return;
			IndexParamDb ipdb = (IndexParamDb)currentIp.dbs.elementAt( nbr-1);
			ipdb.Selected = selected;
		}
		catch( Throwable e)
		{
			System.err.println( e.toString());
		}
	}


	private String MakeSafeForURLQuery( String s)
	{
		// Keeps ASCII letters and digits. Other characters below 256 become '%' plus the
		// SearchItem.safech digits of c/16 and c%16; wider characters become '$' plus one digit
		// for each 4-bit group. Example: a space (32) becomes '%', safech(2), safech(0).
		StringBuffer sb = new StringBuffer( s);
		StringBuffer sb2 = new StringBuffer();
		if( sb2 == null)
			return s;
		int l = sb.length();
		for( int i=0; i<l; i++)
		{
			char c = sb.charAt( i);
			if( (c>='A' && c<='Z')
				|| (c>='0' && c<='9')
				|| (c>='a' && c<='z'))
			{
				sb2.append(c);
			}
			else if( c < 256)
			{
				sb2.append( '%');
				sb2.append( SearchItem.safech( c/16));
				sb2.append( SearchItem.safech( c%16));
			}
			else
			{
				sb2.append( '$');
				sb2.append( SearchItem.safech( (c>>12) & 0x000F));
				sb2.append( SearchItem.safech( (c>>8) & 0x000F));
				sb2.append( SearchItem.safech( (c>>4) & 0x000F));
				sb2.append( SearchItem.safech( c & 0x000F));
			}
		}
		s = new String( sb2);
		return s;
	}


	public boolean keyDown(Event ev, int key)
	{
		// Enter starts a search unless one is running. ESC aborts a running search; otherwise it
		// recalls history backwards. After searching "a" then "b", ESC shows "a", the next ESC
		// clears the field and wraps to the newest entry, and the next shows "b". F1 shows help;
		// only Enter and ESC are consumed.
		if( ev.key == Event.ENTER || ev.key == 13)
		{
			if( !searching)
				StartSearch( null);
			return true;
		}
		if( ev.key == Event.ESCAPE)
		{
			if( searching)
				AbortSearch();
			else
			{
				String s = new String();
				if( LastHistoryItemNo>=0)
				{
					s = (String)LookforHistory.elementAt(LastHistoryItemNo);
					LastHistoryItemNo--;
				}
				else
					LastHistoryItemNo = LookforHistory.size()-1;
				Lookfor.setText( s);
				Lookfor.selectAll();
				clearResults();
			}
			return true;
		}
		if( HelpPresent && ev.key == Event.F1)
			ShowHelp( false, false);
		return false;
	}


	private void SearchThread()
	{
		ErrorReported = false;
		ExceptionReported = false;
		LastNotFoundMsg = null;

		// Keep user search strings for later recall (e.g. ESC key).
		boolean searchtext_already_saved = false;
		int n = LookforHistory.size();
		for( int i=0; i<n; i++)
		{
			if( ((String)LookforHistory.elementAt(i)).equals( LookforString))
			{
				searchtext_already_saved = true;
				break;
			}
		}
		// Each distinct string is stored once. LastHistoryItemNo is set to the entry before the
		// new one, so the first ESC recalls the previous search.
		if( !searchtext_already_saved)
		{
			LookforHistory.addElement( LookforString);
			LastHistoryItemNo = n-1;
		}

		// The other buttons are disabled while the search runs and re-enabled afterwards; Indexes
		// is re-enabled only once the descriptions are read.
		searching = true;
		SearchStop.setLabel( Lang( Language.L_STOP));
		if( Indexes != null)
			Indexes.enable( false);
		if( Subsets != null)
			Subsets.enable( false);
		if( Languages != null)
			Languages.enable( false);
		if( Help != null)
			Help.enable( false);

		try
		{
			SearchAllDbs();
		}
		catch( Throwable ex)
		{
			ReportError( ex.toString());
		}

		// An abort replaces any partial output with the aborted message.
		if( aborting)
		{
			clearResults();
			ReportError( Language.L_ABORTED);
		}

		// Uses the same lock AbortSearch takes before stopping this thread.
		synchronized( fisCD.this)
		{
			SearchThread = null;
		}

		if( Indexes != null)
			Indexes.enable( IndexParamsRead);
		if( Subsets != null)
			Subsets.enable( true);
		if( Languages != null)
			Languages.enable( true);
		if( Help != null)
			Help.enable( true);

		searching = false;
		aborting = false;

		System.gc();

		if( !ErrorReported)
		{
			int HitCount = 0;
			if( PplPagesFound != null)
				HitCount = PplPagesFound.size();
			// Builds the summary line; one hit gives L_PRE_FOUND + "1" + L_PAGE + L_FOUND. It is
			// followed by the count cut by maxResults, the search text when requested, words found
			// nowhere, and stop words.
			String h = Lang( Language.L_PRE_FOUND)+HitCount;
			if( HitCount==0)
				h += Lang(Language.L_PAGES_ZERO)+Lang(Language.L_FOUND_ZERO);
			else if( HitCount==1)
				h += Lang(Language.L_PAGE)+Lang(Language.L_FOUND);
			else
				h += Lang(Language.L_PAGES)+Lang(Language.L_FOUND_PLURAL);

			if( maxResults > 0 && HitCountBeforeMaxResults > maxResults)
			{
				int number_not_shown = HitCountBeforeMaxResults - maxResults;
				h += " - "+number_not_shown+" more results not shown";
			}
			if( ShowFullSearchTextInResults)
				h += "  <I>"+LookforString+"</I>";
			else if( ShowSearchTextInResults)
				h += "  <I>"+Lookfor.getText()+"</I>";

			if( AllWordsNotFound != null && AllWordsNotFound.size()>0)
			{
				String nf = "";
				int n2 = AllWordsNotFound.size();
				for( int i=0; i<n2; i++)
				{
					String s = (String)AllWordsNotFound.elementAt(i);
					nf += s+" ";
				}
				h += "<P>"+Lang(Language.L_WORDS_NOT_FOUND)+" <B>"+nf+"</B><P>";
			}

			h += ShowStopWords( " ", true);
			h += "<P>";
			// The first results page may start at ResultsPanelFirstLine; later pages start at the
			// top.
			mainPanel.RemakePage( h, ResultsPanelFirstLine);
			ResultsPanelFirstLine = 0;
			if( getFocus)
				mainPanel.requestFocus();
		}

		if( ErrorReported && ErrorMsg != null)	// Note; ErrorMsg can be null if user presses ESC.
		{
			ErrorMsg += ShowStopWords( "<P>", false);
			TooEarlyRemakePageHTML = ErrorMsg;
			mainPanel.RemakePage( ErrorMsg);
		}

		SearchStop.setLabel( Lang( Language.L_SEARCH));
		// For a waiting caller, builds SearchResultsHTML from the panel's shown header (if
		// requested) plus results SearchResultsFrom to SearchResultsTo, each merged through
		// MergePplIntoResultsLayout. An attribution link is added unless psl is set. The loop
		// stops early if the caller has timed out.
		if( endSearchThread != null)
		{
			try
			{
				if( SearchResultsHeader)
					SearchResultsHTML = mainPanel.ShownHTML;
				else
					SearchResultsHTML = "";
				if( SearchResultsHTML==null)
					SearchResultsHTML = "";
				if( PplPagesFound != null)
				{
					int size = PplPagesFound.size();
					int first =0;
					if( SearchResultsFrom > 0)
						first = SearchResultsFrom-1;
					int limit = size;
					if( SearchResultsTo > 0 && SearchResultsTo < limit)
						limit = SearchResultsTo;
					for( int i=first; i<limit && endSearchThread != null; i++)
					{
						PrioritisedPageList ppl = (PrioritisedPageList)PplPagesFound.elementAt(i);
						SearchResultsHTML += MergePplIntoResultsLayout( ppl, i);
					}
					if( !psl)
						SearchResultsHTML +=
							"Search results provided by <A HREF='"+DocURL+
							"' TARGET=_blank>"+AppName+"</A>.";

				}
			}
			catch( Throwable ex)
			{
				ex.printStackTrace();
				SearchResultsHTML = ex.toString();
			}
			if( endSearchThread != null)
			{
				// Signals completion and wakes the caller from its sleep.
				endSearch = true;
				try
				{
					endSearchThread.interrupt();
				}
				catch( Throwable ex)
				{
				}
				endSearchThread = null;
			}
		}
	}


	private AppletSearchDb ReadIndexDb( IndexParamDb ipdb)
	{
		// Builds the URLs of the database's files relative to IndexDbBase; they all share URLNoExt
		// and differ only in extension. DoReadIndexDb then reads them, while ReadBaseMsg labels
		// the progress shown. Returns null on failure, which ReadIndexDbs treats as a dropped
		// database.
		String URLNoExt = ipdb.URLNoExt;
		AppletSearchDb db = new AppletSearchDb( URLNoExt);
		if( db == null)
			return null;
		db.BaseUrl0 = ipdb.BaseUrl0;
		db.defaultTarget = target;
		try
		{
			ReadBaseMsg = Lang(Language.L_READING)+URLNoExt+Lang(Language.L_POST_READING);
			showStatusWithPercent( 0);
			db.SystemFileURL = new URL(IndexDbBase, URLNoExt+".his");
			db.WordHashURL = new URL(IndexDbBase, URLNoExt+".hih");
			db.BaseURLsURL = new URL(IndexDbBase, URLNoExt+".hib");
			db.PageNamesURL = new URL(IndexDbBase, URLNoExt+".hin");
			db.PagesURL = new URL(IndexDbBase, URLNoExt+".hip");
			db.AbstractsURL = new URL(IndexDbBase, URLNoExt+".hic");
			db.AnchorsURL = new URL(IndexDbBase, URLNoExt+".hia");
			db.WordListURL = new URL(IndexDbBase, URLNoExt+".hiw");
			db.PriorityListURL = new URL(IndexDbBase, URLNoExt+".hiq");
			db.PageListURL = new URL(IndexDbBase, URLNoExt+".him");
			db.AnchorNameURL = new URL(IndexDbBase, URLNoExt+".hiz");
			db.Posn1URL = new URL(IndexDbBase, URLNoExt+".hi1");
			db.Posn2URL = new URL(IndexDbBase, URLNoExt+".hi2");
			db.Posn4URL = new URL(IndexDbBase, URLNoExt+".hi4");
			db.StopWordsURL = new URL(IndexDbBase, URLNoExt+".hio");
			db.FieldsURL = new URL(IndexDbBase, URLNoExt+".hif");
			db.FieldsWordListURL = new URL(IndexDbBase, URLNoExt+".hig");
			if( !db.DoReadIndexDb( this))
				return null;

			return db;
		}
		catch( Throwable ex)
		{
			ReportError( "Could not read search database: "+ex);
			ex.printStackTrace();
		}
		return null;
	}


	public int getDbNo()
	{
		return currentDbNo;
	}


/**
 *	Display applet on screen.
 */
	public void paint(Graphics screen){
		// Draws the error text directly on the applet, so errors reported in init before any panel
		// exists are visible.
		if( ErrorMsg != null && ErrorMsg.length()!=0)
			PHDUtils.ShowInfo( this, screen, ErrorMsg, getBackground(), getForeground());
	}


	private String urlEncode(String original) {
		// Letters and digits stay as they are, a space becomes '+', and everything else becomes
		// %XX of the low byte only. Example: "a b/é" gives "a+b%2F%E9".
		int len = original.length();
		StringBuffer t = new StringBuffer(len << 2); // assume worst case

		// encode every char except 0..9, a..z, A..Z as %xx hex value, and replace
		// any ' ' with "+"
		for (int i = 0; i < len; i++) {
			char c = original.charAt(i);

			if ( c ==' ' )
				t.append('+');
			else if ( ('0'<=c && c<='9')
					|| ('a'<=c && c<='z')
					|| ('A'<=c && c<='Z') ) {
				t.append(c);
			}
			else {
				t.append('%');
				int ch = c & 0x00FF;
				t.append(hex.charAt(ch>>4));
				t.append(hex.charAt(ch&0xF));
			}
		}

		return t.toString();
	}


	public void showStatusWithPercent( int percent)
	{
		// Skips a repeat of the last nonzero percentage. 0 always goes through because ReadIndexDb
		// uses it to start each database's message. The text is shown in the status bar, the
		// loading label and the panel.
		if( percent == LastPercent && percent != 0)
			return;
		LastPercent = percent;
		String s = ReadBaseMsg+" "+percent+"%";
		showStatus( s);
		if( LoadingProgress != null)
			LoadingProgress.setText( s);
		if( mainPanel != null)
		{
			try
			{
				mainPanel.RemakePage( s, 0, s);
			}
			catch( Throwable e)
			{
			}
		}
	}


/**
 *	Passes a text string to search for.  Search is done and search results are returned as HTML.
 */
	public String SearchAndGetResults( String str)
	{
		// Defaults: all results, with the header, and a 20 s wait for the databases.
		return SearchAndGetResults2( str, 0, 0, true, 0);
	}


	private void ReadIndexDbsAndRelayout( boolean subsetChanged)
	{
		// CurrentDbsLoaded stays false throughout, so SearchAndGetResults2 waits. subsetChanged
		// true skips reading and reuses the current databases.
		CurrentDbsLoaded = false;
		if( !subsetChanged)
		{
			AllDbsAvailable = ReadIndexDbs( currentIp);
			if( AllDbsAvailable)
				showStatus( "");
		}
		IndexDbsRead = true;
		relayout();
		// On RunningInAppleMacIE the controls are repainted after 1.5 s.
		if( RunningInAppleMacIE)
		{
			try
			{
				Thread.currentThread().sleep( 1500);
			}
			catch( InterruptedException ie)
			{
			}
			fisicon.repaint();
			SearchStop.repaint();
			if( HelpPresent)
				Help.repaint();
			if( reallyShowSubsets)
				Subsets.repaint();
			if( ShowIndexes)
				Indexes.repaint();
			if( ShowLanguages)
				Languages.repaint();
		}
		SearchStop.enable( AllDbsAvailable);
		Lookfor.enable( AllDbsAvailable);

		// After loading, one startup page is chosen in this order: subsets if requested at
		// startup, requested help, a rerun of LastSearch, or the first help unless noinitialhelp
		// is set.
		if( AllDbsAvailable)
		{
			if( ShowSubsetsAtStartup)
				ShowSubsets( null);
			else if( ReadDbShowHelp)
				ShowHelp( ReadDbShowHelpSummary, false);
			else if( LastSearch != null)
			{
				Lookfor.setText( LastSearch);
				StartSearch( null);
			}
			else if( !NoInitialHelp)
				ShowHelp( false, true);
			CurrentDbsLoaded = true;
		}
	}


	String MergePplIntoResultsLayout( PrioritisedPageList ppl, int number)
	{
		// A result is plain text when a page limit is in force and its page number exceeds it.
		// Under the evaluation limit, the first result is always linked.
		boolean unavail = pl!=0 && ppl.pageno > pl;
		if( pl == EVALUATION_LICENCE_PAGE_LIMIT && number == 0)
			unavail = false;
		SearchDb db = getDb( ppl.dbno);
		Page page = db.pages[ppl.pageno];
		String linkUrl = FullUrl( ppl.dbno, page, ppl.anchorno);
		String target = db.getTarget( page.TargetNo);
		// Fills the placeholders of resultsLayout; number is 0-based and shown from 1. Replacing
		// <TITLE> before <TITLE_LINK> does not clash, since the tags differ in the character after
		// TITLE. The default layout gives a bold title link, the file name and an indented
		// abstract.
		String srl = ReplaceText( resultsLayout, "<NUMBER>", ""+(number+1));
		srl = ReplaceText( srl, "<WORDCOUNT>", ""+ppl.wordcount);
		srl = ReplaceText( srl, "<TITLE>", page.Title);
		srl = ReplaceText( srl, "<TITLE_LINK>", AsLink( page.Title, number, linkUrl, target, unavail));
		srl = ReplaceText( srl, "<FILENAME>", page.Name);
		srl = ReplaceText( srl, "<FILENAME_LINK>", AsLink( page.Name, number, linkUrl, target, unavail));
		srl = ReplaceText( srl, "<URL>", linkUrl);
		srl = ReplaceText( srl, "<URL_LINK>", AsLink( linkUrl, number, linkUrl, target, unavail));
		srl = ReplaceText( srl, "<ABSTRACT>", page.Abstract);
		return srl;
	}


	String ConvertFromPropertyFormat( String s)
	{
		StringBufferInputStream is = new StringBufferInputStream( s);
		StringBuffer b = new StringBuffer();
		try
		{
			int ch = is.read();
			while( ch>=0 && ch!='\n' && ch!='\r')
			{
				int next = -1;
				if( ch=='\\')
				{
					ch = is.read();
					switch( ch)
					{
					case 'n':
						ch = '\n';
						next = is.read();
						break;

					case 'r':
						ch = '\r';
						next = is.read();
						break;

					case 't':
						ch = '\t';
						next = is.read();
						break;

					case 'u':
						int i;
						do
						{
							i = is.read();
						}while( i == 'u');	// Any number of 'u's may follow the backslash
						int valid = 0;
						int digit;
						for( int digits=0; digits<4; digits++)
						{
							next = is.read();
							switch( i)
							{
							case '0':
							case '1':
							case '2':
							case '3':
							case '4':
							case '5':
							case '6':
							case '7':
							case '8':
							case '9':
								digit = i - '0';
								break;

							case 'a':
							case 'b':
							case 'c':
							case 'd':
							case 'e':
							case 'f':
								digit = 10 + i - 'a';
								break;

							case 'A':
							case 'B':
							case 'C':
							case 'D':
							case 'E':
							case 'F':
								digit = 10 + i - 'A';
								break;

							default:
								digit = -1;
								break;
							}
							if( digit < 0)
								break;
							valid = valid<<4 | digit;
							i = next;
						}
						ch = valid;
						break;

					case '\r':
						ch = is.read();
						if( ch!='\n' && ch!=' ' && ch!='\t')
							continue;
						while( (ch=is.read())==' ' || ch=='\t')	;
						continue;

					case '\n':
						while( (ch=is.read())==' ' || ch=='\t')	;
						continue;

					default:
						next = is.read();
						break;
					}
				}
				else
					next = is.read();
				b.append( (char)ch);
				ch = next;
			}
		}
		catch( Exception e)
		{
		}
		return b.toString();
	}


	public String highlightFirstAnchor()
	{
		// Called by the injected scripts, which jump to the returned anchor unless it is empty.
		return hiliteTool.highlightAnchor();
	}

	/**
	 * Sub-function of <code>layout</code>, which calls itself recursively.
	 * This is needed since <code>layout</code> doesn't work recursively.
	 */
	private void layoutAllContainers(Container parent) {
		parent.layout();
		// recursive loop
		Component[] children = parent.getComponents();
		for (int i=0;i<children.length;i++)
			if( children[i] instanceof Container)
				layoutAllContainers( (Container)children[i]);
	}


	boolean getCheckboxSetting( String url)
	{
		// Supplies the checkbox state for ss:n links in the subset page; ss:all, ss:none and other
		// links read as unchecked.
		if( url.startsWith("ss:"))
		{
			try
			{
				int subsetNo = Integer.parseInt( url.substring( 3));
				IndexParamDb ipdb = (IndexParamDb)currentIp.dbs.elementAt(subsetNo);
				return ipdb.Selected;
			}
			catch( NumberFormatException ne)
			{
			}
		}
		return false;
	}


	private String MacN6N7ParameterFix( String s)
	{
		if( s == null)
			return null;
		s = s.replace('\254', ' ');
		s = s.replace('\u2020', ' ');
		s = ReplaceText( s, "&lt;", "<");
		s = ReplaceText( s, "&gt;", ">");
		return s;
	}


	public void ReportStopWord( String str)
	{
		// Collects stop words for the whole search; SearchAllDbs resets the list. Each call
		// appends, even if the word is already present.
		if( AllStopWords==null)
			AllStopWords = new Vector();
		if( AllStopWords != null)
			AllStopWords.addElement( str);
	}


/**
 * Select index number <I>index</I> to search.
 */
	public void SelectIndex( int index)
	{
		// index is 1-based. It is ignored when out of range, when only one index exists, or when
		// it is already current.
		try
		{
			int indexes = IndexParams.size();
			if( index < 1 || index > indexes || indexes == 1)
				return;
			IndexParam newIp = (IndexParam)IndexParams.elementAt(index-1);
			if( currentIp == newIp)
				return;

			if( !newIp.Available)
			{
				ShowHelp( true, false);
				return;
			}

			currentIp = newIp;
			ReadDbShowHelp = true;
			ReadDbShowHelpSummary = true;
			ReadDbThread = new Thread(this);
			ReadDbThread.start();
		}
		catch( Throwable e)
		{
			System.err.println( e.toString());
		}
	}


	private void ReadIndexParamDescriptions()
	{
		// The cache lives only for this pass. Afterwards IndexParamsRead is set, so relayout
		// enables the Indexes button.
		dbURLs = new Vector();
		dbDescriptions = new Vector();
		if( dbURLs == null || dbDescriptions == null)
			return;

		int n = IndexParams.size();
		for( int i=0; i<n; i++)
			ReadIndexParamDescription( (IndexParam)IndexParams.elementAt(i));
		IndexParamsRead = true;
		if( ShowIndexes)
			Indexes.enable( true);
		dbURLs = null;
		dbDescriptions = null;
	}


/**
 *	Returns the text in s between from and to, or null if either is missing
 *		or if the text does not start with check.
 */
	private String StringFromToCheck( String s, String from, String to, String check)
	{
		// Example: ("x, file:/a/]", ", ", "]", "file:") gives "file:/a/".
		int n = s.indexOf( from);
		if( n==-1)
			return null;
		String url = s.substring( n+from.length());
		int m = url.indexOf( to);
		if( m==-1)
			return null;
		url = url.substring(0, m);
		if( check != null && !url.startsWith( check))
			return null;
		return url;
	}


	private void DisplayPageInBrowser( String url, String target, boolean highlightPage)
	{
		try
		{
			AppletContext ctxt = getAppletContext();
			URL showDocUrl = new URL( DocumentBase, url);
			boolean urlChanged = false;
			String s = showDocUrl.toString();
			if( s.toLowerCase().startsWith( "file:/\\"))
			{
				s = "file://"+s.substring(8);
				urlChanged = true;
			}
			if( AddSearchToASPResults || AddSearchWordsToASPResults)
			{
				String anchor = "";
				int n = s.indexOf( '#');
				if( n != -1)
				{
					anchor = s.substring( n);
					s = s.substring( 0, n);
				}
				String qs = "";
				n = s.indexOf( '?');
				if( n != -1)
				{
					qs = s.substring( n);
					s = s.substring( 0, n);
				}
				// For .asp pages, the search text, the search words and httpReferer=fisCD are
				// added with '?' or '&' as needed, keeping the fragment last. Example:
				// "a.asp?x=1#s" becomes "a.asp?x=1&fisCDSearch=...&...&httpReferer=fisCD#s".
				if( s.toLowerCase().endsWith( ".asp"))
				{
					if( AddSearchToASPResults)
					{
						qs += (n==-1? "?" : "&")+"fisCDSearch="+urlEncode( LookforString);
						n = 0;
					}
					if( AddSearchWordsToASPResults)
					{
						Vector sw = getSearchWords();
						if( sw != null)
						{
							String s2 = SearchItem.SearchItemsToString( sw);
							qs += (n==-1? "?" : "&")+"fisCDSearchWords="+s2;
							n = 0;
						}
					}
					qs += (n==-1? "?" : "&")+"httpReferer=fisCD";
				}

				s += qs+anchor;
				urlChanged = true;
			}
			for(;;)
			{
				int n = s.indexOf( ' ');
				if( n==-1)
					break;
				s = s.substring( 0, n)+"%20"+s.substring( n+1);
				urlChanged = true;
			}
			if( urlChanged)
				showDocUrl = new URL(s);
			showStatus( Lang(Language.L_SHOWING)+" "+url+Lang(Language.L_POST_SHOWING));
			if( DoHighlight && highlightPage)
			{
				// When a script has opened the page, showDocument is skipped.
				if( !DisplayHighlightedPage( showDocUrl, s, target))
					return;
			}
			ctxt.showDocument( showDocUrl, target);
		}
		catch( Exception exc)
		{
			showStatus( "Could not display page "+url+": "+exc.getMessage());
		}
	}


	private void ShowLanguages()
	{
		// Lists every loaded language as a lang:i link into languages, adding its English name
		// when that differs.
		PplPagesFound = null;
		String s = "<B>"+Lang(Language.L_SELECT_LANG)+"</B><BLOCKQUOTE>";
		int n = languages.size();
		for( int i=0; i<n; i++)
		{
			Language l = (Language)languages.elementAt(i);
			s += "<A HREF='lang:"+i+"'>"+l.languageName+"</A>";
			if( l.languageNameInEnglish != null && !l.languageNameInEnglish.equals(l.languageName))
				s += "  ("+l.languageNameInEnglish+")";
			s += "<P>";
		}
		mainPanel.RemakePage(s);
	}


/**
 *	Returns the current selected database for the last search.
 */
	public SearchDb getDb()
	{
		return getDb( currentDbNo);
	}


/**
 *	Returns a database
 */
	public SearchDb getDb( int dbno)
	{
		// Out-of-range numbers and a missing list give null rather than throwing.
		if( currentDbs==null || dbno<0 || dbno >= numCurrentDbs)
			return null;
		return (SearchDb)currentDbs.elementAt( dbno);
	}


	String StatusForLink( String url)
	{
		// Describes a pseudo-link in words. Unparseable or unknown links are returned as given.
		try
		{
			if( url.startsWith("ipdb:"))
			{
				int index = Integer.parseInt( url.substring(5));
				String s = ((IndexParam)IndexParams.elementAt(index)).getDescription( this);
				return Lang( Language.L_INDEX)+" "+s;
			}
			else if( url.startsWith("lang:"))
			{
				int index = Integer.parseInt( url.substring(5));
				Language l = (Language)languages.elementAt(index);
				return Lang( Language.L_LANGUAGE)+" "+l.languageName;
			}
			else if( url.startsWith("ss:"))
			{
				if( url.equals( "ss:all"))
					return Lang( Language.L_SUBSET_SELECTALL);
				else if( url.equals( "ss:none"))
					return Lang( Language.L_SUBSET_SELECTNONE);
				else
				{
					int index = Integer.parseInt( url.substring(3));
					IndexParamDb ipdb= (IndexParamDb)currentIp.dbs.elementAt(index);
					if( ipdb.Description != null)
						return Lang( Language.L_SUBSETS)+": "+ipdb.Description;
					return "";
				}
			}

		}
		catch( Exception e)
		{
		}
		return url;
	}


/**
 * Add adds i to the current completion percentage factor.
 */
	public void AddFactor( int i)
	{
		// Example: a total of 200 with 100 completed gives 1 + 49 = 50 percent.
		PercentCompletedFactor += i;
		PercentDone = 1 + (int)(PercentCompletedFactor*98/PercentTotalFactors);
		showStatusWithPercent( PercentDone);
	}


 	/**
 	 * Progress state: factors done and the total for the 1 to 99 scale, plus the share and byte
 	 * total for the file being loaded.
 	 */
 	private long PercentCompletedFactor;
 	private long PercentTotalFactors;
 	private int PercentDone = 1;
 	private int reportBasePercent;
	private int reportAddPercent;
	private int reportTotalBytes;
	private int reportAmountPercentDone;

	private String ReadBaseMsg;
	private int LastPercent;

	/**
	 * 40 units of 250 ms make the 10 s that AbortSearch waits before forcing a stop.
	 */
	private static final int DELAY_TIME = 250;	// thread sleep time
	private static final int MAX_DELAY_TIME = 10000;	// max total sleep time
	private static int MaxDelayUnits = MAX_DELAY_TIME / DELAY_TIME;
	/**
	 * Per-pass cache of .his file names and their descriptions, built and dropped by
	 * ReadIndexParamDescriptions.
	 */
	Vector dbURLs;
	Vector dbDescriptions;
	/**
	 * Per-search lists: words missing from every database searched, and stop words reported by the
	 * library.
	 */
	private Vector AllWordsNotFound;
	private Vector AllStopWords;

}	// end of class fisCD
