/*
 * Pairs an application's package name with its display label.
 */
package com.teldarel.app.ui

internal data class InstalledApp(
    val packageName: String,
    val label: String,
)
