package com.briratec.ls;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;

/** Starts the language server on stdin/stdout; each argument is an analyzer jar's path. */
public final class LintyLanguageServerMain {
    private LintyLanguageServerMain() {
    }

    public static void main(final String[] args) throws Exception {
        final List<Path> analyzers = new ArrayList<>();
        for (final String arg : args) {
            analyzers.add(Path.of(arg));
        }
        // System.out carries the protocol alone, so anything else printed goes to stderr.
        final PrintStream protocol = System.out;
        System.setOut(System.err);
        final LintyLanguageServerImpl server = new LintyLanguageServerImpl(analyzers);
        final Launcher<LanguageClient> launcher =
                LSPLauncher.createServerLauncher(server, System.in, protocol);
        server.connect(launcher.getRemoteProxy());
        // Returns once the input ends.
        launcher.startListening().get();
    }
}
