/*
 * Loads a search index that is spread over many binary files, each found by a URL. A system file
 * is read first and supplies the counts, flag bits, entry widths and, when present, the size of
 * each file. DoReadIndexDb is the entry point: it reads the word hash table, base URLs, pages,
 * page names, abstracts and anchor pointers into arrays, and keeps the remaining files open as
 * VirtualDbFile fields for later lookups. Progress goes to a Caller as a total of weights, then
 * one AddFactor call after each step. ReadSystemFile must run before the other readers, because it
 * sets the counts and allocates the arrays they fill.
 */
package com.sydaren.find;

import java.io.EOFException;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class SearchDb {
	/**
	 * DoReadIndexDb needs the fourteen URLs from here through Posn4URL to be non-null, and it
	 * clears them after a successful load. StopWordsURL, FieldsURL and FieldsWordListURL are
	 * optional.
	 */
	public URL SystemFileURL;
	public URL WordHashURL;
	public URL BaseURLsURL;
	public URL PageNamesURL;
	public URL PagesURL;
	public URL AbstractsURL;
	public URL AnchorsURL;
	public URL WordListURL;
	public URL PriorityListURL;
	public URL PageListURL;
	public URL AnchorNameURL;
	public URL Posn1URL;
	public URL Posn2URL;
	public URL Posn4URL;
	public URL StopWordsURL;
	public URL FieldsURL;
	public URL FieldsWordListURL;
  /**
   * In the shown code this is used only as the prefix of error messages passed to
   * caller.ReportError.
   */
  public String URLNoExt;
  public String Description;
  public String CreationDate;
  /**
   * Seconds since the epoch, read from the system file; it is multiplied by 1000L to build the
   * Date behind CreationDate.
   */
  public int tCreationDate;
  public boolean databaseHasPositions;
  public boolean databaseHasDifferentCases;
  private boolean databaseHasStopWords;
  public int PageCount;
  public int BaseUrlCount;
  private int AnchorCount;
  public int lcWordCount;
  int hashtableentries;
  byte prionosize;
  byte plpsize;
  byte PageNoBytes;
  byte posn1size;
  byte posn2size;
  byte posn4size;
  /**
   * True when the third flag byte of the system file equals 2. It decides whether
   * ShortWordHashTable or IntWordHashTable is filled; the other array stays null.
   */
  boolean WordHashTableIsShort;
  short[] ShortWordHashTable;
  int[] IntWordHashTable;
  /**
   * Set from the system file's anchor pointer width, which is 2 or 4 bytes. Only the matching one
   * of the two pointer arrays below is allocated. Anchor base numbers in the pages file use the
   * same width.
   */
  private boolean AnchorPtrsAreUShort;
  private int[] IntAnchorPtrs;
  private short[] ShortAnchorPtrs;
  public Page[] pages;
  public String[] BaseUrls;
	/**
	 * Distinct window target names in the order first seen. A name's index is the code stored in
	 * Page.TargetNo.
	 */
	private Vector Targets = new Vector();
  public Hashtable StopWords;
  /**
   * One shared placeholder stored as the value for every stop word, since only the keys are looked
   * up.
   */
  private Object StopWordValue = new Object();
  public Vector fields;
  VirtualDbFile WordList;
  VirtualDbFile PriorityList;
  VirtualDbFile PageList;
  VirtualDbFile AnchorName;
  VirtualDbFile Posn1;
  VirtualDbFile Posn2;
  VirtualDbFile Posn4;
  VirtualDbFile FieldsWordListFile;
  public String defaultTarget;
  public String BaseUrl0;
	/**
	 * These stay zero when the system file ends before its size section. DoReadIndexDb treats a
	 * zero Posn4FileSize as meaning no sizes are known.
	 */
	private int WordHashFileSize;
	private int WordListFileSize;
	private int PriorityListFileSize;
	private int PageListFileSize;
	private int PagesFileSize;
	private int PageNamesFileSize;
	private int BaseUrlsFileSize;
	private int AbstractsFileSize;
	private int AnchorsFileSize;
	private int AnchorNamesFileSize;
	private int Posn1FileSize;
	private int Posn2FileSize;
	private int Posn4FileSize;

	private Caller caller;

	static int NUM_PRIORITIES = 4;

  /**
   * Bit masks tested against the second byte of the system file.
   */
  private static int	DATABASE_DIFFERENT_CASES = 1;
  private static int	DATABASE_POSITIONS		= 2;
  private static int	DATABASE_STOP_WORDS	= 4;
  private static int	DATABASE_STORE_LONE_WORDS = 8;

	/**
	 * Codes out of range, including the -1 given to pages with an empty target, fall back to
	 * defaultTarget, or to "_self" when that is null.
	 */
	public String getTarget(short targetNo) {
		if (targetNo < 0 || targetNo >= Targets.size()) {
		  if (defaultTarget == null) {
		    return "_self";
		  }
		  return defaultTarget;
		}
		
		return (String) Targets.elementAt(targetNo);
	}

  /** Read the Anchor Pointers out of the AnchorsUrl database. */
  private boolean ReadAnchors() {
    // Reads AnchorCount pointers in order. Unsigned 2-byte values are stored in a short, so values
    // above 32767 become negative; AnchorName undoes this. Any exception, including reading past
    // the end, gives false.
    try {
      VirtualDbFile AnchorsFile = new VirtualDbFile(new MemoryDbFile(), AnchorsURL);
      if (AnchorsFile == null) {
				return false; }
      // The loop body is the whole if/else that follows.
      for (int i = 0; i < AnchorCount; i++)
      if (AnchorPtrsAreUShort) {
				ShortAnchorPtrs[i] = (short) AnchorsFile.ReadUnsignedInt(2);
      } else {
				IntAnchorPtrs[i] = AnchorsFile.ReadUnsignedInt(4); }
    } catch(Exception e) {
      return false; }
    return true;
  }

  /**
   * Only stores the base name. The URL fields must be assigned before DoReadIndexDb is called.
   */
  public SearchDb (String urlNoExt) {
    URLNoExt = urlNoExt;
  }

  /** Format d in ISO 8601 format. */
  private String AsISO8601(Date d) {
    // Uses the deprecated Date getters, so the result is in the local time zone. getYear counts
    // from 1900 and getMonth from 0, hence the offsets. The output has the form YYYY-MM-DD
    // hh:mm:ss, with a space rather than a T.
    String s = AsDigits(d.getYear()+1900, 4) + "-";
    s = s + AsDigits(d.getMonth()+1, 2) + "-";
    s = s + AsDigits(d.getDate(), 2) + " ";
    s = s + AsDigits(d.getHours(), 2) + ":";
    s = s + AsDigits(d.getMinutes(), 2) + ":";
    s = s + AsDigits(d.getSeconds(), 2);
    return s; }

  /** Returns true if href is an absolute URL. */
  public static boolean isAbsoluteURL(String href) {
    int len = href.length();
    for (short pos = 0; pos < len; pos++) {
      char ch = href.charAt(pos);
      if (ch == ':') {
				return true; }
      if ( !(ch >= 'a' && ch <= 'z') &&
				   !(ch >= 'A' && ch <= 'Z') ) {
				return false; } }
    return false; }

  private boolean ReadStopWords () {
    // Words are lowercased through CharSet before being stored. The endless loop ends on
    // EOFException, which counts as success; any other exception gives false with the table partly
    // filled.
    StopWords = new Hashtable();
    try {
			VirtualDbFile StopWordsFile = new VirtualDbFile(new MemoryDbFile(), StopWordsURL);
      for (;;) {
				String w = CharSet.ToUnicodeLowerCase(StopWordsFile.ReadString(true));
				StopWords.put(w, StopWordValue); } }
   catch(EOFException ee) {
    } catch(Exception e) {
      return false; }
    return true; }

  private boolean ReadFields () {
    // Reads pairs of a name string and a 4-byte pointer until end of file. FieldsWordListFile is
    // opened here and kept for later use.
    try {
      VirtualDbFile FieldsFile = new VirtualDbFile(new MemoryDbFile(false), FieldsURL);
      FieldsWordListFile = new VirtualDbFile(new MemoryDbFile(), FieldsWordListURL);
      fields = new Vector();
      for (;;) {
				String name = FieldsFile.ReadString(false);
				int ptr = FieldsFile.ReadDword();
				DbField f = new DbField(name, ptr);
				fields.addElement(f); }
    } catch(EOFException ee) {
    } catch(Exception e) {
			return false; }
		return true; }

  /**
   * Returns false without reporting anything when any required URL is null. Otherwise it runs
   * these steps in order: system file, stop words, fields, hash table, pages, anchors, then the
   * remaining files. The first failure is reported and returns false.
   */
  public boolean DoReadIndexDb(Caller caller) {
    this.caller = caller;
    if (SystemFileURL != null &&
				WordHashURL != null &&
				BaseURLsURL != null &&
				PageNamesURL != null &&
				PagesURL != null &&
				AbstractsURL != null &&
				AnchorsURL != null &&
				WordListURL != null &&
				PriorityListURL != null &&
				PageListURL != null &&
				AnchorNameURL != null &&
				Posn1URL != null &&
				Posn2URL != null &&
				Posn4URL != null) {
      if (!ReadSystemFile()) {
				caller.ReportError(URLNoExt + ": could not read System file.");
				return false; }
      // Tell the caller how much work has to be done.
      int wordHashFactor = hashtableentries/10;
      int pageFactor = PageCount / 2;
      int abstractFactor = PageCount / 2;
      int anchorFactor = AnchorCount/100;
      int wordListFactor = lcWordCount;
      int priListFactor = 1;
      int pageListFactor = 1;
      int anchorNameFactor = 1;
      int posn1Factor = 1;
      int posn2Factor = 1;
      int posn4Factor = 1;
      // A zero Posn4FileSize here means the size section was missing or held zero, so weights are
      // estimated from lcWordCount.
      if (Posn4FileSize == 0) {

        // No file sizes known: estimate from the word count.
        if (caller.DbsAreInMemory()) {
					priListFactor = lcWordCount / 2;
					pageListFactor = lcWordCount * 2;
					posn2Factor = lcWordCount * 2;
					posn4Factor = lcWordCount; }
      } else if (Posn4FileSize != 0) {
  
        // File sizes known: use them as factors.
				wordHashFactor = WordHashFileSize;
				pageFactor = PagesFileSize + PageNamesFileSize;
				abstractFactor = AbstractsFileSize;
				anchorFactor = AnchorsFileSize;
				wordListFactor = WordListFileSize;
				// When caller.DbsAreInMemory() is false, the last six files keep a weight of 1
				// each.
				if (caller.DbsAreInMemory()) {
					priListFactor = PriorityListFileSize;
					pageListFactor = PageListFileSize;
					anchorNameFactor = AnchorNamesFileSize;
					posn1Factor = Posn1FileSize;
					posn2Factor = Posn2FileSize;
					posn4Factor = Posn4FileSize; } }
      
      // This total equals the sum of every AddFactor call made below, together with the one inside
      // ReadPages, so progress reaches the total only when all steps succeed.
      caller.SetTotalFactors(wordHashFactor + pageFactor + abstractFactor + anchorFactor + wordListFactor +
      priListFactor + pageListFactor + anchorNameFactor + posn1Factor + posn2Factor + posn4Factor);

      // If the database has no stop words, read the separate list of stop words.
      if (!databaseHasStopWords) {
				if (StopWordsURL != null) {
					ReadStopWords(); } }
        if (FieldsURL != null && FieldsWordListURL != null) {
					ReadFields(); }
      if (!ReadWordHashTable()) {
				caller.ReportError(URLNoExt + ": could not read Word Hash Table");
				return false; }
      caller.AddFactor(wordHashFactor);
      if (!ReadPages(pageFactor)) {
				caller.ReportError(URLNoExt + ": could not read Pages");
				return false; }
      // ReadPages reads the abstracts after it has added pageFactor, so their weight is added here
      // once it returns.
      caller.AddFactor(abstractFactor);
      if (!ReadAnchors()) {
				caller.ReportError(URLNoExt + ": could not read Anchors");
				return false; }
      caller.AddFactor(anchorFactor);
      try {
				// Before each open, the caller is given that file's weight and expected size.
				// WordList is stored through MemoryDbFile(caller), while the other files use
				// whatever caller.MakeDbFile() returns.
				caller.SetFactorForDbFileLoad(wordListFactor, WordListFileSize);
				WordList = new VirtualDbFile(new MemoryDbFile(caller), WordListURL);
				caller.AddFactor(wordListFactor);
				caller.SetFactorForDbFileLoad(priListFactor, PriorityListFileSize);
				PriorityList = new VirtualDbFile(caller.MakeDbFile(), PriorityListURL);
				caller.AddFactor(priListFactor);
				caller.SetFactorForDbFileLoad(pageListFactor, PageListFileSize);
				PageList = new VirtualDbFile(caller.MakeDbFile(), PageListURL);
				caller.AddFactor(pageListFactor);
				caller.SetFactorForDbFileLoad(anchorNameFactor, AnchorNamesFileSize);
				AnchorName = new VirtualDbFile(caller.MakeDbFile(), AnchorNameURL);
				caller.AddFactor(anchorNameFactor);
				caller.SetFactorForDbFileLoad(posn1Factor, Posn1FileSize);
				Posn1 = new VirtualDbFile(caller.MakeDbFile(), Posn1URL);
				caller.AddFactor(posn1Factor);
				caller.SetFactorForDbFileLoad(posn2Factor, Posn2FileSize);
				Posn2 = new VirtualDbFile(caller.MakeDbFile(), Posn2URL);
				caller.AddFactor(posn2Factor);
				caller.SetFactorForDbFileLoad(posn4Factor, Posn4FileSize);
				Posn4 = new VirtualDbFile(caller.MakeDbFile(), Posn4URL);
				caller.AddFactor(posn4Factor);
			} catch(IOException e) {
				caller.ReportError(URLNoExt + ": could not read the search database " + e);
				return false; }
      if (WordList == null ||
					PriorityList == null ||
					PageList == null ||
					AnchorName == null ||
					Posn1 == null ||
					Posn2 == null ||
					Posn4 == null) {
				caller.ReportError(URLNoExt + ": could not open the search database");
				return false; }
      // Once the URLs are cleared, a second call to DoReadIndexDb fails the URL check and returns
      // false.
      SystemFileURL = null;
      WordHashURL = null;
      BaseURLsURL = null;
      PageNamesURL = null;
      PagesURL = null;
      AbstractsURL = null;
      AnchorsURL = null;
      WordListURL = null;
      PriorityListURL = null;
      PageListURL = null;
      AnchorNameURL = null;
      Posn1URL = null;
      Posn2URL = null;
      Posn4URL = null;
			System.gc();
      return true; }
    return false; }

  /** Given a target, returns its target code. */
  private short TargetNo(String target) {
    short n = (short) Targets.size();
    for (short i = 0; i < n; i++) {
      if (((String) Targets.elementAt(i)).equals(target)) {
				return i; } }
    Targets.addElement(target);
    return n; }

/** Returns the hash code for a string. */
public static int stringHashCode(String s) {
  int h = 0;
  int off = 0;
  int len = s.length();
  if (len < 16) {
    for (int i = 0; i < len; i++) {
      h = 37*h + (s.charAt(i) & 0xff); } }
  else {
    int skip = len/8;
    for (int i = len; i > 0; i -= skip, off += skip) {
      h = 39*h + (s.charAt(off) & 0xff); } }
  return (h & 0x7fffffff); }

/** Returns x as a string of at least digits characters, zero-padded. */
private String AsDigits(int x, int digits) {
  String s = new Integer(x).toString();
  while (s.length() < digits) {
    s = "0" + s; }
  return s; }

/** 
 * Set up Pages, Titles, Abstracts and read the BaseURLs from the
 * BaseUrlsUrl file.
 */
private boolean ReadPages (int whenDone) {
  try {
    VirtualDbFile BaseUrlsFile;
			BaseUrlsFile = new VirtualDbFile(new MemoryDbFile(), BaseURLsURL);

  	// Skip the initial byte of the base URLs file.
		BaseUrlsFile.ReadByte();
		
	  // Read base URLs.
	  int baseUrlCount = 0;
	  // The inner catch ends the loop on any exception, including end of file. The step succeeds
	  // only if the count read so far equals BaseUrlCount.
	  try {
	  	for (;;) {
				String s = BaseUrlsFile.ReadString();
				if (baseUrlCount > BaseUrlCount) {
					return false; }
				BaseUrls[baseUrlCount++] = s; } }
	  catch(Exception e) {
			if (baseUrlCount != BaseUrlCount) {
				return false; } }
	
  	BaseUrlsFile = null;
		
		// Read Pages and Page Names files.
  	VirtualDbFile PagesFile = null;
    PagesFile = new VirtualDbFile(new MemoryDbFile(), PagesURL);
    VirtualDbFile PageNamesFile = null;
    PageNamesFile = new VirtualDbFile(new MemoryDbFile(), PageNamesURL);
    // For each page, the pages file holds the anchor base number, a base URL byte and a revision
    // byte. The page names file holds three strings in order: name, title and target.
    for (int i = 0; i < PageCount; i++) {
      Page P = new Page();
      if (P == null) {
				return false; }
      P.AnchorBaseNo = PagesFile.ReadUnsignedInt(AnchorPtrsAreUShort? 2: 4);
      P.BaseUrlNo = PagesFile.ReadByte();
      P.RevisionNo = PagesFile.ReadByte();
      P.Name = PageNamesFile.ReadString();
      P.Title = PageNamesFile.ReadString();
      String TargetStr = PageNamesFile.ReadString();
      // An empty target becomes -1, which getTarget maps to the default target.
      P.TargetNo = TargetStr.length() == 0? (short) -1: TargetNo(TargetStr);
      pages[i] = P; }
    PagesFile = null;
    PageNamesFile = null;
    caller.AddFactor(whenDone);
    // Read the abstracts.
    VirtualDbFile AbstractsFile = null;
    AbstractsFile = new VirtualDbFile(new MemoryDbFile(), AbstractsURL);
    // One abstract string per page, in page order. Each newline becomes "<br />", so "a\nb"
    // becomes "a<br />b".
    for (int i = 0; i < PageCount; i++) {
      Page P = pages[i];
      String abstr = AbstractsFile.ReadString();
	    for (;;) {
	      int k = abstr.indexOf('\n');
	      if (k == -1) {
					break; }
	      abstr = abstr.substring(0, k) + "<br />" + abstr.substring(k+1); }
      // Any read error returns false and may leave the pages array partly filled.
      P.Abstract = abstr; } } catch(Exception e) {
		return false; }
  return true; }

  /**
   * a indexes the anchor pointer array, and the pointer is a byte offset into the anchor name
   * file. On any exception the result is null.
   */
  public String AnchorName(int a) {
    try {
        int anchorptr;

      if (AnchorPtrsAreUShort) {
	      anchorptr = ShortAnchorPtrs[a];
	      // Restores the unsigned value: a stored -1 becomes 0x7FFF+0x8000 = 65535, and -32768
	      // becomes 0+0x8000 = 32768.
	      if (anchorptr < 0) {
					anchorptr = (anchorptr & 0x7FFF) + 0x8000; }
				AnchorName.startUsing();
      } else {
        anchorptr = IntAnchorPtrs[a];
				AnchorName.startUsing(); }
      AnchorName.moveTo(anchorptr);
      String name = AnchorName.ReadString();
      AnchorName.stopUsing();
      return name; }
		catch(Exception e) { }
    return null; }

  public boolean ReadSystemFile() {
    try {
      boolean useShort;
      VirtualDbFile SystemFile;

      // Open the System File and read the start data.
      SystemFile = new VirtualDbFile(new MemoryDbFile(), SystemFileURL);
      // Get the system file format byte.
      byte cf = SystemFile.ReadByte();
      // Format byte 0 means page and anchor counts are 2 bytes wide; 1 means they are 4 bytes
      // wide. Larger values are rejected.
      useShort = cf==0? true: false;
      if (cf > 1) {
				return false; }
      // Get compatibility flags.
      cf = SystemFile.ReadByte();
      if ((cf & DATABASE_POSITIONS) != 0) {
				databaseHasPositions = true; }
      if ((cf & DATABASE_DIFFERENT_CASES) != 0) {
				databaseHasDifferentCases = true; }
      if ((cf & DATABASE_STOP_WORDS) != 0) {
				this.databaseHasStopWords = true; }
      // Get counts.
      if (useShort) {
	      PageCount = SystemFile.ReadUnsignedInt(2); }
      else {
	      PageCount = SystemFile.ReadUnsignedInt(4); }
      // Masked to an unsigned byte, so there can be 0 to 255 base URLs.
      BaseUrlCount = SystemFile.ReadByte() & 255;
      if (useShort) {
	      AnchorCount = SystemFile.ReadUnsignedInt(2); }
      else {
	      AnchorCount = SystemFile.ReadUnsignedInt(4); }
      // This third byte is kept in cf and later decides WordHashTableIsShort.
      cf = SystemFile.ReadByte();
      lcWordCount = SystemFile.ReadDword();
      hashtableentries = SystemFile.ReadDword();
      if (hashtableentries == 0) {
	      return false; }
      prionosize = SystemFile.ReadByte();
      plpsize = SystemFile.ReadByte();
      PageNoBytes = SystemFile.ReadByte();
      posn1size = SystemFile.ReadByte();
      posn2size = SystemFile.ReadByte();
      posn4size = SystemFile.ReadByte();
      // The 2-byte format always uses 2-byte anchor pointers. The 4-byte format stores the width,
      // followed by two dwords that are skipped.
      byte anchorPtrSize = 2;
      if (!useShort) {
	      anchorPtrSize = SystemFile.ReadByte();
	      SystemFile.ReadDword();
	      SystemFile.ReadDword(); }
      // Read info. from the database's system file.
      Description = SystemFile.ReadString();
      CreationDate = SystemFile.ReadString();
      // The trailing section is read in its own try so that older system files still load. Most
      // values are skipped. The creation time replaces the CreationDate string read above, and
      // each file size is preceded by a dword that is skipped.
      try {
				SystemFile.ReadString();
				SystemFile.ReadByte();
				SystemFile.ReadString();
				SystemFile.ReadByte();
				SystemFile.ReadString();
				SystemFile.ReadByte();
				SystemFile.ReadByte();
				SystemFile.ReadByte();
				SystemFile.ReadDword();
				SystemFile.ReadByte();
				SystemFile.ReadByte();
				SystemFile.ReadByte();
				SystemFile.ReadByte();
				SystemFile.ReadByte();
				SystemFile.ReadByte();
				SystemFile.ReadByte();
				SystemFile.ReadString();
				SystemFile.ReadString();
				SystemFile.ReadString();
				SystemFile.ReadByte();
				SystemFile.ReadString();
				tCreationDate = SystemFile.ReadDword();
				// The 1000L makes the multiplication long, so the seconds are not overflowed as an
				// int.
				CreationDate = AsISO8601(new java.util.Date(tCreationDate * 1000L));
				SystemFile.ReadDword();
				WordHashFileSize = SystemFile.ReadDword();
				SystemFile.ReadDword();
				WordListFileSize = SystemFile.ReadDword();
				SystemFile.ReadDword();
				PriorityListFileSize = SystemFile.ReadDword();
				SystemFile.ReadDword();
				PageListFileSize = SystemFile.ReadDword();
				SystemFile.ReadDword();
				PagesFileSize = SystemFile.ReadDword();
				SystemFile.ReadDword();
				PageNamesFileSize = SystemFile.ReadDword();
				SystemFile.ReadDword();
				BaseUrlsFileSize = SystemFile.ReadDword();
				SystemFile.ReadDword();
				AbstractsFileSize = SystemFile.ReadDword();
				SystemFile.ReadDword();
				AnchorsFileSize = SystemFile.ReadDword();
				SystemFile.ReadDword();
				AnchorNamesFileSize = SystemFile.ReadDword();
				SystemFile.ReadDword();
				Posn1FileSize = SystemFile.ReadDword();
				SystemFile.ReadDword();
				Posn2FileSize = SystemFile.ReadDword();
				SystemFile.ReadDword();
				Posn4FileSize = SystemFile.ReadDword(); }
      catch(Exception e2) {
				WordHashFileSize = 
				WordListFileSize = 
				PriorityListFileSize = 
				PageListFileSize = 
				PagesFileSize = 
				PageNamesFileSize = 
				BaseUrlsFileSize = 
				AbstractsFileSize = 
				AnchorsFileSize = 
				AnchorNamesFileSize = 
				Posn1FileSize = 
				Posn2FileSize = 
				Posn4FileSize = 0; }
      SystemFile = null;
      // Allocate arrays for pages and base URLs.
      WordHashTableIsShort = cf==2? true: false;
      pages = new Page[PageCount];
      if (pages == null) {
	      return false; }
      if (BaseUrlCount > 0) {
	      BaseUrls = new String[BaseUrlCount];
	      if (BaseUrls == null) {
					return false; } }
      // Anchor pointers are either 2 or 4 bytes wide.
      if (anchorPtrSize == 2) {
	      AnchorPtrsAreUShort = true; }
      else {
	      if (anchorPtrSize != 4) {
					return false; }
	      AnchorPtrsAreUShort = false; }
      // Allocate array for anchor pointers.
      if (AnchorPtrsAreUShort) {
	      ShortAnchorPtrs = new short[AnchorCount]; }
      else {
	      IntAnchorPtrs = new int[AnchorCount]; }
      if (ShortAnchorPtrs == null && IntAnchorPtrs == null) {
	      return false; }
    } catch(Exception e) {
      return false; }
  return true; }

/** Read the word hash table out of the WordHashUrl database. */
private boolean ReadWordHashTable () {
  if (WordHashTableIsShort) {
    ShortWordHashTable = new short[hashtableentries];
    if (ShortWordHashTable == null) {
      return false; } }
  else {
    IntWordHashTable = new int[hashtableentries];
    if (IntWordHashTable == null) {
      return false; } }
  try {
  	VirtualDbFile WordHashFile;
  	WordHashFile = new VirtualDbFile(new MemoryDbFile(), WordHashURL);
    for (int j = 0; j < hashtableentries; j++) {
      if (WordHashTableIsShort) {
        ShortWordHashTable[j] = WordHashFile.ReadWord(); }
      else {
        IntWordHashTable[j] = WordHashFile.ReadDword(); } } }
  catch(Exception e) {
    return false; }
  return true; }
}
