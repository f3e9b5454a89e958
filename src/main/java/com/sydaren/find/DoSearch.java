package com.sydaren.find;

import com.sydaren.lang.Language;

import java.io.IOException;
import java.util.Vector;

// The code to actually do a search finishes up here
// Someone earlier has done all the initialisation


public class DoSearch
  {
  private int NUM_PRIORITIES = 4; // Number of priorities used

  // Local copies of appropriate variables or references from Caller
  private Caller caller;
  private SearchDb db;

  private int dbno;                         // db number of db we're searching
  private Vector wordsNotFound;


  private boolean usingPosn1not4 = true;
  private boolean gettingWordCounts;

  /**
   * The Posn files are opened here only when DoSearch has not already opened them for the whole
   * search to read word counts.
   */
  private Vector FindContiguousWords(Vector lists)
    {
    try
      {
      if(!gettingWordCounts)
        { // Don't start if we already started to get wordcounts
        db.Posn1.startUsing();
        db.Posn2.startUsing();
        usingPosn1not4 = true;
        }

      // Find the last word in the sequence
      int concordanceOffset = -1;
      int len = lists.size();
      Vector searchlist = null;
      int n;

      // The last non-null list is the last searchable word; later entries are NOTed or stop words.
      for(n = len - 1;n >= 0; n--)
        {   // Start at end of word list & step backwards
        searchlist = (Vector)lists.elementAt(n);
          if(searchlist != null)
          break;    // Find last word in sequence
        }
      if(searchlist == null)
        {
        return null; // Shouldn't happen!  If word was sought must be in list
        }

      // Fill in page_list with list of pages which contain
      // a word which is last in the hypertext reference
      Vector foundPageList = LookupPositions(lists,// Master list of list of pages for all words
                                                   // of search string which are searchable
                                                 searchlist,// Potential list for last word of search string
                                                 n); // Number of the searching list in lists

      if(!gettingWordCounts)
        {
        // Stop using files
        db.Posn2.stopUsing();
        if(usingPosn1not4)
          db.Posn1.stopUsing();
        else
          db.Posn4.stopUsing();
        }
      return foundPageList;
      }
    catch (Exception e)
      {
      caller.ReportException(e);
      if(!gettingWordCounts) // release the positions files opened above
        try { db.Posn1.stopUsing(); db.Posn2.stopUsing(); db.Posn4.stopUsing(); } catch (IOException ioe) { }
      return null;
      }
    }

    /**
     * Swaps the list for every page that was absent, all at priority 3 with pos 3, so that phrase
     * lookup skips reading their positions.
     */
    private void OperationNOT (Vector pagelist, int[] pagepos)
      {
      // Invert pagelist and pagepos representing result
      // of evaluating an Alist.
      int foundpage = 0;

      pagelist.removeAllElements();
      for(int pageno = 0; pageno < db.PageCount; pageno++)
        {
        if(pagepos[pageno] == -1) // Each page is present in returned list
          { // only if it doesn't contain a word in
              // its list;
          PrioritisedPageList ppl = new PrioritisedPageList();
          ppl.dbno = dbno;
          ppl.priority = 3;
          ppl.pageno = pageno;
          ppl.pos = 3; // Don't list postitions for NOTed words
          ppl.anchorno = 0;
          ppl.position = 0;
          ppl.ListMatchCaseFirst = false;
          ppl.wordcount = 0;
          ppl.displayHTMLwords = null;
          pagelist.addElement(ppl);
          pagepos[pageno] = foundpage++;
          }

        // Each page of previous list of pagelists has been
        // removed from the new list
        else
          pagepos[pageno] = -1;
        }
    }

  private Vector EvaluateItem(SearchItem si, boolean knowNormalised)
    {
    Vector pagelist;

    if(caller.isAborting())
      return null;

    pagelist = new Vector();
    // equivalent to Alist
    if (pagelist == null)
      {
      return null; // Out of memory
      }

    if((si.operation & SearchItem.OPERATION_EXPRESSION) != 0) // Bracketed sub-expression
      pagelist = EvaluateExpression(si.expression);
    else
      {
      if(!LookupPriorities(pagelist,si))
        {
        return null;
        }

      // Merge page lists into a single list
      if(!knowNormalised) // Already be normalised if necessary - ignore
        {
        pagelist = NormalisePageList(pagelist);
        }
      }
    return pagelist;
    }

  /**
   * Intersects list1 with list2 in place, keeping map1 as the page-to-index map. An ignored
   * operand acts as "everything": list1 takes list2's contents, or stays unchanged when list2 is
   * the ignored one.
   */
  private void OperationAND(Vector list1, int[] map1, boolean ignore1, Vector list2, int[] map2, boolean ignore2)
    {
    // Combine two pagelists into one
    // representing result of evaluating an Alist.

    if(ignore1 || ignore2)
      {
      if(ignore1 && ignore2)
        return;
      if(ignore1)
        {
        int len2 = list2.size();
        list1.removeAllElements();

        for(int n = 0; n < len2; n++)
          {
          list1.addElement(list2.elementAt(n));
          }
        System.arraycopy(map2,0,map1,0,map2.length);
        }
      return;
      }

    int len1 = list1.size();

    for(int n1 = 0;n1 < len1; n1++)
      {
      // Each record in pagelist1
      PrioritisedPageList ppl1 = (PrioritisedPageList)list1.elementAt(n1);
      if(map2[ppl1.pageno] == -1)
        { // Page is not in the second list;
        // Remove each such entry from list1
        map1[ppl1.pageno] = -1;
        // Removing an entry shifts the ones after it, so the index and length step back; map1
        // holds the current index of each kept page.
        list1.removeElementAt(n1);
        len1--;
        n1--;
        }

      else
        {
        // Merge this record into the previous list
        map1[ppl1.pageno] = n1;
        PrioritisedPageList ppl2 = (PrioritisedPageList)list2.elementAt(map2[ppl1.pageno]);

        if(ppl2.anchorno < ppl1.anchorno)
          ppl1.anchorno = ppl2.anchorno;

        if(ppl2.priority < ppl1.priority)
          ppl1.priority = ppl2.priority;

        ppl1.wordcount += ppl2.wordcount;
        }
      }
    }

  /**
   * Drops from plist any page missing from pagepos. The new map marks kept pages with 0, not with
   * an index, so it only tells whether a page is present.
   */
  private int[] DoAdjacentAND(int[] pagepos, Vector plist)
    {
    // Clear any bits in pagepos which aren't set in plist
    int[] foundpage = new int[db.PageCount];

    if(foundpage == null)
      {
      return null;
      }

    int pageno;
    for(pageno = 0;pageno < db.PageCount; pageno++)
      {
      foundpage[pageno] = -1;
      }

    pageno = 0;
    int len = plist.size();

    int n;
    for(n = 0; n < len; n++)
      {
      PrioritisedPageList ppl = (PrioritisedPageList)plist.elementAt(n);
      pageno = ppl.pageno;

      if(pagepos[pageno] == -1)
        {     // Remove entry from plist
        plist.removeElementAt(n);
        n--;
        len--;
        }
      else
        foundpage[pageno] = 0;
      }

    return foundpage;
    }

  /**
   * Evaluates a phrase. Leading ignored items count as null slots, each word's list is narrowed to
   * pages holding every word so far, and exact word positions are then checked.
   */
  private Vector EvaluateAdjacentExpression(Vector expression)
    {
    // Handle an expression where components are all ACN

    // foundpage[pageno] is value in expression pos_list array of PrioritisedPageList
    //   entry for pageno (or -1 if pageno not present in expression pos_list)
    //
    //   This is necessary to allow the PrioritisedPageList entries to be re-ordered
    //   after notation, whilst still informing us where to find the them if they're
    //   part of an ACN expression
    Vector pos_list = new Vector();
    if (pos_list == null)
      {
      return null; // Out of memory
      }

    // Start by making a List for each record

    int len = expression.size();
    int n = 0;
    SearchItem si = null;

    for(;n < len; n++)
      {
      si = (SearchItem)expression.elementAt(n);
      if((si.operation & SearchItem.OPERATION_STOP_WORD) == 0) // Not an ignored item
        break;
      pos_list.addElement(null);
      }

    if(n == len)
      return null; // No real entries - shouldn't happen!

    Vector list_work = EvaluateItem(si,true);
    // Doesn't matter - its first

    if(list_work == null)
      return null;

    Vector plist = list_work;
    int[] foundpage = MakePagePos(plist);

    if(foundpage == null)
      return null;

    if(plist.size() == 0)
      return list_work;

    pos_list.addElement(plist);

    // Remove any bits from foundpage that aren't in dest
    String code = si.OriginalText;   // Doesn't matter if upper/lower case

    for(n++; n < len; n++)
      {
      si = (SearchItem)expression.elementAt(n);
      // Every item after the first must carry the adjacent operator, or the phrase is rejected.
      if((si.operation & SearchItem.OPERATION_TYPE_MASK) != SearchItem.OPERATION_ADJACENT) // Every following item must be adjacent
        return null; // Shouldn't happen

      Vector plist2 = null;
      if((si.operation & SearchItem.OPERATION_STOP_WORD) == 0) // Not an ignored item
        {
        list_work = EvaluateItem(si,true);

        if(list_work == null)
          {
          return null;
          }
        plist2 = list_work;

        if(plist2.size() == 0)
          {
          return plist2;
          }

        foundpage = DoAdjacentAND(foundpage,plist2);

        if(plist2.size() == 0)
          {
          return plist2; // Empty list returned
          }
        }
      pos_list.addElement(plist2);
      code = code + " " + si.OriginalText;
      }

    // Ok, looks like we've got something in pos_list - can use it
    Vector foundPageList = FindContiguousWords(pos_list);
    if(foundPageList != null)
      {
      if(foundPageList.size() == 0)
        caller.ReportNotFound(caller.Lang(Language.L_FOUND_UNORDERED) + " <B>" + code + "</B>");
      return foundPageList;
      }
    return foundPageList;
    }

  private boolean EvaluateItemPossibility(SearchItem si)
    {
    // This is the Alist equivalent except that we just check for the
    // existence of a matching word (can't do anything about
    // finding a matching phrase at this stage
    boolean result = true;

    boolean negate = ((si.operation & SearchItem.OPERATION_NOT) == 0 ? false : true);

    if((si.operation & SearchItem.OPERATION_EXPRESSION) != 0) // Bracketed sub-expression
      {
      result = EvaluateExpressionPossibility(si.expression);
      // A negated bracket always passes, though missing words inside it are still recorded.
      return (negate ? true : result);
      }

    if(negate) // True if preceded by NOT
      return true;

    if((si.operation & SearchItem.OPERATION_STOP_WORD) != 0) // Ignored item
      return true;

    if(si.words.size() == 0)
      {
      DbField dbField;
      String code = si.OriginalText;

      if(si.dbfieldno != -1)
        {
        dbField = (DbField)(caller.getDb().fields.elementAt(si.dbfieldno));
        code = " [" + dbField.lcname + ":" + code + "]";
        }
      wordsNotFound.addElement(code);
      return false;
      }
    return true;
    }

  public Vector DoSearch(Caller _caller)
    {
    // Returns list of pages etc where words found, or null if an error occured
    // Return all pages in the database matching search word(s)

    caller = _caller;
    db = caller.getDb();
    dbno = caller.getDbNo();

    // When word counts are read, the positions files stay open for the whole search instead of
    // once per phrase.
    gettingWordCounts = caller.ReadWordCounts();

    try
      {
      if(gettingWordCounts)
        {
        db.Posn1.startUsing();
        db.Posn2.startUsing();
        usingPosn1not4 = true;
        }

      // SearchDb expression
      Vector plist1 = EvaluateExpression(caller.getSearchWords());

      if(plist1 != null)
        {
        plist1 = NormalisePageList(plist1);
        }

      if(gettingWordCounts)
        {
        // Stop using position files
        db.Posn2.stopUsing();
        if(usingPosn1not4)
          db.Posn1.stopUsing();
        else
          db.Posn4.stopUsing();
        }
      return plist1;
      }
    catch (IOException ioe)
      {
      caller.ReportException(ioe);
      return null;
      }
    }

  /**
   * Decodes one priority record's page list starting at byte offset pos2. Each entry holds a page
   * number, then a flags byte: bit 7 marks the last entry, bits 5-6 choose the width of the
   * position pointer (and so which positions file), and bits 0-4 give the anchor number.
   */
  private boolean LookupPageList(Vector plist, int priority, int pos2, boolean matchcasefirst)
    {
    // Read page list for a priority record, adding to plist
    try
      {
      db.PageList.startUsing();
      db.PageList.moveTo(pos2);
      boolean atEnd = false; // True if EOF marker in pagelist found

      PrioritisedPageList ppl;
      int pageno;
      int TNF_bits;
      byte anchorno;
      int pos;

      while(!atEnd) // Process list for word
        {
        // Form packed structure PAGE_POS_REC for page details
        // Page 1st
        pageno = db.PageList.ReadUnsignedInt(db.PageNoBytes);

        TNF_bits = db.PageList.readeof();

        if((TNF_bits & 0x80) != 0)
          {
          atEnd = true; // SearchDb end bit
          TNF_bits &= 127; // Remove end bit
          }
        // Proceeds as before
        anchorno = (byte)(TNF_bits & 31);// Low order 5 bits
        pos = 0;
        // Width code 2 is not handled, so pos stays 0 for it; ppl.pos below becomes the width plus
        // 1, i.e. 1, 2 or 4.
        switch(TNF_bits >> 5)
          { // Next 2 bits determine
            // ptr file used and pos
            // size
          case 0: // 1 byte
            pos = db.PageList.ReadUnsignedInt(db.posn1size);
            break;
          case 1:
            pos = db.PageList.ReadUnsignedInt(db.posn2size);
            break;
          case 3:
            pos = db.PageList.ReadUnsignedInt(db.posn4size); // Else 4 byte index
            // ptr
            break;
          }

        // Add page pos to list
        ppl = new PrioritisedPageList();
        ppl.dbno = dbno;
        ppl.priority = priority;
        ppl.pageno = pageno;
        ppl.pos = (byte)((TNF_bits >> 5) + 1);
        ppl.anchorno = anchorno;
        ppl.position = pos;
        ppl.wordcount = 0;
        ppl.ListMatchCaseFirst = matchcasefirst;
        ppl.displayHTMLwords = null;
        plist.addElement(ppl);

        // When word counts are wanted, positions are read right away so wordcount is filled in for
        // every page.
        if(gettingWordCounts)
          ReadPositions(ppl);
        if(caller.isAborting())
          break;
        }

      // Stop using pagelist (but database remains startUsing()
      db.PageList.stopUsing();
      return true;
      }
    catch (Exception e)
      {
      caller.ReportException(e);
      try { db.PageList.stopUsing(); } catch (IOException ioe) { }
      return false;
      }
    }

  /**
   * Removes duplicate pages and orders the result by priority. Within each priority,
   * match-case-first entries come before the others. position1[p] is the insertion point for
   * case-first entries of priority p, position2[p] for the others. When a page repeats, wordcounts
   * are added, the lowest anchor is kept, and the record moves up if the new priority is better.
   */
  private Vector NormalisePageList(Vector plist)
    {
    Vector foundPageList;

    PrioritisedPageList[] ppls = new PrioritisedPageList[db.PageCount];
    if(ppls == null)
      {
      return null; // Out of memory
      }
    int n;
    for(n = 0;n < db.PageCount; n++)
      ppls[n] = null;

    int plen = plist.size();


    // Duplicate page_pos_rec entries found here

    PrioritisedPageList ppl1;
    PrioritisedPageList ppl2;

    // Make plist unique and ordered
    int[] position1 = new int[NUM_PRIORITIES];
    if(position1 == null)
      {
      return null; // Out of memory
      }

    int[] position2 = new int[NUM_PRIORITIES];
    if(position2 == null)
      {
      return null; // Out of memory
      }

    int priority;
    for(priority = 0;priority < NUM_PRIORITIES; priority++)
      position1[priority] = position2[priority] = 0;

    foundPageList = new Vector();
    if(foundPageList == null)
      {
      return null; // Out of memory
      }

    for(n = 0;n < plen; n++)
      {
      // Go through each word's pos lists
      ppl1 = (PrioritisedPageList)plist.elementAt(n);

      ppl2 = ppls[ppl1.pageno];

      if(ppl2 != null)
        {
        // Previous entry found

        // Modify first entry, leaving wordcount in
        // place
        ppl2.wordcount += ppl1.wordcount;

        // Keep record with lower anchorno

        if(ppl1.anchorno < ppl2.anchorno)
          {
          ppl2.anchorno = ppl1.anchorno;
          }

        // With a better priority, the existing record is taken out and reinserted at the slot for
        // the new priority. Insertion points after the removed slot each shift down by one.
        if(ppl1.priority < ppl2.priority)
          {
          // reshuffle to new position of record
          int pos = foundPageList.indexOf(ppl2);
          if(pos == -1)
            {
            // Shouldn't happen - error
            return null;
            }

          foundPageList.removeElementAt(pos);
          ppl2.priority = ppl1.priority;
          ppl1 = ppl2;

          for(int npriority = 0; npriority < NUM_PRIORITIES; npriority++)
            {
            // Adjust other positions
            if(position1[npriority] > pos)
              position1[npriority]--;
            if(position2[npriority] > pos)
              position2[npriority]--;
            }
          }
        else
          {
          // Do NOT insert a new record
          continue;
          }
        }
      // Else insert new record

      if(ppl1.ListMatchCaseFirst)
        {
        foundPageList.insertElementAt(ppl1,position1[ppl1.priority]);

        ppls[ppl1.pageno] = ppl1;
        for(priority = ppl1.priority; priority < NUM_PRIORITIES; priority++)
          {
          position1[priority]++;
          position2[priority]++;
          }
        }
      else
        {
        // A non-case-first entry goes at the end of its own priority band, so it moves position1
        // only for the bands below it, and position2 for its own band and every band after it.
        foundPageList.insertElementAt(ppl1,position2[ppl1.priority]);

        ppls[ppl1.pageno] = ppl1;
        for(priority = ppl1.priority; priority < NUM_PRIORITIES; priority++)
          {
          if(priority > ppl1.priority)
            position1[priority]++;
          position2[priority]++;
          }
        }
      }
    return foundPageList;
    }

  private int[] MakePagePos(Vector list)
    {
    // Array lists of numbers indexed by pageno of pages containing pllist
    // Numbers give entry in pllist where page appears (or -1 if not present)
    int[] foundpage;
    foundpage = new int[db.PageCount];
    if(foundpage == null)
      {
      return null; // Out of memory
      }

    int n;
    for(n = 0;n < db.PageCount; n++)
      foundpage[n] = -1;

    PrioritisedPageList ppl;
    int len = list.size();

    for(n = 0;n < len; n++)
      {
      ppl = (PrioritisedPageList)list.elementAt(n);
      foundpage[ppl.pageno] = n;
      }
    return foundpage;
    }

  public Vector SearchResultsPossible(Caller _caller)
    {
    // Returns Vector of words not found, or null
    // Returns quickly - avoid using db if word not present

    caller = _caller;
    db = caller.getDb();

    wordsNotFound = new Vector();
    if(wordsNotFound == null)
      {
      caller.ReportError(Caller.NO_MEMORY);
      return null;
      }

    if(EvaluateExpressionPossibility(caller.getSearchWords()))
      {
      return null;
      }
    return wordsNotFound;
    }

  /**
   * Keeps the last word's page entries whose positions chain back through the earlier words; NOT
   * entries (pos 3) are never kept.
   */
  private Vector LookupPositions(Vector lists, Vector loword, int lastWordIndex) throws IOException
    {
    // Remove entries from loword which don't match unbroken
    // phrase in text
    PrioritisedPageList pl;
    int[] lastWordPositions;
    int len = loword.size();
    if(len == 0)
      return null; // No items found in db to lookup
    Vector foundPageList = new Vector();
    for(int n = 0;n < len; n++)
      {
      pl = (PrioritisedPageList)loword.elementAt(n);
      if(pl.pos != 3)
        {
        // Don't try fetch positions if they'll be discarded
        lastWordPositions = ReadPositions(pl);
        if(LookupContiguousPositions(lists,lastWordPositions,pl,lastWordIndex))
          {
          foundPageList.addElement(pl);
          }
        }
      if(caller.isAborting())
        break;
      }
    return foundPageList;
    }

  /**
   * K-way merge of ascending position arrays into one ascending array. maxLen bounds the output,
   * and the merged array is trimmed when it holds fewer values.
   */
  private int[] mergeContiguousPositions(Vector positions, int maxLen)
    {
    int len = positions.size();
    int[] pos;

    if(len == 0)
      return null; // Shouldn't happen
    pos = (int[])positions.elementAt(0);

    if(len == 1)
      return pos;

    // Create merged array of positions from all lists
    int[][] ints = new int[len][];
    int[] offset = new int[len];
    int[] length = new int[len];

    for(int n = 0; n < len; n++)
      {
      ints[n] = (int[])positions.elementAt(n);
      length[n] = ints[n].length;
      offset[n] = 0;
      }

    pos = new int[maxLen];
    len = 0;
    while(true)
      {
      int minNum = -1;
      int minVal = -1;
      for(int n = 0; n < offset.length; n++)
        {      // For each list whose value is potentially the
              // lowest
        if(offset[n] < length[n])
          {
          if(minNum == -1)
            {
            minVal = ints[n][offset[n]];
            minNum = n;
            }
          else
            {
            if(ints[n][offset[n]] < minVal)
              {
              minVal = ints[n][offset[n]];
              minNum = n;
              }
            }
          }
        }
      if(minNum == -1)
        break; // All lists read
      // Only the list whose value was taken moves on, so equal values from different lists are all
      // kept.
      offset[minNum]++;
      pos[len++] = minVal;
      }

    if(len == maxLen)
      return pos;
    else
      {
      int[] newpos = new int[len];
      System.arraycopy(pos,0,newpos,0,len);
      return newpos;
      }
    }

  /**
   * Reads every position of one word on one page from the positions file that the pl.pos width
   * names, stopping at the atend marker. As a side effect it sets pl.wordcount to the number read.
   */
  private int[] ReadPositions(PrioritisedPageList pl) throws IOException {
    // Return array of int position for this record
    // or null if error
    SignedInt sld;
    // Switch between Posn1 and Posn4 files as needed
    if((pl.pos == 1) && !usingPosn1not4)
    {
      db.Posn4.stopUsing();
      db.Posn1.startUsing();
      usingPosn1not4 = true;
    }
    if((pl.pos == 4) && usingPosn1not4)
      {
      db.Posn1.stopUsing();
      db.Posn4.startUsing();

      usingPosn1not4 = false;
    }

    // Read positions
    switch(pl.pos)
      {
      case 1:
        db.Posn1.moveTo(pl.position);
        break;
      case 2:
        // For the 2-byte file, position is an entry number, so it is shifted left 1 to get a byte
        // offset; for the 4-byte file it is shifted left 2.
        db.Posn2.moveTo(pl.position<<1); // Vector entry number
        break;
      case 4:
        db.Posn4.moveTo(pl.position<<2); // Vector entry number
        break;
      default:
        return null; // Error
      }

    // Read list of positions
    int initSize = 10;
    int pos = 0; // No. of positions read
    int[] position = new int[initSize];
    int[] longerArr;

    boolean atend = false;

    while(!atend)
    // Read in all positions for this word in this page
      {
      switch(pl.pos)
        {
        case 1:
          sld = new SignedInt((short)1,db.Posn1);
          break;
        case 2:
          sld = new SignedInt((short)2,db.Posn2);
          break;
        case 4:
          sld = new SignedInt((short)4,db.Posn4);
          break;
        default:
          return null; // (Already tested)
        }
      atend =
      sld.atend;
      // Capacity doubles whenever the array fills, e.g. 10, then 20, then 40.
      if(pos >= initSize)
      // Need a longer vector
        {
        longerArr = new int[initSize << 1]; // Twice as long
        System.arraycopy(position,0,longerArr,0,initSize);
        initSize <<= 1;
        position = longerArr;
        }
      position[pos++] = sld.value;
      }

    pl.wordcount = pos;

    // If the count is exactly the capacity, the array is returned without copying.
    if(pos == initSize)
      {
      return position;
      }
    int[] newpos = new int[pos];
    System.arraycopy(position,0,newpos,0,pos);
    return newpos;
    }

  /**
   * For every word of the item, collects up to NUM_PRIORITIES packed entries, then reads the page
   * list for each. Each entry packs the priority into its low 2 bits and the page list offset into
   * the rest; -1 ends a short set.
   */
  private boolean LookupPriorities(Vector list, SearchItem si)
    {
    // Intialise entries in Priority array
    int pos;
    int pos2;

    boolean atEnd;

    SearchWord sw;
    int n;
    int wordlen = si.words.size();
    int priority;
    try
      {
      db.PriorityList.startUsing();
      
      for(n = 0;n < wordlen; n++)
        {
        sw = (SearchWord)si.words.elementAt(n);
        pos = sw.priorityNo_plePtr;
        pos2 = 0;
        sw.priorityEntries = new int[NUM_PRIORITIES];
        if(sw.priorityEntries == null)
          {
          return false; // Out of memory
          }
        if(si.dbfieldno == -1)
          { // If SearchDb across all fields
          // Across all fields, the word's number is scaled to a byte offset in the priority list,
          // and consecutive records are read until one carries the end marker.
          pos *= db.plpsize; // Byte move
          atEnd = false;
          while(!atEnd)
            {
            // More records than priorities would overrun priorityEntries, so the lookup fails
            // instead.
            if(pos2 == NUM_PRIORITIES)
              { // Error - hopefully shouldn't happen
              db.PriorityList.stopUsing();
              return false;
              }
            db.PriorityList.moveTo(pos);  // Start next (returned info)
            SignedInt sld = new SignedInt(db.plpsize,db.PriorityList);
            sw.priorityEntries[pos2++] = sld.value;
            atEnd = sld.atend;
            pos += db.plpsize;           // Start next
            }
          if(pos2 != NUM_PRIORITIES)
            sw.priorityEntries[pos2] = -1;
          }

        else
          { // If searching single field
            // Copy entire entry to entry for first entry
          sw.priorityEntries[pos2++] = (pos << 2);
          sw.priorityEntries[pos2] = -1;
          }

        if(caller.isAborting())
          break; // Leaves later words' entries unset
        }
      db.PriorityList.stopUsing();

      for(n = 0;n < wordlen; n++)
        {
        sw = (SearchWord)si.words.elementAt(n);
        int entry;
        for(priority = 0;priority < NUM_PRIORITIES; priority++)
          {
          entry = sw.priorityEntries[priority];
          if(entry == -1)
            break;
          // Lookup individual entries for each priority
          if(!LookupPageList(list,entry & 3,entry >> 2, sw.ListMatchCaseFirst))
            return false;
          }
        }
      return true;
      }
    catch (Exception e)
      {
      caller.ReportException(e);
      try { db.PriorityList.stopUsing(); } catch (IOException ioe) { }
      return false;
      }
    }

  /**
   * Narrows the positions of the last word back through each earlier word, so that only start
   * positions of the whole phrase survive. Word gaps come from list indexes, so skipped (null)
   * lists still count as words between the neighbours. The hit's wordcount is set to the number of
   * phrase starts found.
   */
  private boolean LookupContiguousPositions(Vector lists, int[] lastWordPositions, PrioritisedPageList ppl, int lastWordIndex)throws IOException
    {
    // This function returns false if the SearchDb word was not found contiguous
    // Also, it's possible that we wanted a priority 1 hit but will settle
    // for a priority 2 hit, so we have to change the priority

    if((lists.size() == 1))
      {
      return false; // Didn't want any contiguous hits
      }

    Vector fl;

    int len;

    int[] newposmatch;

    int listno;
    int[] foundpos;

    int pageno = ppl.pageno;    // Current page & priority
    int priority = ppl.priority;// Current page & priority

    int beforematch;
    // 32 is one more than the largest 5-bit anchor number, so it means no anchor has been seen
    // yet.
    byte bestAnchorno = 32;       // Lowest anchorno found
    int[] position = lastWordPositions;

    fl = null;
    PrioritisedPageList loww;

    for(listno = lastWordIndex - 1; listno >= 0; listno--)
      {     // For our word
      fl = (Vector)lists.elementAt(listno); // Last was searchlist
      if(fl == null)
        { // NOTed word, omitted, or stop word
        continue;
        }

      // Distance in words from this earlier word to the word whose positions are held now, e.g. 2
      // when one skipped word lies between them.
      beforematch = lastWordIndex - listno;// No. of words back to the last matched word
      len = fl.size();

      Vector v = new Vector();

      for(int n = 0;n < len; n++)
        {
        loww = (PrioritisedPageList)fl.elementAt(n);
        // Only entries with both the same page and the same priority are compared; a word on the
        // same page at another priority is not counted for this hit.
        if(loww.pageno == pageno && loww.priority == priority)
          {                             // Same page and priority
          newposmatch = ReadPositions(loww);
          if((foundpos=LookforContiguity(position,newposmatch,beforematch)) != null)
            {
            v.addElement(foundpos);
            if(loww.anchorno < bestAnchorno)
              bestAnchorno = loww.anchorno;
            }
          }
        // Else entry is for another page, or a word with greater e.g. priority
        // (ignore it)
        }                               // End of for n word repeats on this page this word
      // If word not found repeated on this page

      if(v.size() == 0)
        return false;
      // Several entries of the earlier word may match; their positions are merged in ascending
      // order, and the result can be no longer than the current position array.
      position = mergeContiguousPositions(v,position.length);
      // The merged positions belong to this earlier word, so later gaps are measured from it.
      lastWordIndex = listno; // Positions are now those of this word
      }
    // The resulting positions are in position

    ppl.wordcount = position.length;
    // This only ever raises the anchor number to the lowest anchor found among matching earlier
    // words.
    if(bestAnchorno != 32 && (bestAnchorno > ppl.anchorno))
      {
      ppl.anchorno = bestAnchorno;
      }
    return true;
    }

  /**
   * A quick check using only word presence, with no position reads: NOT and ignored items always
   * pass, and missing words are recorded in wordsNotFound.
   */
  private boolean EvaluateExpressionPossibility(Vector expression)
    {
    boolean result;
    boolean resultItem;

    int n = 0;
    int len = expression.size();
    if (len == 0)
      return true;

    SearchItem si = (SearchItem)expression.elementAt(0);

    result = EvaluateItemPossibility(si); // All empty pllist for now- real value in EvaluateItem()
    boolean isor = ((si.operation & SearchItem.OPERATION_TYPE_MASK) == SearchItem.OPERATION_OR); // OR operation

    for(n = 1;n < len; n++)
    {
      si = (SearchItem)expression.elementAt(n);

      resultItem = EvaluateItemPossibility(si);

      if(isor)
        {
        result = result || resultItem;
        }
      else
        {
        result = result && resultItem;
        }

      isor = ((si.operation & SearchItem.OPERATION_TYPE_MASK) == SearchItem.OPERATION_OR);
      }
    return result;
    }

  /**
   * Keeps each pos_dest value d for which d + match occurs in pos_src; both arrays must be
   * ascending, since one forward pass walks them together. E.g. src {10,20}, dest {9,15,19}, match
   * 1 gives {9,19}. Returns null when either array is empty or nothing matches.
   */
  private int[] LookforContiguity(int[] pos_src, int[] pos_dest, int match)
    {
    // Return pos_dest numbers which are contiguous with pos_src numbers
    // 'match' is the difference between pos_src numbers and pos_dest
    // entries for a match

    int len1 = pos_src.length;
    int len2 = pos_dest.length;
    if(len1 == 0 || len2 == 0)
      return null;

    int[] matched;

    matched = new int[len1];
    int pos1;
    int count = 0;
    int findpos;
    int n1 = 0;
    int n2 = 0;

    for(; n1 < len1; n1++)
      {
      findpos = pos_src[n1];

      // Could we binary chop here?

      while(n2 != len2)
        {
        pos1 = pos_dest[n2++];
        if(findpos == (pos1 + match))
          {
          // Match found
          matched[count++] = pos1;
          break;
          }
        // A dest value that falls short of this src value can never match a later, larger src
        // value either, so it is skipped for good.
        if(pos1 + match < findpos)
          continue;

        // Try next n1, same n2 (no match found)
        n2--;

        break;
        }

      // Once dest is used up, no later src value can match, so the outer loop stops early.
      if(n2 == len2)
        break; // Remaining positions don't match
      }
    if(count == 0)
      return null;

    // With every src value matched, the scratch array is already the right length and is returned
    // without a copy.
    if(count == len1)
      return matched; // All phrases repeated contiguously

    int[] newmatched = new int[count];
    System.arraycopy(matched,0,newmatched,0,count);
    return newmatched;
    }

  /**
   * Unions list2 into list1 in place; pages new to list1 go at its end, and map1 is updated to
   * match. A page already present keeps the better anchor and priority and adds up the counts.
   */
  private void OperationOR(Vector list1, int[] map1, boolean ignore1, Vector list2, int[] map2, boolean ignore2)
  {
    // Combine two pagelists into one
    // representing result of evaluating an Olist.

    int len2;
    int n2;

    len2 = list2.size();
    PrioritisedPageList ppl2;

    if(ignore1 || ignore2)
    {
      if(ignore1 && ignore2)
        return;
      if(ignore1)
        {
        list1.removeAllElements();

        for(int n = 0; n < len2; n++)
          {
          list1.addElement(list2.elementAt(n));
          }
        System.arraycopy(map2,0,map1,0,map2.length);
        }
      return;
    }

    for(n2 = 0;n2 < len2; n2++)
      {
      ppl2 = (PrioritisedPageList)list2.elementAt(n2);
      if(map1[ppl2.pageno] == -1)
        { // If page for second entry IS NOT
            // present, add to end of list1
        list1.addElement(ppl2);
        map1[ppl2.pageno] = list1.size() - 1;
        }

      else
      {
        PrioritisedPageList ppl1 = (PrioritisedPageList)(list1.elementAt(map1[ppl2.pageno]));
        if(ppl2.anchorno < ppl1.anchorno)
          {
          // Keep record with lower anchorno
          ppl1.anchorno = ppl2.anchorno;
          }

        if(ppl2.priority < ppl1.priority)
          {
          ppl1.priority = ppl2.priority;
          }
        ppl1.wordcount += ppl2.wordcount;
      }
    }
  }

  /**
   * Evaluates items left to right. Each item's low 2 bits give the operator that joins it to the
   * next item, and a run of adjacent words is handled as a whole phrase. Bit 0x20 marks an ignored
   * item and bit 0x80 marks NOT.
   */
  private Vector EvaluateExpression(Vector expression)
    {
    Vector foundPageList = new Vector();

    Vector frame;
    SearchItem si;

    int n;
    int len;

    len = expression.size();

    if(len == 0)
      {
      return foundPageList; // empty list
      }

    int operation = 0;

    si = (SearchItem)expression.elementAt(0);
    // Get first item in search expression

    operation = si.operation & SearchItem.OPERATION_TYPE_MASK;

    if(operation == SearchItem.OPERATION_ADJACENT && len > 1) // Adjacent words
      return EvaluateAdjacentExpression(expression);

    boolean ignore1 = ((si.operation & SearchItem.OPERATION_STOP_WORD) != 0);
    boolean not1 = ((si.operation & SearchItem.OPERATION_NOT) == 0 ? false : true);

    if(ignore1)
      foundPageList = new Vector();
    else
      foundPageList = EvaluateItem(si,false);

    if(foundPageList == null)
      {
      return null;
      }

    int[] foundPageListIndex = MakePagePos(foundPageList);
    if(foundPageListIndex == null)
      return null;

    if(not1 && !ignore1)                // we've evaluated FIRST item
    OperationNOT(foundPageList,foundPageListIndex);
    // inverts plist evaluates NOT

    boolean ignore2, not2;
    for(n = 1;n < len; n++)
    {              // Items 2+
      si = (SearchItem)expression.elementAt(n);

      ignore2 = ((si.operation & SearchItem.OPERATION_STOP_WORD) != 0);
      not2 = ((si.operation & SearchItem.OPERATION_NOT) == 0 ? false : true);

      if(ignore2)
        frame = new Vector();
    else
      {
        frame = EvaluateItem(si,false);
        }

      if(frame == null)
        {
        return null;
        }

      int[] frameIndex = MakePagePos(frame);
      if(frameIndex == null)
        return null;

      if(not2 && !ignore2)                 // we've evaluated SECOND item
        OperationNOT(frame,frameIndex);    // inverts plist evaluates NOT

      switch(operation)
        {
        case SearchItem.OPERATION_NONE:
        case SearchItem.OPERATION_AND:
            OperationAND(foundPageList,foundPageListIndex,ignore1,frame,frameIndex,ignore2);
            break;
        case SearchItem.OPERATION_ADJACENT:
            caller.ReportError("Bad SearchItem.OPERATION_ADJACENT");
            return null;
        case SearchItem.OPERATION_OR:
            OperationOR(foundPageList,foundPageListIndex,ignore1,frame,frameIndex,ignore2);
            break;
        default:
            caller.ReportError("Unrecognised operation " + operation);
            return null;
        }
      operation = si.operation & SearchItem.OPERATION_TYPE_MASK;
      // The running result stays ignored only while every item so far has been ignored.
      ignore1 = (ignore1 && ignore2);// Don't add these entries to the list
      }
    return foundPageList;
    }

}
