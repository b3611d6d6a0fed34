/*
 * Stand-in for the C front end: a tree of named nodes, parsed from texts such as a(b,c(d)).
 */
#ifndef TREE_H
#define TREE_H

struct a_node {
    char *name;
    int line;
    struct a_node *first_child;
    struct a_node *next_sibling;
};

/* Returns the root, or NULL with *error_code set to a code of err_codes.h. */
struct a_node *parse_tree(const char *text, int *error_code);

void free_tree(struct a_node *node);

#endif
