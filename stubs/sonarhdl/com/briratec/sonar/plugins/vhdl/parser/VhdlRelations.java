// Stand-in for the analyzer's VHDL facts in sonarhdl.jar: the regions of a source and the
// members they declare, read with VhdlInterface's element reader.
package com.briratec.sonar.plugins.vhdl.parser;

import com.briratec.sonar.plugins.stub.StubText;
import com.briratec.sonar.plugins.stub.StubText.Token;
import com.briratec.sonar.plugins.vhdl.parser.VhdlInterface.Item;
import com.briratec.sonar.plugins.vhdl.parser.VhdlMatchingPairs.Block;
import com.briratec.sonar.plugins.vhdl.parser.VhdlMatchingPairs.Parse;
import java.util.ArrayList;
import java.util.List;

public final class VhdlRelations {
  private VhdlRelations() {
  }

  public record Facts(boolean parsed, List<Region> regions, List<Member> members) {
  }

  public record Region(int id, String kind, String name) {
  }

  public record Member(String name, String kind, String className, String mode, String type,
      String signalKind, String defaultValue, int region) {
  }

  public static Facts facts(String source) {
    Parse parse = VhdlMatchingPairs.parse(source);
    List<Token> tokens = parse.tokens();
    List<Region> regions = new ArrayList<>();
    List<Member> members = new ArrayList<>();
    for (Block block : parse.blocks().values()) {
      String kind = block.keyword.equals("process") ? "process"
          : VhdlMatchingPairs.unitKind(tokens, block);
      if (kind == null || block.close < 0) {
        continue;
      }
      int id = regions.size();
      String name = !kind.equals("process") ? tokens.get(VhdlMatchingPairs.nameIndex(tokens, block)).text()
          : StubText.is(tokens, block.open - 1, ":") ? tokens.get(block.open - 2).text() : "";
      regions.add(new Region(id, kind, name));
      if (kind.equals("entity")) {
        List<Item> generics = new ArrayList<>();
        List<Item> ports = new ArrayList<>();
        VhdlInterface.readLists(source, parse, block, generics, ports, new ArrayList<>());
        add(members, generics, "generic", id);
        add(members, ports, "port", id);
      } else {
        add(members, VhdlInterface.declarations(source, parse, block.open + 1,
            block.declarativeEnd()), null, id);
      }
    }
    return new Facts(parse.parensBalanced() && VhdlMatchingPairs.unitsClosed(parse), regions,
        members);
  }

  /** Adds the items as members of a region, of the kind given or else of their class. */
  private static void add(List<Member> members, List<Item> items, String kind, int region) {
    for (Item item : items) {
      members.add(new Member(item.name(), kind == null ? item.className() : kind,
          item.className(), item.mode(), item.type(), item.signalKind(), item.defaultValue(),
          region));
    }
  }
}
