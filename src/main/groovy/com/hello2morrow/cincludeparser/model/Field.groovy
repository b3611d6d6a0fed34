package com.hello2morrow.cincludeparser.model

/**
 * A struct field with a Java type; struct is the pointed-to struct when javaType is a struct class.
 */
class Field {
    String cName
    String javaName
    String javaType
    Struct struct
}
