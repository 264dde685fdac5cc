/*
 * Background colours for the light and dark themes, both fully opaque.
 */
package com.relsib.theme

import androidx.compose.ui.graphics.Color

val backgroundLight = Color(0xFFF2F2F2)
val backgroundDark = Color(0xFF1E1E1E)
