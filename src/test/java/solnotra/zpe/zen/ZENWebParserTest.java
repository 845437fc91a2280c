package solnotra.zpe.zen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import solnotra.vws.VelocityHandlerData;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * YASS web pages, as `zpe -w page.ywp`, `zpe -w page.ywp -o page.yep` and `zpe -w page.yep --execute` run them.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ZENWebParserTest {

  @Test
  void blocksShareOneRuntimeAndPrintInPlaceWithRequestAndResponse() throws Exception {
    String page = "<h1><?ywp\n$who = REQUEST->get(\"name\")\nprint(\"Hi\")\nywp?></h1><p><?ywp\nprint($who)\n"
        + "RESPONSE->set_header(\"X-Test\", \"yes\")\nRESPONSE->set_http_response(\"201\")\n"
        + "print(REQUEST->post_raw(\"a\"))\nprint(REQUEST->post_raw())\nywp?></p><?ywp";
    ZPEMap get = new ZPEMap();
    get.put("name", "Ann");
    Map<String, ZPEType> variables = new HashMap<>();
    variables.put("@@GET", get);
    // ZPE-PM hands a JSON body over as a string.
    variables.put("@@POST_RAW", new ZPEString("{\"a\":1}"));
    ZENWebParser parser = new ZENWebParser(5);

    assertEquals("<h1>Hi\n</h1><p>Ann\nundefined\n{\"a\":1}\n</p><?ywp", parser.parse(page, variables));
    Map<String, String> headers = new HashMap<>();
    for (VelocityHandlerData.Header h : parser.getHeaders()) {
      headers.put(h.name, h.value);
    }
    assertEquals(Map.of("X-Test", "yes", "http_status", "201"), headers);
  }

  @Test
  void unknownHeadersAndServerDataAreUndefined() throws Exception {
    assertEquals("undefined\nundefined\nundefined\n", new ZENWebParser(5).parse("<?ywp\nprint(REQUEST->get_header(\"X-No\"))\n"
        + "print(REQUEST->server_data(\"x\"))\nprint(RESPONSE->get_header(\"X-No\"))\nywp?>", new HashMap<>()));
  }

  @Test
  void compiledPageRunsLikeItsSource(@TempDir Path dir) throws Exception {
    String page = "<b><?ywp $n = 2 ywp?><?ywp\nprint($n * 21)\nywp?></b>";
    String yep = dir.resolve("page.yep").toString();
    YASSExecutablePage.save(new YASSExecutablePage(new ZENWebParser(5).parseToIAST(page)), yep);

    String run = new ZENWebParser(5).runCompiledWebpage(YASSExecutablePage.load(yep).getStructure(), new HashMap<>());
    assertEquals(new ZENWebParser(5).parse(page, new HashMap<>()), run);
    assertEquals("<b>42\n</b>", run);
  }
}
