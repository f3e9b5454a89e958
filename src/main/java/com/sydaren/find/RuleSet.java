/*
 * Loads word-expansion rules from a URL and uses them to grow a search item's word list. ReadRules
 * resets all state, reads a format marker line, then passes each later line to MakeLineIntoRule,
 * which takes the first two non-empty lines as language and description and parses the rest into
 * Rule objects. ProcessRulesForSearchItem starts from one word, and AddWordAndProcessRules
 * recursively adds stem variants, synonyms and spelling replacements, with Rule.AddAlternatives
 * calling back into it. Each word's rules run at most once, which ends the recursion.
 */
package com.sydaren.find;

import com.sydaren.util.PHDStringTokenizer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

////////////////////////////////////////////////////////////////////////////
// A rule set holds the stemming, synonym and spelling rules read from
// a rules file, for one language (and optionally country).
////////////////////////////////////////////////////////////////////////////

public class RuleSet {
  /**
   * Set to the description string passed to ReadRules, not to a path.
   */
  public String FileName;
  private Vector rules;
  /**
   * Set only after a file is read without an exception, so a failed load reports zero rules even
   * if some lines were parsed.
   */
  private int numRules;
  public String languageCode;
  public String countryCode;
  private String description;
  private String loaderror;

////////////////////////////////////////////////////////////////////////////

void ProcessRulesForSearchItem(SearchItem searchitem, String IN) {
  // The list is cleared so words from an earlier search do not remain.
  searchitem.words.removeAllElements();
  AddWordAndProcessRules (searchitem, IN, true);
}

////////////////////////////////////////////////////////////////////////////

public String info() {
  // Zero rules covers a null URL, an empty file, an unknown format marker or a load failure.
  if (numRules == 0) {
    String n = "No rules";
    if (loaderror != null) {
      n += "<BR>Load error: " + loaderror;
    }
    return n;
  }
  String n = "";
  if (description != null) {
    n += description;
  }
  if (languageCode != null) {
    // With description "English", language "en", country "GB" and 120 rules this gives "English
    // (en GB)  120 rules"; an empty country drops the space and code.
    n += "  (" + languageCode;
    if (countryCode.length() > 0) {
      n += " " + countryCode;
    }
    n += ")";
  }
  n += "  " + numRules + " " + "rules";
  return n;
}

////////////////////////////////////////////////////////////////////////////
// Adds the word to searchitem.words if it is not there yet.
// If for_searchdb is true, the rules are also run on the word (once),
// adding its variants as well.
////////////////////////////////////////////////////////////////////////////

void AddWordAndProcessRules (SearchItem searchitem,
                             String IN,
                             boolean for_searchdb) {
  int i;
  int IN_nbytes = IN.length();
  if (IN_nbytes == 0) {
    return;
  }
  SearchWord sw = null;
  String lc = IN.toLowerCase();
  int n = searchitem.words.size();
  for (i = 0; i < n; i++) {
    sw = (SearchWord)searchitem.words.elementAt(i);
    if (lc.equals(sw.word.toLowerCase())) {  // to lower case
      // A word added earlier only as a stem alternative, with for_searchdb false, is found here;
      // breaking leaves sw pointing at it so its rules run now instead of a duplicate being added.
      if (for_searchdb && !sw.runRules) {
        break;  // We haven't done this word yet.
      }
      // No point in adding this word - its already there.
      return;
    }
  }
  if (i == n) {
    sw = new SearchWord(IN);
    if (sw == null) {
      return;
    }
    searchitem.words.addElement(sw);
  }
  if (!for_searchdb) {
    return;
  }
  // Marked before the rules run, so a synonym chain leading back to this word stops at the
  // duplicate check instead of recursing without end.
  sw.runRules = true;
  if (IN_nbytes <= 1) {
    return;
  }
  // Two cases. Either this word MATCHES the stem of some rule
  // or it might match some other root
  for (int r = 0; r < numRules; r++) {
    Rule rule = ((Rule)rules.elementAt(r));

    switch (rule.type) {
    default:
      break;
    case Rule.RULE_STEM:
      if (rule.numTokens < 2) {
        continue;  // bad
      }
      String root = ((String)rule.tokens.elementAt(0));
      int root_length = root.length();
      if (root_length == 0) {
        // The empty string matches every word.
        // We already added the word to searchitem.words, above.
        rule.AddAlternatives(this, searchitem, IN);  // add the other variants
        continue;  // to next rule.
      } else if (root_length >= IN_nbytes) {
        continue;  // this rule doesn't match
      }
      char consonant = 0;
      char vowel = 0;
      int j;
      // Compares the root with the word's last characters; '#' and '$' each bind to the first
      // consonant or vowel they meet and must match that same letter at later positions. For the
      // rule "*ing,*e", "making" ends in "ing", leaving stem "mak", and AddAlternatives adds
      // "make" and runs its rules.
      for (j = 0; j < root_length; j++) {
        char ch = root.charAt(j);
        char prefix = IN.charAt(IN_nbytes-root_length+j);
        if (ch == '#') {
          if (!(consonant == 0 || consonant == prefix)
              || !CharSet.IsConsonant(prefix)) {
            break;
          }
          consonant = prefix;
        } else if (ch == '$') {
          if (!(vowel == 0 || vowel == prefix)
              || !CharSet.IsVowel(prefix)) {
            break;
          }
          vowel = prefix;
        } else if (ch != prefix) {
          break;  // no match
        }
      }
      if (j == root_length) {
        // This rule matches. Use it.
        rule.AddAlternatives
            (this, searchitem,
             IN.substring(0, IN_nbytes-root_length),
             consonant, vowel);
      }
      break;

    case Rule.RULE_SYNONYM:
      int which = -1;  // look for synonym for which word?
      // Tokens were lowercased when parsed, so lc matches whatever the query's case; each other
      // word in the group is added with its own rules run.
      for (i = 0; i < rule.numTokens; i++) {
        String Ni = (String)rule.tokens.elementAt(i);
        if (Ni.equals(lc)) {  // to lower case
          which = i;
          for (int which2 = 0; which2 < rule.numTokens; which2++) {
            if (which2 == which) {
              continue;  // skip the word itself
            }
            AddWordAndProcessRules
               (searchitem,
                (String)rule.tokens.elementAt(which2),
                true);
          }
        }
      }
      break;
    // Spelling rules are one-way: only a word equal to the first token adds the second, so
    // "colour>color" turns "colour" into "color" but not back.
    case Rule.RULE_SPELLING:
      if (rule.numTokens < 2) {
        continue;  // bad
      }
      String Ni = ((String)rule.tokens.elementAt(0));
      if (Ni.equals(lc)) {
        AddWordAndProcessRules
            (searchitem,
             ((String)rule.tokens.elementAt(1)),
             true);
      }
      break;
    }
  }
}

////////////////////////////////////////////////////////////////////////////

public void forgetAllRules() {
  rules = null;
  numRules = 0;
  languageCode = null;
  countryCode = null;
  description = null;
  loaderror = null;
}

public void ReadRules(URL url, String why) {
  FileName = why;
  // All fields are reset before the URL is checked, so a null URL leaves an empty set that info
  // reports as "No rules".
  rules = new Vector();
  numRules = 0;
  languageCode = null;
  countryCode = null;
  description = null;
  loaderror = null;
  InputStream fileInputStream = null;
  try {
    if (url == null) {
      return;
    }

    fileInputStream = url.openStream();
    DataInputStream dataInputStream = new DataInputStream(fileInputStream);
    String rs_first_line;
    if ((rs_first_line = dataInputStream.readLine()) != null) {
      rs_first_line = rs_first_line.trim();
      // The first line selects the format: "1" means plain text lines, "2" means strings read by
      // VirtualDbFile.ReadString until it throws EOFException; any other value loads nothing.
      boolean e1 = rs_first_line.equals("1");
      boolean e2 = rs_first_line.equals("2");
      if (e1) {
        for (;;) {
          String NextLine = dataInputStream.readLine();
          if (NextLine == null) {
            break;
          }
          MakeLineIntoRule(NextLine);
        }
      } else if (e2) {
        try {
          for (;;) {
            String NextLine = VirtualDbFile.ReadString(fileInputStream, true);
            MakeLineIntoRule(NextLine);
          }
        } catch (EOFException e) {
        }
      }
    }
    dataInputStream.close();
    numRules = rules.size();
  } catch (Exception e) {
    // Any exception ends loading and is kept for info; the rules already parsed stay in the list.
    loaderror = e.toString();
  } finally {
    try { if (fileInputStream != null) fileInputStream.close(); } catch (IOException e) { }
  }
}

////////////////////////////////////////////////////////////////////////////
// Comma between tokens ('>' for spelling rules)
// Return false if can't parse line.
////////////////////////////////////////////////////////////////////////////
private
boolean ProcessLine(String NextLine) {
  int type;
  String sep = ",";
  // A '*' anywhere marks a stem rule and a '>' marks a spelling rule; a line with both is
  // rejected.
  boolean isSimpleRule = NextLine.indexOf('*') == -1 ? false : true;
  if (isSimpleRule) {
    type = Rule.RULE_STEM;
  } else {
    type = Rule.RULE_SYNONYM;
  }
  if (NextLine.indexOf('>') != -1) {
    sep = ">";
    type = Rule.RULE_SPELLING;
    if (isSimpleRule) {
      return false;
    }
  }
  Vector v = new Vector();
  if (v == null) {
    return false;
  }
  PHDStringTokenizer st = new PHDStringTokenizer(NextLine, sep, true);
  if (st == null) {
    return false;
  }
  while (st.hasMoreTokens()) {
    String token = st.nextToken();
    if (token == null) {
      break;
    }
    if (token.length() == 0) {
      continue;  // allow consecutive seperators
    }
    // Every stem token must start with '*' and contain no other, as "*ing" stores "ing"; one bad
    // token rejects the whole line and no rule is added.
    if (isSimpleRule) {
      if (token.charAt(0) == '*' && token.indexOf('*', 1) == -1) {
        v.addElement(token.substring(1));
        continue;
      }
      return false;  // Bad rule
    } else {
      // Lowercased here so synonym and spelling matching against the lowercased word works.
      token = CharSet.ToUnicodeLowerCase(token);
    }
    v.addElement(token);
  }
  // A line of only separators adds no rule yet still counts as parsed.
  if (v.size() > 0) {
    Rule r = new Rule(type, v);
    rules.addElement(r);
  }
  return true;
}

private
void MakeLineIntoRule(String NextLine) {
  if (NextLine.length() == 0) {
    return;  // treat zero length lines as nothing at all
  }
  if (languageCode==null) {
    // A first line such as "en-GB" gives language "en" and country "GB"; "en" alone gives an empty
    // country.
    languageCode = NextLine.substring(0, 2).toLowerCase();
    if (NextLine.length() >= 5) {
      countryCode = NextLine.substring(3,5).toUpperCase();
    } else {
      countryCode = "";
    }
  } else if (description == null) {
    description = NextLine;
  } else if (!ProcessLine(NextLine)) {
    // A line that fails to parse is reported and skipped, and reading continues.
    System.err.println("Bad rule/No memory: " + NextLine);
  }
}
} // RuleSet

////////////////////////////////////////////////////////////////////////////
