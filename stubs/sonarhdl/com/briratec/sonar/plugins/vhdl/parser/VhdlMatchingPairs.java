// Stand-in for the analyzer's VHDL matching pairs in sonarhdl.jar: pairs parentheses and block
// keywords token by token. Its block reader also serves the other VHDL stand-ins.
package com.briratec.sonar.plugins.vhdl.parser;

import com.briratec.sonar.plugins.stub.StubText;
import com.briratec.sonar.plugins.stub.StubText.Token;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class VhdlMatchingPairs {
  private static final Set<String> OPENERS = Set.of("entity", "architecture", "package",
      "component", "process", "function", "procedure", "block", "if", "case", "loop",
      "generate", "record");
  /** Openers that open a block only where "is" comes before the next ";". */
  private static final Set<String> NEED_IS = Set.of("entity", "architecture", "package",
      "function", "procedure");
  /** The keywords that may stand between an instance's label and the unit it names. */
  static final Set<String> INSTANCE_KEYWORDS = Set.of("entity", "component", "configuration");

  private VhdlMatchingPairs() {
  }

  public record Span(int start, int end) {
  }

  public record Match(Span caret, List<Span> highlights) {
  }

  public record Analysis(boolean parsed, List<Match> matches) {
  }

  /** A block by token index: its opener, first begin, end and the last token of its end. */
  static final class Block {
    final String keyword;
    final int open;
    final List<Span> spans = new ArrayList<>();
    int begin = -1;
    int close = -1;
    int last = -1;

    Block(String keyword, int open) {
      this.keyword = keyword;
      this.open = open;
    }

    /** The token that ends the declarative part: the first begin, or the end without one. */
    int declarativeEnd() {
      return begin < 0 ? close : begin;
    }
  }

  /** The tokens, the blocks by opener index in source order, and each parenthesis's partner. */
  record Parse(List<Token> tokens, Map<Integer, Block> blocks, int[] parens, boolean blocksClosed,
      boolean parensBalanced) {
  }

  public static Analysis analyze(String source) {
    Parse parse = parse(source);
    List<Token> tokens = parse.tokens();
    List<List<Span>> groups = new ArrayList<>();
    for (Block block : parse.blocks().values()) {
      if (block.close >= 0) {
        groups.add(block.spans);
      }
    }
    for (int i = 0; i < tokens.size(); i++) {
      if (parse.parens()[i] > i) {
        groups.add(List.of(span(tokens.get(i)), span(tokens.get(parse.parens()[i]))));
      }
    }
    List<Match> matches = new ArrayList<>();
    for (List<Span> group : groups) {
      for (Span span : group) {
        matches.add(new Match(span, group));
      }
    }
    matches.sort(Comparator.comparingInt(match -> match.caret().start()));
    return new Analysis(parse.blocksClosed() && parse.parensBalanced(), matches);
  }

  static Parse parse(String source) {
    List<Token> tokens = StubText.tokens(source, StubText.VHDL);
    Map<Integer, Block> blocks = new LinkedHashMap<>();
    Deque<Block> open = new ArrayDeque<>();
    boolean closed = true;
    for (int i = 0; i < tokens.size(); i++) {
      String key = tokens.get(i).key();
      Block top = open.peek();
      if (key.equals("end")) {
        int last = i + 1 < tokens.size() && OPENERS.contains(tokens.get(i + 1).key()) ? i + 1 : i;
        if (open.isEmpty()) {
          closed = false;
        } else {
          open.pop();
          top.close = i;
          top.last = last;
          top.spans.add(new Span(tokens.get(i).start(), tokens.get(last).end()));
        }
        i = last;
      } else if (top != null && (key.equals("begin")
          || top.keyword.equals("if") && (key.equals("elsif") || key.equals("else")))) {
        top.begin = top.begin < 0 && key.equals("begin") ? i : top.begin;
        top.spans.add(span(tokens.get(i)));
      } else if (opens(tokens, i)) {
        Block block = new Block(key, i);
        block.spans.add(span(tokens.get(i)));
        blocks.put(i, block);
        open.push(block);
      }
    }
    int[] parens = StubText.partners(tokens, "(", ")");
    return new Parse(tokens, blocks, parens, closed && open.isEmpty(),
        StubText.unmatched(tokens, parens, "(", ")") < 0);
  }

  private static boolean opens(List<Token> tokens, int i) {
    String key = tokens.get(i).key();
    if (!OPENERS.contains(key)
        || (key.equals("entity") || key.equals("component")) && StubText.is(tokens, i - 1, ":")) {
      return false;
    }
    if (!NEED_IS.contains(key) && !key.equals("if")) {
      return true;
    }
    String wanted = key.equals("if") ? "then" : "is";
    int depth = 0;
    for (int k = i + 1; k < tokens.size() && !(depth == 0 && tokens.get(k).text().equals(";")); k++) {
      depth += tokens.get(k).text().equals("(") ? 1 : tokens.get(k).text().equals(")") ? -1 : 0;
      if (depth == 0 && tokens.get(k).key().equals(wanted)) {
        return true;
      }
    }
    return false;
  }

  private static Span span(Token token) {
    return new Span(token.start(), token.end());
  }

  /** "entity", "architecture", "package" or "package body" for a design unit, else null. */
  static String unitKind(List<Token> tokens, Block block) {
    if (block.keyword.equals("package") && StubText.is(tokens, block.open + 1, "body")) {
      return "package body";
    }
    return Set.of("entity", "architecture", "package").contains(block.keyword) ? block.keyword : null;
  }

  /** The index of a block's name: after its keyword, and after "body" in a package body. */
  static int nameIndex(List<Token> tokens, Block block) {
    return "package body".equals(unitKind(tokens, block)) ? block.open + 2 : block.open + 1;
  }

  static boolean unitsClosed(Parse parse) {
    return parse.blocks().values().stream()
        .allMatch(block -> block.close >= 0 || unitKind(parse.tokens(), block) == null);
  }

  /** The end of the first ";" at or after token i, or of the last token. */
  static int pastSemicolon(List<Token> tokens, int i) {
    return tokens.get(StubText.indexOf(tokens, i, tokens.size() - 1, ";")).end();
  }

  /** Past a closed block or a parenthesised group that opens at token i, else i itself. */
  static int skip(Parse parse, int i) {
    Block block = parse.blocks().get(i);
    if (block != null && block.close >= 0) {
      return block.last;
    }
    return parse.parens()[i] > i ? parse.parens()[i] : i;
  }

  /** A labelled statement by token index: its label and its closing ";". */
  record Statement(int label, int last) {
  }

  /** The labelled statements directly in a block's statement part, in order. */
  static List<Statement> statements(Parse parse, Block block) {
    List<Token> tokens = parse.tokens();
    List<Statement> statements = new ArrayList<>();
    for (int i = block.begin + 1; block.begin >= 0 && i < block.close; i = skip(parse, i) + 1) {
      if (StubText.name(tokens, i) && StubText.is(tokens, i + 1, ":")) {
        int k = i + 2;
        while (k < block.close && !tokens.get(k).text().equals(";")) {
          k = skip(parse, k) + 1;
        }
        statements.add(new Statement(i, k));
        i = k;
      }
    }
    return statements;
  }

  /** The index of the unit an instance statement names, past its keyword and library. */
  static int unitIndex(List<Token> tokens, int label) {
    int k = label + 2;
    if (INSTANCE_KEYWORDS.contains(tokens.get(k).key())) {
      k++;
    }
    while (StubText.is(tokens, k + 1, ".")) {
      k += 2;
    }
    return k;
  }
}
