/*
 * Stand-in for the C front end: parses node(child,child(...)) texts into a tree of a_node.
 * Names are runs of letters, digits and underscores; spaces are skipped.
 */
#include <ctype.h>
#include <stdlib.h>
#include <string.h>
#include "tree.h"
#include "err_codes.h"

struct parse_state {
    const char *text;
    int line;
    int error;
};

void free_tree(struct a_node *node)
{
    while (node != NULL) {
        struct a_node *next = node->next_sibling;
        free_tree(node->first_child);
        free(node->name);
        free(node);
        node = next;
    }
}

static void skip_spaces(struct parse_state *s)
{
    while (isspace((unsigned char) *s->text)) s->text++;
}

static struct a_node *parse_node(struct parse_state *s)
{
    struct a_node *node;
    struct a_node **child;
    size_t length = 0;

    skip_spaces(s);
    while (isalnum((unsigned char) s->text[length]) || s->text[length] == '_') length++;
    if (length == 0) {
        s->error = ERR_MISSING_NAME;
        return NULL;
    }
    node = calloc(1, sizeof *node);
    node->name = strndup(s->text, length);
    node->line = ++s->line;
    s->text += length;
    skip_spaces(s);
    if (*s->text != '(') return node;
    child = &node->first_child;
    do {
        s->text++;
        if ((*child = parse_node(s)) == NULL) {
            free_tree(node);
            return NULL;
        }
        child = &(*child)->next_sibling;
        skip_spaces(s);
    } while (*s->text == ',');
    if (*s->text != ')') {
        s->error = *s->text == '\0' ? ERR_UNBALANCED : ERR_UNEXPECTED_TEXT;
        free_tree(node);
        return NULL;
    }
    s->text++;
    return node;
}

struct a_node *parse_tree(const char *text, int *error_code)
{
    struct parse_state s = { text, 0, 0 };
    struct a_node *root;

    skip_spaces(&s);
    if (*s.text == '\0') {
        *error_code = ERR_EMPTY_TEXT;
        return NULL;
    }
    root = parse_node(&s);
    skip_spaces(&s);
    if (root != NULL && *s.text != '\0') {
        s.error = *s.text == ')' ? ERR_UNBALANCED : ERR_UNEXPECTED_TEXT;
        free_tree(root);
        root = NULL;
    }
    *error_code = s.error;
    return root;
}
