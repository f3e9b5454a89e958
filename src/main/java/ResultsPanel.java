/*
 * Lays out and paints a small subset of HTML (bold, italic, paragraphs, blockquotes, links,
 * checkboxes, tab stops), followed by a scrollable list of search results, each built from a
 * layout template. RemakePage splits the HTML into measured words, layoutHTML gives each word a
 * position and records where each line starts, and SetScrollbars derives the view size and
 * scrollbar from the total line count. paint clips to the damaged area, and paintLines draws only
 * the visible lines; it builds each result's words the first time that result is painted, through
 * MergePpl and layoutPplWords. Nothing can be measured until the first paint sets lineHeightSet,
 * so a page handed over earlier is remade at that point. Mouse and key handlers share firstLine,
 * selectedLinkno and selectedResult to scroll, highlight and open links through fiscd.
 */
import com.sydaren.find.CharSet;
import com.sydaren.find.Page;
import com.sydaren.find.PrioritisedPageList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.util.Vector;

// Results panel - code for mini-browser

public class ResultsPanel extends Panel {

	// member variables

	private static final int LEADING = 2;

	private fisCD fiscd;

	private Font	baseFont;
	private Font	boldFont;
	private Font	italicFont;

	private Color linkColour		= Color.blue;
	private Color selboxColour	= Color.lightGray;

	// scrollbars
	private Scrollbar vbar;
	private boolean	vbarVisible;
	private int			vbarWidth;

	// state information
	private int			lines;
	/**
	 * -1 means not yet measured; paint calls SetScrollbars while it is still -1.
	 */
	private int			linesOnPanel  = -1;
	/**
	 * Static, so every ResultsPanel instance shares one scroll position, counted in lines from the
	 * top of the content.
	 */
	static  int			firstLine;
	/**
	 * -1 means no result is selected; otherwise it is an index into fiscd.PplPagesFound.
	 */
	private int			selectedResult	=  -1;
	/**
	 * -1 means no link is selected; otherwise it indexes HTMLlinks. Tab handling also uses -2
	 * briefly to mean "the last link".
	 */
	private int			selectedLinkno	=  -1;
	/**
	 * Placeholder values until the first paint measures the font; paint only ever raises
	 * lineHeight.
	 */
	private int			lineHeight = LEADING,
						fontAscent = LEADING,
						checkboxHeight = LEADING;
	private boolean	lineHeightSet;
	private int			lineDescent = LEADING + 1;
	private int			underlineDrop = LEADING;

	private static final int CURSOR_PTR	 = 0;
	private static final int CURSOR_HAND  = 1;
	private static final int CURSOR_WAIT  = 2;

	/**
	 * Panel width minus the scrollbar width when the bar is shown; hit tests, painting and
	 * wrapping stop at this x.
	 */
	private int UsableWidth;

	// HTML layout information
	String				ShownHTML;
	/**
	 * Html that arrived before a Graphics existed; the first paint remakes the page from it.
	 */
	private String	TooEarlyRemakePageHTML;
	private Vector		HTMLwords;
	private int			HTMLwordsCount;
	private int			HTMLspaceWidth;
	/**
	 * For each HTML line, the index in HTMLwords of its first word, so line n starts at
	 * HTMLwords[HTMLlopBegins[n]].
	 */
	private Vector		HTMLlopBegins;
	private int			HTMLlines;
	/**
	 * Link targets in document order; a word's non-negative linkno is an index into this list.
	 */
	private Vector		HTMLlinks;

	// extra layout-of-results information
	private int			linesPerResult			= 3;
	/**
	 * Blank lines added after each result, kept within 0..5 by the constructor.
	 */
	private int			lineSpacingPerResult	= 0;
	private int			numResults;

	/**
	 * Template for one result, parsed once at first paint into ResultsLayoutWords; MergePpl then
	 * fills in its placeholders for each result.
	 */
	private String ResultsLayout;
	private Vector ResultsLayoutWords;

	// cursor appearance
	private Container cursorHandler;
	/**
	 * Cached so the cursor handler is only called when the shape actually changes.
	 */
	private int       currentCursor;

	// methods

	public synchronized void reshape(int x, int y, int width, int height) {
		super.reshape(x, y, width, height);
		// A new size changes linesOnPanel and whether the scrollbar is needed.
		SetScrollbars();
	}

	public boolean mouseMove(Event e, int x, int y) {
		if (cursorHandler!=null && x < UsableWidth) {
			ResultsWord word = hitWord(x, y);
			int cursor = word==null ? CURSOR_PTR : CURSOR_HAND;
			String status = "";
			if (word!=null) {
				// Links to results are stored as -2-n, so -2 is result 0 and -5 is result 3; the
				// status line shows that page's Name. Other link numbers look up the href in
				// HTMLlinks.
				if (word.linkno < -1) {
					int n = -2 - word.linkno;
					PrioritisedPageList ppl = (PrioritisedPageList)fiscd.PplPagesFound.elementAt(n);
					status = fiscd.getDb(ppl.dbno).pages[ppl.pageno].Name;
				} else {
					status = fiscd.StatusForLink((String)HTMLlinks.elementAt(word.linkno));
				}
			}
			// The cursor is only reset on a change, and the status line is cleared only when the
			// pointer leaves a link; over a link the status is refreshed on every move.
			if (cursor!=currentCursor) {
				currentCursor = cursor;
				setCursor(currentCursor);
				if (word==null) fiscd.showStatus("");
			}
			if (word!=null) fiscd.showStatus(status);
			return super.mouseMove(e, x, y);
		}
		return super.mouseMove(e, x, y);
	}

	public boolean keyDown(Event e, int key) {

		// Page Up/Down move by one line less than a full panel, so one line stays in view; the
		// step is at least 1.
		int arrowLines = linesOnPanel - 1;
		if (arrowLines<1) arrowLines = 1;

		switch (key) {

			case Event.TAB   :
				// With no result list, Tab steps through the HTML links instead of the results.
				if (fiscd.PplPagesFound==null) { // browser mode
					// Ctrl+Shift+Tab selects the first link; Ctrl+Tab sets -2, which the scan
					// below turns into the last link.
					if (e.controlDown()) {
						if (e.shiftDown()) selectedLinkno = 0;
						else selectedLinkno = -2;
					} else {
						if (e.shiftDown()) {
							// Shift+Tab with nothing selected goes to the last link. Stepping back
							// past link 0 leaves -1 (nothing selected), scrolls to the top, and
							// passes the key on to the superclass.
							if (selectedLinkno==-1) selectedLinkno = -2;
							else if (--selectedLinkno < 0) {
								firstLine = 0;
								repaint();
								break;
							}
						} else {
							selectedLinkno++;
						}
					}
					// The scan stops at the selected link and records its line. If no link
					// matches, lop and lineno end up as the highest-numbered link and its line,
					// which is what -2 needs.
					int lop = -1, lineno = -1, seladj = 0;
					for (int i=0; i<HTMLwordsCount; i++) {
						ResultsWord word = (ResultsWord)HTMLwords.elementAt(i);
						if (word.linkno!=-1) {
							lop = word.linkno;
							lineno = word.lineno;
							if (word.linkno==selectedLinkno) {
								seladj = 1;
								break;
							}
						}
					}
					if (selectedLinkno==-2) {
						selectedLinkno = lop;
						seladj = 1;
					}
					if (seladj==1) {
						if (lineno < firstLine) {
							firstLine = lineno;
						} else if (lineno >= firstLine + linesOnPanel) {
							firstLine = lineno - linesOnPanel + 1;
						}
						SetScrollbars();
						repaint();
						return true;
					} else {
						// Tab past the last link clears the selection, returns to the top, and
						// lets the superclass see the key.
						selectedLinkno = -1;
						if (firstLine != 0) { firstLine = 0; repaint(); }
					}
				} else { // ppl mode
					// This local count shadows the numResults field.
					int numResults = fiscd.PplPagesFound.size();
					if (numResults>0) {
						boolean wrapped = false;
						// Ctrl+Shift+Tab selects the first result; Ctrl+Tab selects the last.
						if (e.controlDown()) {
							if (e.shiftDown()) selectedResult = 0;
							else selectedResult = numResults - 1;
						} else {
							if (e.shiftDown()) {
								// Stepping before the first result or past the last leaves the
								// selection at -1 and marks the key as wrapped.
								if (selectedResult==-1) selectedResult = numResults - 1;
								else if (--selectedResult < 0)
									wrapped = true;
							} else {
								if (++selectedResult==numResults) {
									selectedResult = -1;
									wrapped = true;
								}
							}
						}
						int spacing = linesPerResult + lineSpacingPerResult,
							startLine = (selectedResult*spacing)+HTMLlines,
							endLine = firstLine + linesOnPanel;
						if (startLine < firstLine) {
							firstLine = (selectedResult*spacing)+HTMLlines;
							if (selectedResult==0) firstLine=0;
						} else if (startLine >= endLine) {
							firstLine = (selectedResult*spacing)+HTMLlines;
						}
						SetScrollbars();
						repaint();
						// A wrapped Tab is not consumed; it falls through to super.keyDown.
						if (!wrapped) return true;
					}
				}
				break;

			case Event.ENTER :
			case '\r'        :
			case ' '         :
				// Shows the wait cursor while fiscd opens the target, then restores it. A selected
				// link is opened in preference to a selected result.
				int oldCursor = currentCursor;
				currentCursor = CURSOR_WAIT;
				setCursor(currentCursor);
				if (selectedLinkno>=0) fiscd.DisplayPage((String)HTMLlinks.elementAt(selectedLinkno));
				else if (selectedResult>=0) fiscd.DisplayPage("ppl:" + selectedResult);
				currentCursor = oldCursor;
				setCursor(currentCursor);
				// If the activated link is a checkbox, only that box is redrawn so its new setting
				// shows without a full repaint.
				for (int i=0; i<HTMLwordsCount; i++) {
					ResultsWord word = (ResultsWord)HTMLwords.elementAt(i);
					if (word.linkno==selectedLinkno) {
						if (word.special==ResultsWord.HTML_CHECKBOX) drawCheckbox(null, word); // show the new checkbox state
						break;
					}
				}
				return true;

			// Home and End pass 0 with a flag; End asks for firstLine = lines, which moveSelection
			// clamps to the last full page.
			case Event.HOME  : moveSelection(0 , false);				break;
			case Event.END   : moveSelection(0 , true);					break;
			case Event.PGUP  : moveSelection(-arrowLines, false);		break;
			case Event.PGDN  : moveSelection(arrowLines , false);		break;
			case Event.UP    : moveSelection(-1, false);					break;
			case Event.DOWN  : moveSelection(1 , false);					break;
		}
		return super.keyDown(e,key);
	}

	/**
	 * Only scrolls the view; the selection is left unchanged. Example: with 50 lines and 10 per
	 * panel, End gives 50, which is clamped to 40.
	 */
	private void moveSelection(int adj, boolean inv) {
		int oldline = firstLine;
		if (adj==0) {
			firstLine = inv ? lines : 0;
		} else {
			firstLine += adj;
		}
		if (firstLine + linesOnPanel > lines) firstLine = lines - linesOnPanel;
		if (firstLine < 0) firstLine = 0;
		ScrollAndRepaint(firstLine, oldline);
	}

	/**
	 * Expands the template for result n. Each placeholder is replaced by that page's text, split
	 * into words in the placeholder's font style. The _LINK forms tag their words with link number
	 * -2-n, so hitWord and mouseUp can map them back to the result. Any other template word is
	 * copied unchanged. The displayed number is 1-based.
	 */
	private Vector MergePpl(PrioritisedPageList ppl,int n) {
		Page page = fiscd.getDb(ppl.dbno).pages[ppl.pageno];
		String url = fiscd.FullUrl(ppl.dbno, page, ppl.anchorno);
		Vector ppw = new Vector();
		int ResultsLayoutWordsCount = ResultsLayoutWords.size();
		for (int i=0; i<ResultsLayoutWordsCount; i++) {
			ResultsWord word = (ResultsWord)ResultsLayoutWords.elementAt(i);
			int fontstyle = word.fontstyle;
			switch(word.special) {
				case ResultsWord.HTML_NUMBER:
					ppw = splitHTMLintoWords((n+1)+"",false,ppw,fontstyle,-1);	break;
				case ResultsWord.HTML_WORDCOUNT:
					ppw = splitHTMLintoWords(ppl.wordcount+"",false,ppw,fontstyle,-1);	break;
				case ResultsWord.HTML_TITLE:
					ppw = splitHTMLintoWords(page.Title,false,ppw,fontstyle,-1); break;
				case ResultsWord.HTML_TITLE_LINK:
					ppw = splitHTMLintoWords(page.Title,false,ppw,fontstyle,-2-n); break;
				case ResultsWord.HTML_FILENAME:
					ppw = splitHTMLintoWords(page.Name,false,ppw,fontstyle,-1); break;
				case ResultsWord.HTML_FILENAME_LINK:
					ppw = splitHTMLintoWords(page.Name,false,ppw,fontstyle,-2-n); break;
				case ResultsWord.HTML_URL:
					ppw = splitHTMLintoWords(url,false,ppw,fontstyle,-1); break;
				case ResultsWord.HTML_URL_LINK:
					ppw = splitHTMLintoWords(url,false,ppw,fontstyle,-2-n); break;
				case ResultsWord.HTML_ABSTRACT:
					ppw = splitHTMLintoWords(page.Abstract,false,ppw,fontstyle,-1); break;
				default:
					ppw.addElement(new ResultsWord(word));
			}
		}
		return ppw;
	}

	/**
	 * Wraps one result's words between left and right, starting at baseline y. Each line break is
	 * counted; the word or marker that reaches linesPerResult gets the STOPPED flag, and
	 * paintLines stops drawing there.
	 */
	private void layoutPplWords(Vector ppw, int left, int y, int right) {
		int left_1 = left;
		int lineleft = left_1;
		int bullet_adj = lineHeight;
		int lines = 0, ppwCount = ppw.size();
		int lop = 0; // first word of the current line
		for (int i=0; i<ppwCount; i++) {
			ResultsWord ppword = (ResultsWord)ppw.elementAt(i);
			switch (ppword.special) {
				case ResultsWord.WORD_NOSPACE:
				case ResultsWord.WORD:
					// A line only breaks once it holds at least one word, so a word wider than the
					// space sits alone on its line instead of leaving an empty line.
					if (left + ppword.width > right && left != lineleft) {
						ProcessRTLwordsPPL(ppw, lop,i-1);
						lop = i;
						left = lineleft;
						y+=lineHeight;
						if (++lines >= linesPerResult) {
							ppword.fontstyle |= ResultsWord.STOPPED;
							break;
						}
					}
					ppword.x = left;
					ppword.y = y;
					left+=ppword.width;
					// WORD is followed by a space width; WORD_NOSPACE joins directly to the next
					// word.
					if (ppword.special==ResultsWord.WORD) left+=HTMLspaceWidth;
					break;
				case ResultsWord.HTML_P: // p or br
					ProcessRTLwordsPPL(ppw, lop,i);
					lop = i+1;
					// Returns to the current block margin, which blockquotes may have indented.
					left_1 = left = left_1;
					lineleft = left;
					y+=lineHeight;
					if (++lines >= linesPerResult) {
						ppword.fontstyle |= ResultsWord.STOPPED;
					}
					break;
				case ResultsWord.HTML_BLOCKQUOTEIN:
					ProcessRTLwordsPPL(ppw, lop,i);
					lop = i+1;
					// Each blockquote indents by two line heights, e.g. 30 px when lineHeight is
					// 15; the closing tag takes the same amount off.
					left_1 += bullet_adj*2;
					lineleft = left_1;
					left = left_1;
					y+=lineHeight;
					if (++lines >= linesPerResult) {
						ppword.fontstyle |= ResultsWord.STOPPED;
					}
					break;
				case ResultsWord.HTML_BLOCKQUOTEOUT:
					ProcessRTLwordsPPL(ppw, lop,i);
					lop = i+1;
					left_1 -= bullet_adj*2;
					lineleft = left_1;
					left = left_1;
					y+=lineHeight;
					if (++lines >= linesPerResult) {
						ppword.fontstyle |= ResultsWord.STOPPED;
					}
					break;
				case ResultsWord.HTML_HANGING:
					// The marker's width is used as a multiple of the line height. hanging moves
					// the margin for wrapped lines; tabin moves only the current x, and only
					// forward. Either is ignored if the stop lies at or beyond right.
					int tab = ppword.width*bullet_adj;
					if (lineleft < tab && tab < right) lineleft = tab;
					break;
				case ResultsWord.HTML_TABIN:
					int tab4 = ppword.width*bullet_adj;
					if (left < tab4 && tab4 < right) left = tab4;
					break;
			} // switch
		} // for
		// Handles right-to-left runs on the final, unterminated line.
		ProcessRTLwordsPPL(ppw, lop,ppwCount-1);
	}

	/**
	 * Either repaints everything or moves the pixels still valid with copyArea and repaints only
	 * the strip that was uncovered. Example: lineHeight 15, scrolling from 10 to 12 gives
	 * scrollpix 30; the area below y=30 moves up by 30 and the bottom 30 rows are repainted.
	 * Scrolling up repaints the top strip plus 2 extra rows.
	 */
	private void ScrollAndRepaint(int newFirstLine, int oldFirstLine) {
		if (newFirstLine != oldFirstLine) {
			if (vbarVisible) vbar.setValue(newFirstLine);
			if (fiscd.FullScroll) { repaint(); }
			else if (fiscd.RunningInAppleMac) { repaint(); }
			else {
				Graphics g = getGraphics();
				// With no Graphics available, a full repaint is requested instead.
				if (g==null) { repaint(); return; }
				int scrollpix = (newFirstLine - oldFirstLine) * lineHeight,
					 scroll = newFirstLine - oldFirstLine; if (scroll<0) scroll = -scroll;
				if (scroll<linesOnPanel) { // if abs(scroll) >= linesOnPanel the scrolling will be greater than ht so copyarea is pointless
					int ht = size().height;
					if (scrollpix > 0) {
						g.copyArea(0, scrollpix, UsableWidth, ht - scrollpix, 0, -scrollpix);
						repaint(0, ht - scrollpix, UsableWidth, scrollpix);
					} else {
						g.copyArea(0, 0, UsableWidth, ht + scrollpix, 0, -scrollpix);
						repaint(0, 0, UsableWidth, -scrollpix + 2);
					}
				} else { repaint(); }
				g.dispose();
			}
		}
	}


	/**
	 * Recomputes linesOnPanel and UsableWidth, shows or hides the scrollbar, and clamps firstLine.
	 * Does nothing before the first paint has measured the font.
	 */
	private void SetScrollbars() {
		if (!lineHeightSet) return; // too early! size() and lineheight are needed

		// vbarWidth 0 means the bar has never been measured: it is added and laid out once to read
		// its width, then removed again unless it is showing.
		if (vbarWidth==0) { // first time init
			add("East", vbar);
			layout();
			vbarWidth = vbar.size().width; if (!vbarVisible) remove(vbar);
		}

		Dimension dim = size();
		UsableWidth = dim.width;
		// Counts whole lines only: a height of 200 with lineHeight 15 gives 13.
		linesOnPanel = dim.height / lineHeight;

		boolean hideScrollbar = !(lines > linesOnPanel);
		if (hideScrollbar)  {
			// Hiding a bar that was showing also resets the view to the top.
			boolean layv = vbarVisible;
			if (vbarVisible) { remove(vbar); vbarVisible = false; }
			if (layv) { firstLine = 0; layout(); repaint(); }
		}

		boolean needsScrolling = !hideScrollbar;
		if (needsScrolling) UsableWidth -= vbarWidth;

		boolean needsLayout = false;
		if (needsScrolling) {
			if (!vbarVisible) { add("East", vbar); vbarVisible = true; needsLayout = true; }
		} else if (vbarVisible)	{
			remove(vbar);
			vbarVisible = false;
			needsLayout = true;
		}

		if (needsLayout) {
			layout();
			repaint();
		}

		int oldFirstLine = firstLine;
		if (firstLine + linesOnPanel > lines) firstLine = lines - linesOnPanel;
		if (firstLine < 0) firstLine = 0;

		if (vbarVisible) {
			// Probes the scrollbar with value and maximum both set to maxFirstLine. If it reports
			// a different value, the range is set as 0..lines with visible amount linesOnPanel;
			// otherwise the probed range stays and only the value is set. Example: 50 lines and 13
			// per panel probe with (37, 12, 0, 37).
			int maxFirstLine = lines - linesOnPanel;
			vbar.setValues(maxFirstLine, linesOnPanel - 1, 0, maxFirstLine);
			if (vbar.getValue()!=maxFirstLine) vbar.setValues(firstLine, linesOnPanel, 0, lines);
			else vbar.setValue(firstLine);
		}

		// If layout already requested a repaint, a second one is avoided here.
		if (!needsLayout) {
			if (firstLine != oldFirstLine) { repaint(); }
		}

	}

	// constructor

	public ResultsPanel(fisCD f, Font font, Color linkColour, Color selboxColour, String r, int lpppl, int ls) {
		fiscd = f;
		this.baseFont = font;
		this.linkColour = linkColour;
		this.selboxColour = selboxColour;

		ResultsLayout = r;
		// The number of lines per result is kept within 1..10, and the extra spacing within 0..5.
		linesPerResult = lpppl; if (linesPerResult<1) linesPerResult=1; if (linesPerResult>10) linesPerResult=10;
		lineSpacingPerResult = ls; if (lineSpacingPerResult<0) lineSpacingPerResult=0; if (lineSpacingPerResult>5) lineSpacingPerResult=5;

		// Bold and italic are derived by adding the style bit; if the base font already has that
		// style, it is reused.
		if (!baseFont.isBold    ()) boldFont = new Font(baseFont.getName(), baseFont.getStyle() | Font.BOLD, baseFont.getSize());
		if (boldFont==null      ) boldFont = baseFont;
		if (!baseFont.isItalic  ()) italicFont = new Font(baseFont.getName(), baseFont.getStyle() | Font.ITALIC, baseFont.getSize());
		if (italicFont==null    ) italicFont = baseFont;

		try { setFont(baseFont); } catch (Throwable t) { }
		setFocusTraversalKeysEnabled(false); // keyDown steps through links and results with Tab
		vbar = new Scrollbar(Scrollbar.VERTICAL);
		vbarVisible = false;
		setLayout(new BorderLayout());

		// Loads the cursor handler by class name through reflection. Skipped when both
		// RunningInAppleMac and BrowserIsNavigator3or4 are set. If the class cannot be loaded or
		// created, cursorHandler stays null and setCursor and the hover feedback do nothing.
		if (!fiscd.RunningInAppleMac || !fiscd.BrowserIsNavigator3or4) {
			try {
				cursorHandler = (Container)Class.forName("fisCursor").newInstance();
				currentCursor = CURSOR_PTR;
				setCursor(currentCursor);
			} catch (Throwable t) { cursorHandler = null; } // no can do if unimplemented
		}

	}

	/**
	 * Shortcuts for showing a page at the top with an empty status line.
	 */
	void RemakePage(String new_html)				{ RemakePage(new_html,0,""); }
	void RemakePage(String new_html, int line)	{ RemakePage(new_html,line,""); }

	void RemakePage(String new_html, int line, String status) {
		ShownHTML = new_html;
		lines = 0;
		// With null html (as when the first paint calls back with no page held over), the words
		// already split are kept and simply laid out again.
		if (new_html!=null) {
			HTMLwords = splitHTMLintoWords(new_html, true);
			if (HTMLwords==null) {	// no graphics yet: paint() remakes the page later
				TooEarlyRemakePageHTML = new_html;
				HTMLwordsCount = 0;
			} else {
				HTMLwordsCount = HTMLwords.size();
				TooEarlyRemakePageHTML = null; // laid out now: the first paint must not bring back an older page
			}
		}

		// A new page clears both selections.
		selectedResult = -1;
		selectedLinkno = -1;
		if (fiscd.PplPagesFound==null) {
			numResults = 0;
		} else {
			numResults = fiscd.PplPagesFound.size();
		}

		// The requested start line is clamped later by SetScrollbars.
		firstLine = line;

		// Before the first paint the line height is a placeholder, so layout waits for paint to
		// call back.
		if (!lineHeightSet) { // line height is only known once painted
			repaint();
			return;
		}

		// Layout first runs at full width without the bar. If SetScrollbars then shows the bar,
		// UsableWidth shrinks and the layout runs again so words wrap inside the narrower area.
		// Example: 5 HTML lines and 4 results of 3+1 lines gives 21 lines.
		if (vbarVisible) { remove(vbar); vbarVisible = false; } // to get the width of the layout right
		UsableWidth = size().width;
		layoutHTML();
		lines = HTMLlines + (numResults * (linesPerResult + lineSpacingPerResult));
		SetScrollbars();
		if (vbarVisible) {
			layoutHTML();
			lines = HTMLlines + (numResults * (linesPerResult + lineSpacingPerResult));
			SetScrollbars();
		}
		repaint();

		currentCursor = CURSOR_PTR;
		setCursor(currentCursor);
		fiscd.showStatus(status);
	}

	/**
	 * Starts a new list in plain style with no link.
	 */
	private Vector splitHTMLintoWords(String HTML, boolean capturelinks) {
		return splitHTMLintoWords(HTML, capturelinks, null, 0, -1);
	}

	/**
	 * Tokenises the restricted HTML into measured words, appending to ResultsWords when it is
	 * given, and continuing in the style and link passed in. Returns null when the panel has no
	 * Graphics yet; callers treat that as too early. Text is split at spaces, tag names are
	 * lower-cased, and quoted attribute text may contain '>' and spaces.
	 */
	private Vector splitHTMLintoWords(String HTML, boolean capturelinks, Vector ResultsWords, int fontstyle, int linkno) {

		Graphics g = getGraphics(); if (g==null) return null;
		FontMetrics
			fm  = g.getFontMetrics(baseFont),
			bfm = g.getFontMetrics(boldFont),
			ifm = g.getFontMetrics(italicFont);
		g.dispose();	// only the metrics are needed
		HTMLspaceWidth = fm.stringWidth(" ");

		// Links are only collected for the main page, so splitting the template or results leaves
		// HTMLlinks and its numbering untouched.
		if (capturelinks) HTMLlinks = new Vector();

		char  c;
		int   _fontstyle = fontstyle;
		int   BRC_linkno = linkno;

		if (ResultsWords==null) {
			ResultsWords = new Vector();
			_fontstyle = ResultsWord.PLAIN;
			BRC_linkno = -1;
		}

		// A null string yields a single bold "No html" word and sets lines to 1.
		if (HTML==null) {
			lines = 1;
			ResultsWords.addElement(new ResultsWord(bfm,"No html",ResultsWord.PLAIN,-1));
			return ResultsWords;
		}

		boolean intag = false;
		boolean inttag = false;
		boolean insingq = false;
		boolean indoubq = false;
		boolean inattr = false;

		int C = HTML.length();
		// Any style other than PLAIN or BOLD is measured with the italic metrics.
		FontMetrics fmphr = _fontstyle==ResultsWord.PLAIN ? fm : _fontstyle==ResultsWord.BOLD ? bfm : ifm;
		StringBuffer word  = new StringBuffer(); // the tag name, eg. BR
		StringBuffer phr   = new StringBuffer(); // a phrase to be displayed eg. "the ".
		StringBuffer attr  = new StringBuffer(); // attribute for <a and <checkbox

		int lopcount = 0;
		for (int i=0; i<C; i++) {
			c = CharSet.MapUnicodeChar(HTML.charAt(i));
			if (intag) {
				// The text gathered before the tag is flushed first, so it keeps the style and
				// link that were in force before the tag.
				if (c=='>' && !insingq && !indoubq) {
					intag = false;
					ProcessHTMLWord(ResultsWords, fmphr,phr, _fontstyle, BRC_linkno);
					String a = word.toString();
					// Styles do not nest: in "<b><i>x</i> y", y is plain, not bold.
					if (a.equals("b")) {
						fmphr = bfm; _fontstyle = ResultsWord.BOLD;
					} else if (a.equals("/b")) {
						fmphr = fm; _fontstyle = ResultsWord.PLAIN;
					} else if (a.equals("i")) {
						fmphr = ifm; _fontstyle = ResultsWord.ITALIC;
					} else if (a.equals("/i")) {
						fmphr = fm; _fontstyle = ResultsWord.PLAIN;
					} else if (a.equals("p") ||
								  a.equals("br")) {
						  ResultsWords.addElement(new ResultsWord(ResultsWord.HTML_P, _fontstyle)); }
					else if (a.equals("a"     )) {
						// attr holds only the most recent attribute, so href must be the last one
						// in the tag. It needs at least one character after "href=" (matched in
						// any case), and a matching pair of quotes is stripped, e.g. href="a.htm"
						// gives a.htm. Link numbers are only assigned while collecting links.
						String attrs = attr.toString();
						if (attrs.length()>5
						&&  attrs.substring(0,5).equalsIgnoreCase("href=")) {
							  String href = attrs.substring(5);
							  int    hrefc = href.length();
							  char   hreffc = href.charAt(0);
							  char   hreflc = href.charAt(hrefc-1);
							  if (( hreffc=='\'' && hreflc=='\'')
								|| (hreffc=='"'  && hreflc=='"'))
								  href = href.substring(1,hrefc-1);
							  if (capturelinks) {
								  HTMLlinks.addElement(href);
								  BRC_linkno = lopcount++;
							  }
						}
					} else if (a.equals("/a")   ) {
						// Text after </a> is no longer part of any link.
						BRC_linkno = -1;

					} else if (a.equals("blockquote")) {		ResultsWords.addElement(new ResultsWord(ResultsWord.HTML_BLOCKQUOTEIN,_fontstyle));
					} else if (a.equals("/blockquote")) {		ResultsWords.addElement(new ResultsWord(ResultsWord.HTML_BLOCKQUOTEOUT,_fontstyle));
					} else if (a.startsWith("number"))		{	ResultsWords.addElement(new ResultsWord(ResultsWord.HTML_NUMBER,_fontstyle));
					} else if (a.startsWith("wordcount"))	{	ResultsWords.addElement(new ResultsWord(ResultsWord.HTML_WORDCOUNT,_fontstyle));
					} else if (a.startsWith("hanging"))		{	ResultsWords.addElement(new ResultsWord(ResultsWord.HTML_HANGING,_fontstyle, Integer.parseInt(attr.toString())));
					} else if (a.startsWith("tabin"))		{	ResultsWords.addElement(new ResultsWord(ResultsWord.HTML_TABIN,_fontstyle, Integer.parseInt(attr.toString())));

					} else if (a.equals("checkbox")) {
						// Same href handling as <a>, but the link number belongs to the checkbox
						// word itself rather than to the text that follows it.
						String attrs = attr.toString();
						if (attrs.length()>5
						&&  attrs.substring(0,5).equalsIgnoreCase("href=")) {
							  String href = attrs.substring(5);
							  int    hrefc = href.length();
							  char   hreffc = href.charAt(0);
							  char   hreflc = href.charAt(hrefc-1);
							  if (( hreffc=='\'' && hreflc=='\'')
								|| (hreffc=='"'  && hreflc=='"'))
								  href = href.substring(1,hrefc-1);
							  if (capturelinks) {
									HTMLlinks.addElement(href);
									ResultsWords.addElement(new ResultsWord(ResultsWord.HTML_CHECKBOX,_fontstyle,lopcount++));
							  }
						}

					} else if (a.equals("title"     )) { 	ResultsWords.addElement(new ResultsWord(ResultsWord.HTML_TITLE,_fontstyle));
					} else if (a.equals("title_link")) { 	ResultsWords.addElement(new ResultsWord(ResultsWord.HTML_TITLE_LINK,_fontstyle));
					} else if (a.equals("filename"  )) {	ResultsWords.addElement(new ResultsWord(ResultsWord.HTML_FILENAME,_fontstyle));
					} else if (a.equals("filename_link")) {ResultsWords.addElement(new ResultsWord(ResultsWord.HTML_FILENAME_LINK,_fontstyle));
					} else if (a.equals("url"       )) { 	ResultsWords.addElement(new ResultsWord(ResultsWord.HTML_URL,_fontstyle));
					} else if (a.equals("url_link"  )) { 	ResultsWords.addElement(new ResultsWord(ResultsWord.HTML_URL_LINK,_fontstyle));
					} else if (a.equals("abstract"  )) {	ResultsWords.addElement(new ResultsWord(ResultsWord.HTML_ABSTRACT,_fontstyle));

					} else System.err.println("splitHTMLintoWords: Unrecognised tag: " + a);

				} else if (inttag) {
					// single word - should be contained as tag name

					if (c == ' ') inttag = false;
					else word.append(CharSet.ToUnicodeLowerCaseCh(c));

				} else if (inattr) {
					// gather until not ' " or space

					attr.append(c);

					// Inside an attribute, quotes switch quoting on and off, and a space only ends
					// the attribute outside quotes, so href="a b.htm" is gathered whole.
					if (insingq) { if (c=='\'') insingq = false;
						} else if (indoubq) { if (c=='"' ) indoubq = false;
								} else if (c=='\'') insingq = true;
									else if (c=='"' ) indoubq = true;
					if (!insingq && !indoubq) if (c==' ') inattr = false;

				} else {
					// start of new attribute

					if (c!=' ') {
						// The first non-space character after the tag name, or after the previous
						// attribute, starts a new attribute.
						inattr = true;
						insingq = indoubq = false;
						attr.setLength(0);
						attr.append(c);
					}

				}
			} else if (c=='<') {
				// The phrase before '<' is not flushed here but when the closing '>' arrives.
				intag = true;
				inttag = true;
				word.setLength(0);
				inattr = insingq = indoubq = false;
				attr.setLength(0);
			} else if (c==' ') {
				// Each space ends a word; repeated spaces add nothing because an empty phrase is
				// not flushed.
				ProcessHTMLWord(ResultsWords, fmphr,phr, _fontstyle, BRC_linkno);
			} else {
				boolean chinese = false; // chinese and bullets force word-break
				if (chinese) {
					ProcessHTMLWord(ResultsWords, fmphr,phr, _fontstyle, BRC_linkno);
				}
				// Other characters, including those of an &nbsp; entity, build up the phrase;
				// ProcessHTMLWord converts entities when it flushes.
				phr.append(c);
				if (chinese && ProcessHTMLWord(ResultsWords, fmphr,phr, _fontstyle, BRC_linkno))
					((ResultsWord)ResultsWords.lastElement()).special = ResultsWord.WORD_NOSPACE;
			}
		}
		// Flushes the last word when the string does not end with a space or tag.
		ProcessHTMLWord(ResultsWords, fmphr,phr, _fontstyle, BRC_linkno);
		return ResultsWords;
	}

	/**
	 * paint fills its own clip area, so the usual clear before painting is skipped.
	 */
	public void update(Graphics g) { paint(g); } // stop flicker

	public        void paint(Graphics g) {

		g.setFont(baseFont);

		// First paint: line height is the font height minus its leading plus LEADING, e.g. 16 - 1
		// + 2 = 17. underlineDrop is half the descent, at least 1. The template is then parsed,
		// and RemakePage lays out the held page now that lineHeightSet is true.
		if (!lineHeightSet) {
			FontMetrics fm = g.getFontMetrics();
			fontAscent = fm.getAscent();
			checkboxHeight = fontAscent;
			int lh = fm.getHeight() - fm.getLeading() + LEADING;
			if (lh > lineHeight) lineHeight = lh;
			lineHeightSet = true;
			lineDescent = fm.getDescent();
			underlineDrop = lineDescent / 2;
			if (underlineDrop==0) underlineDrop = 1;

			ResultsLayoutWords = splitHTMLintoWords(ResultsLayout, false);
			RemakePage(TooEarlyRemakePageHTML); // also repaints
			TooEarlyRemakePageHTML = null;
		}

		if (linesOnPanel==-1) SetScrollbars(); // now has correct value, unlike in constructor

		// The clip is cut at UsableWidth so painting never covers the scrollbar.
		Rectangle paintArea = g.getClipRect();
		if (paintArea==null) return;
		if (paintArea.x + paintArea.width > UsableWidth)
			paintArea.width = UsableWidth - paintArea.x;
		g.clipRect(paintArea.x, paintArea.y, paintArea.width, paintArea.height);

		g.setColor(getBackground());
		g.fillRect(paintArea.x, paintArea.y, paintArea.width, paintArea.height);

		// After this shift, content coordinates (line * lineHeight) land in the right place in the
		// view.
		g.translate(0, -firstLine*lineHeight);

		int endLine = linesOnPanel + 1; // include a partly visible last line
		if (firstLine + endLine> lines) endLine = lines - firstLine;

		int skipLines  = paintArea.y / lineHeight,
			 startLine = firstLine + skipLines;
		endLine -= skipLines;

		int maxLine = paintArea.height / lineHeight + 2;

		if (maxLine < endLine) endLine = maxLine;

		paintLines(g, startLine, endLine);
	}

	/**
	 * Opens the link under the pointer: result links decode -2-n into "ppl:n". Always returns
	 * true, so the click is consumed. Afterwards the hand cursor is restored, since the pointer is
	 * still over the link.
	 */
	public final boolean mouseUp(Event e, int x,int y) {

		if (x < UsableWidth) {
			ResultsWord word = hitWord(x, y);
			if (word!=null) {
				currentCursor = CURSOR_WAIT;
				setCursor(currentCursor);
				if (word.linkno < -1) {
					int n = -2 - word.linkno;
					fiscd.DisplayPage("ppl:" + n);
				} else {
					fiscd.DisplayPage((String)HTMLlinks.elementAt(word.linkno));
				}
				currentCursor = CURSOR_HAND;
				setCursor(currentCursor);
				if (word.special==ResultsWord.HTML_CHECKBOX) drawCheckbox(null, word); // show the new checkbox state
			}
		}
		return true;
	}

	/**
	 * Starts from a left margin of 2. The first baseline is lineHeight - descent - 1, e.g. 17 - 4
	 * - 1 = 12. After a p, br or blockquote marker, the next line begins at the word after it.
	 * Unknown markers take no space.
	 */
	private void layoutHTML() { // sets word positions and HTMLlines
		int left_1 = 2; // left margin
		HTMLlines = 1;
		HTMLlopBegins = new Vector();
		int x = left_1,
			lineleft = left_1,
			bullet_adj = lineHeight;
		int y = lineHeight - lineDescent - 1;
		HTMLlopBegins.addElement(new Integer(0)); // start of first line

		for (int i=0; i<HTMLwordsCount; i++) {
			ResultsWord word = (ResultsWord)HTMLwords.elementAt(i);
			switch (word.special) {
				case ResultsWord.WORD_NOSPACE:
				case ResultsWord.WORD:
					if (x + word.width > UsableWidth && x != lineleft) {
						// The finished line is reordered for right-to-left text before the new
						// line's start is recorded, because ProcessRTLwordsHTML reads the last
						// entry.
						ProcessRTLwordsHTML(i-1);
						x = lineleft;
						y += lineHeight;
						HTMLlopBegins.addElement(new Integer(i));
						HTMLlines++;
					}
					word.x = x;
					word.y = y;
					x += word.width;
					if (word.special==ResultsWord.WORD) x+=HTMLspaceWidth;
					// Each word's line is recorded so Tab can scroll a link into view.
					word.lineno = HTMLlines - 1; // needed for tab/enter highlighting
					break;
				case ResultsWord.HTML_P:
					ProcessRTLwordsHTML(i);
					x = left_1;
					lineleft = left_1;
					y += lineHeight;
					HTMLlopBegins.addElement(new Integer(i+1));
					HTMLlines++;
					break;
				case ResultsWord.HTML_BLOCKQUOTEIN:
					ProcessRTLwordsHTML(i);
					left_1 += bullet_adj*2;
					lineleft = left_1;
					x = left_1;
					y += lineHeight;
					HTMLlopBegins.addElement(new Integer(i+1));
					HTMLlines++;
					break;
				case ResultsWord.HTML_BLOCKQUOTEOUT:
					ProcessRTLwordsHTML(i);
					left_1 -= bullet_adj*2;
					lineleft = left_1;
					x = left_1;
					y += lineHeight;
					HTMLlopBegins.addElement(new Integer(i+1));
					HTMLlines++;
					break;
				case ResultsWord.HTML_HANGING:
					int tab = word.width*bullet_adj;
					if (lineleft < tab && tab < UsableWidth) lineleft = tab;
					break;
				case ResultsWord.HTML_TABIN:
					int tab4 = word.width*bullet_adj;
					if (x < tab4 && tab4 < UsableWidth) x = tab4;
					break;
				case ResultsWord.HTML_CHECKBOX:
					word.x = x;
					word.y = y;
					// A checkbox takes one and a half box heights of width, e.g. 18 px for an
					// ascent of 12.
					x = x + checkboxHeight * 3/2;
					word.lineno = HTMLlines - 1; // needed for tab/enter highlighting
					break;

				default:
					break;
			} // switch
		}

		// Handles the last line, which no break marker closes.
		ProcessRTLwordsHTML(HTMLwordsCount-1);
	}

	ResultsWord hitWord(int x, int y) { // finds the link word or checkbox under a point
		if (x >= UsableWidth) return null;
		y = y + ((firstLine*lineHeight) - underlineDrop*2);
		int lop = y / lineHeight;
		if (lop < HTMLlines) {
			lop = ((Integer)HTMLlopBegins.elementAt(lop)).intValue();
			int lasty = -1, deltax = -1, click_checkboxlinkno = -1;
			for (int i=lop; i<HTMLwordsCount; i++) {
				ResultsWord word = (ResultsWord)HTMLwords.elementAt(i);
				if (word.special==ResultsWord.HTML_CHECKBOX) { // ie. checkbox
					if (x >= word.x && x <= word.x + checkboxHeight &&
						 y >= word.y - lineHeight && y <= word.y) {
						return word;
					}
				} else if ((word.special==ResultsWord.WORD) || (word.special==ResultsWord.WORD_NOSPACE)) { // not checkbox
					// The scan ends with null at the first word on a different baseline, i.e. the
					// next line.
					if (lasty==-1) lasty = word.y;
					if (lasty != word.y) return null;

					// if the word follows another word of the same link,
					// the hit area starts at the end of the previous word
					int lop__x = word.x;
					// The space between two words of the same link is clickable, because the hit
					// area starts where the previous word ended.
					if (click_checkboxlinkno==word.linkno && deltax!=-1) lop__x = deltax;

					if (word.linkno==-1) 													// not a link
						deltax = -1;
					else {
						deltax = word.x + word.width;										// remember where it ends
						click_checkboxlinkno = word.linkno;

						if (x >= lop__x && x <= word.x + word.width
						&&  y >= word.y - lineHeight && y <= word.y
						) return word;
					}
				}
			}
		} else {
			// Below the HTML, the line number selects a result. Its words exist only after that
			// result has been painted; until then null is returned.
			int spacing = linesPerResult + lineSpacingPerResult;
			int lineno  = (lop - HTMLlines) / spacing;
			if (fiscd.PplPagesFound==null) return null;
			if (lineno >= fiscd.PplPagesFound.size()) return null;
			PrioritisedPageList ppl = (PrioritisedPageList)fiscd.PplPagesFound.elementAt(lineno);

			Vector ppw = ppl.displayHTMLwords;
			if (ppw==null) return null;
			// as for the HTML words above
			int ppwc = ppw.size(), deltax = -1, click_ppworlinkno = -1;
			for (int i=0; i<ppwc; i++) {
				ResultsWord word = (ResultsWord)ppw.elementAt(i);
				if ((word.special==ResultsWord.WORD) || (word.special==ResultsWord.WORD_NOSPACE)) {
					int lop__x = word.x;
					// Result words are checked in a single pass over all its lines, since each
					// word carries its own baseline.
					if (click_ppworlinkno==word.linkno && deltax!=-1 && deltax < lop__x) lop__x = deltax;
					if (word.linkno==-1) deltax = -1;
					else {
						deltax = word.x + word.width;
						click_ppworlinkno = word.linkno;
						if (x >= lop__x && x <= word.x + word.width
						&&  y >= word.y - lineHeight && y <= word.y
						) return word;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Flushes the pending phrase as one measured word, turning each &nbsp; into a space; returns
	 * false when nothing was pending.
	 */
	private boolean ProcessHTMLWord(Vector r, FontMetrics f, StringBuffer phr, int _fontstyle, int linkno) {
		if (phr.length()==0) return false;
		String sphr = phr.toString();
		while (true) {
			// Each entity becomes a space inside the word, so "a&nbsp;b" stays one word "a b".
			int sp = sphr.indexOf("&nbsp;");
			if (sp==-1) break;
			sphr = sphr.substring(0,sp)+" "+sphr.substring(sp+6);
		}
		r.addElement(new ResultsWord(f, sphr, _fontstyle, linkno));
		phr.setLength(0);
		return true;
	}

	/**
	 * Reverses a run of right-to-left words in place: it finds the right edge of the run's last
	 * word, then places the words leftwards from there in order. Example: A (x 10, width 20) and B
	 * (x 35, width 30) with a space of 5 give a right edge of 65, then A at 45 and B at 10.
	 */
	private void DoRTLswapSection(Vector ResultsWords, int start,int l) {
		if (start==l) return;
		int x = -1;
		for (int i=l; i>=start; i--) {
			ResultsWord rword = (ResultsWord)ResultsWords.elementAt(i);
			if (rword.word != null) { // null for layout markers
				x = rword.x+rword.width;
				break;
			}
		}
		if (x==-1) return;
		for (int i=start; i<=l; i++) {
			ResultsWord rword = (ResultsWord)ResultsWords.elementAt(i);
			if (rword.word != null) { // null for layout markers
				x -= rword.width;
				rword.x = x;
				x -= HTMLspaceWidth;
			}
		}
	}

	/**
	 * Mirrors a whole line: the margin before the first word is kept on the right. Example:
	 * UsableWidth 300 and first x 2 start at 298, so a first word of width 20 lands at 278.
	 */
	private void DoRTLswapWholeLine(Vector ResultsWords, int start, int l) {
		if (start==l) return;
		int x = -1;
		for (int i=start; i<=l; i++) {
			ResultsWord rword = (ResultsWord)ResultsWords.elementAt(i);
			if (rword.word != null) { // null for layout markers
				x = rword.x;
				break;
			}
		}
		if (x==-1) return;
		x = UsableWidth - x;
		for (int i=start; i<=l; i++) {
			ResultsWord rword = (ResultsWord)ResultsWords.elementAt(i);
			if (rword.word != null) { // null for layout markers
				x -= rword.width;
				rword.x = x;
				x -= HTMLspaceWidth;
			}
		}
	}

	/**
	 * With no Graphics passed in, it gets its own, applies the same scroll shift as paint, and
	 * disposes of it afterwards. The box edge uses the selection colour when selected. A tick is
	 * drawn when fiscd reports the setting for the checkbox's href as on.
	 */
	void drawCheckbox(Graphics g, ResultsWord word) {
	  boolean ownGraphics = g==null;
	  if (g==null) {
		  g = getGraphics();
		  if (g==null) return;
		  g.translate(0,-firstLine*lineHeight);
	  }

		if (word.linkno==selectedLinkno) g.setColor(selboxColour);
		else g.setColor(linkColour);

		// The box top sits checkboxHeight - 2 above the baseline.
		g.clearRect(word.x,word.y-checkboxHeight+2,checkboxHeight,checkboxHeight);
		int arc = checkboxHeight/4;
		g.drawRoundRect(word.x,word.y-checkboxHeight+2,checkboxHeight,checkboxHeight,arc,arc);

		g.setColor(linkColour);
		String key = (String)HTMLlinks.elementAt(word.linkno);
		if (fiscd.getCheckboxSetting(key)) {
			g.drawLine(word.x+2,word.y-checkboxHeight/2+1,word.x+checkboxHeight/3,word.y);
			g.drawLine(word.x+checkboxHeight/3,word.y,word.x+checkboxHeight-2,word.y-checkboxHeight+4);
		}

		g.setColor(getForeground());
		if (ownGraphics) g.dispose();
	}

	/**
	 * Each maximal run of isRTL words between startN and endN is reordered separately;
	 * left-to-right words stay where they are.
	 */
	private void ProcessRTLwordsPPL(Vector v, int startN, int endN) { // reverses each run of RTL words
		int n = 0;
		boolean inRTLseq = false;
		for (int i=startN; i<=endN; i++) {
			ResultsWord rword = (ResultsWord)v.elementAt(i);
			if (!inRTLseq) {
				if (rword.isRTL) {
					n = i;
					inRTLseq = true;
				}
			} else { // inRTLseq
				if (!rword.isRTL) {
					DoRTLswapSection(v,n,i-1);
					inRTLseq = false;
				}
			}
		}
		if (inRTLseq) DoRTLswapSection(v,n,endN);
	}

	/**
	 * The line is taken to start at the last recorded line start, so this must run before the next
	 * start is added. A single right-to-left word mirrors the whole line.
	 */
	private void ProcessRTLwordsHTML(int endN) {
		int n = ((Integer)HTMLlopBegins.elementAt(HTMLlopBegins.size()-1)).intValue();
		for (int i=n; i<=endN; i++) {
			ResultsWord rword = (ResultsWord)HTMLwords.elementAt(i);
			if (rword.isRTL) { // if the line contains anything RTL, swap the whole line
				DoRTLswapWholeLine(HTMLwords,n,endN);
				return;
			}
		}
	}

	/**
	 * Draws L lines from startLine, in content coordinates already shifted by paint.
	 */
	private void paintLines(Graphics g, int startLine,int L) {

		Color	fgColour = getForeground(); g.setColor(fgColour);

		g.setFont(baseFont);
		int		fontstyle      = ResultsWord.PLAIN; 	    // this variable stays at the most-recently-set fontstyle for the whole paint->paintline thread
		int		linkno         = -1; 	 // this variable stays at the most-recently-set linkno    for the whole paint->paintline thread
		// The top of the view in content coordinates; result words whose baseline is at or above
		// it are skipped.
		int		startY         = firstLine * lineHeight;

		for (int iline=0; iline < L; iline++) {
			int paintedLine = startLine + iline;

			if (paintedLine < HTMLlines) {

				// Draws from the line's first word until a word with a different baseline appears.
				int i = ((Integer)HTMLlopBegins.elementAt(paintedLine)).intValue();
				int lop = -1, lastwordEND_X = -1, lastLinkno = -1; // lastwordEND_X is the end of the previous link word

				Rectangle linkrect = new Rectangle();
				boolean doselbox   = false;

				for (; i<HTMLwordsCount; i++) { // starts at the first word of this line

					ResultsWord word = (ResultsWord)HTMLwords.elementAt(i);

					// The selection box is drawn in pieces, one per word. linkrect holds the
					// pending right edge as two end points (x,y to width,height), and that edge is
					// drawn when the selected link ends.
					boolean already_doselbox = doselbox; doselbox = word.linkno==selectedLinkno;
					if (already_doselbox && !doselbox && !linkrect.isEmpty()) {
						g.setColor(selboxColour); g.drawLine(linkrect.x,linkrect.y, linkrect.width,linkrect.height); linkrect.resize(0,0);
						g.setColor(word.linkno==-1 ? fgColour : linkColour);
					}

					if (word.special==ResultsWord.HTML_CHECKBOX) {// ie checkbox
						drawCheckbox(g, word);
					} else if ((word.special==ResultsWord.WORD) || (word.special==ResultsWord.WORD_NOSPACE)) { // not checkbox
						if (lop==-1) lop = word.y;
						if (lop != word.y) break;
						if (fontstyle != word.fontstyle) {
							fontstyle = word.fontstyle;
							g.setFont( fontstyle==ResultsWord.PLAIN ? baseFont : fontstyle==ResultsWord.BOLD ? boldFont : italicFont);
						}
						if (linkno != word.linkno) {
							g.setColor(word.linkno==-1 ? fgColour : linkColour);
							linkno = word.linkno; // must occur before UL check
						}

						if (linkno != -1) {

							// If this word continues the same link further right on the line, the
							// underline and box start at the previous word's end and so cover the
							// space between them. An end past this word's x means the link started
							// again on a new line or in mirrored order.
							boolean checkthisword_x = lastLinkno != word.linkno || (lastwordEND_X == -1 || lastwordEND_X > word.x ) ;
							// if !(checkthisword_x), lastwordEND_X is used as the start x coord for g.drawLine
							int lop_x = checkthisword_x ? word.x : lastwordEND_X,
								 lopy = word.y + underlineDrop,
								 endx = word.x + word.width;

							g.drawLine(lop_x, lopy, endx, lopy); 											// underline

							// The box's top edge is at the ascent and its bottom edge just below
							// the underline. The left edge is drawn only where a run begins, and a
							// previous right edge only when it does not touch this word.
							if (doselbox) { g.setColor(selboxColour);
								int topy = word.y - fontAscent + 1;
								lopy++;
								g.drawLine(lop_x, topy, endx, topy); 										// top
								g.drawLine(lop_x, lopy, endx, lopy); 										// bottom
								if (checkthisword_x) g.drawLine(lop_x, topy, lop_x, lopy); 								// left
								if (!linkrect.isEmpty()) if (linkrect.width != lop_x)
									g.drawLine(linkrect.x, linkrect.y, linkrect.width, linkrect.height); 				// prev right
								linkrect.reshape(endx, topy, endx, lopy); 					// record for right
								g.setColor(word.linkno==-1 ? fgColour : linkColour);
							}

							lastwordEND_X = endx;
							lastLinkno = word.linkno;
						}
						g.drawString(word.word, word.x, word.y);
					} // not checkbox
				} // every word
				// Closes a selection box that reaches the end of the line.
				if (doselbox && !linkrect.isEmpty()) {
					g.setColor(selboxColour); g.drawLine(linkrect.x,linkrect.y, linkrect.width,linkrect.height); linkrect.resize(0,0);
					g.setColor(fgColour);
				}
			} else {
				// PplPagesFound => Start by splitting page into words
				int spacing = linesPerResult + lineSpacingPerResult;
				// Maps the painted line to its result index and to the first line of that result.
				boolean selected = (((paintedLine - HTMLlines) / spacing) == selectedResult);

				int lineno = (paintedLine - HTMLlines) / spacing,
					 topofppl = (lineno * spacing) + HTMLlines;

				PrioritisedPageList ppl = (PrioritisedPageList)fiscd.PplPagesFound.elementAt(lineno);

				Vector ppw = ppl.displayHTMLwords;
				if (ppw==null) {
					ppw = MergePpl(ppl, lineno);
					// Same first-baseline rule as layoutHTML, moved down to the result's first
					// line: topofppl 8, lineHeight 17 and descent 4 give 148. The words are cached
					// on the result so later paints and hitWord reuse them.
					int y = ((topofppl + 1) * lineHeight) - lineDescent - 1;
					layoutPplWords(ppw, 2,y,UsableWidth);
					ppl.displayHTMLwords = ppw;

				}

				int ppwc = ppw.size(), lastwordEND_X = -1, lastLinkno = -1;
				Rectangle linkrect = new Rectangle();

				for (int i=0; i<ppwc; i++) {
					ResultsWord ppword = (ResultsWord)ppw.elementAt(i);
					// Words past the lines allowed for each result are not drawn.
					if ((ppword.fontstyle & ResultsWord.STOPPED)!=0) break; // beyond the lines allowed per result
					if (ppword.y - startY > 0 && ((ppword.special==ResultsWord.WORD) || (ppword.special==ResultsWord.WORD_NOSPACE))) {
						if (fontstyle != ppword.fontstyle) {
							fontstyle = ppword.fontstyle;
							g.setFont(fontstyle==ResultsWord.PLAIN ? baseFont : fontstyle==ResultsWord.BOLD ? boldFont : italicFont);
						}
						if (linkno != ppword.linkno) {
							g.setColor(ppword.linkno==-1 ? fgColour : linkColour);
							linkno = ppword.linkno; // must occur before UL check
						}

						if (linkno != -1) {
							boolean checkthisword_x = lastLinkno != ppword.linkno || (lastwordEND_X == -1 || lastwordEND_X > ppword.x ) ;
							int lop_x = checkthisword_x ? ppword.x : lastwordEND_X,
								 lopy = ppword.y + underlineDrop,
								 endx = ppword.x + ppword.width;

							g.drawLine(lop_x, lopy, endx, lopy);

							if (selected) { g.setColor(selboxColour);
								int topy = ppword.y - fontAscent + 1;
								lopy++;
								g.drawLine(lop_x, topy, endx, topy); 										// top
								g.drawLine(lop_x, lopy, endx, lopy); 										// bottom
								if (checkthisword_x) g.drawLine(lop_x, topy, lop_x, lopy); 								// left
								if (!linkrect.isEmpty()) if (linkrect.width != lop_x)
									g.drawLine(linkrect.x, linkrect.y, linkrect.width, linkrect.height); 				// prev right
								linkrect.reshape(endx, topy, endx, lopy); 					// record for right
								g.setColor(ppword.linkno==-1 ? fgColour : linkColour);
							}

							lastwordEND_X = endx;
							lastLinkno = ppword.linkno;

						} else { // not a link
							// A plain word ends the selected link's box, so its right edge is
							// drawn here.
							if (selected && (lastwordEND_X!=-1 ) && !linkrect.isEmpty()) {
								g.setColor(selboxColour); g.drawLine(linkrect.x,linkrect.y, linkrect.width,linkrect.height); linkrect.resize(0,0);
								g.setColor(ppword.linkno==-1 ? fgColour : linkColour);
							}
							lastwordEND_X = -1;
						}

						g.drawString(ppword.word, ppword.x,ppword.y);
					} // not checkbox
				}
				// Closes a box still open at the end of the result.
				if (selected && !linkrect.isEmpty()) {
					g.setColor(selboxColour); g.drawLine(linkrect.x,linkrect.y, linkrect.width,linkrect.height); linkrect.resize(0,0);
					g.setColor(fgColour);
				}

				// skip the remaining lines of this result
				iline = ((lineno+1) * spacing) + HTMLlines - 1 - startLine;
			}

		} // ilines
	}

	// generic overrides

	public void layout() {
		// Exceptions from the layout manager are ignored.
		try { super.layout(); } catch (Throwable t) { }
	}

	public boolean handleEvent(Event e) {
		switch (e.id) {
			case Event.SCROLL_LINE_UP       :
			case Event.SCROLL_LINE_DOWN     :
			case Event.SCROLL_PAGE_UP       :
			case Event.SCROLL_PAGE_DOWN     :
			case Event.SCROLL_ABSOLUTE      :
			case Event.SCROLL_END           : int oldFirstLine = firstLine;
													if (vbarVisible) {
														// The scrollbar value is the new first line;
														// keyboard focus is then taken back so arrow keys
														// keep working.
														firstLine = vbar.getValue();
													}
													if (firstLine != oldFirstLine) {
														ScrollAndRepaint(firstLine, oldFirstLine);
													}
													requestFocus();
													break;

			// A move of the window recomputes the scrollbar and view size.
			case Event.WINDOW_MOVED  : SetScrollbars(); break;
		}
		return super.handleEvent(e);
	}

	/**
	 * Lets the panel take focus so keyDown receives keys.
	 */
	public boolean isFocusTraversable              () { return true; } // if false keystrokes go to parent
	private void setCursor(int n) {
		// Passes this panel and the cursor code to the handler's add method; with no handler,
		// nothing happens.
		if (cursorHandler!=null) cursorHandler.add(this,n);
	}

}
