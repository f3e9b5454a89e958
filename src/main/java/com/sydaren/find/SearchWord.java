package com.sydaren.find;

/**
 * A single word of a search item.
 */

public class SearchWord
{
  public String word;
  public boolean ListMatchCaseFirst; // First word of list is case sensitive - used only with Lists
  /**
   * Set to -1 when no value is given.
   */
  public int priorityNo_plePtr;
  int[] priorityEntries;
  boolean runRules;


  SearchWord (String word)
  {
    this.word = word;
    priorityNo_plePtr = -1;
    priorityEntries = null;
  }


  SearchWord (String word, int priorityNo_plePtr)
  {
    this.word = word;
    this.priorityNo_plePtr = priorityNo_plePtr;
    priorityEntries = null;
    ListMatchCaseFirst = false;
  }

}
