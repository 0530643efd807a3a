// Stand-in for the analyzer's VHDL interface reader in sonarhdl.jar: entities, components,
// architectures and the instance at an offset, read token by token. Its element reader also
// serves VhdlRelations.
package com.briratec.sonar.plugins.vhdl.parser;

import com.briratec.sonar.plugins.stub.StubText;
import com.briratec.sonar.plugins.stub.StubText.Token;
import com.briratec.sonar.plugins.vhdl.parser.VhdlMatchingPairs.Block;
import com.briratec.sonar.plugins.vhdl.parser.VhdlMatchingPairs.Parse;
import com.briratec.sonar.plugins.vhdl.parser.VhdlMatchingPairs.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class VhdlInterface {
  static final Set<String> CLASSES = Set.of("signal", "constant", "variable", "file");
  private static final Set<String> MODES = Set.of("in", "out", "inout", "buffer", "linkage");

  private VhdlInterface() {
  }

  public record Analysis(boolean parsed, List<Unit> units, List<Architecture> architectures,
      Instantiation instantiation) {
  }

  public record Unit(String kind, String name, int start, int end, String context,
      List<Item> generics, List<Item> ports, List<String> skipped) {
  }

  public record Item(String name, String className, String mode, String type,
      String defaultValue, String signalKind) {
  }

  public record Architecture(String name, String entity, int start, int end, int declarativeEnd,
      int statementStart, int statementEnd, List<Declaration> declarations, List<String> labels) {
  }

  public record Declaration(String name, String type) {
  }

  public record Instantiation(String label, String unit, String unitKind, int start, int end,
      int unitStart, int unitEnd, PortMap portMap) {
  }

  public record PortMap(int start, int end, boolean present, boolean named,
      List<Association> associations) {
  }

  public record Association(String formal, String actual, boolean open) {
  }

  public static Analysis analyze(String source, int offset) {
    Parse parse = VhdlMatchingPairs.parse(source);
    List<Token> tokens = parse.tokens();
    List<Unit> units = new ArrayList<>();
    List<Architecture> architectures = new ArrayList<>();
    Instantiation instantiation = null;
    for (Block block : parse.blocks().values()) {
      if (block.close < 0) {
        continue;
      }
      int start = tokens.get(block.open).start();
      int end = VhdlMatchingPairs.pastSemicolon(tokens, block.last);
      if (block.keyword.equals("entity") || block.keyword.equals("component")) {
        List<Item> generics = new ArrayList<>();
        List<Item> ports = new ArrayList<>();
        List<String> skipped = new ArrayList<>();
        readLists(source, parse, block, generics, ports, skipped);
        units.add(new Unit(block.keyword, tokens.get(block.open + 1).text(), start, end,
            block.keyword.equals("entity") ? context(source, tokens, block.open) : "",
            generics, ports, skipped));
      } else if (block.keyword.equals("architecture")) {
        int begin = block.declarativeEnd();
        List<Declaration> declarations = new ArrayList<>();
        for (Item item : declarations(source, parse, block.open + 1, begin)) {
          declarations.add(new Declaration(item.name(), item.type()));
        }
        List<String> labels = new ArrayList<>();
        for (Statement statement : VhdlMatchingPairs.statements(parse, block)) {
          Token label = tokens.get(statement.label());
          labels.add(label.text());
          if (!StubText.is(tokens, statement.label() + 2, "process") && label.start() <= offset
              && offset < tokens.get(statement.last()).end()) {
            instantiation = instantiation(source, parse, statement);
          }
        }
        architectures.add(new Architecture(tokens.get(block.open + 1).text(),
            tokens.get(block.open + 3).text(), start, end, tokens.get(begin).start(),
            tokens.get(begin).end(), tokens.get(block.close).start(), declarations, labels));
      }
    }
    return new Analysis(parse.parensBalanced() && VhdlMatchingPairs.unitsClosed(parse), units,
        architectures, instantiation);
  }

  /** The library and use clauses right before the token at index unit. */
  private static String context(String source, List<Token> tokens, int unit) {
    int first = unit;
    for (int k = unit - 1; StubText.is(tokens, k, ";"); ) {
      int previous = k - 1;
      while (previous >= 0 && !tokens.get(previous).text().equals(";")) {
        previous--;
      }
      if (!StubText.is(tokens, previous + 1, "library") && !StubText.is(tokens, previous + 1, "use")) {
        break;
      }
      first = previous + 1;
      k = previous;
    }
    return first == unit ? "" : source.substring(tokens.get(first).start(), tokens.get(unit - 1).end());
  }

  private static Instantiation instantiation(String source, Parse parse, Statement statement) {
    List<Token> tokens = parse.tokens();
    int unit = VhdlMatchingPairs.unitIndex(tokens, statement.label());
    String kind = tokens.get(statement.label() + 2).key();
    PortMap portMap = null;
    for (int k = unit; k < statement.last(); k++) {
      if (StubText.is(tokens, k, "port") && StubText.is(tokens, k + 1, "map")
          && parse.parens()[k + 2] > k) {
        List<Association> associations = new ArrayList<>();
        boolean named = false;
        for (int[] range : split(parse, k + 2, ",")) {
          int arrow = StubText.indexOf(tokens, range[0], range[1], "=>");
          boolean hasFormal = arrow < range[1];
          named |= hasFormal;
          String actual = text(source, tokens, hasFormal ? arrow + 1 : range[0], range[1]);
          associations.add(new Association(hasFormal ? text(source, tokens, range[0], arrow) : "",
              actual, actual.equalsIgnoreCase("open")));
        }
        portMap = new PortMap(tokens.get(k).start(), tokens.get(parse.parens()[k + 2]).end(), true,
            named, associations);
      }
    }
    return new Instantiation(tokens.get(statement.label()).text(), tokens.get(unit).text(),
        VhdlMatchingPairs.INSTANCE_KEYWORDS.contains(kind) ? kind : "component",
        tokens.get(statement.label()).start(), tokens.get(statement.last()).end(),
        tokens.get(unit).start(), tokens.get(unit).end(), portMap);
  }

  /** Reads a unit's generic and port lists; elements without ":" go to skipped. */
  static void readLists(String source, Parse parse, Block block, List<Item> generics,
      List<Item> ports, List<String> skipped) {
    List<Token> tokens = parse.tokens();
    for (int k = block.open + 1; k < block.close; k = VhdlMatchingPairs.skip(parse, k) + 1) {
      boolean generic = StubText.is(tokens, k, "generic");
      if ((generic || StubText.is(tokens, k, "port")) && parse.parens()[k + 1] > k) {
        for (int[] range : split(parse, k + 1, ";")) {
          List<Item> items = items(source, tokens, range[0], range[1],
              generic ? "constant" : "signal");
          if (items == null) {
            skipped.add(text(source, tokens, range[0], range[1]));
          } else {
            (generic ? generics : ports).addAll(items);
          }
        }
      }
    }
  }

  /** The objects declared by class keyword between tokens from and to, outside nested blocks. */
  static List<Item> declarations(String source, Parse parse, int from, int to) {
    List<Token> tokens = parse.tokens();
    List<Item> items = new ArrayList<>();
    for (int k = from; k < to; k = VhdlMatchingPairs.skip(parse, k) + 1) {
      if (CLASSES.contains(tokens.get(k).key())) {
        int semicolon = StubText.indexOf(tokens, k, to, ";");
        List<Item> read = items(source, tokens, k, semicolon, "signal");
        items.addAll(read == null ? List.of() : read);
        k = semicolon;
      }
    }
    return items;
  }

  /** The non-empty ranges [from, to) between separators inside the parentheses opening at open. */
  private static List<int[]> split(Parse parse, int open, String separator) {
    List<int[]> ranges = new ArrayList<>();
    int close = parse.parens()[open];
    for (int from = open + 1, k = from; k <= close; k++) {
      if (k == close || parse.tokens().get(k).text().equals(separator)) {
        if (k > from) {
          ranges.add(new int[] {from, k});
        }
        from = k + 1;
      } else {
        k = VhdlMatchingPairs.skip(parse, k);
      }
    }
    return ranges;
  }

  /**
   * Reads "[class] names : [class] [mode] type [bus|register] [:= default]" over tokens
   * [from, to), one item a name; null when it has no ":".
   */
  private static List<Item> items(String source, List<Token> tokens, int from, int to,
      String defaultClass) {
    int colon = StubText.indexOf(tokens, from, to, ":");
    if (colon == to) {
      return null;
    }
    String className = CLASSES.contains(tokens.get(from).key()) ? tokens.get(from).key() : defaultClass;
    int k = colon + 1;
    if (k < to && CLASSES.contains(tokens.get(k).key())) {
      className = tokens.get(k++).key();
    }
    String mode = k < to && MODES.contains(tokens.get(k).key()) ? tokens.get(k++).key() : "";
    int typeEnd = k;
    while (typeEnd < to && !Set.of(":=", "bus", "register").contains(tokens.get(typeEnd).key())) {
      typeEnd++;
    }
    String signalKind = typeEnd < to && !StubText.is(tokens, typeEnd, ":=") ? tokens.get(typeEnd).key() : "";
    int assign = StubText.indexOf(tokens, typeEnd, to, ":=");
    String type = text(source, tokens, k, typeEnd);
    String defaultValue = text(source, tokens, assign + 1, to);
    List<Item> items = new ArrayList<>();
    for (int name = from; name < colon; name++) {
      if (StubText.name(tokens, name) && !CLASSES.contains(tokens.get(name).key())) {
        items.add(new Item(tokens.get(name).text(), className, mode, type, defaultValue, signalKind));
      }
    }
    return items;
  }

  /** The source from token from to the end of token to - 1, its spaces collapsed; "" if empty. */
  private static String text(String source, List<Token> tokens, int from, int to) {
    return from >= to ? "" : source.substring(tokens.get(from).start(), tokens.get(to - 1).end())
        .replaceAll("\\s+", " ").trim();
  }
}
