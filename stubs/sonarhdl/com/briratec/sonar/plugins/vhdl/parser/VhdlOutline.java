// Stand-in for the analyzer's VHDL outline in sonarhdl.jar: design units, and the processes and
// instances of architectures, read from the blocks of VhdlMatchingPairs.
package com.briratec.sonar.plugins.vhdl.parser;

import com.briratec.sonar.plugins.stub.StubText;
import com.briratec.sonar.plugins.stub.StubText.Token;
import com.briratec.sonar.plugins.vhdl.parser.VhdlMatchingPairs.Block;
import com.briratec.sonar.plugins.vhdl.parser.VhdlMatchingPairs.Parse;
import com.briratec.sonar.plugins.vhdl.parser.VhdlMatchingPairs.Statement;
import java.util.ArrayList;
import java.util.List;

public final class VhdlOutline {
  private VhdlOutline() {
  }

  public static StubText.Outline analyze(String source) {
    Parse parse = VhdlMatchingPairs.parse(source);
    List<Token> tokens = parse.tokens();
    List<StubText.Symbol> symbols = new ArrayList<>();
    for (Block block : parse.blocks().values()) {
      String kind = VhdlMatchingPairs.unitKind(tokens, block);
      if (kind == null || block.close < 0) {
        continue;
      }
      List<StubText.Symbol> children = new ArrayList<>();
      boolean architecture = kind.equals("architecture");
      for (Statement statement : architecture ? VhdlMatchingPairs.statements(parse, block)
          : List.<Statement>of()) {
        boolean process = StubText.is(tokens, statement.label() + 2, "process");
        String unit = tokens.get(VhdlMatchingPairs.unitIndex(tokens, statement.label())).text();
        children.add(StubText.symbol(tokens.get(statement.label()), process ? "" : unit,
            process ? "process" : "instance", tokens.get(statement.label()).start(),
            tokens.get(statement.last()).end(), List.of()));
      }
      symbols.add(StubText.symbol(tokens.get(VhdlMatchingPairs.nameIndex(tokens, block)),
          architecture ? tokens.get(block.open + 3).text() : "", kind,
          tokens.get(block.open).start(), VhdlMatchingPairs.pastSemicolon(tokens, block.last),
          children));
    }
    return new StubText.Outline(VhdlMatchingPairs.unitsClosed(parse), symbols);
  }
}
