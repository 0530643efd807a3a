/*
 * Runs the VHDL, Verilog and Tcl analyzers that live in separate jars, loading their classes
 * through one URLClassLoader per jar and calling their static methods by reflection. Each public
 * entry point resolves an analyzer class by name through analyzerClass, invokes one method, and
 * copies the returned foreign objects into this class's records through small accessor helpers
 * (text, number, flag, list), so callers never touch analyzer types. The two loader maps are
 * shared static state guarded by one lock. Failures are printed to stderr and turned into empty
 * results or error strings rather than thrown.
 */
package com.briratec.ls;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Hosts the VHDL, Verilog and Tcl analyzers behind isolated class loaders. */
public final class AnalyzerBridge {
  /**
   * Names resolved inside the analyzer jars; analyzerClass sends only names under the tcl package
   * prefix to the Tcl jar, so a new Tcl class must keep that prefix or it will be looked up in the
   * HDL jar.
   */
  static final String VHDL_FORMATTER_CLASS = "com.briratec.sonar.plugins.vhdl.parser.VhdlFormatter";
  static final String VERILOG_FORMATTER_CLASS = "com.briratec.sonar.plugins.verilog.parser.VerilogFormatter";
  static final String VHDL_MATCHING_PAIRS_CLASS = "com.briratec.sonar.plugins.vhdl.parser.VhdlMatchingPairs";
  static final String VHDL_OUTLINE_CLASS = "com.briratec.sonar.plugins.vhdl.parser.VhdlOutline";
  static final String VHDL_INTERFACE_CLASS = "com.briratec.sonar.plugins.vhdl.parser.VhdlInterface";
  static final String VERILOG_OUTLINE_CLASS = "com.briratec.sonar.plugins.verilog.parser.VerilogOutline";
  static final String TCL_FORMATTER_CLASS = "com.briratec.sonar.plugins.tcl.parser.TclFormatter";
  static final String TCL_OUTLINE_CLASS = "com.briratec.sonar.plugins.tcl.parser.TclOutline";
  static final String VHDL_RELATION_INDEX_CLASS = "com.briratec.sonar.plugins.vhdl.parser.VhdlRelationIndex";
  static final String VERILOG_RELATION_INDEX_CLASS = "com.briratec.sonar.plugins.verilog.parser.VerilogRelationIndex";
  static final String TCL_RELATION_INDEX_CLASS = "com.briratec.sonar.plugins.tcl.parser.TclRelationIndex";

  /**
   * Guards both maps together so a loader and the jar it was built from are always read and
   * replaced as a pair.
   */
  private static final Object LOADERS_LOCK = new Object();
  /**
   * Keyed by the jar-name suffix chosen in analyzerClass, so VHDL and Verilog classes share one
   * loader and Tcl classes use the other.
   */
  private static final Map<String, URLClassLoader> loaders = new HashMap<>();
  /**
   * The jar each loader was built from; compared on every lookup to notice that the analyzer path
   * now points at a different jar.
   */
  private static final Map<String, Path> loadedJars = new HashMap<>();

  private AnalyzerBridge() {
  }

  /**
   * source is the formatted text on success or the unchanged input on failure; error is the
   * formatter's lastFailure value, an exception message, or null.
   */
  public record FormatResult(String source, String error) {
  }

  public static FormatResult formatVhdl(Collection<Path> analyzers, String source, String path) {
    return formatWith(analyzers, VHDL_FORMATTER_CLASS, source, path);
  }

  public record VhdlFacts(boolean parsed, List<VhdlFactRegion> regions,
      List<VhdlFactMember> members) {
    /**
     * Returned when the analysis throws: parsed is false and both lists are empty.
     */
    static VhdlFacts empty() {
      return new VhdlFacts(false, List.of(), List.of());
    }
  }

  /**
   * id is the value that VhdlFactMember.region refers to.
   */
  public record VhdlFactRegion(int id, String kind, String name) {
  }

  public record VhdlFactMember(String name, String kind, String className,
      String mode, String type, String signalKind, String defaultValue, int region) {
  }

  /** Reads the VHDL analyzer's regions and members for one source text. */
  public static VhdlFacts vhdlFacts(Collection<Path> analyzers, String source) {
    // The class lives under the VHDL package, so it loads from the HDL jar; any missing method,
    // failed cast or null boolean or int accessor lands in the catch and yields VhdlFacts.empty().
    try {
      Class<?> type = analyzerClass(analyzers, "com.briratec.sonar.plugins.vhdl.parser.VhdlRelations");
      Object facts = type.getMethod("facts", String.class).invoke(null, source);
      List<VhdlFactRegion> regions = new ArrayList<>();
      for (Object region : list(facts, "regions")) {
        regions.add(new VhdlFactRegion(number(region, "id"), text(region, "kind"),
            text(region, "name")));
      }
      List<VhdlFactMember> members = new ArrayList<>();
      for (Object member : list(facts, "members")) {
        members.add(new VhdlFactMember(text(member, "name"), text(member, "kind"),
            text(member, "className"), text(member, "mode"), text(member, "type"),
            text(member, "signalKind"), text(member, "defaultValue"),
            number(member, "region")));
      }
      // List.copyOf makes the lists immutable; the elements were all built above, so none is null.
      return new VhdlFacts(flag(facts, "parsed"), List.copyOf(regions), List.copyOf(members));
    } catch (Exception e) {
      e.printStackTrace(System.err);
      return VhdlFacts.empty();
    }
  }

  public static FormatResult formatVerilog(Collection<Path> analyzers, String source, String path) {
    return formatWith(analyzers, VERILOG_FORMATTER_CLASS, source, path);
  }

  public static FormatResult formatTcl(Collection<Path> analyzers, String source, String path) {
    return formatWith(analyzers, TCL_FORMATTER_CLASS, source, path);
  }

  private static FormatResult formatWith(Collection<Path> analyzers, String className, String source, String path) {
    // The static format(source, path) produces the text, and the failure message is read
    // separately afterwards, so a result can carry formatted text and an error at once.
    try {
      Class<?> formatter = analyzerClass(analyzers, className);
      Method format = formatter.getMethod("format", String.class, String.class);
      String formatted = (String) format.invoke(null, source, path);
      // readFailure runs after format; a null error means no failure was reported or the formatter
      // exposes no lastFailure method.
      return new FormatResult(formatted, readFailure(formatter));
    } catch (Exception e) {
      e.printStackTrace(System.err);
      // The original source is returned so the caller never loses its text when formatting fails.
      return new FormatResult(source, rootMessage(e));
    }
  }

  // The formatter class comes from a separate class loader, so it is called
  // reflectively; null when it has no lastFailure method.
  private static String readFailure(Class<?> formatter) {
    // An exception thrown inside lastFailure arrives as InvocationTargetException, which is a
    // ReflectiveOperationException, so it also yields null.
    try {
      Method lastFailure = formatter.getMethod("lastFailure");
      return (String) lastFailure.invoke(null);
    } catch (ReflectiveOperationException e) {
      return null;
    }
  }

  private static String rootMessage(Exception e) {
    // Unwraps at most one level: an InvocationTargetException from invoke carries the analyzer's
    // own exception as its cause. Unlike describe, toString keeps the full class name, e.g.
    // "java.lang.IllegalStateException: bad input".
    Throwable cause = e.getCause() != null ? e.getCause() : e;
    return cause.toString();
  }

  public static MatchingPairs matchingPairs(Collection<Path> analyzers, String source) {
    // Expects a static analyze(String) whose result has parsed() and matches(); the accessors are
    // looked up on the result's runtime class because its type belongs to the analyzer's loader.
    try {
      Class<?> type = analyzerClass(analyzers, VHDL_MATCHING_PAIRS_CLASS);
      Method analyze = type.getMethod("analyze", String.class);
      Object analysis = analyze.invoke(null, source);
      // Unboxing a null Boolean throws, which the catch turns into an unparsed, empty result.
      boolean parsed = (Boolean) analysis.getClass().getMethod("parsed").invoke(analysis);
      Object matches = analysis.getClass().getMethod("matches").invoke(analysis);
      return new MatchingPairs(parsed, readMatches(matches));
    } catch (Exception e) {
      e.printStackTrace(System.err);
      return new MatchingPairs(false, List.of());
    }
  }

  public static Outline outline(Collection<Path> analyzers, String source) {
    return outline(analyzers, VHDL_OUTLINE_CLASS, source);
  }

  /** Reads one Sonar VHDL interface analysis. */
  public static VhdlInterfaceModel vhdlInterface(Collection<Path> analyzers, String source, int offset) {
    // The offset is passed through unchanged to analyze(String, int); the analysis may report no
    // instantiation, which readInterface keeps as null.
    try {
      Class<?> type = analyzerClass(analyzers, VHDL_INTERFACE_CLASS);
      Object analysis = type.getMethod("analyze", String.class, int.class).invoke(null, source, offset);
      return readInterface(analysis);
    } catch (Exception e) {
      e.printStackTrace(System.err);
      return VhdlInterfaceModel.empty();
    }
  }

  public static Outline verilogOutline(Collection<Path> analyzers, String source) {
    return outline(analyzers, VERILOG_OUTLINE_CLASS, source);
  }

  public static Outline tclOutline(Collection<Path> analyzers, String source) {
    return outline(analyzers, TCL_OUTLINE_CLASS, source);
  }

  private static Outline outline(Collection<Path> analyzers, String className, String source) {
    // Shared by all three languages: each outline class must offer a static analyze(String) whose
    // result has parsed() and symbols().
    try {
      Class<?> type = analyzerClass(analyzers, className);
      Method analyze = type.getMethod("analyze", String.class);
      Object analysis = analyze.invoke(null, source);
      boolean parsed = (Boolean) analysis.getClass().getMethod("parsed").invoke(analysis);
      Object symbols = analysis.getClass().getMethod("symbols").invoke(analysis);
      return new Outline(parsed, readSymbols(symbols));
    } catch (Exception e) {
      e.printStackTrace(System.err);
      return new Outline(false, List.of());
    }
  }

  /** Returns the analyzer's failure message, or null when the file was indexed. */
  public static String updateRelations(
      Collection<Path> analyzers,
      String uri,
      String source,
      List<RelationEdit> edits) {
    return updateRelations(analyzers, VHDL_RELATION_INDEX_CLASS, uri, source, edits);
  }

  public static String updateVerilogRelations(
      Collection<Path> analyzers,
      String uri,
      String source,
      List<RelationEdit> edits) {
    return updateRelations(analyzers, VERILOG_RELATION_INDEX_CLASS, uri, source, edits);
  }

  public static String updateTclRelations(
      Collection<Path> analyzers,
      String uri,
      String source,
      List<RelationEdit> edits) {
    return updateRelations(analyzers, TCL_RELATION_INDEX_CLASS, uri, source, edits);
  }

  private static String updateRelations(
      Collection<Path> analyzers,
      String className,
      String uri,
      String source,
      List<RelationEdit> edits) {
    // Edits are flattened into three parallel arrays, because these records cannot cross the
    // loader boundary; slot i of each array describes edit i. For edits (10, 3, "abc") and (20, 0,
    // null) the arrays are {10, 20}, {3, 0} and {"abc", ""}.
    try {
      Class<?> type = analyzerClass(analyzers, className);
      // A null edit list sends zero-length arrays, so the analyzer still receives the full source;
      // a null element in the list throws and is reported through describe.
      int count = edits == null ? 0 : edits.size();
      int[] offsets = new int[count];
      int[] lengths = new int[count];
      String[] texts = new String[count];
      for (int index = 0; index < count; index++) {
        RelationEdit edit = edits.get(index);
        offsets[index] = edit.rangeOffset();
        lengths[index] = edit.rangeLength();
        texts[index] = edit.text() == null ? "" : edit.text();
      }
      Method update = type.getMethod("update", String.class, String.class, int[].class, int[].class, String[].class);
      update.invoke(null, uri, source, offsets, lengths, texts);
      // null means success; callers read a non-null return as the failure message.
      return null;
    } catch (Exception e) {
      e.printStackTrace(System.err);
      return describe(e);
    }
  }

  /** Asks the VHDL relation index to resolve and reports whether it rebuilt. */
  public static Resolution resolveRelations(Collection<Path> analyzers) {
    return resolveRelations(analyzers, VHDL_RELATION_INDEX_CLASS);
  }

  public static Resolution resolveVerilogRelations(Collection<Path> analyzers) {
    return resolveRelations(analyzers, VERILOG_RELATION_INDEX_CLASS);
  }

  public static Resolution resolveTclRelations(Collection<Path> analyzers) {
    return resolveRelations(analyzers, TCL_RELATION_INDEX_CLASS);
  }

  private static Resolution resolveRelations(Collection<Path> analyzers, String className) {
    try {
      Class<?> type = analyzerClass(analyzers, className);
      // A null return from resolve fails the unboxing and is reported as Resolution(false,
      // message).
      boolean rebuilt = (Boolean) type.getMethod("resolve").invoke(null);
      return new Resolution(rebuilt, null);
    } catch (Exception e) {
      e.printStackTrace(System.err);
      return new Resolution(false, describe(e));
    }
  }

  /**
   * error is null on success; on failure rebuilt is false and error holds the describe text.
   */
  public record Resolution(boolean rebuilt, String error) {
  }

  public static String removeRelations(Collection<Path> analyzers, String uri) {
    return removeRelations(analyzers, VHDL_RELATION_INDEX_CLASS, uri);
  }

  public static String removeVerilogRelations(Collection<Path> analyzers, String uri) {
    return removeRelations(analyzers, VERILOG_RELATION_INDEX_CLASS, uri);
  }

  public static String removeTclRelations(Collection<Path> analyzers, String uri) {
    return removeRelations(analyzers, TCL_RELATION_INDEX_CLASS, uri);
  }

  private static String removeRelations(Collection<Path> analyzers, String className, String uri) {
    try {
      Class<?> type = analyzerClass(analyzers, className);
      // Removes what the analyzer holds for this uri; null means success, otherwise the describe
      // text.
      type.getMethod("remove", String.class).invoke(null, uri);
      return null;
    } catch (Exception e) {
      e.printStackTrace(System.err);
      return describe(e);
    }
  }

  /** Queries definitions, references and implementations at an offset. */
  public static Relations relations(Collection<Path> analyzers, String uri, int offset) {
    return relations(analyzers, VHDL_RELATION_INDEX_CLASS, uri, offset);
  }

  public static Relations verilogRelations(Collection<Path> analyzers, String uri, int offset) {
    return relations(analyzers, VERILOG_RELATION_INDEX_CLASS, uri, offset);
  }

  public static Relations tclRelations(Collection<Path> analyzers, String uri, int offset) {
    return relations(analyzers, TCL_RELATION_INDEX_CLASS, uri, offset);
  }

  private static Relations relations(Collection<Path> analyzers, String className, String uri, int offset) {
    try {
      Class<?> type = analyzerClass(analyzers, className);
      // Expects a static at(String, int) whose result offers definitions(), references() and
      // implementations(), each read into RelationLocation lists.
      Object result = type.getMethod("at", String.class, int.class).invoke(null, uri, offset);
      return new Relations(
          readLocations(result, "definitions"),
          readLocations(result, "references"),
          readLocations(result, "implementations"),
          null);
    } catch (Exception e) {
      e.printStackTrace(System.err);
      // On failure all three lists are empty and error explains why, so callers can tell an empty
      // answer from a failed one.
      return new Relations(List.of(), List.of(), List.of(), describe(e));
    }
  }

  /**
   * Follows the cause chain to its deepest throwable and reports its simple class name plus
   * message. An InvocationTargetException wrapping IllegalArgumentException("bad offset") becomes
   * "IllegalArgumentException: bad offset"; with a null or blank message it is just
   * "IllegalArgumentException".
   */
  private static String describe(Throwable error) {
    Throwable cause = error;
    // The self-reference check stops on a throwable that names itself as its cause.
    while (cause.getCause() != null && cause.getCause() != cause) {
      cause = cause.getCause();
    }
    String message = cause.getMessage();
    if (message == null || message.isBlank()) {
      return cause.getClass().getSimpleName();
    }
    return cause.getClass().getSimpleName() + ": " + message;
  }

  /**
   * Fields are copied into update's parallel arrays in list order; a null text is sent as an empty
   * string.
   */
  public record RelationEdit(int rangeOffset, int rangeLength, String text) {
  }

  public record RelationLocation(String uri, int start, int end) {
  }

  public record Relations(
      List<RelationLocation> definitions,
      List<RelationLocation> references,
      List<RelationLocation> implementations,
      String error) {
  }

  private static List<RelationLocation> readLocations(Object result, String name) throws ReflectiveOperationException {
    // A null list becomes an empty result; uri is cast directly, while a null start or end fails
    // the Integer unboxing.
    Object locations = result.getClass().getMethod(name).invoke(result);
    List<RelationLocation> read = new ArrayList<>();
    if (locations == null) {
      return read;
    }
    for (Object location : (List<?>) locations) {
      Class<?> type = location.getClass();
      read.add(new RelationLocation(
          (String) type.getMethod("uri").invoke(location),
          (Integer) type.getMethod("start").invoke(location),
          (Integer) type.getMethod("end").invoke(location)));
    }
    return read;
  }

  /**
   * instantiation is null when the analysis reported none; empty() is what vhdlInterface returns
   * on any failure.
   */
  public record VhdlInterfaceModel(boolean parsed, List<VhdlUnit> units,
      List<VhdlArchitecture> architectures, VhdlInstantiation instantiation) {
    static VhdlInterfaceModel empty() {
      return new VhdlInterfaceModel(false, List.of(), List.of(), null);
    }
  }

  public record VhdlUnit(String kind, String name, int start, int end, String context,
      List<VhdlInterfaceItem> generics, List<VhdlInterfaceItem> ports,
      List<String> skipped) {
  }

  public record VhdlInterfaceItem(String name, String className, String mode,
      String type, String defaultValue, String signalKind) {
  }

  public record VhdlArchitecture(String name, String entity, int start, int end,
      int declarativeEnd, int statementStart, int statementEnd,
      List<VhdlDeclaration> declarations, List<String> labels) {
  }

  public record VhdlDeclaration(String name, String type) {
  }

  public record VhdlInstantiation(String label, String unit, String unitKind,
      int start, int end, int unitStart, int unitEnd, VhdlPortMap portMap) {
  }

  /**
   * present is false with zero offsets and no associations when the analysis supplied no port map
   * object.
   */
  public record VhdlPortMap(int start, int end, boolean present, boolean named,
      List<VhdlAssociation> associations) {
  }

  public record VhdlAssociation(String formal, String actual, boolean open) {
  }

  public record Outline(boolean parsed, List<OutlineSymbol> symbols) {
  }

  public record OutlineSymbol(
      String name,
      String detail,
      String kind,
      int start,
      int end,
      int selectionStart,
      int selectionEnd,
      List<OutlineSymbol> children) {
  }

  public record MatchingPairs(boolean parsed, List<CaretMatch> matches) {
  }

  /** A caret span and the spans highlighted for it. */
  public record CaretMatch(Span caret, List<Span> highlights) {
  }

  public record Span(int start, int end) {
  }

  private static VhdlInterfaceModel readInterface(Object analysis)
      throws ReflectiveOperationException {
    List<VhdlUnit> units = new ArrayList<>();
    for (Object unit : list(analysis, "units")) {
      units.add(readUnit(unit));
    }
    List<VhdlArchitecture> architectures = new ArrayList<>();
    for (Object architecture : list(analysis, "architectures")) {
      architectures.add(readArchitecture(architecture));
    }
    Object instantiation = analysis.getClass().getMethod("instantiation").invoke(analysis);
    return new VhdlInterfaceModel(
        flag(analysis, "parsed"),
        List.copyOf(units),
        List.copyOf(architectures),
        instantiation == null ? null : readInstantiation(instantiation));
  }

  private static VhdlUnit readUnit(Object unit) throws ReflectiveOperationException {
    // Strings pass through text, so null fields become empty strings, while start and end must be
    // non-null.
    return new VhdlUnit(
        text(unit, "kind"),
        text(unit, "name"),
        number(unit, "start"),
        number(unit, "end"),
        text(unit, "context"),
        readItems(unit, "generics"),
        readItems(unit, "ports"),
        strings(unit, "skipped"));
  }

  private static List<VhdlInterfaceItem> readItems(Object target, String name)
      throws ReflectiveOperationException {
    List<VhdlInterfaceItem> items = new ArrayList<>();
    for (Object item : list(target, name)) {
      items.add(new VhdlInterfaceItem(
          text(item, "name"), text(item, "className"), text(item, "mode"),
          text(item, "type"), text(item, "defaultValue"), text(item, "signalKind")));
    }
    return List.copyOf(items);
  }

  private static VhdlArchitecture readArchitecture(Object architecture)
      throws ReflectiveOperationException {
    List<VhdlDeclaration> declarations = new ArrayList<>();
    for (Object declaration : list(architecture, "declarations")) {
      declarations.add(new VhdlDeclaration(
          text(declaration, "name"), text(declaration, "type")));
    }
    return new VhdlArchitecture(
        text(architecture, "name"),
        text(architecture, "entity"),
        number(architecture, "start"),
        number(architecture, "end"),
        number(architecture, "declarativeEnd"),
        number(architecture, "statementStart"),
        number(architecture, "statementEnd"),
        List.copyOf(declarations),
        strings(architecture, "labels"));
  }

  private static VhdlInstantiation readInstantiation(Object instantiation)
      throws ReflectiveOperationException {
    // The port map is read through readPortMap, which accepts a null portMap().
    return new VhdlInstantiation(
        text(instantiation, "label"),
        text(instantiation, "unit"),
        text(instantiation, "unitKind"),
        number(instantiation, "start"),
        number(instantiation, "end"),
        number(instantiation, "unitStart"),
        number(instantiation, "unitEnd"),
        readPortMap(instantiation.getClass().getMethod("portMap").invoke(instantiation)));
  }

  private static VhdlPortMap readPortMap(Object portMap)
      throws ReflectiveOperationException {
    if (portMap == null) {
      // A placeholder rather than null, so callers can check present without a null test.
      return new VhdlPortMap(0, 0, false, false, List.of());
    }
    List<VhdlAssociation> associations = new ArrayList<>();
    for (Object association : list(portMap, "associations")) {
      associations.add(new VhdlAssociation(
          text(association, "formal"), text(association, "actual"), flag(association, "open")));
    }
    return new VhdlPortMap(
        number(portMap, "start"),
        number(portMap, "end"),
        flag(portMap, "present"),
        flag(portMap, "named"),
        List.copyOf(associations));
  }

  /**
   * Like the other accessors, looks up a public no-argument method on the runtime class; a null
   * Boolean throws NullPointerException, which the public callers catch.
   */
  private static boolean flag(Object target, String name) throws ReflectiveOperationException {
    return (Boolean) target.getClass().getMethod(name).invoke(target);
  }

  private static String text(Object target, String name) throws ReflectiveOperationException {
    Object value = target.getClass().getMethod(name).invoke(target);
    // Maps null to an empty string; a non-String value throws ClassCastException.
    return value == null ? "" : (String) value;
  }

  private static int number(Object target, String name) throws ReflectiveOperationException {
    return (Integer) target.getClass().getMethod(name).invoke(target);
  }

  /**
   * Copies into a List of Object so callers can iterate without knowing the element type; a null
   * list becomes an empty one.
   */
  private static List<Object> list(Object target, String name) throws ReflectiveOperationException {
    Object value = target.getClass().getMethod(name).invoke(target);
    List<Object> result = new ArrayList<>();
    if (value == null) {
      return result;
    }
    for (Object item : (List<?>) value) {
      result.add(item);
    }
    return result;
  }

  private static List<String> strings(Object target, String name) throws ReflectiveOperationException {
    List<String> result = new ArrayList<>();
    for (Object item : list(target, name)) {
      // null elements become empty strings; unlike most readers here, the result stays a mutable
      // ArrayList.
      result.add(item == null ? "" : (String) item);
    }
    return result;
  }

  /**
   * Recurses through children(), so the result mirrors the analyzer's nesting to any depth. A null
   * list becomes empty, and name, detail and kind are cast directly, so null strings stay null
   * here, unlike text().
   */
  private static List<OutlineSymbol> readSymbols(Object symbols) throws ReflectiveOperationException {
    List<OutlineSymbol> result = new ArrayList<>();
    if (symbols == null) {
      return result;
    }
    for (Object symbol : (List<?>) symbols) {
      Class<?> type = symbol.getClass();
      result.add(new OutlineSymbol(
          (String) type.getMethod("name").invoke(symbol),
          (String) type.getMethod("detail").invoke(symbol),
          (String) type.getMethod("kind").invoke(symbol),
          (Integer) type.getMethod("start").invoke(symbol),
          (Integer) type.getMethod("end").invoke(symbol),
          (Integer) type.getMethod("selectionStart").invoke(symbol),
          (Integer) type.getMethod("selectionEnd").invoke(symbol),
          readSymbols(type.getMethod("children").invoke(symbol))));
    }
    return result;
  }

  /**
   * Unlike readSymbols, a null matches or highlights list is not tolerated and throws, which
   * matchingPairs turns into an empty result.
   */
  private static List<CaretMatch> readMatches(Object matches) throws ReflectiveOperationException {
    List<CaretMatch> result = new ArrayList<>();
    for (Object match : (List<?>) matches) {
      Object caret = match.getClass().getMethod("caret").invoke(match);
      List<?> highlights = (List<?>) match.getClass().getMethod("highlights").invoke(match);
      List<Span> painted = new ArrayList<>();
      for (Object highlight : highlights) {
        painted.add(readSpan(highlight));
      }
      // The caret span is read after the highlights, and highlights are copied as an immutable
      // list.
      result.add(new CaretMatch(readSpan(caret), List.copyOf(painted)));
    }
    return result;
  }

  private static Span readSpan(Object span) throws ReflectiveOperationException {
    int start = (Integer) span.getClass().getMethod("start").invoke(span);
    int end = (Integer) span.getClass().getMethod("end").invoke(span);
    return new Span(start, end);
  }

  private static Class<?> analyzerClass(Collection<Path> analyzers, String className) throws Exception {
    // Tcl classes come from the Tcl jar and every other class from the HDL jar; the first analyzer
    // path whose file name ends with the suffix wins, and none at all throws
    // IllegalStateException.
    String suffix = className.startsWith("com.briratec.sonar.plugins.tcl.")
        ? "sonartcl.jar"
        : "sonarhdl.jar";
    Path jar = analyzers.stream()
        .filter(path -> path.getFileName() != null && path.getFileName().toString().endsWith(suffix))
        .findFirst()
        .orElseThrow(() -> new IllegalStateException(suffix + " is not on the analyzer path"));
    synchronized (LOADERS_LOCK) {
      URLClassLoader current = loaders.get(suffix);
      Path loaded = loadedJars.get(suffix);
      // The loader is rebuilt when none exists yet or when the configured jar path differs from
      // the one it was built from.
      if (current == null || loaded == null || !loaded.equals(jar)) {
        if (current != null) {
          // Closing releases the old jar file; later lookups for this suffix go to the new loader.
          current.close();
        }
        // The parent is the platform loader, so analyzer classes see the JDK but not the server's
        // own classpath.
        current = new URLClassLoader(new URL[] { jar.toUri().toURL() }, ClassLoader.getPlatformClassLoader());
        loaders.put(suffix, current);
        loadedJars.put(suffix, jar);
      }
      // An unchanged loader returns the same Class object on each call, so any static state in the
      // analyzer class persists between calls until the jar path changes.
      return current.loadClass(className);
    }
  }
}
