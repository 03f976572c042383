/*
 * Declares a final class with no fields, methods or constructors.
 */
package com.quadato.datamigration.backup.utils;

public final class EmptyContainer {
}
