/*
 * Declares an empty final class with no fields or methods.
 */
package com.quadato.datamigration.ui;

public final class UiUtils {}
