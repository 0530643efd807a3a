/*
 * Declares the server's JSON-RPC surface: the LSP lifecycle inherited from LanguageServer, plus
 * custom requests whose wire name lsp4j builds from the segment and the method name, so formatVhdl
 * travels as linty/formatVhdl. The requests cover formatting, outlines, VHDL interface and facts
 * readings, VHDL keyword pairs, and one relation index per language. Each index is filled by index
 * and remove calls, rebuilt by resolve, and only then answers the relations request. Params
 * classes have private fields and getters only, so Gson fills them by reflection, and a field the
 * client leaves out keeps its default of null, zero or false.
 */
package com.briratec.ls;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.jsonrpc.services.JsonRequest;
import org.eclipse.lsp4j.jsonrpc.services.JsonSegment;
import org.eclipse.lsp4j.services.LanguageServer;

/**
 * The LSP lifecycle plus the analyzer requests, each named {@code linty/<method>} on the wire.
 *
 * <p>Params are plain classes that Gson fills from the request; responses are records.</p>
 */
@JsonSegment("linty")
public interface LintyLanguageServer extends LanguageServer {
    @JsonRequest
    CompletableFuture<FormatResponse> formatVhdl(FormatParams params);

    @JsonRequest
    CompletableFuture<FormatResponse> formatVerilog(FormatParams params);

    @JsonRequest
    CompletableFuture<FormatResponse> formatTcl(FormatParams params);

    @JsonRequest
    CompletableFuture<OutlineResponse> vhdlOutline(OutlineParams params);

    @JsonRequest
    CompletableFuture<VhdlInterfaceResponse> vhdlInterface(VhdlInterfaceParams params);

    @JsonRequest
    CompletableFuture<OutlineResponse> verilogOutline(OutlineParams params);

    @JsonRequest
    CompletableFuture<OutlineResponse> tclOutline(OutlineParams params);

    @JsonRequest
    CompletableFuture<RelationIndexed> vhdlRelationIndex(RelationIndexParams params);

    @JsonRequest
    CompletableFuture<RelationIndexed> vhdlRelationRemove(RelationRemoveParams params);

    @JsonRequest
    CompletableFuture<RelationResolved> vhdlRelationResolve(RelationResolveParams params);

    @JsonRequest
    CompletableFuture<RelationsResponse> vhdlRelations(RelationsParams params);

    @JsonRequest
    CompletableFuture<VhdlFactsResponse> vhdlFacts(VhdlFactsParams params);

    @JsonRequest
    CompletableFuture<RelationIndexed> verilogRelationIndex(RelationIndexParams params);

    @JsonRequest
    CompletableFuture<RelationIndexed> verilogRelationRemove(RelationRemoveParams params);

    @JsonRequest
    CompletableFuture<RelationResolved> verilogRelationResolve(RelationResolveParams params);

    @JsonRequest
    CompletableFuture<RelationsResponse> verilogRelations(RelationsParams params);

    @JsonRequest
    CompletableFuture<RelationIndexed> tclRelationIndex(RelationIndexParams params);

    @JsonRequest
    CompletableFuture<RelationIndexed> tclRelationRemove(RelationRemoveParams params);

    @JsonRequest
    CompletableFuture<RelationResolved> tclRelationResolve(RelationResolveParams params);

    @JsonRequest
    CompletableFuture<RelationsResponse> tclRelations(RelationsParams params);

    @JsonRequest
    CompletableFuture<VhdlMatchingPairsResponse> vhdlMatchingPairs(VhdlMatchingPairsParams params);

    /**
     * The path only labels the error text, as in e.vhd:2: unbalanced '('; the text to format is
     * the source.
     */
    class FormatParams {
        private String source;
        private String path;

        public String getSource() {
            return this.source;
        }

        public String getPath() {
            return this.path;
        }
    }

    /** The source alone, for the requests that read nothing else. */
    class SourceParams {
        private String source;

        public String getSource() {
            return this.source;
        }
    }

    class OutlineParams extends SourceParams {
    }

    class VhdlFactsParams extends SourceParams {
    }

    class VhdlMatchingPairsParams extends SourceParams {
    }

    class VhdlInterfaceParams extends SourceParams {
        /**
         * An Integer rather than an int, so an absent offset arrives as null and can be told apart
         * from offset 0; the tests use it to pick the instantiation under the caret.
         */
        private Integer offset;

        public Integer getOffset() {
            return this.offset;
        }
    }

    class RelationIndexParams {
        private String uri;
        private String source;
        /**
         * The edits are applied to the source before it is indexed; in the tests a one-character
         * edit over a '?' places a typed name there, and offsets in later lookups refer to the
         * edited text.
         */
        private List<VhdlRelationEdit> edits;

        public String getUri() {
            return this.uri;
        }

        public String getSource() {
            return this.source;
        }

        public List<VhdlRelationEdit> getEdits() {
            return this.edits;
        }
    }

    class VhdlRelationEdit {
        /**
         * The edit replaces rangeLength characters from rangeOffset with text; an edit at offset 2
         * on the one-character source x lies outside it, and indexing fails with an
         * IllegalArgumentException error.
         */
        private int rangeOffset;
        private int rangeLength;
        private String text;

        public int getRangeOffset() {
            return this.rangeOffset;
        }

        public int getRangeLength() {
            return this.rangeLength;
        }

        public String getText() {
            return this.text;
        }
    }

    class RelationRemoveParams {
        private String uri;

        public String getUri() {
            return this.uri;
        }
    }

    /**
     * Has no fields: a resolve rebuilds the language's index from the files indexed so far, and
     * reports rebuilt false when nothing changed since the previous resolve.
     */
    class RelationResolveParams {
    }

    class RelationsParams {
        private String uri;
        /**
         * A plain int, so a request without an offset reads as offset 0.
         */
        private int offset;

        public String getUri() {
            return this.uri;
        }

        public int getOffset() {
            return this.offset;
        }
    }

    /**
     * On success error is null; on failure source is the request's text unchanged and error names
     * the path and line, or the missing analyzer jar.
     */
    record FormatResponse(String source, String error) {
    }

    record OutlineResponse(boolean parsed, List<OutlineSymbol> symbols) {
    }

    /**
     * start and end span the whole construct, with end one past its last character; selectionStart
     * and selectionEnd cover the name alone. detail holds an architecture's entity, an instance's
     * unit or a Tcl proc's arguments.
     */
    record OutlineSymbol(String name, String detail, String kind, int start, int end,
            int selectionStart, int selectionEnd, List<OutlineSymbol> children) {
    }

    record VhdlInterfaceResponse(boolean parsed, List<VhdlInterfaceUnit> units,
            List<VhdlInterfaceArchitecture> architectures,
            VhdlInterfaceInstantiation instantiation) {
    }

    /**
     * context is the text of the library and use clauses before the unit; skipped lists interface
     * items that could not be read, such as a bare junk in a port list.
     */
    record VhdlInterfaceUnit(String kind, String name, int start, int end, String context,
            List<VhdlInterfaceItem> generics, List<VhdlInterfaceItem> ports,
            List<String> skipped) {
    }

    record VhdlInterfaceItem(String name, String className, String mode, String type,
            String defaultValue, String signalKind) {
    }

    record VhdlInterfaceArchitecture(String name, String entity, int start, int end,
            int declarativeEnd, int statementStart, int statementEnd,
            List<VhdlInterfaceDeclaration> declarations, List<String> labels) {
    }

    record VhdlInterfaceDeclaration(String name, String type) {
    }

    /**
     * Null in the response when the offset lies in no instantiation; unitStart and unitEnd span
     * the instantiated unit's name.
     */
    record VhdlInterfaceInstantiation(String label, String unit, String unitKind, int start,
            int end, int unitStart, int unitEnd, VhdlInterfacePortMap portMap) {
    }

    record VhdlInterfacePortMap(int start, int end, boolean present, boolean named,
            List<VhdlInterfaceAssociation> associations) {
    }

    record VhdlInterfaceAssociation(String formal, String actual, boolean open) {
    }

    record RelationIndexed(boolean indexed, String error) {
    }

    record RelationResolved(boolean rebuilt, String error) {
    }

    /**
     * references repeat the definitions as well, while implementations, such as the architectures
     * of an entity, are kept apart.
     */
    record RelationsResponse(List<RelationLocation> definitions,
            List<RelationLocation> references, List<RelationLocation> implementations,
            String error) {
    }

    record RelationLocation(String uri, int start, int end) {
    }

    record VhdlFactsResponse(boolean parsed, List<VhdlFactRegion> regions,
            List<VhdlFactMember> members) {
    }

    record VhdlFactRegion(int id, String kind, String name) {
    }

    /**
     * region is the id of the enclosing VhdlFactRegion; regions are numbered from 0 in source
     * order, for example entity 0, architecture 1, process 2.
     */
    record VhdlFactMember(String name, String kind, String className, String mode, String type,
            String signalKind, String defaultValue, int region) {
    }

    record VhdlMatchingPairsResponse(boolean parsed, List<VhdlCaretMatch> matches) {
    }

    /**
     * There is one entry per keyword or bracket that can hold the caret, each carrying the spans
     * of its whole group, so the caret on elsif highlights if, elsif, else and end if.
     */
    record VhdlCaretMatch(VhdlSpan caret, List<VhdlSpan> highlights) {
    }

    record VhdlSpan(int start, int end) {
    }
}
