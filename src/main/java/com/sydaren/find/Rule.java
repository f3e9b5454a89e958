package com.sydaren.find;

import java.util.Vector;

////////////////////////////////////////////////////////////////////////////
// A rule consists of a set of words, which may include consonants [#]
// or vowels [$].
// If it is a stemming rule, one word is a postfix (e.g. ing).
// If it is a synonym, pick any of the words to find the rest.
////////////////////////////////////////////////////////////////////////////

public class Rule {
  static final int RULE_STEM = 1;
  static final int RULE_SYNONYM = 2;
  static final int RULE_SPELLING = 3;
  int type;
  Vector tokens;
  int numTokens;

/**
 * Suffix-only form, used when the rule's root has no # or $ to fill in.
 */
void AddAlternatives (RuleSet ruleset,
                      SearchItem searchitem,
                      String IN) {
  AddAlternatives(ruleset, searchitem, IN, (char)0, (char)0);
}

/**
 * Adds IN followed by each of the rule's other tokens, with # and $ replaced by the consonant and
 * vowel captured from the word.
 */
void AddAlternatives (RuleSet ruleset,
                      SearchItem searchitem,
                      String IN,   // the word
                      char consonant,      // consonant in this word
                      char vowel) {        // vowel in this word
  if (IN.length() == 1) {
    // No alternatives for single letters
    return;
  }
  String N;
  String TokenRoot = ((String)tokens.elementAt(0));
  int TokenRootLength = TokenRoot.length();
  // Token 0 is the root that was matched, so only tokens from 1 onward are alternatives.
  for (int i = 1; i < numTokens; i++) {
    N = ((String)tokens.elementAt(i));
    int Nbytes = N.length();
    if (consonant != 0 || vowel != 0) {
      StringBuffer NC = new StringBuffer(N);
      for (int j = 0; j < Nbytes; j++) {
        char ch = NC.charAt(j);
        if (ch == '#') {
          NC.setCharAt(j, consonant);
        }
        if (ch == '$') {
          NC.setCharAt(j, vowel);
        }
      }
      N = NC.toString();
    }
    // A variant no longer than the root is itself run through the rules; longer variants are only
    // added, so stemming cannot keep growing a word.
    ruleset.AddWordAndProcessRules
        (searchitem,
         IN + N,
         Nbytes <= TokenRootLength);
  }
}

Rule(int type, Vector tokens) {
  this.type = type;
  this.tokens = tokens;
  this.numTokens = this.tokens.size();
}
} // Rule
