/*
 * Checks YASS source without running it. It compiles the code once with YASSCompiler and turns any
 * failure into a diagnostic with a line, a column and a character span, and it can also run an
 * optional line-by-line pass that matches block openers against end keywords. All diagnostics are
 * merged, sorted by position and message, and deduplicated, then wrapped in a read-only
 * AnalysisResult. By default only the compiler check runs.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.CompileException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * YASSAnalyser provides ZPE/YASS syntax analysis.
 *
 * It does not execute YASS code. It compiles the code and converts
 * compiler failures into structured diagnostics.
 */
final class YASSAnalyser
{
    private static final Pattern LINE_IN_MESSAGE = Pattern.compile("\\bline\\s+(\\d+)\\b", Pattern.CASE_INSENSITIVE);

    public enum Severity
    {
        ERROR,
        WARNING,
        INFO
    }

    public static AnalysisResult analyse(String yassCode)
    {
        return analyse(yassCode, null, Options.defaults());
    }

    public static AnalysisResult analyse(String yassCode, String yassFileName)
    {
        return analyse(yassCode, yassFileName, Options.defaults());
    }

    /**
     * Null code is analysed as empty text and null options as the defaults. Block-check results
     * are collected before compiler results, and List.sort is stable, so diagnostics with equal
     * sort keys keep that order before deduplication keeps the first.
     */
    public static AnalysisResult analyse(String yassCode, String yassFileName, Options options)
    {
        String code = yassCode == null ? "" : yassCode;
        Options opts = options == null ? Options.defaults() : options;
        List<YASSDiagnostic> diagnostics = new ArrayList<>();

        if (opts.runLightweightBlockChecks)
        {
            diagnostics.addAll(runLightweightBlockChecks(code, yassFileName));
        }

        if (opts.runCompilerCheck)
        {
            diagnostics.addAll(runCompilerCheck(code, yassFileName));
        }

        diagnostics.sort((a, b) ->
        {
            int lineCompare = Integer.compare(a.getLine(), b.getLine());
            if (lineCompare != 0)
            {
                return lineCompare;
            }

            int columnCompare = Integer.compare(a.getColumn(), b.getColumn());
            if (columnCompare != 0)
            {
                return columnCompare;
            }

            return a.getMessage().compareToIgnoreCase(b.getMessage());
        });

        return new AnalysisResult(Collections.unmodifiableList(deduplicate(diagnostics)));
    }

    private static List<YASSDiagnostic> runCompilerCheck(String code, String yassFileName)
    {
        List<YASSDiagnostic> diagnostics = new ArrayList<>();
        YASSCompiler compiler = new YASSCompiler();

        try
        {
            compiler.compile(code);
        }
        catch (CompileException e)
        {
            // The span starts at the parser's program counter and covers at least one character,
            // or the current token's length. For example, errorAt 10 with token "while" gives end
            // 15, capped to 12 if the code is 12 characters long.
            int errorAt = safeParserOffset(compiler, code);
            // A line number in the message takes precedence; the offset is used only when the
            // message has none.
            int line = extractLine(e.getMessage(), code, errorAt);
            int column = columnForOffset(code, errorAt);
            int tokenLength = currentTokenLength(compiler);
            int end = Math.min(code.length(), Math.max(errorAt + 1, errorAt + tokenLength));

            diagnostics.add(new YASSDiagnostic(
                    Severity.ERROR,
                    cleanMessage(e.getMessage()),
                    yassFileName,
                    line,
                    column,
                    clamp(errorAt, 0, code.length()),
                    clamp(end, 0, code.length()),
                    "YASS-COMPILER"
            ));
        }
        catch (Throwable t)
        {
            // Any other throwable has no message line to parse. Its line comes from the offset,
            // its span is one character, and a null message is replaced by the exception's simple
            // class name.
            int errorAt = safeParserOffset(compiler, code);
            diagnostics.add(new YASSDiagnostic(
                    Severity.ERROR,
                    cleanMessage(t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage()),
                    yassFileName,
                    lineForOffset(code, errorAt),
                    columnForOffset(code, errorAt),
                    clamp(errorAt, 0, code.length()),
                    clamp(errorAt + 1, 0, code.length()),
                    "YASS-ANALYSER"
            ));
        }

        return diagnostics;
    }

    /**
     * Tracks openers on a stack and pairs each end with the most recent one. Splitting with limit
     * -1 keeps trailing empty lines, so line numbers stay aligned with the text. The offset
     * advances by each line's length plus one, which assumes one-character line breaks.
     */
    private static List<YASSDiagnostic> runLightweightBlockChecks(String code, String yassFileName)
    {
        List<YASSDiagnostic> diagnostics = new ArrayList<>();
        Deque<Block> stack = new ArrayDeque<>();
        String[] lines = code.split("\\R", -1);
        int offset = 0;

        for (int index = 0; index < lines.length; index++)
        {
            int lineNumber = index + 1;
            // Quoted text and comments are blanked first so keywords inside them are ignored, and
            // lowercasing lets "End If" match like "end if".
            String line = stripStringsAndComments(lines[index]).trim();
            String lower = line.toLowerCase(Locale.ROOT);

            if (lower.isEmpty())
            {
                offset += lines[index].length() + 1;
                continue;
            }

            String opener = openerForLine(lower);
            // A line holding both braces, such as "if (x) { y }", is treated as a complete block
            // and not pushed.
            if (opener != null && !isSingleLineBraceBlock(lower))
            {
                int col = firstNonWhitespaceColumn(lines[index]);
                stack.push(new Block(opener, lineNumber, col, offset + Math.max(0, col - 1)));
            }

            EndToken end = endTokenForLine(lower);
            if (end != null)
            {
                if (stack.isEmpty())
                {
                    // An end with no open block is reported over the end text, starting at the
                    // line's first non-blank character and capped at the line's length.
                    diagnostics.add(new YASSDiagnostic(
                            Severity.ERROR,
                            "Unexpected `" + end.getText() + "` with no matching opening block.",
                            yassFileName,
                            lineNumber,
                            firstNonWhitespaceColumn(lines[index]),
                            offset + Math.max(0, firstNonWhitespaceColumn(lines[index]) - 1),
                            offset + Math.min(lines[index].length(), firstNonWhitespaceColumn(lines[index]) - 1 + end.getText().length()),
                            "YASS-BLOCKS"
                    ));
                }
                else
                {
                    // The popped block is discarded even on a mismatch. For example, "end while"
                    // closing an "if" reports "Expected `end if`", and checking continues with the
                    // next enclosing block.
                    Block open = stack.pop();
                    if (!end.matches(open.getKind()))
                    {
                        diagnostics.add(new YASSDiagnostic(
                                Severity.ERROR,
                                "Expected `end " + open.getKind() + "` before `" + end.getText() + "`.",
                                yassFileName,
                                lineNumber,
                                firstNonWhitespaceColumn(lines[index]),
                                offset + Math.max(0, firstNonWhitespaceColumn(lines[index]) - 1),
                                offset + Math.min(lines[index].length(), firstNonWhitespaceColumn(lines[index]) - 1 + end.getText().length()),
                                "YASS-BLOCKS"
                        ));
                    }
                }
            }

            offset += lines[index].length() + 1;
        }

        // Blocks never closed are reported innermost first, each spanning its opening keyword. The
        // later sort reorders them by position.
        while (!stack.isEmpty())
        {
            Block open = stack.pop();
            diagnostics.add(new YASSDiagnostic(
                    Severity.ERROR,
                    "Missing `end " + open.getKind() + "` for block opened here.",
                    yassFileName,
                    open.getLine(),
                    open.getColumn(),
                    open.getOffset(),
                    Math.min(code.length(), open.getOffset() + open.getKind().length()),
                    "YASS-BLOCKS"
            ));
        }

        return diagnostics;
    }

    /**
     * Keywords must stand as whole words, so "for(i" opens a block but "format(x)" does not.
     */
    private static String openerForLine(String lower)
    {
        if (startsWithWord(lower, "if")) return "if";
        if (startsWithWord(lower, "for")) return "for";
        if (startsWithWord(lower, "while")) return "while";
        if (startsWithWord(lower, "function")) return "function";
        if (startsWithWord(lower, "structure")) return "structure";
        if (startsWithWord(lower, "class")) return "class";
        if (startsWithWord(lower, "module")) return "module";
        if (startsWithWord(lower, "match")) return "match";
        return null;
    }

    /**
     * "endif" is not an end token, because startsWithWord needs a word boundary. The kind is the
     * first identifier after "end", e.g. "end while x" gives kind "while", and a bare "end" gets a
     * null kind.
     */
    private static EndToken endTokenForLine(String lower)
    {
        if (!startsWithWord(lower, "end"))
        {
            return null;
        }

        String rest = lower.substring(3).trim();
        if (rest.isEmpty())
        {
            return new EndToken("end", null);
        }

        String kind = firstWord(rest);
        return new EndToken("end " + kind, kind);
    }

    /**
     * Matches only when the word is the whole text or is followed by a character that cannot
     * continue an identifier.
     */
    private static boolean startsWithWord(String text, String word)
    {
        if (!text.startsWith(word))
        {
            return false;
        }

        return text.length() == word.length() || !isIdentifierPart(text.charAt(word.length()));
    }

    private static String firstWord(String text)
    {
        int i = 0;
        while (i < text.length() && isIdentifierPart(text.charAt(i)))
        {
            i++;
        }
        return text.substring(0, i);
    }

    private static boolean isIdentifierPart(char c)
    {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    /**
     * Any line containing both an opening and a closing brace counts, whatever their order or
     * number.
     */
    private static boolean isSingleLineBraceBlock(String lower)
    {
        return lower.contains("{") && lower.contains("}");
    }

    /**
     * Each character inside quotes, including the quotes and escapes, becomes a space, so columns
     * are preserved. Scanning stops at // or # outside quotes, e.g. print("a # b") # c becomes
     * print(       ) followed by one space. A backslash blanks the next character, so an escaped
     * quote does not end the string.
     */
    private static String stripStringsAndComments(String line)
    {
        StringBuilder out = new StringBuilder(line.length());
        boolean inSingle = false;
        boolean inDouble = false;
        boolean escaped = false;

        for (int i = 0; i < line.length(); i++)
        {
            char c = line.charAt(i);
            char next = i + 1 < line.length() ? line.charAt(i + 1) : '\0';

            if (!inSingle && !inDouble && c == '/' && next == '/') break;
            if (!inSingle && !inDouble && c == '#') break;

            if (escaped)
            {
                out.append(' ');
                escaped = false;
                continue;
            }

            if ((inSingle || inDouble) && c == '\\')
            {
                out.append(' ');
                escaped = true;
                continue;
            }

            if (!inDouble && c == '\'')
            {
                inSingle = !inSingle;
                out.append(' ');
                continue;
            }

            if (!inSingle && c == '"')
            {
                inDouble = !inDouble;
                out.append(' ');
                continue;
            }

            out.append(inSingle || inDouble ? ' ' : c);
        }

        return out.toString();
    }

    /**
     * Falls back to offset 0 when there is no parser or reading it throws, so reporting never
     * fails on the parser's state.
     */
    private static int safeParserOffset(YASSCompiler compiler, String code)
    {
        try
        {
            if (compiler == null || compiler.parser == null)
            {
                return 0;
            }
            return clamp(compiler.parser.getProgramCounter(), 0, code.length());
        }
        catch (Throwable ignored)
        {
            return 0;
        }
    }

    /**
     * Returns at least 1, so a diagnostic span is never empty.
     */
    private static int currentTokenLength(YASSCompiler compiler)
    {
        try
        {
            if (compiler == null || compiler.parser == null || compiler.parser.getCurrentWord() == null)
            {
                return 1;
            }
            return Math.max(1, compiler.parser.getCurrentWord().length());
        }
        catch (Throwable ignored)
        {
            return 1;
        }
    }

    private static int extractLine(String message, String code, int offset)
    {
        if (message != null)
        {
            Matcher matcher = LINE_IN_MESSAGE.matcher(message);
            if (matcher.find())
            {
                try
                {
                    return Math.max(1, Integer.parseInt(matcher.group(1)));
                }
                catch (NumberFormatException ignored)
                {
                }
            }
        }

        return lineForOffset(code, offset);
    }

    public static int lineForOffset(String code, int offset)
    {
        int safeOffset = clamp(offset, 0, code == null ? 0 : code.length());
        int line = 1;
        for (int i = 0; i < safeOffset; i++)
        {
            if (code.charAt(i) == '\n')
            {
                line++;
            }
        }
        return line;
    }

    /**
     * Steps back to the previous '\n', e.g. "a\nbc" at offset 3 counts 'b' and stops at the
     * newline, giving column 2. A '\r' counts as a column character.
     */
    public static int columnForOffset(String code, int offset)
    {
        int safeOffset = clamp(offset, 0, code == null ? 0 : code.length());
        int column = 1;
        for (int i = safeOffset - 1; i >= 0; i--)
        {
            if (code.charAt(i) == '\n')
            {
                break;
            }
            column++;
        }
        return column;
    }

    /**
     * Returns a 1-based column, or 1 for a blank line.
     */
    private static int firstNonWhitespaceColumn(String line)
    {
        for (int i = 0; i < line.length(); i++)
        {
            if (!Character.isWhitespace(line.charAt(i)))
            {
                return i + 1;
            }
        }
        return 1;
    }

    /**
     * Collapses whitespace runs into single spaces, e.g. "Unexpected\n   token" becomes
     * "Unexpected token". An empty or null message gets a fixed text.
     */
    private static String cleanMessage(String message)
    {
        if (message == null || message.trim().isEmpty())
        {
            return "Unknown syntax error.";
        }
        return message.trim().replaceAll("\\s+", " ");
    }

    private static int clamp(int value, int min, int max)
    {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Two diagnostics are duplicates when severity, line, column and message all match. Offsets
     * and source tag are ignored, and the first occurrence is kept.
     */
    private static List<YASSDiagnostic> deduplicate(List<YASSDiagnostic> diagnostics)
    {
        List<YASSDiagnostic> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();

        for (YASSDiagnostic d : diagnostics)
        {
            String key = d.getSeverity() + "|" + d.getLine() + "|" + d.getColumn() + "|" + d.getMessage();
            if (seen.add(key))
            {
                out.add(d);
            }
        }

        return out;
    }

    /**
     * hasErrors is true as soon as any diagnostic has ERROR severity.
     */
    public static final class AnalysisResult
    {
        private final List<YASSDiagnostic> diagnostics;

        public AnalysisResult(List<YASSDiagnostic> diagnostics)
        {
            this.diagnostics = diagnostics == null ? Collections.emptyList() : diagnostics;
        }

        public List<YASSDiagnostic> getDiagnostics()
        {
            return diagnostics;
        }

        public boolean hasErrors()
        {
            for (YASSDiagnostic d : diagnostics)
            {
                if (d.getSeverity() == Severity.ERROR)
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The flags are public and mutable. defaults() returns a new instance each time, so changing
     * one caller's options leaves other callers' options unchanged.
     */
    public static final class Options
    {
        public boolean runCompilerCheck = true;
        public boolean runLightweightBlockChecks = false;

        public static Options defaults()
        {
            return new Options();
        }
    }

    /**
     * Records an opener keyword with its 1-based line and column and its 0-based character offset,
     * for reporting a missing end.
     */
    private static final class Block
    {
        private final String kind;
        private final int line;
        private final int column;
        private final int offset;

        private Block(String kind, int line, int column, int offset)
        {
            this.kind = kind;
            this.line = line;
            this.column = column;
            this.offset = offset;
        }

        private String getKind()
        {
            return kind;
        }

        private int getLine()
        {
            return line;
        }

        private int getColumn()
        {
            return column;
        }

        private int getOffset()
        {
            return offset;
        }
    }

    private static final class EndToken
    {
        private final String text;
        private final String kind;

        private EndToken(String text, String kind)
        {
            this.text = text;
            this.kind = kind;
        }

        private String getText()
        {
            return text;
        }

        /**
         * A bare end has a null kind and closes an opener of any kind.
         */
        private boolean matches(String opener)
        {
            return kind == null || Objects.equals(kind, opener);
        }
    }
}
