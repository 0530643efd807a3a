// Stand-in helper for the analyzer jars, built into both sonarhdl.jar and sonartcl.jar: a plain
// token-level reader of VHDL, Verilog and Tcl, and the pieces the stand-ins share.
package com.briratec.sonar.plugins.stub;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

public final class StubText {
  public static final String VHDL = "vhdl";
  public static final String VERILOG = "verilog";
  public static final String TCL = "tcl";
  public static final String DEFINITION = "definition";
  public static final String REFERENCE = "reference";
  public static final String IMPLEMENTATION = "implementation";

  private StubText() {
  }

  /** A word or punctuation mark; key is the text lower-cased for VHDL, as written otherwise. */
  public record Token(String text, String key, int start, int end) {
  }

  public record Symbol(String name, String detail, String kind, int start, int end,
      int selectionStart, int selectionEnd, List<Symbol> children) {
  }

  public record Outline(boolean parsed, List<Symbol> symbols) {
  }

  public record Location(String uri, int start, int end) {
  }

  public record Relations(List<Location> definitions, List<Location> references,
      List<Location> implementations) {
  }

  /** One name in a file: its key, span and role (definition, reference or implementation). */
  public record Occurrence(String key, int start, int end, String role) {
  }

  /**
   * Splits the source into tokens, skipping whitespace and comments; a string or character
   * literal is one token, so no mark inside it counts.
   */
  public static List<Token> tokens(String s, String lang) {
    boolean vhdl = lang.equals(VHDL);
    boolean tcl = lang.equals(TCL);
    List<Token> tokens = new ArrayList<>();
    int n = s.length();
    for (int i = 0, j; i < n; i = j) {
      char c = s.charAt(i);
      j = i + 1;
      if (Character.isWhitespace(c)) {
        continue;
      }
      if (tcl ? c == '#' && commandStart(s, i) : s.startsWith(vhdl ? "--" : "//", i)) {
        j = s.indexOf('\n', i);
        j = j < 0 ? n : j;
        continue;
      } else if (!tcl && s.startsWith("/*", i)) {
        j = s.indexOf("*/", i + 2);
        j = j < 0 ? n : j + 2;
        continue;
      } else if (tcl && c == '\\') {
        j = Math.min(i + 2, n);
        continue;
      } else if (c == '"') {
        while (j < n && s.charAt(j) != '"') {
          j += s.charAt(j) == '\\' && !vhdl ? 2 : 1;
        }
        j = Math.min(j + 1, n);
      } else if (vhdl && c == '\'' && i + 2 < n && s.charAt(i + 2) == '\''
          && (i == 0 || !wordChar(s.charAt(i - 1), false))) {
        j = i + 3;
      } else if (wordChar(c, tcl)) {
        while (j < n && wordChar(s.charAt(j), tcl)) {
          j++;
        }
      } else if (!tcl && (s.startsWith(":=", i) || s.startsWith("=>", i))) {
        j = i + 2;
      }
      String text = s.substring(i, j);
      tokens.add(new Token(text, vhdl ? text.toLowerCase() : text, i, j));
    }
    return tokens;
  }

  private static boolean wordChar(char c, boolean tcl) {
    return Character.isLetterOrDigit(c) || c == '_' || c == (tcl ? ':' : '$');
  }

  /** A Tcl comment starts only where a command may start. */
  private static boolean commandStart(String s, int i) {
    int k = i - 1;
    while (k >= 0 && (s.charAt(k) == ' ' || s.charAt(k) == '\t')) {
      k--;
    }
    return k < 0 || "\n;{[".indexOf(s.charAt(k)) >= 0;
  }

  /** True when token i exists and has the key. */
  public static boolean is(List<Token> tokens, int i, String key) {
    return i >= 0 && i < tokens.size() && tokens.get(i).key().equals(key);
  }

  /** The index of the first token in [from, to) with the text, or to when there is none. */
  public static int indexOf(List<Token> tokens, int from, int to, String text) {
    int i = from;
    while (i < to && !tokens.get(i).text().equals(text)) {
      i++;
    }
    return i;
  }

  /** True when token i is a name rather than a number or a mark. */
  public static boolean name(List<Token> tokens, int i) {
    if (i < 0 || i >= tokens.size()) {
      return false;
    }
    String text = tokens.get(i).text();
    return Character.isLetter(text.charAt(0)) || text.startsWith("_") || text.startsWith("::");
  }

  /** For each open or close mark, the index of its partner; -1 where it has none. */
  public static int[] partners(List<Token> tokens, String open, String close) {
    int[] partner = new int[tokens.size()];
    Arrays.fill(partner, -1);
    Deque<Integer> stack = new ArrayDeque<>();
    for (int i = 0; i < tokens.size(); i++) {
      if (tokens.get(i).text().equals(open)) {
        stack.push(i);
      } else if (tokens.get(i).text().equals(close) && !stack.isEmpty()) {
        partner[i] = stack.pop();
        partner[partner[i]] = i;
      }
    }
    return partner;
  }

  /** The index of the first open or close mark without a partner, or -1. */
  public static int unmatched(List<Token> tokens, int[] partner, String open, String close) {
    for (int i = 0; i < tokens.size(); i++) {
      String text = tokens.get(i).text();
      if (partner[i] < 0 && (text.equals(open) || text.equals(close))) {
        return i;
      }
    }
    return -1;
  }

  /** The formatter's failure for an unbalanced bracket, or null when the brackets balance. */
  public static String failure(String source, String path, String lang, String open, String close) {
    List<Token> tokens = tokens(source, lang);
    int bad = unmatched(tokens, partners(tokens, open, close), open, close);
    if (bad < 0) {
      return null;
    }
    Token token = tokens.get(bad);
    long line = source.substring(0, token.start()).chars().filter(c -> c == '\n').count() + 1;
    return path + ":" + line + ": unbalanced '" + token.text() + "'";
  }

  /** Drops trailing spaces and tabs and ends a non-empty text with exactly one newline. */
  public static String trim(String source) {
    String trimmed = source.replaceAll("(?m)[ \t]+$", "").replaceAll("[\r\n]+$", "");
    return trimmed.isEmpty() ? trimmed : trimmed + "\n";
  }

  public static Symbol symbol(Token name, String detail, String kind, int start, int end,
      List<Symbol> children) {
    return new Symbol(name.text(), detail, kind, start, end, name.start(), name.end(), children);
  }

  /** Each name among the tokens, a definition where its index is declared, else a reference. */
  public static List<Occurrence> occurrences(List<Token> tokens, Set<Integer> declared) {
    List<Occurrence> occurrences = new ArrayList<>();
    for (int i = 0; i < tokens.size(); i++) {
      if (name(tokens, i)) {
        occurrences.add(new Occurrence(tokens.get(i).key(), tokens.get(i).start(),
            tokens.get(i).end(), declared.contains(i) ? DEFINITION : REFERENCE));
      }
    }
    return occurrences;
  }

  /** A relation index over files' texts, rebuilt by resolve through a language's scanner. */
  public static final class Index {
    private final Function<String, List<Occurrence>> scanner;
    private final Map<String, String> files = new TreeMap<>();
    private Map<String, List<Occurrence>> tables = Map.of();
    private boolean changed;

    public Index(Function<String, List<Occurrence>> scanner) {
      this.scanner = scanner;
    }

    public void update(String uri, String source, int[] offsets, int[] lengths, String[] texts) {
      StringBuilder text = new StringBuilder(source);
      for (int i = 0; i < offsets.length; i++) {
        if (offsets[i] < 0 || lengths[i] < 0 || offsets[i] + lengths[i] > text.length()) {
          throw new IllegalArgumentException("edit " + i + " lies outside the text");
        }
        text.replace(offsets[i], offsets[i] + lengths[i], texts[i]);
      }
      files.put(uri, text.toString());
      changed = true;
    }

    public void remove(String uri) {
      changed |= files.remove(uri) != null;
    }

    public boolean resolve() {
      if (!changed) {
        return false;
      }
      Map<String, List<Occurrence>> built = new TreeMap<>();
      files.forEach((uri, text) -> built.put(uri, scanner.apply(text)));
      tables = built;
      changed = false;
      return true;
    }

    public Relations at(String uri, int offset) {
      Relations relations = new Relations(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
      Occurrence hit = null;
      for (Occurrence occurrence : tables.getOrDefault(uri, List.of())) {
        if (!occurrence.role().equals(IMPLEMENTATION) && occurrence.start() <= offset
            && offset < occurrence.end()) {
          hit = occurrence;
        }
      }
      if (hit == null) {
        return relations;
      }
      for (Map.Entry<String, List<Occurrence>> file : tables.entrySet()) {
        for (Occurrence occurrence : file.getValue()) {
          if (!occurrence.key().equals(hit.key())) {
            continue;
          }
          Location location = new Location(file.getKey(), occurrence.start(), occurrence.end());
          if (occurrence.role().equals(IMPLEMENTATION)) {
            relations.implementations().add(location);
            continue;
          }
          if (occurrence.role().equals(DEFINITION)) {
            relations.definitions().add(location);
          }
          relations.references().add(location);
        }
      }
      return relations;
    }
  }
}
