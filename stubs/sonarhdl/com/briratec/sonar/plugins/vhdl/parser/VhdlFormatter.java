// Stand-in for the analyzer's Vhdl formatter in sonarhdl.jar: trims trailing blanks and checks that
// the () marks balance, outside comments and literals.
package com.briratec.sonar.plugins.vhdl.parser;

import com.briratec.sonar.plugins.stub.StubText;

public final class VhdlFormatter {
  private static volatile String failure;

  private VhdlFormatter() {
  }

  public static String format(String source, String path) {
    failure = StubText.failure(source, path, StubText.VHDL, "(", ")");
    return failure == null ? StubText.trim(source) : source;
  }

  /** The last format's failure, or null after a clean format. */
  public static String lastFailure() {
    return failure;
  }
}
