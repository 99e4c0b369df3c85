/*
 * Lists the three app routing modes: ALL, ONLY and BYPASS.
 */
package com.teldarel.app.data

enum class AppRoutingMode { ALL, ONLY, BYPASS }
