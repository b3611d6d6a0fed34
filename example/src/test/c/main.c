/* Test program of the C side: parses argv[1] and prints the tree as com.example.tree.Main does. */
#include <stdio.h>
#include "tree.h"
#include "err_data.h"

static void print(struct a_node *node, int depth)
{
    for (; node != NULL; node = node->next_sibling) {
        printf("%*s%s\n", depth * 2, "", node->name);
        print(node->first_child, depth + 1);
    }
}

int main(int argc, char **argv)
{
    int error = 0;
    struct a_node *root = parse_tree(argc > 1 ? argv[1] : "", &error);

    if (root == NULL) {
        fprintf(stderr, "%s\n", err_msg[error]);
        return 1;
    }
    print(root, 0);
    free_tree(root);
    return 0;
}
