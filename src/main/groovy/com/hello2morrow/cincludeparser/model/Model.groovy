package com.hello2morrow.cincludeparser.model

/**
 * The structs that a parsed C file defines, in source order.
 */
class Model {
    String path
    List<Struct> structs = []
}
