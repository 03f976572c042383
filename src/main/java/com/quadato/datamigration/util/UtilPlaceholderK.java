/*
 * Declares an empty final class with no members in this package.
 */
package com.quadato.datamigration.util;

public final class UtilPlaceholderK {
}
