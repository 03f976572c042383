/*
 * Declares an empty final class with no members.
 */
package com.quadato.datamigration.ui;

public final class UiConstants2 {
}
