/*
 * A text pane that restyles its whole document after each insert or removal, doing so later on the
 * event queue so that a burst of edits gives one pass. The highlight pass walks the text once from
 * left to right; at each position the first matching branch (comment, string, variable, number,
 * word) styles a run and the scan jumps past it. Keyword lookups, the tooltip word finder and the
 * Ctrl+Space popup share the same word-character rules. The gutter has no model of its own: it
 * reads the document's line elements and this pane's view positions each time it is sized or
 * painted.
 */
package solnotra.codeeditor;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * A code editing pane with syntax highlighting, an auto-complete popup (Ctrl+Space), tooltips
 * for chosen words and a line-number gutter. Keywords are highlighted with the attribute set
 * they are given, which is normally one of the DEFAULT_ sets below; words starting with the
 * variable prefix are variables; text between quote characters is a string; and // and
 * slash-star comments are comments, inside which only doc directives are highlighted.
 */
public class CodeEditorView extends JTextPane {

    /**
     * Each editor makes its own instances, and highlight() tests DEFAULT_DOC by identity, so a
     * keywords map meant for this editor must hold these very objects, not equal copies from
     * another editor.
     */
    public final SimpleAttributeSet DEFAULT_TYPE = style(new Color(0, 128, 128), true, false);
    public final SimpleAttributeSet DEFAULT_KEYWORD = style(new Color(0, 0, 205), true, false);
    public final SimpleAttributeSet DEFAULT_NULL = style(new Color(150, 0, 150), true, false);
    public final SimpleAttributeSet DEFAULT_SPECIAL = style(new Color(200, 90, 0), true, false);
    public final SimpleAttributeSet DEFAULT_BOOLEAN = style(new Color(150, 0, 150), false, false);
    public final SimpleAttributeSet DEFAULT_VAR = style(new Color(150, 70, 0), false, false);
    public final SimpleAttributeSet DEFAULT_DOC = style(new Color(70, 100, 150), true, true);
    public final SimpleAttributeSet DEFAULT_PREDEFINED_FUNCTION = style(new Color(0, 110, 190), false, false);

    /**
     * Starts empty, so the full reset in highlight() clears every attribute and unstyled text
     * takes the component's font and colour; setAttributeColor can give it a foreground.
     */
    private final SimpleAttributeSet normal = new SimpleAttributeSet();
    private final SimpleAttributeSet string = style(new Color(0, 135, 0), false, false);
    private final SimpleAttributeSet comment = style(new Color(120, 120, 120), false, true);
    private final SimpleAttributeSet number = style(new Color(190, 0, 0), false, false);

    /**
     * The kinds of auto-complete entries, shown beside each entry.
     */
    public enum AutoCompleteItemType {
        Keyword, Type, Function
    }

    /**
     * The kinds of text whose colour can be set.
     */
    public enum ATTR_TYPE {
        /**
         * setAttributeColor acts on this one constant.
         */
        Normal
    }

    private final String quoteChars;
    private final String variablePrefix;
    private final boolean caseInsensitive;
    private final Map<String, SimpleAttributeSet> keywords = new HashMap<>();
    /**
     * Filled from the same entries with lower-cased keys; when two keys differ only in case, one
     * of their sets overwrites the other in the order the map yields them.
     */
    private final Map<String, SimpleAttributeSet> lowerCaseKeywords = new HashMap<>();
    private final Map<String, Function<String, String>> tooltips = new HashMap<>();
    /**
     * Sorted by word, so the popup lists matches alphabetically and its cap of 15 keeps the first
     * 15 in that order.
     */
    private final Map<String, AutoCompleteItemType> autoCompleteItems = new TreeMap<>();
    private final LineNumbers gutter;
    /**
     * Set while a highlight pass is queued but not yet run, so further edits before it runs queue
     * nothing more.
     */
    private boolean highlightPending = false;

    /**
     * @param keywords        words to highlight with their attribute sets, or null for none yet
     * @param quoteChars      the characters that open and close a string
     * @param variablePrefix  the text a variable name starts with
     * @param caseInsensitive whether keywords also match in other letter cases
     */
    public CodeEditorView(HashMap<String, SimpleAttributeSet> keywords, String quoteChars, String variablePrefix, boolean caseInsensitive) {
        // Null becomes empty: no quote characters means no strings, and an empty prefix turns the
        // variable branch off.
        this.quoteChars = quoteChars == null ? "" : quoteChars;
        this.variablePrefix = variablePrefix == null ? "" : variablePrefix;
        this.caseInsensitive = caseInsensitive;
        // The component's font and colour stand for any the highlighting leaves unset.
        putClientProperty(HONOR_DISPLAY_PROPERTIES, true);
        // Must exist before setFont and setKeywords below, which both touch the gutter.
        gutter = new LineNumbers();
        setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        if (keywords != null) {
            setKeywords(keywords);
        }
        getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                textChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                textChanged();
            }

            // Calling textChanged here would loop, since every highlight pass fires attribute
            // changes.
            @Override
            public void changedUpdate(DocumentEvent e) {
                // Attribute changes, which the highlighting itself makes
            }
        });
        // The getToolTipText override is only asked for text once the component is registered.
        ToolTipManager.sharedInstance().registerComponent(this);
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK), "autoComplete");
        getActionMap().put("autoComplete", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showAutoComplete();
            }
        });
    }

    private static SimpleAttributeSet style(Color colour, boolean bold, boolean italic) {
        SimpleAttributeSet s = new SimpleAttributeSet();
        StyleConstants.setForeground(s, colour);
        StyleConstants.setBold(s, bold);
        StyleConstants.setItalic(s, italic);
        return s;
    }

    public void clearKeywords() {
        keywords.clear();
        lowerCaseKeywords.clear();
        textChanged();
    }

    /**
     * Replaces the highlighted words with these.
     */
    public void setKeywords(HashMap<String, SimpleAttributeSet> words) {
        // The caller's entries are copied in, so later changes to its map are not seen.
        keywords.clear();
        keywords.putAll(words);
        lowerCaseKeywords.clear();
        for (Map.Entry<String, SimpleAttributeSet> e : words.entrySet()) {
            lowerCaseKeywords.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
        }
        textChanged();
    }

    /**
     * Gives a word a tooltip. The tooltip's HTML is made each time it is shown, from the word.
     */
    public void setTooltipInfo(String word, Function<String, String> info) {
        // Keyed by exact text; a word found by wordAt keeps a leading @, so "@param" and "param"
        // are different keys.
        tooltips.put(word, info);
    }

    public void addAutoCompleteItem(String word, AutoCompleteItemType type) {
        // Adding a word again replaces its type.
        autoCompleteItems.put(word, type);
    }

    public void setAttributeColor(ATTR_TYPE type, Color colour) {
        if (type == ATTR_TYPE.Normal) {
            StyleConstants.setForeground(normal, colour);
        }
        textChanged();
    }

    /**
     * Puts this editor in the scroll pane's view.
     */
    public void setWrapper(JScrollPane wrapper) {
        wrapper.setViewportView(this);
    }

    /**
     * @return the line-number gutter, for a scroll pane's row header
     */
    public JComponent getEditor() {
        return gutter;
    }

    public void setFontSize(int size) {
        // deriveFont keeps the family and style and changes the size only.
        setFont(getFont().deriveFont((float) size));
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        // Null while the text pane's own constructor sets the first font
        if (gutter != null) {
            // The gutter's width depends on the width of a digit in this font, hence the
            // revalidate.
            gutter.setFont(font);
            gutter.revalidate();
        }
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        // Long lines run on to the right rather than wrap, unless the view is wider than them.
        Container parent = getParent();
        // False when the text is wider than the viewport, e.g. 800 pixels of text in a 600 pixel
        // view, so the pane keeps its width and scrolls sideways.
        return parent == null || getUI().getPreferredSize(this).width <= parent.getWidth();
    }

    @Override
    public String getToolTipText(MouseEvent e) {
        // Outside the text wordAt gives "", which matches no tooltip, and a null return shows
        // none.
        String word = wordAt(viewToModel2D(e.getPoint()));
        Function<String, String> info = tooltips.get(word);
        return info == null ? null : info.apply(word);
    }

    private void textChanged() {
        // A change in line count can change the gutter's width and labels.
        gutter.revalidate();
        gutter.repaint();
        if (!highlightPending) {
            // The document cannot be restyled while it is telling its listeners of a change.
            highlightPending = true;
            // A paste that fires a removal and an insertion thus queues one pass; the flag is
            // cleared before the pass so a later edit can queue the next one.
            SwingUtilities.invokeLater(() -> {
                highlightPending = false;
                highlight();
            });
        }
    }

    private static boolean isWordStart(char c) {
        // @ may start a word but not continue it, so "@param" is one word while "a@b" splits at
        // the @; # may do both.
        return Character.isLetter(c) || c == '_' || c == '#' || c == '@';
    }

    private static boolean isWordPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '#';
    }

    private static int wordEnd(String text, int start) {
        // The character at start is taken to be a word start already; the end returned is
        // exclusive, e.g. "foo bar" from 0 gives 3.
        int end = start + 1;
        while (end < text.length() && isWordPart(text.charAt(end))) {
            end++;
        }
        return end;
    }

    /**
     * Exact case first, then the lower-cased map only when case is ignored, e.g. a keyword "If"
     * matches "IF" through "if".
     */
    private SimpleAttributeSet lookup(String word) {
        SimpleAttributeSet s = keywords.get(word);
        if (s == null && caseInsensitive) {
            s = lowerCaseKeywords.get(word.toLowerCase(Locale.ROOT));
        }
        return s;
    }

    private String documentText() {
        try {
            return getDocument().getText(0, getDocument().getLength());
        } catch (BadLocationException e) {
            return "";
        }
    }

    private void highlight() {
        StyledDocument doc = getStyledDocument();
        String text = documentText();
        int n = text.length();
        // Replace mode strips the previous pass's styles before any are applied again.
        doc.setCharacterAttributes(0, n, normal, true);
        int i = 0;
        while (i < n) {
            char c = text.charAt(i);
            int end;
            if (text.startsWith("//", i) || text.startsWith("/*", i)) {
                // Both characters matched above, so i + 1 is in range.
                boolean line = text.charAt(i + 1) == '/';
                end = line ? text.indexOf('\n', i) : text.indexOf("*/", i + 2);
                end = end < 0 ? n : line ? end : end + 2;
                doc.setCharacterAttributes(i, end - i, comment, true);
                // Each @ word inside the comment is capped at the comment's end and restyled only
                // when it maps to this editor's DEFAULT_DOC set; other keywords stay in comment
                // style.
                for (int at = text.indexOf('@', i); at >= 0 && at < end; at = text.indexOf('@', at + 1)) {
                    int wordEnd = Math.min(wordEnd(text, at), end);
                    if (lookup(text.substring(at, wordEnd)) == DEFAULT_DOC) {
                        doc.setCharacterAttributes(at, wordEnd - at, DEFAULT_DOC, true);
                    }
                }
            } else if (quoteChars.indexOf(c) >= 0) {
                end = i + 1;
                // The string closes only on the character that opened it, so with quote characters
                // "\"'" an apostrophe inside double quotes does not end it; with no close it runs
                // to the end.
                while (end < n && text.charAt(end) != c) {
                    // A backslash escapes the character after it, a closing quote included
                    end += text.charAt(end) == '\\' ? 2 : 1;
                }
                // Skipping two at a backslash can pass n, e.g. text ending in a backslash, and the
                // clamp keeps end in range; for "a\"b" quoted, the run covers all six characters.
                end = Math.min(end + 1, n);
                doc.setCharacterAttributes(i, end - i, string, true);
            } else if (!variablePrefix.isEmpty() && text.startsWith(variablePrefix, i)
                    && i + variablePrefix.length() < n && isWordStart(text.charAt(i + variablePrefix.length()))) {
                // The prefix must be followed by a word start, e.g. with prefix $ "$x1" is styled
                // whole while a lone "$ " is not.
                end = wordEnd(text, i + variablePrefix.length());
                doc.setCharacterAttributes(i, end - i, DEFAULT_VAR, true);
            } else if (Character.isDigit(c)) {
                end = i + 1;
                // Digits and dots alike, so "1.2.3" is one run; digits inside a word such as "x1"
                // never reach here, as the word branch takes the whole word.
                while (end < n && (Character.isDigit(text.charAt(end)) || text.charAt(end) == '.')) {
                    end++;
                }
                doc.setCharacterAttributes(i, end - i, number, true);
            } else if (isWordStart(c)) {
                // A word that is no keyword is still skipped whole, so "ifx" never shows "if" as a
                // keyword.
                end = wordEnd(text, i);
                SimpleAttributeSet s = lookup(text.substring(i, end));
                if (s != null) {
                    doc.setCharacterAttributes(i, end - i, s, true);
                }
            } else {
                end = i + 1;
            }
            // Every branch sets end past i, so the scan always moves on.
            i = end;
        }
    }

    private String wordAt(int pos) {
        String text = documentText();
        // pos equal to the length is allowed, so the caret at the very end still finds the word
        // before it.
        if (pos < 0 || pos > text.length()) {
            return "";
        }
        int start = pos;
        // Walking back also passes @, so the word can differ from the one highlight() sees:
        // pointing into "a@b" gives "a@b".
        while (start > 0 && (isWordPart(text.charAt(start - 1)) || text.charAt(start - 1) == '@')) {
            start--;
        }
        int end = pos;
        while (end < text.length() && isWordPart(text.charAt(end))) {
            end++;
        }
        return text.substring(start, end);
    }

    /**
     * Lists the auto-complete entries that start with the word before the caret; choosing one
     * completes the word.
     */
    private void showAutoComplete() {
        int caret = getCaretPosition();
        String text = documentText();
        int start = caret;
        // The prefix is the word characters just before the caret; an empty one matches every
        // entry.
        while (start > 0 && isWordPart(text.charAt(start - 1))) {
            start--;
        }
        String prefix = text.substring(start, caret);
        // A copy fixed for the item listeners, as start itself keeps changing.
        int wordStart = start;
        JPopupMenu popup = new JPopupMenu();
        for (Map.Entry<String, AutoCompleteItemType> item : autoCompleteItems.entrySet()) {
            String word = item.getKey();
            // Matching is case-sensitive, and a word already typed in full is not offered.
            if (word.startsWith(prefix) && !word.equals(prefix) && popup.getComponentCount() < 15) {
                // e.g. "print function", the type name greyed after the word.
                JMenuItem entry = new JMenuItem("<html>" + word + " <font color='gray'>" + item.getValue().name().toLowerCase(Locale.ROOT) + "</font></html>");
                entry.addActionListener(e -> {
                    try {
                        // The removal and insertion each fire a document event, and textChanged
                        // folds them into one restyle.
                        getDocument().remove(wordStart, caret - wordStart);
                        getDocument().insertString(wordStart, word, null);
                    } catch (BadLocationException ignored) {
                        // The text changed while the list was open
                    }
                });
                popup.add(entry);
            }
        }
        if (popup.getComponentCount() > 0) {
            try {
                Rectangle r = modelToView2D(caret).getBounds();
                // Placed just below the caret's line.
                popup.show(this, r.x, r.y + r.height);
            } catch (BadLocationException ignored) {
            }
        }
    }

    /**
     * The line numbers of the lines in view, lined up with them.
     */
    private class LineNumbers extends JComponent {

        LineNumbers() {
            setForeground(new Color(140, 140, 140));
            setBackground(new Color(245, 245, 245));
            setOpaque(true);
        }

        @Override
        public Dimension getPreferredSize() {
            // An empty document still has one line element.
            int lines = getDocument().getDefaultRootElement().getElementCount();
            FontMetrics fm = getFontMetrics(getFont());
            // At least two digits of room, e.g. 150 lines give three digits and a width of three
            // zero widths plus 16 pixels.
            int digits = Math.max(2, String.valueOf(lines).length());
            // Matching the editor's height lets a row header scroll in step with the text.
            return new Dimension(fm.charWidth('0') * digits + 16, CodeEditorView.this.getPreferredSize().height);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Rectangle clip = g.getClipBounds();
            g.setColor(getBackground());
            g.fillRect(clip.x, clip.y, clip.width, clip.height);
            g.setColor(getForeground());
            g.setFont(getFont());
            FontMetrics fm = g.getFontMetrics();
            Element root = getDocument().getDefaultRootElement();
            // Maps the clip's top and bottom through the editor's view, treating the gutter's y as
            // the editor's, so only the lines in view are drawn.
            int first = root.getElementIndex(viewToModel2D(new Point(0, clip.y)));
            int last = root.getElementIndex(viewToModel2D(new Point(0, clip.y + clip.height)));
            for (int line = first; line <= last; line++) {
                try {
                    Rectangle2D r = modelToView2D(root.getElement(line).getStartOffset());
                    if (r != null) {
                        String label = String.valueOf(line + 1);
                        // Right-aligned with an 8 pixel margin, the baseline one ascent below the
                        // line's top.
                        g.drawString(label, getWidth() - 8 - fm.stringWidth(label), (int) r.getY() + fm.getAscent());
                    }
                } catch (BadLocationException ignored) {
                }
            }
        }
    }
}
