// Stand-in for the analyzer's Verilog relation index in sonarhdl.jar: declarations and
// occurrences of names, found token by token and compared case-sensitively.
package com.briratec.sonar.plugins.verilog.parser;

import com.briratec.sonar.plugins.stub.StubText;
import com.briratec.sonar.plugins.stub.StubText.Occurrence;
import com.briratec.sonar.plugins.stub.StubText.Token;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class VerilogRelationIndex {
  private static final Set<String> DECLARING = Set.of("module", "input", "output", "inout",
      "wire", "reg", "logic", "integer", "parameter", "localparam", "genvar", "function", "task");
  /** Keywords that may stand between a declaring keyword and its names. */
  private static final Set<String> TYPES = Set.of("wire", "reg", "logic", "integer", "signed",
      "unsigned", "automatic", "bit", "int");
  private static final StubText.Index INDEX = new StubText.Index(VerilogRelationIndex::scan);

  private VerilogRelationIndex() {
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
    List<Token> tokens = StubText.tokens(source, StubText.VERILOG);
    int[] ranges = StubText.partners(tokens, "[", "]");
    Set<Integer> declared = new HashSet<>();
    for (int i = 0; i < tokens.size(); i++) {
      for (int k = DECLARING.contains(tokens.get(i).key()) ? i + 1 : tokens.size(); k < tokens.size(); k++) {
        while (k < tokens.size() && (TYPES.contains(tokens.get(k).key()) || ranges[k] > k)) {
          k = Math.max(k, ranges[k]) + 1;
        }
        if (!StubText.name(tokens, k)) {
          break;
        }
        declared.add(k);
        // On past a default or an unpacked range to the "," that continues the list.
        for (int depth = 0; ++k < tokens.size(); ) {
          String text = tokens.get(k).text();
          depth += "([{".contains(text) ? 1 : ")]}".contains(text) ? -1 : 0;
          if (depth < 0 || depth == 0 && (text.equals(",") || text.equals(";"))) {
            break;
          }
        }
        if (!StubText.is(tokens, k, ",")) {
          break;
        }
      }
    }
    return StubText.occurrences(tokens, declared);
  }
}
