package ru.solranor.apktoom.util;

/**
 * The resolver that ApkRebuildTask hands to the resources.arsc reader (a.a.c.b.a_2) when it only
 * reads a table's package name. Reading one table needs no resolving, so it has no members.
 */
public class ResourceResolver {
}
