package solnotra.zpe.core.interfaces;

import solnotra.zpe.core.IAST;

/**
 * Syntax transpilers are required in order to convert ZPE code into different programming languages.
 */
public interface ZPESyntaxTranspiler {

    /**
     * This should return the name of the transpiler.
     * <br/>
     * For example:<br/>
     * <code>return "FortranTranspiler";</code>
     *
     * @return The name of the transpiler. Make sure it is unique.
     */
    String transpilerName();  

    /**
     * All processes code must go into this method.
     * It is called first before anything else.
     *
     * @param r IAST
     * @param str String
     *
     * @return The resulting code.
     */
    public String transpile(IAST r, String str);

    /**
     * The name of the language that we are transpiling to. For example: FORTRAN
     */
    public String getLanguageName();

    /**
     * The extension typically used by the output file.
     */
    public String getFileExtension();  

}
