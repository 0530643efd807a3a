/*
 * Exposes VHDL, Verilog and Tcl analysis requests over JSON-RPC. Each request's parameters become
 * calls on AnalyzerBridge, and the bridge's result records are copied into the protocol's response
 * records. Formatting, outline, interface, facts and matching-pair requests run on the calling
 * thread and return futures that are already complete. Relation-index mutations, resolves and
 * queries are instead submitted to one single-threaded executor, so they run one at a time in the
 * order they arrive. The shared state is the copied analyzer path list, that executor, a slot that
 * holds at most one client watchdog, and a flag telling exit whether shutdown came first.
 */
package com.briratec.ls;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageClientAware;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.eclipse.lsp4j.services.WorkspaceService;

/**
 * The bundled language server's stateless JSON-RPC surface.
 *
 * <p>Every request is answered through {@link AnalyzerBridge}. Relation-index
 * requests run on a single relation-index executor; the other requests are
 * answered directly.</p>
 *
 * <p>Apart from the lifecycle no-ops mandated by the LSP (empty text document
 * synchronisation, empty configuration hooks) and the launch-time watchdog
 * that exits the JVM once the launching client process dies, this server
 * exchanges only the analyzer requests below.</p>
 */
public class LintyLanguageServerImpl
        implements LintyLanguageServer, TextDocumentService, WorkspaceService, LanguageClientAware {
    /**
     * Analyzer paths handed unchanged to every AnalyzerBridge call. The constructor stores an
     * immutable copy, so later changes to the caller's list never reach requests.
     */
    private final List<Path> analyzers;
    /**
     * Set only by shutdown and read only by exit, where it picks the process exit status.
     */
    private final AtomicBoolean shutdownReceived = new AtomicBoolean();
    /**
     * Starts empty and is filled by the first initialize that carries a process id; it is never
     * cleared afterwards.
     */
    private final AtomicReference<ClientProcessWatchdog> clientWatchdog = new AtomicReference<>();
    /**
     * Runs every relation-index task on one worker thread. Sharing this one executor is what
     * serialises mutations, resolves and queries across all three languages.
     */
    private final ExecutorService relationIndex;

    /**
     * Production constructor that builds its own daemon relation-index executor through
     * newRelationIndexExecutor.
     */
    public LintyLanguageServerImpl(final List<Path> analyzers) {
        this(analyzers, newRelationIndexExecutor());
    }

    /** Supplies the relation-index executor. */
    LintyLanguageServerImpl(final List<Path> analyzers, final ExecutorService relationIndex) {
        // List.copyOf throws NullPointerException for a null list or a null element, so bad input
        // fails at construction rather than inside a later request.
        this.analyzers = List.copyOf(analyzers);
        this.relationIndex = relationIndex;
    }

    /**
     * The worker is a daemon thread named relation-index, so an idle or busy index task does not
     * keep the JVM alive once the other threads have ended.
     */
    static ExecutorService newRelationIndexExecutor() {
        final ThreadFactory threads = r -> {
            final Thread thread = new Thread(r, "relation-index");
            thread.setDaemon(true);
            return thread;
        };
        // With a single worker, each submitted task finishes before the next one starts.
        // onRelationIndex relies on this for its ordering guarantees.
        return Executors.newSingleThreadExecutor(threads);
    }

    @Override
    public CompletableFuture<InitializeResult> initialize(final InitializeParams params) {
        // Watch the launching client's process and exit with it.
        final Integer parentProcess = params.getProcessId();
        // A null process id means the client reported none, and no watchdog is created for it.
        if (parentProcess != null) {
            final ClientProcessWatchdog watchdog = new ClientProcessWatchdog(parentProcess.longValue(),
                    () -> System.exit(1));
            // compareAndSet lets only the first initialize that has a process id install and start
            // a watchdog. A repeated initialize keeps the running one and drops its own new
            // instance without starting it.
            if (this.clientWatchdog.compareAndSet(null, watchdog)) {
                watchdog.start();
            }
        }
        // Only document synchronisation is set on the capabilities. Every analyzer feature is
        // reached through the custom requests below.
        final ServerCapabilities capabilities = new ServerCapabilities();
        // Stateless service: the client owns document contents; the server
        // answers explicit requests only.
        capabilities.setTextDocumentSync(TextDocumentSyncKind.None);
        // The answer is already complete, so the client receives it without waiting on any
        // executor.
        return CompletableFuture.completedFuture(new InitializeResult(capabilities));
    }

    /**
     * Nothing to do after the handshake, because all work is driven by explicit requests.
     */
    @Override
    public void initialized(final InitializedParams params) {
    }

    @Override
    public CompletableFuture<Object> shutdown() {
        // Recorded before the executor stops, so an exit that follows reports status 0.
        this.shutdownReceived.set(true);
        // ExecutorService.shutdown lets relation tasks that are already queued finish but refuses
        // new submissions. It returns without waiting for the queued tasks.
        this.relationIndex.shutdown();
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void exit() {
        // Follows the LSP exit rule: status 0 when shutdown arrived first, and 1 when the client
        // sent exit without it.
        System.exit(this.shutdownReceived.get() ? 0 : 1);
    }

    @Override
    public TextDocumentService getTextDocumentService() {
        // The same instance also serves as the workspace service, so both share the analyzer list
        // and the executor.
        return this;
    }

    @Override
    public WorkspaceService getWorkspaceService() {
        return this;
    }

    /**
     * Document notifications are ignored because synchronisation is advertised as None. Each
     * request carries its own source text instead.
     */
    @Override
    public void didOpen(final DidOpenTextDocumentParams params) {
    }

    @Override
    public void didChange(final DidChangeTextDocumentParams params) {
    }

    @Override
    public void didClose(final DidCloseTextDocumentParams params) {
    }

    @Override
    public void didSave(final DidSaveTextDocumentParams params) {
    }

    /**
     * Configuration and watched-file notifications are accepted and discarded.
     */
    @Override
    public void didChangeConfiguration(final DidChangeConfigurationParams params) {
    }

    @Override
    public void didChangeWatchedFiles(final DidChangeWatchedFilesParams params) {
    }

    /**
     * The client proxy is not stored, so the server never sends notifications or requests of its
     * own.
     */
    @Override
    public void connect(final LanguageClient client) {
    }

    @Override
    public CompletableFuture<LintyLanguageServer.FormatResponse> formatVhdl(
            final LintyLanguageServer.FormatParams params) {
        // Formats on the calling thread and passes the bridge's formatted source and error
        // straight through. The Verilog and Tcl variants below differ only in the bridge method
        // they call.
        final AnalyzerBridge.FormatResult result = AnalyzerBridge.formatVhdl(
                this.analyzers, params.getSource(), params.getPath());
        return CompletableFuture.completedFuture(
                new LintyLanguageServer.FormatResponse(result.source(), result.error()));
    }

    @Override
    public CompletableFuture<LintyLanguageServer.FormatResponse> formatVerilog(
            final LintyLanguageServer.FormatParams params) {
        final AnalyzerBridge.FormatResult result = AnalyzerBridge.formatVerilog(
                this.analyzers, params.getSource(), params.getPath());
        return CompletableFuture.completedFuture(
                new LintyLanguageServer.FormatResponse(result.source(), result.error()));
    }

    @Override
    public CompletableFuture<LintyLanguageServer.FormatResponse> formatTcl(
            final LintyLanguageServer.FormatParams params) {
        final AnalyzerBridge.FormatResult result = AnalyzerBridge.formatTcl(
                this.analyzers, params.getSource(), params.getPath());
        return CompletableFuture.completedFuture(
                new LintyLanguageServer.FormatResponse(result.source(), result.error()));
    }

    @Override
    public CompletableFuture<LintyLanguageServer.OutlineResponse> vhdlOutline(
            final LintyLanguageServer.OutlineParams params) {
        // The outline requests for all three languages go through the outline helper, which keeps
        // the parsed flag and converts the symbol tree.
        return outline(AnalyzerBridge.outline(this.analyzers, params.getSource()));
    }

    @Override
    public CompletableFuture<LintyLanguageServer.VhdlInterfaceResponse> vhdlInterface(
            final LintyLanguageServer.VhdlInterfaceParams params) {
        // A missing offset becomes -1, so the bridge always receives a plain int even when the
        // client sends no caret.
        final int caret = params.getOffset() == null ? -1 : params.getOffset();
        final AnalyzerBridge.VhdlInterfaceModel model = AnalyzerBridge.vhdlInterface(
                this.analyzers, params.getSource(), caret);
        // toInterface keeps a missing instantiation as null instead of converting it.
        return CompletableFuture.completedFuture(toInterface(model));
    }

    @Override
    public CompletableFuture<LintyLanguageServer.OutlineResponse> verilogOutline(
            final LintyLanguageServer.OutlineParams params) {
        return outline(AnalyzerBridge.verilogOutline(this.analyzers, params.getSource()));
    }

    @Override
    public CompletableFuture<LintyLanguageServer.OutlineResponse> tclOutline(
            final LintyLanguageServer.OutlineParams params) {
        return outline(AnalyzerBridge.tclOutline(this.analyzers, params.getSource()));
    }

    private static CompletableFuture<LintyLanguageServer.OutlineResponse> outline(
            final AnalyzerBridge.Outline outline) {
        // Wraps the converted outline in an already completed future; no executor is involved.
        return CompletableFuture.completedFuture(new LintyLanguageServer.OutlineResponse(
                outline.parsed(), toOutlineSymbols(outline.symbols())));
    }

    @Override
    public CompletableFuture<LintyLanguageServer.RelationIndexed> vhdlRelationIndex(
            final LintyLanguageServer.RelationIndexParams params) {
        // The edits are converted inside the task, so toEdits runs on the relation-index thread. A
        // null edit list counts as an empty one.
        return indexed(() -> AnalyzerBridge.updateRelations(this.analyzers,
                params.getUri(), params.getSource(), toEdits(params.getEdits())));
    }

    @Override
    public CompletableFuture<LintyLanguageServer.RelationIndexed> vhdlRelationRemove(
            final LintyLanguageServer.RelationRemoveParams params) {
        // Removal is serialised with updates, so a remove submitted after an update for the same
        // uri runs after that update.
        return indexed(() -> AnalyzerBridge.removeRelations(this.analyzers, params.getUri()));
    }

    @Override
    public CompletableFuture<LintyLanguageServer.RelationResolved> vhdlRelationResolve(
            final LintyLanguageServer.RelationResolveParams params) {
        // Resolve forwards the bridge's rebuilt flag and error unchanged. Running on the executor
        // keeps it from interleaving with any index mutation.
        return onRelationIndex(() -> {
            final AnalyzerBridge.Resolution resolution =
                    AnalyzerBridge.resolveRelations(this.analyzers);
            return new LintyLanguageServer.RelationResolved(
                    resolution.rebuilt(), resolution.error());
        });
    }

    @Override
    public CompletableFuture<LintyLanguageServer.RelationsResponse> vhdlRelations(
            final LintyLanguageServer.RelationsParams params) {
        // Queries also go through the executor, so each one sees every mutation and resolve
        // submitted before it.
        return onRelationIndex(() -> relations(AnalyzerBridge.relations(
                this.analyzers, params.getUri(), params.getOffset())));
    }

    @Override
    public CompletableFuture<LintyLanguageServer.VhdlFactsResponse> vhdlFacts(
            final LintyLanguageServer.VhdlFactsParams params) {
        // Facts come from the calling thread, not the relation executor. Regions and members are
        // copied field by field in the bridge's order.
        final AnalyzerBridge.VhdlFacts facts =
                AnalyzerBridge.vhdlFacts(this.analyzers, params.getSource());
        final List<LintyLanguageServer.VhdlFactRegion> regions = new ArrayList<>();
        for (final AnalyzerBridge.VhdlFactRegion region : facts.regions()) {
            regions.add(new LintyLanguageServer.VhdlFactRegion(
                    region.id(), region.kind(), region.name()));
        }
        final List<LintyLanguageServer.VhdlFactMember> members = new ArrayList<>();
        for (final AnalyzerBridge.VhdlFactMember member : facts.members()) {
            members.add(new LintyLanguageServer.VhdlFactMember(member.name(), member.kind(),
                    member.className(), member.mode(), member.type(), member.signalKind(),
                    member.defaultValue(), member.region()));
        }
        return CompletableFuture.completedFuture(
                new LintyLanguageServer.VhdlFactsResponse(facts.parsed(), regions, members));
    }

    @Override
    public CompletableFuture<LintyLanguageServer.RelationIndexed> verilogRelationIndex(
            final LintyLanguageServer.RelationIndexParams params) {
        // Each Verilog and Tcl relation method has the same shape as its VHDL counterpart. All of
        // them use the same executor, so tasks for different languages are serialised against one
        // another too.
        return indexed(() -> AnalyzerBridge.updateVerilogRelations(this.analyzers,
                params.getUri(), params.getSource(), toEdits(params.getEdits())));
    }

    @Override
    public CompletableFuture<LintyLanguageServer.RelationIndexed> verilogRelationRemove(
            final LintyLanguageServer.RelationRemoveParams params) {
        return indexed(() -> AnalyzerBridge.removeVerilogRelations(this.analyzers, params.getUri()));
    }

    @Override
    public CompletableFuture<LintyLanguageServer.RelationResolved> verilogRelationResolve(
            final LintyLanguageServer.RelationResolveParams params) {
        return onRelationIndex(() -> {
            final AnalyzerBridge.Resolution resolution =
                    AnalyzerBridge.resolveVerilogRelations(this.analyzers);
            return new LintyLanguageServer.RelationResolved(
                    resolution.rebuilt(), resolution.error());
        });
    }

    @Override
    public CompletableFuture<LintyLanguageServer.RelationsResponse> verilogRelations(
            final LintyLanguageServer.RelationsParams params) {
        return onRelationIndex(() -> relations(AnalyzerBridge.verilogRelations(
                this.analyzers, params.getUri(), params.getOffset())));
    }

    @Override
    public CompletableFuture<LintyLanguageServer.RelationIndexed> tclRelationIndex(
            final LintyLanguageServer.RelationIndexParams params) {
        return indexed(() -> AnalyzerBridge.updateTclRelations(this.analyzers,
                params.getUri(), params.getSource(), toEdits(params.getEdits())));
    }

    @Override
    public CompletableFuture<LintyLanguageServer.RelationIndexed> tclRelationRemove(
            final LintyLanguageServer.RelationRemoveParams params) {
        return indexed(() -> AnalyzerBridge.removeTclRelations(this.analyzers, params.getUri()));
    }

    @Override
    public CompletableFuture<LintyLanguageServer.RelationResolved> tclRelationResolve(
            final LintyLanguageServer.RelationResolveParams params) {
        return onRelationIndex(() -> {
            final AnalyzerBridge.Resolution resolution =
                    AnalyzerBridge.resolveTclRelations(this.analyzers);
            return new LintyLanguageServer.RelationResolved(
                    resolution.rebuilt(), resolution.error());
        });
    }

    @Override
    public CompletableFuture<LintyLanguageServer.RelationsResponse> tclRelations(
            final LintyLanguageServer.RelationsParams params) {
        return onRelationIndex(() -> relations(AnalyzerBridge.tclRelations(
                this.analyzers, params.getUri(), params.getOffset())));
    }

    /**
     * Runs an index mutation (update/remove) on the relation executor and
     * reports whether it succeeded: a {@code null} error means success.
     */
    private CompletableFuture<LintyLanguageServer.RelationIndexed> indexed(
            final Supplier<String> mutation) {
        // Examples: a mutation that returns null gives RelationIndexed(true, null), and one that
        // returns a message m gives RelationIndexed(false, m). The error text is passed through
        // unchanged in both cases.
        return onRelationIndex(() -> {
            final String error = mutation.get();
            return new LintyLanguageServer.RelationIndexed(error == null, error);
        });
    }

    /**
     * Runs a relation-index operation on the single relation executor.
     * Mutations, resolve, and queries are linearized together: a query can
     * never observe a half-merged batch and a mutation can never race a
     * rebuild. A query queued behind a pending resolve answers after it.
     */
    private <T> CompletableFuture<T> onRelationIndex(final Supplier<T> operation) {
        // supplyAsync completes the future with the supplier's value, or exceptionally if the
        // supplier throws. The worker thread survives a failed task and goes on to the next one.
        return CompletableFuture.supplyAsync(operation, this.relationIndex);
    }

    private static LintyLanguageServer.RelationsResponse relations(
            final AnalyzerBridge.Relations relations) {
        // Definitions, references and implementations all go through the same location mapping,
        // and the bridge's error is forwarded as it is.
        return new LintyLanguageServer.RelationsResponse(
                toLocations(relations.definitions()), toLocations(relations.references()),
                toLocations(relations.implementations()), relations.error());
    }

    @Override
    public CompletableFuture<LintyLanguageServer.VhdlMatchingPairsResponse> vhdlMatchingPairs(
            final LintyLanguageServer.VhdlMatchingPairsParams params) {
        // Runs on the calling thread. Each match's caret span and highlight spans are rebuilt as
        // protocol spans by toCaretMatches.
        final AnalyzerBridge.MatchingPairs result = AnalyzerBridge.matchingPairs(
                this.analyzers, params.getSource());
        return CompletableFuture.completedFuture(new LintyLanguageServer.VhdlMatchingPairsResponse(
                result.parsed(), toCaretMatches(result.matches())));
    }

    private static LintyLanguageServer.VhdlInterfaceResponse toInterface(
            final AnalyzerBridge.VhdlInterfaceModel model) {
        // Units and architectures are always converted. The instantiation is converted only when
        // present, because toInterfaceInstantiation reads its fields directly.
        return new LintyLanguageServer.VhdlInterfaceResponse(
                model.parsed(), toInterfaceUnits(model.units()),
                toInterfaceArchitectures(model.architectures()),
                model.instantiation() == null
                        ? null : toInterfaceInstantiation(model.instantiation()));
    }

    private static List<LintyLanguageServer.VhdlInterfaceUnit> toInterfaceUnits(
            final List<AnalyzerBridge.VhdlUnit> units) {
        final List<LintyLanguageServer.VhdlInterfaceUnit> result = new ArrayList<>();
        for (final AnalyzerBridge.VhdlUnit unit : units) {
            // Each unit keeps its kind, name, offsets, context and skipped flag. Its generics and
            // its ports both go through toInterfaceItems.
            result.add(new LintyLanguageServer.VhdlInterfaceUnit(
                    unit.kind(), unit.name(), unit.start(), unit.end(), unit.context(),
                    toInterfaceItems(unit.generics()), toInterfaceItems(unit.ports()),
                    unit.skipped()));
        }
        return result;
    }

    private static List<LintyLanguageServer.VhdlInterfaceItem> toInterfaceItems(
            final List<AnalyzerBridge.VhdlInterfaceItem> items) {
        final List<LintyLanguageServer.VhdlInterfaceItem> result = new ArrayList<>();
        for (final AnalyzerBridge.VhdlInterfaceItem item : items) {
            // Copies name, class, mode, type, default value and signal kind in the bridge's order.
            result.add(new LintyLanguageServer.VhdlInterfaceItem(
                    item.name(), item.className(), item.mode(), item.type(),
                    item.defaultValue(), item.signalKind()));
        }
        return result;
    }

    private static List<LintyLanguageServer.VhdlInterfaceArchitecture> toInterfaceArchitectures(
            final List<AnalyzerBridge.VhdlArchitecture> architectures) {
        final List<LintyLanguageServer.VhdlInterfaceArchitecture> result = new ArrayList<>();
        for (final AnalyzerBridge.VhdlArchitecture architecture : architectures) {
            // The architecture's start, end, declarative end, statement start and statement end
            // are copied unchanged. Labels are passed on as the bridge's own list, without
            // conversion.
            result.add(new LintyLanguageServer.VhdlInterfaceArchitecture(
                    architecture.name(), architecture.entity(), architecture.start(),
                    architecture.end(), architecture.declarativeEnd(),
                    architecture.statementStart(), architecture.statementEnd(),
                    toInterfaceDeclarations(architecture.declarations()),
                    architecture.labels()));
        }
        return result;
    }

    private static List<LintyLanguageServer.VhdlInterfaceDeclaration> toInterfaceDeclarations(
            final List<AnalyzerBridge.VhdlDeclaration> declarations) {
        final List<LintyLanguageServer.VhdlInterfaceDeclaration> result = new ArrayList<>();
        for (final AnalyzerBridge.VhdlDeclaration declaration : declarations) {
            // Only the name and type of each declaration reach the response.
            result.add(new LintyLanguageServer.VhdlInterfaceDeclaration(
                    declaration.name(), declaration.type()));
        }
        return result;
    }

    private static LintyLanguageServer.VhdlInterfaceInstantiation toInterfaceInstantiation(
            final AnalyzerBridge.VhdlInstantiation instantiation) {
        // The instantiation's label, unit, unit kind and its two offset pairs are copied as they
        // are. Only the port map needs its own converter.
        return new LintyLanguageServer.VhdlInterfaceInstantiation(
                instantiation.label(), instantiation.unit(), instantiation.unitKind(),
                instantiation.start(), instantiation.end(), instantiation.unitStart(),
                instantiation.unitEnd(), toInterfacePortMap(instantiation.portMap()));
    }

    private static LintyLanguageServer.VhdlInterfacePortMap toInterfacePortMap(
            final AnalyzerBridge.VhdlPortMap portMap) {
        // Builds the association list first, because the port map record takes it whole.
        final List<LintyLanguageServer.VhdlInterfaceAssociation> associations =
                new ArrayList<>();
        for (final AnalyzerBridge.VhdlAssociation association : portMap.associations()) {
            // Each association keeps its formal, actual and open flag, in the bridge's order.
            associations.add(new LintyLanguageServer.VhdlInterfaceAssociation(
                    association.formal(), association.actual(), association.open()));
        }
        // The port map's offsets and its present and named flags are copied unchanged.
        return new LintyLanguageServer.VhdlInterfacePortMap(
                portMap.start(), portMap.end(), portMap.present(), portMap.named(),
                associations);
    }

    private static List<LintyLanguageServer.OutlineSymbol> toOutlineSymbols(
            final List<AnalyzerBridge.OutlineSymbol> symbols) {
        final List<LintyLanguageServer.OutlineSymbol> result = new ArrayList<>();
        for (final AnalyzerBridge.OutlineSymbol symbol : symbols) {
            // Recursive: a symbol's children are converted by this same method before its own
            // record is built, so the response tree nests exactly as deep as the bridge's tree.
            // Example: a symbol with two children becomes one entry whose children list holds the
            // two converted child entries.
            result.add(new LintyLanguageServer.OutlineSymbol(
                    symbol.name(), symbol.detail(), symbol.kind(), symbol.start(), symbol.end(),
                    symbol.selectionStart(), symbol.selectionEnd(),
                    toOutlineSymbols(symbol.children())));
        }
        return result;
    }

    private static List<LintyLanguageServer.VhdlCaretMatch> toCaretMatches(
            final List<AnalyzerBridge.CaretMatch> matches) {
        final List<LintyLanguageServer.VhdlCaretMatch> result = new ArrayList<>();
        for (final AnalyzerBridge.CaretMatch match : matches) {
            // Each match pairs one caret span with its list of highlight spans.
            result.add(new LintyLanguageServer.VhdlCaretMatch(
                    toSpan(match.caret()), toSpans(match.highlights())));
        }
        return result;
    }

    private static List<LintyLanguageServer.VhdlSpan> toSpans(
            final List<AnalyzerBridge.Span> spans) {
        final List<LintyLanguageServer.VhdlSpan> result = new ArrayList<>();
        for (final AnalyzerBridge.Span span : spans) {
            // Every span goes through toSpan, so single spans and span lists are converted the
            // same way.
            result.add(toSpan(span));
        }
        return result;
    }

    private static LintyLanguageServer.VhdlSpan toSpan(final AnalyzerBridge.Span span) {
        // Only the start and end offsets are carried over.
        return new LintyLanguageServer.VhdlSpan(span.start(), span.end());
    }

    private static List<AnalyzerBridge.RelationEdit> toEdits(
            final List<LintyLanguageServer.VhdlRelationEdit> edits) {
        final List<AnalyzerBridge.RelationEdit> result = new ArrayList<>();
        // Guards requests that leave the edits out; the caller then gets an empty, mutable list.
        if (edits == null) {
            return result;
        }
        for (final LintyLanguageServer.VhdlRelationEdit edit : edits) {
            // Edits keep client order, with range offset, range length and replacement text each
            // copied unchanged. For example, edits A then B reach the bridge as A then B.
            result.add(new AnalyzerBridge.RelationEdit(
                    edit.getRangeOffset(), edit.getRangeLength(), edit.getText()));
        }
        return result;
    }

    private static List<LintyLanguageServer.RelationLocation> toLocations(
            final List<AnalyzerBridge.RelationLocation> locations) {
        final List<LintyLanguageServer.RelationLocation> result = new ArrayList<>();
        for (final AnalyzerBridge.RelationLocation location : locations) {
            // Each location keeps its uri, start and end. The same mapping serves all three lists
            // in a relations response.
            result.add(new LintyLanguageServer.RelationLocation(
                    location.uri(), location.start(), location.end()));
        }
        return result;
    }
}
