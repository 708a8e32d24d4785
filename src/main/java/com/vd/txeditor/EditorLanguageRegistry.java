package com.vd.txeditor;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.fife.ui.rsyntaxtextarea.SyntaxConstants;

/**
 * Maps file names to the languages RSyntaxTextArea can colour. A few names without an extension
 * (Makefile, Dockerfile, hosts) are known by name; everything else goes by its extension, case
 * ignored. Unknown files are plain text.
 */
public final class EditorLanguageRegistry {
    private final Map<String, EditorLanguageProfile> byFileName = new HashMap<>();
    private final Map<String, EditorLanguageProfile> byExtension = new HashMap<>();

    public EditorLanguageRegistry() {
        register("ActionScript", SyntaxConstants.SYNTAX_STYLE_ACTIONSCRIPT, "as");
        register("Assembler (x86)", SyntaxConstants.SYNTAX_STYLE_ASSEMBLER_X86, "asm", "s");
        register("Assembler (6502)", SyntaxConstants.SYNTAX_STYLE_ASSEMBLER_6502, "a65", "s65");
        register("BBCode", SyntaxConstants.SYNTAX_STYLE_BBCODE, "bbcode");
        register("C", SyntaxConstants.SYNTAX_STYLE_C, "c", "h");
        register("C++", SyntaxConstants.SYNTAX_STYLE_CPLUSPLUS,
                "cc", "cpp", "cxx", "hpp", "hh", "hxx", "ino", "ipp", "tpp", "ixx", "cppm");
        register("C#", SyntaxConstants.SYNTAX_STYLE_CSHARP, "cs");
        register("Clojure", SyntaxConstants.SYNTAX_STYLE_CLOJURE, "clj", "cljs", "cljc");
        register("CSS", SyntaxConstants.SYNTAX_STYLE_CSS, "css");
        register("CSV", SyntaxConstants.SYNTAX_STYLE_CSV, "csv");
        register("D", SyntaxConstants.SYNTAX_STYLE_D, "d", "di");
        register("Dart", SyntaxConstants.SYNTAX_STYLE_DART, "dart");
        register("Delphi", SyntaxConstants.SYNTAX_STYLE_DELPHI, "pas", "dpr", "dfm", "lpr", "pp");
        register("Dockerfile", SyntaxConstants.SYNTAX_STYLE_DOCKERFILE, "dockerfile");
        register("DTD", SyntaxConstants.SYNTAX_STYLE_DTD, "dtd");
        register(".env", SyntaxConstants.SYNTAX_STYLE_ENV, "env");
        register("Fortran", SyntaxConstants.SYNTAX_STYLE_FORTRAN, "f", "for", "f90", "f95", "f03", "f08");
        register("Go", SyntaxConstants.SYNTAX_STYLE_GO, "go");
        register("Groovy", SyntaxConstants.SYNTAX_STYLE_GROOVY, "groovy", "gradle", "gvy");
        register("Handlebars", SyntaxConstants.SYNTAX_STYLE_HANDLEBARS, "hbs", "handlebars");
        register(".htaccess", SyntaxConstants.SYNTAX_STYLE_HTACCESS, "htaccess");
        register("HTML", SyntaxConstants.SYNTAX_STYLE_HTML, "html", "htm");
        register("INI", SyntaxConstants.SYNTAX_STYLE_INI, "ini", "inf", "cfg", "conf", "editorconfig");
        register("Java", SyntaxConstants.SYNTAX_STYLE_JAVA, "java");
        register("JavaScript", SyntaxConstants.SYNTAX_STYLE_JAVASCRIPT, "js", "jsx");
        register("JSON", SyntaxConstants.SYNTAX_STYLE_JSON, "json", "tyrixtheme", "webmanifest", "har", "map", "ipynb");
        register("JSON with comments", SyntaxConstants.SYNTAX_STYLE_JSON_WITH_COMMENTS, "json5", "jsonc");
        register("JSP", SyntaxConstants.SYNTAX_STYLE_JSP, "jsp", "jspx", "tag", "tagx");
        register("Kotlin", SyntaxConstants.SYNTAX_STYLE_KOTLIN, "kt", "kts");
        register("LaTeX", SyntaxConstants.SYNTAX_STYLE_LATEX, "tex", "sty", "cls", "bib");
        register("Less", SyntaxConstants.SYNTAX_STYLE_LESS, "less");
        register("Lisp", SyntaxConstants.SYNTAX_STYLE_LISP, "lisp", "lsp", "el", "scm");
        register("Lua", SyntaxConstants.SYNTAX_STYLE_LUA, "lua");
        register("Makefile", SyntaxConstants.SYNTAX_STYLE_MAKEFILE, "mk", "mak");
        register("Markdown", SyntaxConstants.SYNTAX_STYLE_MARKDOWN, "md", "markdown", "mdx");
        register("MXML", SyntaxConstants.SYNTAX_STYLE_MXML, "mxml");
        register("NSIS", SyntaxConstants.SYNTAX_STYLE_NSIS, "nsi", "nsh");
        register("Perl", SyntaxConstants.SYNTAX_STYLE_PERL, "pl", "pm");
        register("PHP", SyntaxConstants.SYNTAX_STYLE_PHP, "php", "phtml", "inc");
        register("PowerShell", SyntaxConstants.SYNTAX_STYLE_POWERSHELL, "ps1", "psm1", "psd1");
        register("Properties", SyntaxConstants.SYNTAX_STYLE_PROPERTIES_FILE, "properties");
        register("Protocol Buffers", SyntaxConstants.SYNTAX_STYLE_PROTO, "proto");
        register("Python", SyntaxConstants.SYNTAX_STYLE_PYTHON, "py", "pyw", "pyi");
        register("Ruby", SyntaxConstants.SYNTAX_STYLE_RUBY, "rb", "gemspec", "rake", "ru");
        register("Rust", SyntaxConstants.SYNTAX_STYLE_RUST, "rs");
        register("SAS", SyntaxConstants.SYNTAX_STYLE_SAS, "sas");
        register("Scala", SyntaxConstants.SYNTAX_STYLE_SCALA, "scala", "sc");
        register("Shell", SyntaxConstants.SYNTAX_STYLE_UNIX_SHELL, "sh", "bash", "zsh", "ksh", "fish");
        register("SQL", SyntaxConstants.SYNTAX_STYLE_SQL, "sql", "ddl", "dml", "psql");
        register("Tcl", SyntaxConstants.SYNTAX_STYLE_TCL, "tcl", "tk");
        register("TypeScript", SyntaxConstants.SYNTAX_STYLE_TYPESCRIPT, "ts", "tsx");
        register("Visual Basic", SyntaxConstants.SYNTAX_STYLE_VISUAL_BASIC, "vb", "vbs", "vbe", "bas", "frm");
        register("VHDL", SyntaxConstants.SYNTAX_STYLE_VHDL, "vhd", "vhdl");
        register("Windows Batch", SyntaxConstants.SYNTAX_STYLE_WINDOWS_BATCH, "bat", "cmd");
        register("XML", SyntaxConstants.SYNTAX_STYLE_XML, "xml", "jnlp", "xmp", "svg", "rss", "atom", "wsdl", "xaml");
        register("YAML", SyntaxConstants.SYNTAX_STYLE_YAML, "yaml", "yml");
        byFileName.put("makefile", byExtension.get("mk"));
        byFileName.put("gnumakefile", byExtension.get("mk"));
        byFileName.put("dockerfile", byExtension.get("dockerfile"));
        byFileName.put("hosts", new EditorLanguageProfile("Hosts", SyntaxConstants.SYNTAX_STYLE_HOSTS));
    }

    /**
     * Examples: "Main.java" is Java, "Makefile" is Makefile, ".bashrc" has the extension
     * "bashrc" and is plain text, and a null name is plain text.
     */
    public EditorLanguageProfile detect(String fileName) {
        String name = fileName == null ? "" : fileName.trim().toLowerCase(Locale.ROOT);
        // Only the last path segment counts.
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        EditorLanguageProfile named = byFileName.get(name);
        if (named != null) {
            return named;
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return EditorLanguageProfile.PLAIN_TEXT;
        }
        return byExtension.getOrDefault(name.substring(dot + 1), EditorLanguageProfile.PLAIN_TEXT);
    }

    private void register(String displayName, String syntaxStyle, String... extensions) {
        EditorLanguageProfile profile = new EditorLanguageProfile(displayName, syntaxStyle);
        for (String extension : extensions) {
            byExtension.put(extension, profile);
        }
    }
}
