package com.sydaren.find;

import java.util.Vector;

////////////////////////////////////////////////////////////////////////////

public final class PrioritisedPageList {
  public int dbno;
  public int priority;
  public int pageno;
  public byte pos;
  public byte anchorno;
  public int position;
  public int wordcount;
  public boolean ListMatchCaseFirst;
  public Vector displayHTMLwords;

/**
 * Builds a list ordered by priority index, lowest first, with case-matched entries ahead of the
 * rest within each priority, keeping arrival order inside each group.
 */
public static Vector Normalise(Vector OldList) {
  Vector NewList = new Vector();
  if (NewList == null) {
    return null;
  }
  // Entries are grouped by priority; within each priority the
  // case-matched entries come before the others.
  int []casematchedcount = new int[SearchDb.NUM_PRIORITIES];
  if (casematchedcount == null) {
    return null;
  }
  int []totalcount =  new int[SearchDb.NUM_PRIORITIES];
  if (totalcount == null) {
    return null;
  }
  for (int i = 0; i < SearchDb.NUM_PRIORITIES; i++) {
    casematchedcount[i] = 0;
    totalcount[i] = 0;
  }
  int sz = OldList.size();
  int ptr;
  for (ptr = 0; ptr < sz; ptr++) {
    PrioritisedPageList p = (PrioritisedPageList)OldList.elementAt(ptr);

    // Calculate where "p" must go
    int j = totalcount[p.priority];
    if (p.ListMatchCaseFirst) {
      j = casematchedcount[p.priority];
    }

    NewList.insertElementAt (p, j);

    // Move the insertion points for this and all later priorities
    for (int i = p.priority; i < SearchDb.NUM_PRIORITIES; i++) {
      // Later priorities shift by one for every insertion, but at this priority only the
      // case-matched boundary moves when the entry itself was case-matched.
      if (p.ListMatchCaseFirst || i > p.priority) {
        casematchedcount[i] += 1;
      }
      totalcount[i] += 1;
    }
  }
  return NewList;
}
} // PrioritisedPageList
