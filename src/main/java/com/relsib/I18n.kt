/*
 * Holds each interface text in English and Russian and picks one by the computer's language on
 * every call. A key given only one text uses it for both languages, as APP_TITLE does.
 */
package com.relsib

import java.util.Locale

enum class TrKey(val en: String, val ru: String = en) {
    APP_TITLE(SingleAppInstance.APP_FOLDER),
    APP_ALREADY_RUNNING("The application is already running.", "Приложение уже запущено."),
    CHOOSE_UI_MODE("Choose the interface mode", "Выберите режим интерфейса"),
    UI_MODE_LIGHT("Light", "Светлый"),
    UI_MODE_DARK("Dark", "Тёмный"),
    ONLINE_START("Start online monitoring", "Начать онлайн-мониторинг"),
    ONLINE_STOP("Stop online monitoring", "Остановить онлайн-мониторинг"),
    NO_DEVICE("No device connected", "Устройство не подключено"),
    /**
     * The caller fills %s with the version through String.format.
     */
    UPDATE_READY("Version %s is ready. Install it now?", "Версия %s готова. Установить сейчас?"),
}

object I18n {
    // The language of this computer, not a setting of the app.
    fun deviceString(key: TrKey): String =
        if (Locale.getDefault().language == "ru") key.ru else key.en
}
