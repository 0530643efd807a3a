// Stand-in for the analyzer's Tcl outline in sonartcl.jar: procs and namespace evals, read from
// the brace structure of the tokens.
package com.briratec.sonar.plugins.tcl.parser;

import com.briratec.sonar.plugins.stub.StubText;
import com.briratec.sonar.plugins.stub.StubText.Symbol;
import com.briratec.sonar.plugins.stub.StubText.Token;
import java.util.ArrayList;
import java.util.List;

public final class TclOutline {
  private TclOutline() {
  }

  public static StubText.Outline analyze(String source) {
    List<Token> tokens = StubText.tokens(source, StubText.TCL);
    int[] braces = StubText.partners(tokens, "{", "}");
    return new StubText.Outline(StubText.unmatched(tokens, braces, "{", "}") < 0,
        symbols(source, tokens, braces, 0, tokens.size()));
  }

  /** The procs and namespaces among tokens [from, to), each with the namespaces' contents. */
  private static List<Symbol> symbols(String source, List<Token> tokens, int[] braces, int from,
      int to) {
    List<Symbol> symbols = new ArrayList<>();
    for (int i = from; i < to; i++) {
      boolean proc = StubText.is(tokens, i, "proc");
      int name = proc ? i + 1 : i + 2;
      if (!proc && !(StubText.is(tokens, i, "namespace") && StubText.is(tokens, i + 1, "eval"))
          || !StubText.name(tokens, name) || name + 1 >= to) {
        continue;
      }
      // A proc's argument list is one word, or a braced list given without its braces.
      int args = name + 1;
      int argsEnd = braces[args] > args ? braces[args] : args;
      String detail = argsEnd == args ? tokens.get(args).text()
          : source.substring(tokens.get(args).end(), tokens.get(argsEnd).start()).trim();
      int body = proc ? argsEnd + 1 : name + 1;
      if (body < to && StubText.is(tokens, body, "{") && braces[body] > body) {
        symbols.add(StubText.symbol(tokens.get(name), proc ? detail : "",
            proc ? "proc" : "namespace", tokens.get(i).start(), tokens.get(braces[body]).end(),
            proc ? List.of() : symbols(source, tokens, braces, body + 1, braces[body])));
        i = braces[body];
      }
    }
    return symbols;
  }
}
