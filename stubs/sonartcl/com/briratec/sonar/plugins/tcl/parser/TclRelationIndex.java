// Stand-in for the analyzer's Tcl relation index in sonartcl.jar: declarations and occurrences
// of names, "$name" and "${name}" among them, found token by token and compared case-sensitively.
package com.briratec.sonar.plugins.tcl.parser;

import com.briratec.sonar.plugins.stub.StubText;
import com.briratec.sonar.plugins.stub.StubText.Occurrence;
import com.briratec.sonar.plugins.stub.StubText.Token;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class TclRelationIndex {
  private static final Set<String> DECLARING = Set.of("proc", "set", "variable", "global");
  private static final StubText.Index INDEX = new StubText.Index(TclRelationIndex::scan);

  private TclRelationIndex() {
  }

  public static void update(String uri, String source, int[] offsets, int[] lengths,
      String[] texts) {
    INDEX.update(uri, source, offsets, lengths, texts);
  }

  public static void remove(String uri) {
    INDEX.remove(uri);
  }

  public static boolean resolve() {
    return INDEX.resolve();
  }

  public static StubText.Relations at(String uri, int offset) {
    return INDEX.at(uri, offset);
  }

  private static List<Occurrence> scan(String source) {
    List<Token> tokens = StubText.tokens(source, StubText.TCL);
    Set<Integer> declared = new HashSet<>();
    for (int i = 0; i < tokens.size(); i++) {
      if (DECLARING.contains(tokens.get(i).key())) {
        declared.add(i + 1);
      } else if (StubText.is(tokens, i, "namespace") && StubText.is(tokens, i + 1, "eval")) {
        declared.add(i + 2);
      }
    }
    return StubText.occurrences(tokens, declared);
  }
}
