package solnotra.zpe.parser;

/**
 * A comment form: the text that opens it and the text that closes it.
 */
public class ZPEComment {
  private final String start;
  private final String end;

  /**
   * Neither text is checked; null or empty values are kept as given.
   */
  public ZPEComment(String start, String end) {
    this.start = start;
    this.end = end;
  }

  public String getStart() {
    return start;
  }

  public String getEnd() {
    return end;
  }
}
