/*
 * Sets a click listener throttled by DullClickListener's default 400 ms interval.
 */
package com.quadato.datamigration.ui

import android.view.View

fun View.setDullClickListener(viewClick : (View) -> Unit){
        setOnClickListener(DullClickListener(innerClick = { viewClick(this) }))
}
