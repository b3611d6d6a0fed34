/* The native side of com.example.tree.Main: parses a text with the C front end. */
#include "tree_factories.h"
#include "err_data.h"

JNIEXPORT jobject JNICALL Java_com_example_tree_Main_parse(JNIEnv *env, jclass cls, jstring text)
{
    int error = 0;
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    struct a_node *root;
    jobject tree;

    if (chars == NULL) return NULL;
    root = parse_tree(chars, &error);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    if (root == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), err_msg[error]);
        return NULL;
    }
    tree = create_a_node(env, root);
    free_tree(root);
    return tree;
}
