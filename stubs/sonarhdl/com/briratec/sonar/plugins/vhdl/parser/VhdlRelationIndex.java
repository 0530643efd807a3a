// Stand-in for the analyzer's VHDL relation index in sonarhdl.jar: declarations and occurrences
// of names, found token by token and compared case-insensitively.
package com.briratec.sonar.plugins.vhdl.parser;

import com.briratec.sonar.plugins.stub.StubText;
import com.briratec.sonar.plugins.stub.StubText.Occurrence;
import com.briratec.sonar.plugins.stub.StubText.Token;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class VhdlRelationIndex {
  private static final Set<String> DECLARING = Set.of("entity", "architecture", "package",
      "component", "signal", "constant", "variable", "type", "subtype", "function", "procedure",
      "alias", "file");
  private static final StubText.Index INDEX = new StubText.Index(VhdlRelationIndex::scan);

  private VhdlRelationIndex() {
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
    List<Token> tokens = StubText.tokens(source, StubText.VHDL);
    Set<Integer> declared = new HashSet<>();
    List<Occurrence> occurrences = new ArrayList<>();
    for (int i = 0; i < tokens.size(); i++) {
      String key = tokens.get(i).key();
      // "end entity e" and "u1 : entity work.e" name a unit that is declared elsewhere.
      if (DECLARING.contains(key) && !StubText.is(tokens, i - 1, "end")
          && !StubText.is(tokens, i - 1, ":") && !StubText.is(tokens, i + 1, "body")) {
        declared.add(i + 1);
      }
      for (int k = i - 1; key.equals(":") && StubText.name(tokens, k); k -= 2) {
        declared.add(k);
        if (!StubText.is(tokens, k - 1, ",")) {
          break;
        }
      }
      // An architecture implements the entity it is "of"; a package body its package.
      int implementer = StubText.is(tokens, i - 2, "architecture") && key.equals("of") ? i - 1
          : StubText.is(tokens, i - 1, "package") && !StubText.is(tokens, i - 2, "end")
          && key.equals("body") ? i + 1 : -1;
      if (implementer >= 0 && StubText.name(tokens, i + 1)) {
        occurrences.add(new Occurrence(tokens.get(i + 1).key(), tokens.get(implementer).start(),
            tokens.get(implementer).end(), StubText.IMPLEMENTATION));
      }
    }
    occurrences.addAll(StubText.occurrences(tokens, declared));
    return occurrences;
  }
}
