package com.hello2morrow.cincludeparser

import com.hello2morrow.cincludeparser.model.Field
import com.hello2morrow.cincludeparser.model.Model
import com.hello2morrow.cincludeparser.model.Struct

/**
 * Reads the output of the C preprocessor and collects the struct definitions that do not come
 * from system headers, with those fields whose C types map to Java. Typedefs are followed, so a
 * field may be declared with a typedef'd struct, pointer or number type.
 */
class Parser {
    static final List PRIMITIVES = ['char', 'short', 'int', 'long', 'float', 'double', 'signed', 'unsigned']
    static final List QUALIFIERS = ['const', 'volatile', 'register', 'static', 'extern']
    static final Map JAVA_TYPES = [char: 'byte', short: 'short', int: 'int', long: 'long', float: 'float', double: 'double']

    private List<Struct> defined = []
    /** 'struct tag', or the typedef name of an untagged struct, to its Struct */
    private Map<String, Struct> structs = [:]
    /** typedef name to [base type, pointer count] */
    private Map<String, List> typedefs = [:]
    /** Struct to its field declarations, resolved once all structs are known */
    private Map<Struct, List> declarations = [:]

    /**
     * Returns the model of the structs in text, or null when it defines none.
     */
    static Model process(String text, String path) {
        Parser parser = new Parser()
        parser.parse(userText(text).findAll(/"(?:\\.|[^"\\])*"|'(?:\\.|[^'\\])*'|\w+|\S/))
        parser.defined ? parser.model(path) : null
    }

    /**
     * Drops linemarkers, other directives and the lines of system headers (linemarker flag 3).
     */
    static String userText(String text) {
        boolean system = false
        StringBuilder out = new StringBuilder()
        text.eachLine { line ->
            def marker = line =~ /^#\s*\d+\s+"[^"]*"(.*)/
            if (marker) {
                system = marker[0][1].tokenize().contains('3')
            } else if (!system && !line.trim().startsWith('#')) {
                out << line << '\n'
            }
        }
        out.toString()
    }

    private void parse(List<String> tokens) {
        List<String> decl = []
        int depth = 0
        boolean body = false
        tokens.each { t ->
            if (t == ';' && depth == 0) {
                declaration(decl)
                decl = []
                return
            }
            decl << t
            if (t == '{' && depth++ == 0) {
                body = decl.size() > 1 && decl[-2] == ')'
            } else if (t == '}' && --depth == 0 && body) {
                // a function body ends without a semicolon
                decl = []
            }
        }
    }

    private void declaration(List<String> decl) {
        boolean typedef = decl && decl[0] == 'typedef'
        List<String> d = typedef ? decl.drop(1) : decl
        int open = d.indexOf('{')
        if (open < 0) {
            if (typedef) {
                def (base, declared) = declarators(d)
                declared.each { name, pointers -> typedefs[name] = [base[0], base[1] + pointers] }
            }
            return
        }
        int close = d.lastIndexOf('}')
        List declared = names(d.drop(close + 1))
        if (d[0] == 'enum' && typedef) {
            declared.each { name, pointers -> typedefs[name] = ['int', pointers] }
        }
        if (d[0] != 'struct' || open > 2) {
            return
        }
        String alias = typedef ? declared.find { it[1] == 0 }?.getAt(0) : null
        String key = open == 2 ? "struct ${d[1]}" : alias
        if (!key) {
            return
        }
        Struct struct = new Struct(cName: alias ?: d[1], cType: alias ?: key, javaName: javaName(alias ?: d[1], true))
        structs[key] = struct
        if (typedef) {
            declared.each { name, pointers -> typedefs[name] = [key, pointers] }
        }
        declarations[struct] = split(d[open + 1..<close], ';').findAll { !it.contains('{') }.collect { declarators(it) }
        defined << struct
    }

    /**
     * Splits 'base declarator, declarator' into [[base type, pointers], [[name, pointers], ...]].
     */
    private List declarators(List<String> tokens) {
        int n = tokens.findIndexOf { it in ['*', '(', '['] }
        if (n < 0) {
            n = tokens.size()
        }
        if (n == tokens.size() || tokens[n] == '[') {
            n--
        }
        [baseType(tokens.take(n)), names(tokens.drop(n))]
    }

    /** The [name, pointers] of each declarator that is no array or function. */
    private static List names(List<String> tokens) {
        split(tokens, ',').findAll { p -> p && !p.any { it in ['(', '['] } && p[-1] ==~ /[A-Za-z_]\w*/ }.collect { p -> [p[-1], p.count('*')] }
    }

    private List baseType(List<String> tokens) {
        List<String> words = tokens - QUALIFIERS
        if (words && words[0] in ['struct', 'union', 'enum']) {
            return [words[0] == 'struct' ? "struct ${words[1]}".toString() : words[0] == 'enum' ? 'int' : null, 0]
        }
        if (words.every { it in PRIMITIVES }) {
            return [['char', 'short', 'double', 'float', 'long'].find { words.contains(it) } ?: 'int', 0]
        }
        typedefs[words[0]] ?: [null, 0]
    }

    private static List<List<String>> split(List<String> tokens, String separator) {
        List<List<String>> parts = [[]]
        int depth = 0
        tokens.each { t ->
            depth += t in ['(', '[', '{'] ? 1 : t in [')', ']', '}'] ? -1 : 0
            if (t == separator && depth == 0) {
                parts << []
            } else {
                parts[-1] << t
            }
        }
        parts
    }

    private Model model(String path) {
        defined.each { struct ->
            declarations[struct].each { base, names ->
                names.each { name, pointers ->
                    int p = base[1] + pointers
                    Struct target = structs[base[0]]
                    String type = p == 0 ? JAVA_TYPES[base[0]] : p == 1 && base[0] == 'char' ? 'String' : p == 1 ? target?.javaName : null
                    if (type) {
                        struct.fields << new Field(cName: name, javaName: javaName(name, false), javaType: type, struct: p == 1 ? target : null)
                    }
                }
            }
        }
        new Model(path: path, structs: defined)
    }

    /** a_node gives ANode as a type name and aNode as a field name. */
    static String javaName(String cName, boolean type) {
        List<String> words = cName.tokenize('_')
        (type ? words[0].capitalize() : words[0]) + words.drop(1)*.capitalize().join()
    }
}
