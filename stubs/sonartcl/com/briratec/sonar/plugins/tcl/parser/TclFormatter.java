// Stand-in for the analyzer's Tcl formatter in sonartcl.jar: trims trailing blanks and checks that
// the {} marks balance, outside comments and literals.
package com.briratec.sonar.plugins.tcl.parser;

import com.briratec.sonar.plugins.stub.StubText;

public final class TclFormatter {
  private static volatile String failure;

  private TclFormatter() {
  }

  public static String format(String source, String path) {
    failure = StubText.failure(source, path, StubText.TCL, "{", "}");
    return failure == null ? StubText.trim(source) : source;
  }

  /** The last format's failure, or null after a clean format. */
  public static String lastFailure() {
    return failure;
  }
}
