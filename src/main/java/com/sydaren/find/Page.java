/*
 * Plain data record for one page: name, display title, abstract and several small index numbers.
 */
package com.sydaren.find;

////////////////////////////////////////////////////////////////////////////

public final class Page {
  public byte BaseUrlNo;
  public int AnchorBaseNo;
  public byte RevisionNo;
  public String Name;
  public String Title;
                 // Page title, for display
  public String Abstract;
  public short TargetNo;
}
