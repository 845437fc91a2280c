package solnotra.zpe.core;

/**
 * One finding of YASSAnalyser: its severity, message, where it is (1-based line and column, and the
 * offsets of the range it covers) and which check produced it.
 */
public class YASSDiagnostic {

  private final YASSAnalyser.Severity severity;
  private final String message;
  private final String fileName;
  private final int line;
  private final int column;
  private final int startOffset;
  private final int endOffset;
  private final String source;

  public YASSDiagnostic(YASSAnalyser.Severity severity, String message, String fileName, int line, int column,
                        int startOffset, int endOffset, String source) {
    this.severity = severity;
    this.message = message;
    this.fileName = fileName;
    this.line = line;
    this.column = column;
    this.startOffset = startOffset;
    this.endOffset = endOffset;
    this.source = source;
  }

  public YASSAnalyser.Severity getSeverity() {
    return severity;
  }

  public String getMessage() {
    return message;
  }

  public int getLine() {
    return line;
  }

  public int getColumn() {
    return column;
  }
}
