// Stand-in for the analyzer's Verilog outline in sonarhdl.jar: modules and their functions and
// tasks, paired with their end keywords token by token.
package com.briratec.sonar.plugins.verilog.parser;

import com.briratec.sonar.plugins.stub.StubText;
import com.briratec.sonar.plugins.stub.StubText.Symbol;
import com.briratec.sonar.plugins.stub.StubText.Token;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

public final class VerilogOutline {
  private static final Map<String, String> ENDS = Map.of("module", "endmodule",
      "function", "endfunction", "task", "endtask");

  private VerilogOutline() {
  }

  /** An open block: its keyword's index, its name's index and the children found so far. */
  private record Open(int keyword, int name, List<Symbol> children) {
  }

  public static StubText.Outline analyze(String source) {
    List<Token> tokens = StubText.tokens(source, StubText.VERILOG);
    List<Symbol> symbols = new ArrayList<>();
    Deque<Open> open = new ArrayDeque<>();
    boolean parsed = true;
    for (int i = 0; i < tokens.size(); i++) {
      String key = tokens.get(i).key();
      if (ENDS.containsKey(key)) {
        // Named by the identifier before the first ";" or "(".
        int name = i + 1;
        for (int k = i + 1; k < tokens.size() && !StubText.is(tokens, k, ";")
            && !StubText.is(tokens, k, "("); k++) {
          name = StubText.name(tokens, k) ? k : name;
        }
        open.push(new Open(i, Math.min(name, tokens.size() - 1), new ArrayList<>()));
      } else if (ENDS.containsValue(key)) {
        Open block = open.peek();
        if (block == null || !ENDS.get(tokens.get(block.keyword()).key()).equals(key)) {
          parsed = false;
          continue;
        }
        open.pop();
        (open.isEmpty() ? symbols : open.peek().children()).add(StubText.symbol(
            tokens.get(block.name()), "", tokens.get(block.keyword()).key(),
            tokens.get(block.keyword()).start(), tokens.get(i).end(), block.children()));
      }
    }
    return new StubText.Outline(parsed && open.isEmpty(), symbols);
  }
}
