/*
 * Runs Parser.process on preprocessor output and checks which structs and fields it keeps, and
 * their Java types. The text mixes a system-header struct, typedefs, an enum, an inline function
 * and a struct with many kinds of fields.
 */
package com.hello2morrow.cincludeparser

import org.junit.Test

class ParserTest {
    /**
     * Linemarker flag 3 hides _IO_FILE, and the following nodes.c marker makes the lines visible
     * again.
     */
    static final String TEXT = '''\
# 1 "nodes.c"
# 1 "/usr/include/stdio.h" 1 3 4
struct _IO_FILE { int _flags; };
# 2 "nodes.c" 2
typedef unsigned long size_t;
typedef struct a_pos { int line; } a_pos, *a_pos_ptr;
typedef enum { RED, GREEN } a_color;
static inline int twice(int x) { return 2 * x; }
struct a_node {
    const char *name;
    unsigned char flag;
    short depth;
    a_color color;
    long count;
    double weight;
    float ratio;
    a_pos_ptr pos;
    struct a_node *first_child, *next_sibling;
    char tag[8];
    size_t size;
    void *data;
    struct _IO_FILE *file;
    int (*visit)(struct a_node *);
};
'''

    @Test
    void collectsStructsFieldsAndTypesThroughTypedefs() {
        def model = Parser.process(TEXT, 'nodes.c')
        assert model.path == 'nodes.c'
        assert model.structs.collect { [it.cName, it.cType, it.javaName] } ==
                [['a_pos', 'a_pos', 'APos'], ['a_node', 'struct a_node', 'ANode']]
        def node = model.structs[1]
        // size_t resolves to long through unsigned long, and a_pos_ptr to APos through its
        // typedef. tag (array), data (void pointer), file (unknown struct) and visit (function
        // pointer) are dropped.
        assert node.fields.collect { "$it.javaType $it.javaName".toString() } ==
                ['String name', 'byte flag', 'short depth', 'int color', 'long count', 'double weight', 'float ratio',
                 'APos pos', 'ANode firstChild', 'ANode nextSibling', 'long size']
        assert node.fields.find { it.cName == 'next_sibling' }.struct.is(node)
        assert node.fields.find { it.cName == 'name' }.struct == null
    }

    @Test
    void returnsNullWithoutStructsOfItsOwn() {
        // The first four lines hold only markers and the system struct.
        assert Parser.process(TEXT.readLines().take(4).join('\n'), 'io.c') == null
        // The function body is skipped, so nothing is defined.
        assert Parser.process('int main(void) { return 0; }\n', 'main.c') == null
    }
}
