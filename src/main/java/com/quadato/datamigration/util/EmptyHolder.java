/*
 * Declares a final class with no fields, methods or constructors of its own.
 */
package com.quadato.datamigration.util;

public final class EmptyHolder {
}
