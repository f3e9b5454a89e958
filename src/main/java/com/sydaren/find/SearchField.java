package com.sydaren.find;

public final class SearchField {
	/** Field name. */
  public String lcname;
	/** Search text as given. */
  public String text;
	/** Search text with leading and trailing white space removed. */
  char[] SearchText;
  int SearchTextLen;

  public SearchField(String lcname, String text) {
    this.lcname = lcname;
    setSearch(text); }

  public void setSearch(String text) {
    this.text = text;
    // Null or all-white-space text leaves SearchText null and its length 0, while text keeps the
    // value as given.
    SearchText = null;
    SearchTextLen = 0;
    if (text == null) {
      return; }
    text = text.trim();
    SearchTextLen = text.length();
    if (SearchTextLen == 0) {
      return; }
    SearchText = text.toCharArray(); }

  public String getSearch() {
    // Returns the trimmed text, or null when it was empty.
    if (SearchText == null) {
      return null; }
    return new String(SearchText); }
}
