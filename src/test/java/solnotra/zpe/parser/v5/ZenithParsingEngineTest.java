package solnotra.zpe.parser.v5;

import org.junit.jupiter.api.Test;
import solnotra.zpe.core.YASSByteCodes;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Tokenising YASS source, as the byte and string views (zpe -b, zpe -s) do.
 */
class ZenithParsingEngineTest {

  private static List<String> tokens(String code) {
    ZenithParsingEngine parser = new ZenithParsingEngine(code, false, new YASSByteCodes());
    YASSByteCodes codes = new YASSByteCodes();
    List<String> out = new ArrayList<>();
    parser.getNextSymbol();
    while (parser.getCurrentSymbol() != YASSByteCodes.EXECUTION_FAILED) {
      out.add(codes.symbolToString(parser.getCurrentSymbol()) + " " + parser.getCurrentWord());
      parser.getNextSymbol();
    }
    return out;
  }

  @Test
  void tokenisesKeywordsVariablesOperatorsStringsNumbersAndSkipsComments() {
    String code = "function add($x)\n// line comment\n/* block\ncomment */ return $x * 10.5 >= 0.25\n"
        + "end function\n$s = \"hi there\"";
    assertEquals(List.of("FUNCTION function", "IDENTIFIER add", "LBRA (", "VAR $", "IDENTIFIER x", "RBRA )",
        "RETURN return", "VAR $", "IDENTIFIER x", "MULT *", "DOUBLE 10.5", "GTE >=", "DOUBLE 0.25",
        "END end", "FUNCTION function", "VAR $", "IDENTIFIER s", "ASSIGN =", "STRING hi there"), tokens(code));
    assertEquals(List.of("VAR $", "IDENTIFIER x", "EXACTLY_EQUAL ===", "DOUBLE 1.5"), tokens("$x===1.5"));
  }
}
