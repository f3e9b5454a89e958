import com.sydaren.find.CharSet;

import java.awt.FontMetrics;

// A word or layout item of the results text, used when wrapping
// results into lines.
public class ResultsWord
{ // Normal or special type of word:
  static final int PLAIN=0; // Normal word
  static final int BOLD=1;  // Bold
  static final int ITALIC=2; // Italic
  static final int STOPPED=4; // Stopped word
  static final int WORD=0; // Word type HTML
  static final int HTML_P=1; // paragraph break
  static final int HTML_BLOCKQUOTEIN=2; // indent
  static final int HTML_BLOCKQUOTEOUT=3; // unindent
  static final int HTML_TABIN=4; // tab indent
  static final int HTML_TITLE=5; // title (non-anchor text)
  static final int HTML_TITLE_LINK=6; // title (anchor text)
  static final int HTML_FILENAME=7; // filename (non-anchor text)
  static final int HTML_FILENAME_LINK=8; // filename (anchor text)
  static final int HTML_URL=9; // url (non-anchor text)
  static final int HTML_URL_LINK=10; // url (anchor text)
  static final int HTML_ABSTRACT=11; // abstract string
  static final int HTML_NUMBER=12; // number string
  static final int HTML_HANGING=13; // hanging indent
  static final int WORD_NOSPACE=14; // Word type HTML no space
  static final int HTML_CHECKBOX=15; // Checkbox
  static final int HTML_WORDCOUNT=16; // Word count

  // Word type (WORD or one of the HTML_ types above):
  int special;
  String word;
  boolean isRTL; // Right to left text
  // Column position:
  int x; 
  int y;
  // Width of string:
  int width;
  // Font style (PLAIN, BOLD, ITALIC, STOPPED; see above)
  int fontstyle;
  // Link number:
  int linkno; 
  // line index (-1 if unassigned):
  int lineno;

  /**
   * The Width is measured once with the given metrics, so a change of font needs a new word.
   */
  public ResultsWord(FontMetrics S,String word,int fontstyle,int linkno) // Normal word:
   {
    this.special=WORD;
    this.fontstyle=fontstyle;
    this.linkno=linkno;
    this.y=0;
    this.x=0;
    this.word=word;
    this.width=S.stringWidth(this.word);
    // The layout assigns lineno later; -1 marks a word that has not yet been placed on a line.
    this.lineno=-1; // unassigned
    this.isRTL=CharSet.IsUnicodeRTL(word);
   }

  // Special item without text:
  public ResultsWord(int special,int fontstyle)
   {
    // Width, x, y and isRTL keep their zero defaults here.
    this.special=special;
    this.fontstyle=fontstyle;
    this.linkno=-1;
    this.lineno=-1;
    this.word=null; 	
   }

  // Special item with a width, or a checkbox with a link number:
  public ResultsWord(int special,int fontstyle,int width)
   {
    this.special=special;
    this.fontstyle=fontstyle;
    this.linkno=-1;
    // For a checkbox the value is the link number, not a width
    if (this.special==HTML_CHECKBOX)
    {this.linkno=width;}
    else
    {this.width=width;}
    this.lineno=-1;
    this.word=null; 	
   }

  /**
   * Copies everything except the x and y position, so the copy starts at 0,0 and gets placed
   * again.
   */
  public ResultsWord(ResultsWord w)
   {
    this.special=w.special;
    // The String is shared, which is harmless since Strings are immutable.
    this.word=w.word; 
    this.width=w.width;
    this.fontstyle=w.fontstyle;
    this.linkno=w.linkno;
    this.lineno=w.lineno;
    this.isRTL=w.isRTL;
   }
}
