package com.hello2morrow.cincludeparser.model

/**
 * A C struct: cName names its factory, cType is written in C (struct tag or the typedef name),
 * javaName is the CamelCase class name.
 */
class Struct {
    String cName
    String cType
    String javaName
    List<Field> fields = []
}
