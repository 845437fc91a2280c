/*
 * Sets up a CodeEditorView with a small keyword table and one line of YASS. It then reads the
 * foreground colour at chosen offsets to check how comments, doc tags, keywords, $ variables and
 * strings with escaped quotes are highlighted.
 */
package solnotra.codeeditor;

import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.util.HashMap;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * The macro interface's editor: keywords from ZPEKit, then YASS code typed in.
 */
class CodeEditorViewTest {

  @Test
  void highlightsKeywordsVariablesStringsAndComments() throws Exception {
    CodeEditorView editor = new CodeEditorView(null, "\"'", "$", false);
    HashMap<String, SimpleAttributeSet> keywords = new HashMap<>();
    keywords.put("function", editor.DEFAULT_KEYWORD);
    keywords.put("true", editor.DEFAULT_BOOLEAN);
    keywords.put("@doc", editor.DEFAULT_DOC);
    editor.clearKeywords();
    editor.setKeywords(keywords);
    editor.setAttributeColor(CodeEditorView.ATTR_TYPE.Normal, Color.black);
    JScrollPane scrollPane = new JScrollPane();
    editor.setWrapper(scrollPane);
    scrollPane.setRowHeaderView(editor.getEditor());
    // The wrapper call makes the editor itself the scroll pane's view.
    assertSame(editor, scrollPane.getViewport().getView());

    String code = "// true @doc\nfunction f($x) \"a \\\" true\" True $true true";
    editor.setText(code);
    // An empty task run through invokeAndWait returns only after the events queued earlier, so the
    // highlighting posted by setText has been applied.
    SwingUtilities.invokeAndWait(() -> { });

    // The first true lies inside the // comment, so it takes the comment colour, as offset 0 does,
    // instead of the boolean colour.
    Color comment = colourAt(editor, code.indexOf("true"));
    assertEquals(comment, colourAt(editor, 0));
    // @doc keeps its doc colour even inside the comment.
    assertEquals(fg(editor.DEFAULT_DOC), colourAt(editor, code.indexOf("@doc") + 1));
    assertEquals(fg(editor.DEFAULT_KEYWORD), colourAt(editor, code.indexOf("function") + 7));
    assertEquals(fg(editor.DEFAULT_VAR), colourAt(editor, code.indexOf("$x") + 1));
    Color string = colourAt(editor, code.indexOf("\"a"));
    assertEquals(string, colourAt(editor, code.indexOf("true\"")), "an escaped quote does not end the string");
    assertEquals(Color.black, colourAt(editor, code.indexOf("True")), "keywords match in their own case");
    // $true is read as a variable, not as the boolean keyword.
    assertEquals(fg(editor.DEFAULT_VAR), colourAt(editor, code.indexOf("$true") + 2));
    assertEquals(fg(editor.DEFAULT_BOOLEAN), colourAt(editor, code.lastIndexOf("true")));
  }

  private static Color colourAt(CodeEditorView editor, int offset) {
    AttributeSet a = editor.getStyledDocument().getCharacterElement(offset).getAttributes();
    return StyleConstants.getForeground(a);
  }

  private static Color fg(AttributeSet a) {
    return StyleConstants.getForeground(a);
  }
}
