/*
 * Drives LintyLanguageServerImpl directly, with no JSON-RPC connection, against the analyzer jars
 * under target: formatting, outlines, the VHDL interface, facts and keyword pairs, and the
 * relation index of each language. Request params are built by passing field maps through Gson, so
 * they are filled the way the wire fills them. Most expected offsets come from indexOf on the
 * sample sources, and the hand-counted ones are traced in the comments beside them.
 */
package com.briratec.ls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.junit.jupiter.api.Test;

import com.briratec.ls.LintyLanguageServer.FormatParams;
import com.briratec.ls.LintyLanguageServer.FormatResponse;
import com.briratec.ls.LintyLanguageServer.OutlineParams;
import com.briratec.ls.LintyLanguageServer.OutlineSymbol;
import com.briratec.ls.LintyLanguageServer.RelationIndexParams;
import com.briratec.ls.LintyLanguageServer.RelationLocation;
import com.briratec.ls.LintyLanguageServer.RelationRemoveParams;
import com.briratec.ls.LintyLanguageServer.RelationResolveParams;
import com.briratec.ls.LintyLanguageServer.RelationsParams;
import com.briratec.ls.LintyLanguageServer.RelationsResponse;
import com.briratec.ls.LintyLanguageServer.VhdlCaretMatch;
import com.briratec.ls.LintyLanguageServer.VhdlFactsParams;
import com.briratec.ls.LintyLanguageServer.VhdlFactsResponse;
import com.briratec.ls.LintyLanguageServer.VhdlInterfaceParams;
import com.briratec.ls.LintyLanguageServer.VhdlInterfaceResponse;
import com.briratec.ls.LintyLanguageServer.VhdlMatchingPairsParams;
import com.briratec.ls.LintyLanguageServer.VhdlSpan;
import com.google.gson.Gson;

class LintyLanguageServerImplTest {
    /**
     * These jar paths are handed to the server as its analyzers, so both must exist under target
     * before these tests run.
     */
    private static final Path HDL = Path.of("target/sonarhdl.jar");
    private static final Path TCL = Path.of("target/sonartcl.jar");
    private static final Gson GSON = new Gson();
    /**
     * The sample covers a context clause, a generic with a default, a port with the bus kind, an
     * unreadable port item junk, two signals sharing a default, a process with a variable and an
     * if, and an entity instance whose port map has an open actual.
     */
    private static final String VHDL = "library ieee;\nuse ieee.std_logic_1164.all;\n"
            + "entity inv is\n  generic (N : natural := 1);\n"
            + "  port (a : in bit; y : out bit bus; junk);\nend entity;\n"
            + "architecture rtl of inv is\n  signal s, t : bit := '0';\nbegin\n"
            + "  p1 : process (a) is\n    variable v : integer;\n  begin\n"
            + "    if a = '1' then\n      s <= a;\n    else\n      s <= '0';\n    end if;\n"
            + "  end process;\n"
            + "  u1 : entity work.buf port map (x => s, z => open);\n"
            + "end architecture rtl;\n";

    /**
     * JUnit creates a new test instance for each test method, so each test gets a fresh server and
     * no relation index carries over from another test.
     */
    private final LintyLanguageServerImpl server = new LintyLanguageServerImpl(List.of(HDL, TCL));

    /** Builds request params the way the JSON-RPC layer does: from their JSON fields. */
    private static <T> T params(final Class<T> type, final Object... fields) {
        // fields alternate name and value, so an odd count fails with an index error at the last
        // name.
        final Map<String, Object> json = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            json.put((String) fields[i], fields[i + 1]);
        }
        // Going from a JSON tree back to the class fills the private fields as the request layer
        // would, including a nested edit list from plain maps.
        return GSON.fromJson(GSON.toJsonTree(json), type);
    }

    private static FormatParams format(final String source, final String path) {
        return params(FormatParams.class, "source", source, "path", path);
    }

    @Test
    void initializeAnswersWithoutTextDocumentSync() throws Exception {
        // Sync kind None tells the client not to send open or change notifications; file text
        // reaches the server only inside request params.
        assertEquals(TextDocumentSyncKind.None, this.server.initialize(new InitializeParams()).get()
                .getCapabilities().getTextDocumentSync().getLeft());
    }

    @Test
    void formatsEachLanguage() throws Exception {
        // Trailing spaces and tabs are dropped and trailing blank lines become one newline, while
        // the '(' in the VHDL comment and the '}' in the Tcl string are not counted as brackets.
        assertEquals(new FormatResponse("entity e is\nend; -- (\n", null),
                this.server.formatVhdl(format("entity e is  \nend; -- (\t\n\n", "e.vhd")).get());
        // The Verilog input has no final newline, and the result gains one.
        assertEquals(new FormatResponse("module m(a);\nendmodule\n", null),
                this.server.formatVerilog(format("module m(a); \nendmodule", "m.v")).get());
        assertEquals(new FormatResponse("proc p {} {\n  puts \"}\"\n}\n", null),
                this.server.formatTcl(format("proc p {} {  \n  puts \"}\"\n}\n\n", "p.tcl")).get());
    }

    @Test
    void unbalancedBracketComesBackAsTheError() throws Exception {
        final String source = "entity e is\n  port (a : bit;\nend;  \n";
        assertEquals(new FormatResponse(source, "e.vhd:2: unbalanced '('"),
                this.server.formatVhdl(format(source, "e.vhd")).get());
        assertEquals("p.tcl:1: unbalanced '}'",
                this.server.formatTcl(format("}\nproc p {} {}", "p.tcl")).get().error());
    }

    @Test
    void missingAnalyzerJarGivesTheSourceBackWithAnError() throws Exception {
        // A server given only the HDL jar cannot serve Tcl, so the source comes back as given,
        // with an error naming the missing jar.
        final FormatResponse response = new LintyLanguageServerImpl(List.of(HDL))
                .formatTcl(format("puts x  \n", "x.tcl")).get();
        assertEquals("puts x  \n", response.source());
        assertTrue(response.error().contains("sonartcl.jar"), response.error());
    }

    /**
     * Flattens the tree into kind name:detail followed by the children in brackets and a ';', so a
     * whole outline compares as one string.
     */
    private static String names(final List<OutlineSymbol> symbols) {
        final StringBuilder names = new StringBuilder();
        for (final OutlineSymbol symbol : symbols) {
            names.append(symbol.kind()).append(' ').append(symbol.name()).append(':')
                    .append(symbol.detail()).append(names(symbol.children())).append(';');
        }
        return "[" + names + "]";
    }

    @Test
    void outlinesEachLanguage() throws Exception {
        final List<OutlineSymbol> vhdl = this.server.vhdlOutline(
                params(OutlineParams.class, "source", VHDL)).get().symbols();
        assertEquals("[entity inv:[];architecture rtl:inv[process p1:[];instance u1:buf[];];]",
                names(vhdl));
        final OutlineSymbol architecture = vhdl.get(1);
        assertEquals(VHDL.indexOf("architecture"), architecture.start());
        // VHDL ends with a newline, so length minus one is the offset just past the final ';' of
        // the architecture.
        assertEquals(VHDL.length() - 1, architecture.end());
        assertEquals(VHDL.indexOf("rtl"), architecture.selectionStart());
        final String verilog = "module top(input a);\n  function f;\n  endfunction\n"
                + "  task t(); endtask\nendmodule\n";
        assertEquals("[module top:[function f:[];task t:[];];]", names(this.server.verilogOutline(
                params(OutlineParams.class, "source", verilog)).get().symbols()));
        // In Tcl a '#' where a command may start comments out the rest of the line, so the '}'
        // after it does not close p's body; the next line's '}' does.
        final String tcl = "namespace eval ns {\n  proc p {a b} { # }\n  }\n}\nproc q args {}\n";
        assertEquals("[namespace ns:[proc p:a b[];];proc q:args[];]", names(this.server.tclOutline(
                params(OutlineParams.class, "source", tcl)).get().symbols()));
        // An unclosed brace in Tcl, or a VHDL entity with no end, makes the outline report parsed
        // false.
        assertFalse(this.server.tclOutline(params(OutlineParams.class, "source", "proc p {} {"))
                .get().parsed());
        assertFalse(this.server.vhdlOutline(params(OutlineParams.class, "source", "entity e is"))
                .get().parsed());
    }

    @Test
    void matchesVhdlPairs() throws Exception {
        final String source = "process begin\n  if (a) then b; elsif c then d; else e; end if;\n"
                + "end process;";
        final List<VhdlCaretMatch> matches = this.server.vhdlMatchingPairs(
                params(VhdlMatchingPairsParams.class, "source", source)).get().matches();
        final int elsif = source.indexOf("elsif");
        final VhdlCaretMatch ifMatch = matches.stream()
                .filter(match -> match.caret().start() == elsif).findFirst().orElseThrow();
        final int endIf = source.indexOf("end if");
        // end if is one span six characters long, covering both words.
        assertEquals(List.of(new VhdlSpan(source.indexOf("if"), source.indexOf("if") + 2),
                new VhdlSpan(elsif, elsif + 5), new VhdlSpan(source.indexOf("else "),
                        source.indexOf("else ") + 4), new VhdlSpan(endIf, endIf + 6)),
                ifMatch.highlights());
        // Three spans of the process, four of the if, two of the parentheses.
        assertEquals(9, matches.size());
        // An end if with no opening if and a ')' with no '(' make the pairs report parsed false.
        assertFalse(this.server.vhdlMatchingPairs(params(VhdlMatchingPairsParams.class,
                "source", "end if; x)")).get().parsed());
    }

    @Test
    void readsTheVhdlInterfaceAndTheInstanceAtTheOffset() throws Exception {
        final VhdlInterfaceResponse inside = this.server.vhdlInterface(params(
                VhdlInterfaceParams.class, "source", VHDL, "offset", VHDL.indexOf("u1") + 1)).get();
        assertTrue(inside.parsed());
        final LintyLanguageServer.VhdlInterfaceUnit unit = inside.units().get(0);
        assertEquals("library ieee;\nuse ieee.std_logic_1164.all;", unit.context());
        // A generic reads as class constant with an empty mode, and its default keeps only the
        // value after :=.
        assertEquals(List.of(new LintyLanguageServer.VhdlInterfaceItem(
                "N", "constant", "", "natural", "1", "")), unit.generics());
        assertEquals(new LintyLanguageServer.VhdlInterfaceItem("y", "signal", "out", "bit", "",
                "bus"), unit.ports().get(1));
        assertEquals(List.of("junk"), unit.skipped());
        final LintyLanguageServer.VhdlInterfaceArchitecture architecture =
                inside.architectures().get(0);
        assertEquals(List.of("p1", "u1"), architecture.labels());
        // declarativeEnd is the offset of the begin that ends the architecture's declarations.
        assertEquals(VHDL.indexOf("begin\n  p1"), architecture.declarativeEnd());
        assertEquals(List.of(new LintyLanguageServer.VhdlInterfaceDeclaration("s", "bit"),
                new LintyLanguageServer.VhdlInterfaceDeclaration("t", "bit")),
                architecture.declarations());
        final LintyLanguageServer.VhdlInterfaceInstantiation instance = inside.instantiation();
        assertEquals("buf", instance.unit());
        assertEquals("entity", instance.unitKind());
        assertEquals(VHDL.indexOf("buf"), instance.unitStart());
        // The open actual is kept as text and also flagged by the boolean.
        assertEquals(List.of(new LintyLanguageServer.VhdlInterfaceAssociation("x", "s", false),
                new LintyLanguageServer.VhdlInterfaceAssociation("z", "open", true)),
                instance.portMap().associations());
        assertTrue(instance.portMap().named());
        // An offset on the process label p1 lies in no instantiation, so none is returned.
        assertNull(this.server.vhdlInterface(params(VhdlInterfaceParams.class, "source", VHDL,
                "offset", VHDL.indexOf("p1"))).get().instantiation());
    }

    @Test
    void readsVhdlFacts() throws Exception {
        final VhdlFactsResponse facts = this.server.vhdlFacts(
                params(VhdlFactsParams.class, "source", VHDL)).get();
        assertTrue(facts.parsed());
        assertEquals(List.of(new LintyLanguageServer.VhdlFactRegion(0, "entity", "inv"),
                new LintyLanguageServer.VhdlFactRegion(1, "architecture", "rtl"),
                new LintyLanguageServer.VhdlFactRegion(2, "process", "p1")), facts.regions());
        final StringBuilder members = new StringBuilder();
        for (final LintyLanguageServer.VhdlFactMember member : facts.members()) {
            members.append(member.region()).append(member.kind()).append(' ')
                    .append(member.name()).append(';');
        }
        // Each entry reads region id, kind and name; the variable v belongs to region 2, the
        // process.
        assertEquals("0generic N;0port a;0port y;1signal s;1signal t;2variable v;",
                members.toString());
        // Member 3 is signal s, after N, a and y; s and t share the default, which keeps its
        // quotes.
        assertEquals("'0'", facts.members().get(3).defaultValue());
    }

    /**
     * Any language other than vhdl or verilog is sent to the Tcl requests.
     */
    private RelationsResponse lookUp(final String language, final String uri, final int offset)
            throws Exception {
        final RelationsParams params = params(RelationsParams.class, "uri", uri, "offset", offset);
        return switch (language) {
            case "vhdl" -> this.server.vhdlRelations(params).get();
            case "verilog" -> this.server.verilogRelations(params).get();
            default -> this.server.tclRelations(params).get();
        };
    }

    /** Indexes two files, the second through an edit, resolves and looks up the offset in b. */
    private RelationsResponse indexTwo(final String language, final String a, final String b,
            final String typed, final int offset) throws Exception {
        // The second file is sent with a '?' that an edit of length 1 replaces with typed, so
        // lookups in b use offsets in the edited text.
        final RelationIndexParams first = params(RelationIndexParams.class,
                "uri", language + ":a", "source", a);
        final RelationIndexParams second = params(RelationIndexParams.class, "uri",
                language + ":b", "source", b, "edits", List.of(Map.of("rangeOffset", b.indexOf('?'),
                        "rangeLength", 1, "text", typed)));
        final RelationResolveParams resolve = new RelationResolveParams();
        switch (language) {
            case "vhdl" -> {
                assertTrue(this.server.vhdlRelationIndex(first).get().indexed());
                assertTrue(this.server.vhdlRelationIndex(second).get().indexed());
                assertTrue(this.server.vhdlRelationResolve(resolve).get().rebuilt());
            }
            case "verilog" -> {
                assertTrue(this.server.verilogRelationIndex(first).get().indexed());
                assertTrue(this.server.verilogRelationIndex(second).get().indexed());
                assertTrue(this.server.verilogRelationResolve(resolve).get().rebuilt());
            }
            default -> {
                assertTrue(this.server.tclRelationIndex(first).get().indexed());
                assertTrue(this.server.tclRelationIndex(second).get().indexed());
                assertTrue(this.server.tclRelationResolve(resolve).get().rebuilt());
            }
        }
        return lookUp(language, language + ":b", offset);
    }

    @Test
    void indexesVhdlRelationsAcrossFiles() throws Exception {
        // In b the '?' sits at offset 20, so INV fills 20 to 23 and offset 21 falls inside it;
        // VHDL names are matched lower-cased, so INV finds inv.
        final RelationsResponse found = indexTwo("vhdl", VHDL,
                "architecture alt of ? is begin end;", "INV", 21);
        final int inv = VHDL.indexOf("inv");
        assertEquals(List.of(new RelationLocation("vhdl:a", inv, inv + 3)), found.definitions());
        // Results follow the order of the URIs, a before b; the second inv in a is the one in
        // architecture rtl of inv.
        assertEquals(List.of(new RelationLocation("vhdl:a", inv, inv + 3),
                new RelationLocation("vhdl:a", VHDL.indexOf("inv is\n  signal"),
                        VHDL.indexOf("inv is\n  signal") + 3),
                new RelationLocation("vhdl:b", 20, 23)), found.references());
        final int rtl = VHDL.indexOf("rtl");
        // The architecture names rtl in a and alt in b, at 13 to 16, count as implementations of
        // the entity.
        assertEquals(List.of(new RelationLocation("vhdl:a", rtl, rtl + 3),
                new RelationLocation("vhdl:b", 13, 16)), found.implementations());
    }

    @Test
    void indexesVerilogRelationsAcrossFiles() throws Exception {
        final String a = "module top(input wire [7:0] a, b);\nendmodule\n";
        // '?' is at offset 10 in b, so top fills 10 to 13; its definition is at 7 to 10 in a, just
        // after module and a space.
        final RelationsResponse found = indexTwo("verilog", a, "module m; ? t(.b(x)); endmodule",
                "top", 10);
        assertEquals(List.of(new RelationLocation("verilog:a", 7, 10)), found.definitions());
        assertEquals(List.of(new RelationLocation("verilog:a", 7, 10),
                new RelationLocation("verilog:b", 10, 13)), found.references());
        // In the edited b, module m; top t(. takes offsets 0 to 16, so offset 17 is the port name
        // b, which resolves to port b declared in a.
        assertEquals(List.of(new RelationLocation("verilog:a", a.indexOf("b)"),
                a.indexOf("b)") + 1)), lookUp("verilog", "verilog:b", 17).definitions());
    }

    @Test
    void indexesTclRelationsAcrossFiles() throws Exception {
        // namespace eval ns { and the newline take 20 characters and two spaces plus set another
        // 6, so ns::v sits at 26 to 31 in a; in b the edit makes puts ${ns::v}, with ns::v at 7 to
        // 12.
        final RelationsResponse found = indexTwo("tcl", "namespace eval ns {\n  set ns::v 1\n}\n",
                "puts ${?}", "ns::v", 8);
        assertEquals(List.of(new RelationLocation("tcl:a", 26, 31)), found.definitions());
        assertEquals(List.of(new RelationLocation("tcl:a", 26, 31),
                new RelationLocation("tcl:b", 7, 12)), found.references());
    }

    @Test
    void resolveRebuildsOnlyAfterChangesAndRemovalDropsTheFile() throws Exception {
        final RelationResolveParams resolve = new RelationResolveParams();
        this.server.tclRelationIndex(params(RelationIndexParams.class, "uri", "gone.tcl",
                "source", "proc gone {} {}")).get();
        // The first resolve after an index rebuilds, and a second with no change in between
        // reports rebuilt false.
        assertTrue(this.server.tclRelationResolve(resolve).get().rebuilt());
        assertFalse(this.server.tclRelationResolve(resolve).get().rebuilt());
        // Offset 6 falls inside gone, which spans 5 to 9 after proc and a space.
        assertEquals(1, lookUp("tcl", "gone.tcl", 6).definitions().size());
        this.server.tclRelationRemove(params(RelationRemoveParams.class, "uri", "gone.tcl")).get();
        // Removing a file counts as a change, so the next resolve rebuilds, and the name no longer
        // has any references.
        assertTrue(this.server.tclRelationResolve(resolve).get().rebuilt());
        assertEquals(List.of(), lookUp("tcl", "gone.tcl", 6).references());
        final LintyLanguageServer.RelationIndexed outside = this.server.tclRelationIndex(params(
                RelationIndexParams.class, "uri", "bad.tcl", "source", "x", "edits",
                List.of(Map.of("rangeOffset", 2, "rangeLength", 0, "text", "y")))).get();
        assertFalse(outside.indexed());
        assertTrue(outside.error().startsWith("IllegalArgumentException"), outside.error());
    }
}
