package com.sydaren.find;

/**
 *
 * An individual sub-term of a search term, possibly with wildcard characters.
 */

final class WildSearchItem
{
  /**
   * May be null, in which case strlen stays 0.
   */
  public String str; // search term excluding wildcard
  public int strlen;  // length of search term
  public boolean asterisk;  // True if "*" wildcard present
  public boolean onechar;  // True if "?" wildcard present


  public WildSearchItem (boolean asterisk, boolean onechar, String str)
  {
    this.asterisk = asterisk;
    this.onechar = onechar;
    this.str = str;
    if (this.str != null) strlen = this.str.length();
  }
}
