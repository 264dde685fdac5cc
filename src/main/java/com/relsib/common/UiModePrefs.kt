package com.relsib.common

import java.util.prefs.Preferences

/** The interface mode the user chose; no choice stored means the first run. */
object UiModePrefs {
    private const val DARK = "darkMode"
    private val prefs = Preferences.userRoot().node("com/relsib/eclerk")

    fun userChoiceIsDark(): Boolean? = prefs.get(DARK, null)?.toBoolean()

    fun saveUserChoice(isDark: Boolean) = prefs.putBoolean(DARK, isDark)

    fun resetUserChoice() = prefs.remove(DARK)
}
