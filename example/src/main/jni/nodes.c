/* The structs of the C front end's tree that the jni task turns into Java classes. */
#include "tree.h"
