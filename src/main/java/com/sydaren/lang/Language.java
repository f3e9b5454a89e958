/*
 * Holds the user-interface text of the search application for one language, as a string array
 * addressed by the byte constants L_*. Constructing a Language first fills a static table that
 * maps each index to its constant's name, then loads the built-in English text, then, if a stream
 * is given, loads that language over it, so any string the stream does not supply stays English.
 * Language streams come in three formats, chosen by their first value; the third matches its keys
 * against the shared name table, which ChangeString also uses to find a string by name. Callers
 * read strings back with Lang and locale codes with getLocale, getLocale2 and getAllLocales.
 */
package com.sydaren.lang;

import com.sydaren.find.VirtualDbFile;
import com.sydaren.util.PHDStringTokenizer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.util.Properties;
import java.util.Vector;

/**
 * Each instance owns its own string array and locale fields; only the name table and its loaded
 * flag are static and shared.
 */
public class Language {

    // language files
    // ---------------

    public static final String suppliedLanguageFileList =
        "com/sydaren/lang/findbg3.hil,com/sydaren/lang/findcs3.hil,com/sydaren/lang/findda3.hil,com/sydaren/lang/findde3.hil,"+
        "com/sydaren/lang/findet3.hil,com/sydaren/lang/findes3.hil,com/sydaren/lang/findel3.hil,com/sydaren/lang/findfr3.hil,"+
        "com/sydaren/lang/findhr3.hil,com/sydaren/lang/findit3.hil,com/sydaren/lang/findhu3.hil,com/sydaren/lang/findlv3.hil,"+
        "com/sydaren/lang/findlt3.hil,com/sydaren/lang/findmt3.hil,com/sydaren/lang/findnl3.hil,com/sydaren/lang/findno3.hil,"+
        "com/sydaren/lang/findpl3.hil,com/sydaren/lang/findpt3.hil,com/sydaren/lang/findro3.hil,com/sydaren/lang/findsk3.hil,"+
        "com/sydaren/lang/findsl3.hil,com/sydaren/lang/findfi3.hil,com/sydaren/lang/findsv3.hil,com/sydaren/lang/findar3.hil,"+
        "com/sydaren/lang/findja3.hil,com/sydaren/lang/findth3.hil,com/sydaren/lang/findzh3.hil,com/sydaren/lang/findzhtw3.hil";


    // indexes of the language strings
    // -------------------------------

    public static final byte L_SEARCH=0;
    public static final byte L_STOP=1;
    public static final byte L_HELP=2;

    /**
     * Indexes 3 to 5 and the other gaps in this numbering are unused; they match the empty lines
     * of AllLanguageStringNames and the "." placeholder lines of the English text.
     */
    public static final byte L_READING=6;
    public static final byte L_DESCRIPTION=7;
    public static final byte L_CONTAINS=8;
    public static final byte L_PAGES_AND=9;
    public static final byte L_WORDS=10;
    public static final byte L_CREATED=11;
    public static final byte L_FILE=12;
    public static final byte L_USER_LOCALE=13;
    public static final byte L_SITE=14;
    public static final byte L_ENTER_TEXT=17;

    public static final byte L_HELP_TOP=18;
    public static final byte L_HELP_ADJACENT=20;
    public static final byte L_HELP_MATCH=21;
    public static final byte L_HELP_UNREADABLE=23;
    public static final byte L_HELP_SEL_PAGE=24;

    public static final byte L_NO_SEARCH=27;
    public static final byte L_ABORTED=28;
    public static final byte L_PAGE=29;
    public static final byte L_FOUND=30;
    public static final byte L_NO_CONTIG=31;
    public static final byte L_2DQ_NEEDED=32;
    public static final byte L_FOUND_UNORDERED=37;
    public static final byte L_PAGES=38;

    public static final byte L_HELP_WILD=42;
    public static final byte L_PRE_FOUND=43;

    public static final byte L_LANGUAGE=47;
    public static final byte L_MISMATCHED_PARENTHESES=48;
    public static final byte L_HELP_LOGICAL_OPERATORS1=49;
    public static final byte L_HELP_LOGICAL_OPERATORS2=50;
    public static final byte L_SELECT_LANG=51;
    public static final byte L_SHOWING=52;
    public static final byte L_WORDS_NOT_FOUND=53;
    public static final byte L_BAD_BRACKETS=54;
    public static final byte L_INCORRECT_PLACE=55;
    public static final byte L_BAD_WILD=56;
    public static final byte L_AND=57;
    public static final byte L_OR=58;
    public static final byte L_NOT=59;
    public static final byte L_BAD_ASTERISK_DQ=61;

    public static final byte L_RULESET=62;
    public static final byte L_SUBSETS=63;
    public static final byte L_SELECT_SUBSETS=64;
    public static final byte L_POST_SHOWING=65;
    public static final byte L_DATABASES=66;
    public static final byte L_LANGUAGES=67;
    public static final byte L_INDEXES=68;

    public static final byte L_SELECT_INDEX=69;
    public static final byte L_INDEX=70;
    public static final byte L_NO_SUBSETS_SELECTED=71;

    public static final byte L_POST_READING=72;
    public static final byte L_FOUND_PLURAL=73;
    public static final byte L_FOUND_ZERO=74;
    public static final byte L_PAGES_ZERO=75;

    // FindinSite-JS
    // -------------

    public static final byte L_APPNAME=76;
    public static final byte L_APPNAME_HTML=77;
    public static final byte L_SEARCH_ENGINE=78;
    public static final byte L_HELP_TOP_SERVER=79;
    public static final byte L_SEARCH_FOR=80;
    public static final byte L_SEARCH_RESULTS_FOR=81;
    public static final byte L_PREVIOUS=82;
    public static final byte L_NEXT=83;
    public static final byte L_SERVER_ERROR=84;
    public static final byte L_SERVER_RESULT=85;
    public static final byte L_STOP_WORDS=86;

    public static final byte L_SEARCH_WAIT=89;
    public static final byte L_SEARCH_TIMEDOUT=90;

    public static final byte L_FIRST=91;
    public static final byte L_LAST=92;
    public static final byte L_OF=93;
    public static final byte L_RESULTS=94;
    public static final byte L_RESULTS_TOTAL_BEFORE=95;
    public static final byte L_SECONDS=96;

    public static final byte L_HTML_TAG=97;
    public static final byte L_BODY_TAG=98;
    public static final byte L_ALIGN_TAG=99;

    public static final byte L_SUBSET_SELECTALL=100;
    public static final byte L_SUBSET_DIVIDE=101;
    public static final byte L_SUBSET_SELECTNONE=102;

    public static final byte L_LOADING=103;

    // all the language strings for the current language
    // -------------------------------------------------
    public static final byte L_MAX=103;
  /**
   * Sized L_MAX+1, giving 104 slots from 0 to L_LOADING; a new constant beyond L_MAX also needs a
   * name line and an English line at the matching position.
   */
  private String[] LanguageStrings=new String[L_MAX+1];

    // all the language strings available
    // -----------------------------------
    private static final String[] LanguageStringNames = new String[L_MAX+1];
    /**
     * Set once the name table is filled, so later instances skip parsing it again.
     */
    private static boolean AllLanguageStringNamesLoaded=false;


    // Names of the languages code strings. Must correspond to L_ above.
    // An empty line marks an unused index.
    // ------------------------
    private static final String AllLanguageStringNames=
    "L_SEARCH\nL_STOP\nL_HELP\n"+
    "\n\n\nL_READING\nL_DESCRIPTION\nL_CONTAINS\n"+
    "L_PAGES_AND\nL_WORDS\nL_CREATED\nL_FILE\n"+
    "L_USER_LOCALE\n"+
    "L_SITE\n\n\n"+
    "L_ENTER_TEXT\n"+
    "L_HELP_TOP\n"+
    "\nL_HELP_ADJACENT\nL_HELP_MATCH\n\n"+
    "L_HELP_UNREADABLE\nL_HELP_SEL_PAGE\n\n\n"+
    "L_NO_SEARCH\nL_ABORTED\nL_PAGE\n"+
    "L_FOUND\nL_NO_CONTIG\nL_2DQ_NEEDED\n"+
    "\n\n\n\n"+
    "L_FOUND_UNORDERED\nL_PAGES\n"+
    "\n\n\n"+
    "L_HELP_WILD\n"+
   "L_PRE_FOUND\n"+
    "\n\n\n"+
    "L_LANGUAGE\n"+
    "L_MISMATCHED_PARENTHESES\nL_HELP_LOGICAL_OPERATORS1\nL_HELP_LOGICAL_OPERATORS2\n"+
    "L_SELECT_LANG\n"+
    "L_SHOWING\n"+
    "L_WORDS_NOT_FOUND\nL_BAD_BRACKETS\nL_INCORRECT_PLACE\n"+
    "L_BAD_WILD\nL_AND\nL_OR\nL_NOT\n"+
    "\nL_BAD_ASTERISK_DQ\n"+
    "L_RULESET\nL_SUBSETS\nL_SELECT_SUBSETS\n"+
    "L_POST_SHOWING\nL_DATABASES\nL_LANGUAGES\nL_INDEXES\n"+
    "L_SELECT_INDEX\nL_INDEX\nL_NO_SUBSETS_SELECTED\n"+
    "L_POST_READING\nL_FOUND_PLURAL\nL_FOUND_ZERO\nL_PAGES_ZERO\n"+

    // FindinSite-JS
    "L_APPNAME\nL_APPNAME_HTML\nL_SEARCH_ENGINE\n"+
    "L_HELP_TOP_SERVER\n"+
    "L_SEARCH_FOR\nL_SEARCH_RESULTS_FOR\nL_PREVIOUS\nL_NEXT\nL_SERVER_ERROR\n"+
    "L_SERVER_RESULT\nL_STOP_WORDS\n"+
    "\n\n"+
    "L_SEARCH_WAIT\nL_SEARCH_TIMEDOUT\n"+

    "L_FIRST\nL_LAST\nL_OF\nL_RESULTS\nL_RESULTS_TOTAL_BEFORE\nL_SECONDS\n"+
    "L_HTML_TAG\nL_BODY_TAG\nL_ALIGN_TAG\n"+
    "L_SUBSET_SELECTALL\n"+
    "L_SUBSET_DIVIDE\n"+
    "L_SUBSET_SELECTNONE\n"+
    "L_LOADING\n"; 


    /**
     * Joins the codes without a separator, so language "fr" with country "CA" gives "frCA", and
     * the English defaults give "en".
     */
    public String getLocale() {
     return languageCode+countryCode;
    }
    /**
     * Joins the same codes with a hyphen, giving "fr-CA", or just "fr" when countryCode is empty.
     */
    public String getLocale2() {
     if (countryCode.length() == 0) return languageCode;
     else return languageCode+"-"+countryCode;
    }
    
    /**
     * Appends the raw country value of a format 3 stream, so "country=CA,FR" under language "fr"
     * gives "frCA,FR".
     */
    public String getAllLocales() {
     return languageCode+allCountryCodes;
    }
    public String languageCode;
    public String countryCode;
    public String allCountryCodes;
    /**
     * Filled only from a format 3 country line and never cleared in this class, so the tokens from
     * each such load are appended after any earlier ones.
     */
    public Vector countryCodes = new Vector();
    public String languageName;
    public String languageNameInEnglish;


    public Language(InputStream file) {

	// Must run before any load, because format 3 keys and ChangeString look up indexes in the name
	// table.
	LoadAllLanguageStringNames();
    	// English fills the slots first, which lets a partial or failing language stream leave the
    	// remaining strings in English.
    	LoadEnglish();

        if (file != null) {
	    // Overrides the English strings; the locale fields change only if the stream is format 3
	    // and names them.
	    LoadLanguage(file);
        }
    }


    // Decodes backslash escapes, including \\uXXXX, in a language file value
    // ----------------------------------------------------------------------

    private String DecodeLangLine(String str) {
        if (str == null) return null;
        int len = str.length();

	StringBuffer sb = new StringBuffer(len);
	for (int i=0; i < len; i++) {
	    char ch = str.charAt(i);
	    // A backslash makes the next character literal, so "\=" gives "=" and "\\" gives one
	    // backslash, while "\n" gives a plain n; a backslash as the last character is kept as it
	    // is.
	    if (ch == '\\' && i+1<len) {
		char next = str.charAt(++i);
		if (next == 'u') {
		    if (i+4<len) {
			ch = (char)Integer.parseInt(str.substring(++i,i+4),16);
			i+=3;
		    }
		} else {
		    ch = next;
		}
	    }
	    sb.append(ch);
	}
	return sb.toString();
    }


    private void loadProperty(Properties language, byte lang_constant,String langstr) {
        String prop = language.getProperty(langstr);
        if (prop == null) return;
        if (lang_constant >= 0 && lang_constant <= L_MAX) LanguageStrings[lang_constant] = prop;
    }

    /**
     * Resets the locale codes to English along with the strings, since the English text carries no
     * codes; its first two lines set languageName and languageNameInEnglish.
     */
    final void LoadEnglish() {
      final InputStream ram = new StringBufferInputStream(English);

      languageCode = "en"; countryCode = ""; allCountryCodes = "";
      LoadLanguage(ram);
    }
    /**
     * Format 1 text: the format line, the two names, then one line per index from L_SEARCH to
     * L_LOADING, with "." for unused indexes and for strings meant to be empty, such as the three
     * that LoadLanguage later fills from fallbacks.
     */
    private static final String English=
    "1\n"+		// text format
    "English\n"+		// local name
    "English\n"+		// name in English

    "Search\n"+				// L_SEARCH
    "Stop\n"+				// L_STOP
    "Help\n"+				// L_HELP
    ".\n"+
    ".\n"+
    ".\n"+
    "Reading \n"+				// L_READING
    "Description: \n"+				// L_DESCRIPTION

    "Contains: \n"+				// L_CONTAINS
    " pages and \n"+				// L_PAGES_AND
    " words.\n"+				// L_WORDS
    "Created: \n"+				// L_CREATED
    "File: \n"+					// L_FILE
    "User locale: \n"+				// L_USER_LOCALE
    "Site: \n"+							// L_SITE
    ".\n"+
    ".\n"+
    "Enter your search text in the box above and click on Search.\n"+		// L_ENTER_TEXT
    "<b>FindinSite-CD</b> finds pages that contain all the words in your search text anywhere on the page.\n"+	// L_HELP_TOP

    ".\n"+
    "Use double quotes <b>\"&nbsp;\"</b> to find adjacent words.\n"+		// L_HELP_ADJACENT
    "Use single quotes <b>'&nbsp;'</b> to find matching capital letters.\n"+	// L_HELP_MATCH

    ".\n"+
    "The search database files could not be read.\n"+			// L_HELP_UNREADABLE
    "To view a page in the results list, click on its title.\n"+	// L_HELP_SEL_PAGE
    ".\n"+
    ".\n"+
    "Nothing to search for\n"+				// L_NO_SEARCH
    "Search aborted\n"+					// L_ABORTED
    " page\n"+						// L_PAGE
    " found\n"+					// L_FOUND
    "Sorry, adjacent word searches are not supported by this search database\n"+	// L_NO_CONTIG
    "Sorry, your search text has mismatched double-quotes\n"+	// L_2DQ_NEEDED
    ".\n"+
    ".\n"+
    ".\n"+
    ".\n"+
    "These words were found, but not in this order:&nbsp;\n"+			// L_FOUND_UNORDERED
    " pages\n"+			// L_PAGES
    ".\n"+
    ".\n"+
    ".\n"+
    "Use <b>?</b> to match exactly one character and <b>*</b> to match any number of characters.\n"+ // L_HELP_WILD
    ".\n"+				// L_PRE_FOUND
    ".\n"+
    ".\n"+
    ".\n"+

    "Language:\n"+				// L_LANGUAGE
    "Sorry, your search text has mismatched parentheses ( and )\n"+
    "Use <b>\n"+				// L_HELP_LOGICAL_OPERATORS1
    "</b> and parentheses <b>(</b> <b>)</b> to do logical searches.\n"+	// L_HELP_LOGICAL_OPERATORS2
    "Select language:\n"+
    "Showing\n"+
    "These words were not found in any pages:\n"+
    "Parentheses not allowed within \"double quotes\"\n"+
    " in incorrect place\n"+
    "* and ? not allowed within 'single quotes'\n"+
    "AND\n"+
    "OR\n"+
    "NOT\n"+
    ".\n"+
    "* not allowed within \"double quotes\"\n"+	// L_BAD_ASTERISK_DQ

    "Rules:\n"+					// L_RULESET
    "Subsets\n"+
    "Choose subsets to include in search:\n"+
    ".\n"+					// L_POST_SHOWING
    "databases\n"+
    "Languages\n"+
    "Indexes\n"+
    "Select index:\n"+
    "Index:\n"+
    "No subsets are selected.\n"+
    ":\n"+			// L_POST_READING
    ".\n"+
    ".\n"+
    ".\n"+
// FindInSite-JS
"FindinSite-JS\n"+
"<b>find</b>in<b>site</b>\n"+
"search engine\n"+
"<b>FindinSite-JS</b> finds pages that contain all the words in your search text anywhere on the page.\n"+
"Search for: \n"+
"Search results for: \n"+
"Previous\n"+
"Next\n"+
"FindinSite-JS Error\n"+
"FindinSite-JS Results\n"+
"Ignored common words: \n"+
".\n"+
".\n"+
    "Search database loading... please try again soon.\n"+
    "Search timed out.\n"+
"First\n"+
"Last\n"+
"of\n"+
"Results\n"+
".\n"+
"seconds\n"+
".\n"+
".\n"+
".\n"+
"Select all\n"+
" / \n"+
"Select none\n"+
    "Please wait...\n";			// L_LOADING


    /**
     * Tests for the Arabic definite article: the second character is lam U+0644 and the first is
     * alef U+0627, alef with madda above U+0622, alef with hamza above U+0623 or alef with hamza
     * below U+0625.
     */
    public static boolean StartsWithArabicThe(StringBuffer name) {	// starts with an alef followed by lam
      if (name.length()<2) return false;		// <2 chars so the next statement does not crash
      if (name.charAt(1) != 0x0644) return false;		// "arabic LAM"
      char c=name.charAt(0);
      if (c != 0x0627 && c != 0x0622 && c != 0x0623 && c != 0x0625) return false;
      return true;
    }

    private static final void LoadAllLanguageStringNames() {
	if (!AllLanguageStringNamesLoaded) {
	    try {
		final InputStream ram=new StringBufferInputStream(AllLanguageStringNames);
		final DataInputStream dis=new DataInputStream(ram);
		String str;
		int i=0;
		do {
		    // Exactly L_MAX+1 lines are required; too few raise "EOF reached" and extra ones raise
		    // "EOF not reached", and both end the process through System.exit, so the name string
		    // must stay in step with the constants.
		    if ((str=dis.readLine()) == null) throw new IOException("EOF reached");
		    LanguageStringNames[i]=str;
		} while (++i<=L_MAX);
		if (dis.readLine() != null) throw new IOException("EOF not reached");
		ram.close();
		AllLanguageStringNamesLoaded=true;
	    } catch (IOException e) {
		System.err.println("Language: "+e);
		System.exit(-1);
	    }
	}
    }

    public boolean ChangeString(String langStringName,String langString) {
      int i=0;
      do {
	// Names match case-sensitively here, unlike format 3 keys in LoadLanguage2, so "L_SEARCH" is
	// found but "l_search" returns false.
	if (LanguageStringNames[i].equals(langStringName)) {
	  LanguageStrings[i]=langString;
          return true;
        }
      } while (++i<=L_MAX);
      return false;
    }

    public final void LoadLanguage(InputStream file) {

	// Blanked first, so that after the read an empty value shows that the stream gave none and the
	// fallbacks below apply.
	LanguageStrings[L_FOUND_PLURAL]="";
	LanguageStrings[L_FOUND_ZERO]="";
	LanguageStrings[L_PAGES_ZERO]="";

    	try {
    	    final DataInputStream dis=new DataInputStream(file);
    	    LoadLanguage2(file,dis);
    	    // An IOException partway through is swallowed, keeping whatever strings were read
    	    // before it.
    	    dis.close();
    	} catch (IOException e) {}

	if (LanguageStrings[L_FOUND_PLURAL].length()==0)
	    LanguageStrings[L_FOUND_PLURAL]=LanguageStrings[L_FOUND];
	// Runs after the L_FOUND_PLURAL fallback, so with English, where all three of these slots are
	// ".", both plural and zero forms become " found" and L_PAGES_ZERO becomes " pages".
	if (LanguageStrings[L_FOUND_ZERO].length()==0)
	    LanguageStrings[L_FOUND_ZERO]=LanguageStrings[L_FOUND_PLURAL];
	if (LanguageStrings[L_PAGES_ZERO].length()==0)
	    LanguageStrings[L_PAGES_ZERO]=LanguageStrings[L_PAGES];

	return;
    }

    // format "1" (text):
    //   local language name, language name in English, then one line per language string;
    //   empty lines are skipped and "." stands for an empty string
    // format "2":
    //   the same sequence, each value read with VirtualDbFile.ReadString
    // format "3":
    //   key=value lines with backslash escapes in the value

    final void LoadLanguage2(InputStream file,DataInputStream dis) throws IOException {

      String str=VirtualDbFile.ReadString(dis,true);
      if (str == null || str.length() == 0) return;
      if (str.charAt(0) == '\ufeff') str = str.substring(1);       // BOM character
      str=str.trim();
      if (str.equals("1")) {           // text format

        if ((str=dis.readLine()) == null) return;
        languageName=str;

        if ((str=dis.readLine()) == null) return;
        languageNameInEnglish=str;

        short i=0;
        do {
          if ((str=dis.readLine()) == null) return;
          // In a do-while, continue jumps to the i<=L_MAX test without advancing i, so blank lines
          // are skipped and only non-blank lines use up indexes; an early end of stream leaves the
          // later strings as they were.
          if (str.length() == 0) continue;
          LanguageStrings[i++]=str.equals(".") ? "" : str;
        } while (i<=L_MAX);

      } else if (str.equals("2")) {

        languageName=VirtualDbFile.ReadString(file,true);
        languageNameInEnglish=VirtualDbFile.ReadString(file,true);

        short i=0;
        do {
          str=VirtualDbFile.ReadString(file,true);
          if (str == null) return;
          if (str.length() == 0) continue;
          LanguageStrings[i++]=str.equals(".") ? "" : str;
        } while (i<=L_MAX);

      } else if (str.equals("3")) {                                  // parameter=value format
        while(true) {
          str=VirtualDbFile.ReadString(file,true);
          if (str == null) break;
          if (str.length() == 0) continue;
          // Splits at the first '=', so "L_AND=UND" sets the L_AND string to UND and any later '='
          // stays in the value; a line with no '=' gets a null value.
          final int where1=str.indexOf('=');
          String key=str;
          String value=null;
          if (where1 != -1) {
              key=str.substring(0,where1);              // get key
              value=DecodeLangLine(str.substring(where1+1));           // get value
          }
          // Lowercasing serves the four locale keys, and other keys are compared to the name table
          // ignoring case, so L_AND, l_and and L_And all match; a key matching no name is ignored.
          key=key.toLowerCase();
          if (key.equals("language")) languageCode=value;
          else if (key.equals("country")) {
              if (value == null) allCountryCodes="";
              else {
                  allCountryCodes=value;
                  // Each comma-separated code is appended to countryCodes, and the vector's first
                  // element becomes countryCode.
                  PHDStringTokenizer st=new PHDStringTokenizer(value,",",true);
                  while (st.hasMoreTokens()) countryCodes.addElement(st.nextToken());
                  if (countryCodes.size()>0) countryCode=(String)countryCodes.elementAt(0);
              }
          }
          else if (key.equals("localname")) languageName=value;
          else if (key.equals("englishname")) languageNameInEnglish=value;
          else {
            int i=0;
            do {
              if (key.equalsIgnoreCase(LanguageStringNames[i])) {
                LanguageStrings[i]=value;
                break;
              }
            } while (++i<=L_MAX);
          }
        }
      }
      return;
    }

    /**
     * An out-of-range index, such as a negative byte, returns the text "Bad language call" instead
     * of throwing.
     */
    public String Lang(byte lang)    {
        if (lang >= 0 && lang <=L_MAX) return LanguageStrings[lang];
        return "Bad language call";
    }
}
