/*
 * Enumerates two shape kinds: CIRCLE and SQUARE.
 */
package com.quadato.datamigration.ui;

public enum DoubleWaveView$ShapeType {
    CIRCLE,
    SQUARE
}
