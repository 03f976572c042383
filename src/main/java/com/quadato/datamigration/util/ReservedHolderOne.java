/*
 * An empty final class with no fields, methods or behavior.
 */
package com.quadato.datamigration.util;

public final class ReservedHolderOne {
}
