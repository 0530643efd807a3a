// Stand-in for the analyzer's Verilog formatter in sonarhdl.jar: trims trailing blanks and checks that
// the () marks balance, outside comments and literals.
package com.briratec.sonar.plugins.verilog.parser;

import com.briratec.sonar.plugins.stub.StubText;

public final class VerilogFormatter {
  private static volatile String failure;

  private VerilogFormatter() {
  }

  public static String format(String source, String path) {
    failure = StubText.failure(source, path, StubText.VERILOG, "(", ")");
    return failure == null ? StubText.trim(source) : source;
  }

  /** The last format's failure, or null after a clean format. */
  public static String lastFailure() {
    return failure;
  }
}
