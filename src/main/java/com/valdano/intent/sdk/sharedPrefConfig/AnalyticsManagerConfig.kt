/*
 * Stores analytics events joined into one string under KEY_EVENTS, appending each new event after
 * EVENT_SEPARATOR; deleteAllEvents clears all stored data.
 */
package com.valdano.intent.sdk.sharedPrefConfig

internal class AnalyticsManagerConfig: BaseConfig() {
    override fun getPreferenceName(): String = ANALYTICS_MANAGER_PREF_FILE
    override fun isCachingAllowed(): Boolean = true

    companion object {
        private const val ANALYTICS_MANAGER_PREF_FILE = "1bca992e-c98b-4ab7-a789-737ec20fd436-2"
        private const val KEY_EVENTS = "1bca992e"
        const val EVENT_SEPARATOR = "@%#"
    }

    fun getAllEvents(): String? = getString(KEY_EVENTS, null)

    fun deleteAllEvents() = clearAllData()

    fun saveEvent(newEvent: String) {
        val events: String? = getAllEvents()
        var eventsToSave = newEvent
        // A null read means nothing is stored yet, so the first event is saved with no leading
        // separator: saving "a" then "b" stores "a@%#b".
        if (events != null){
            eventsToSave = "$events$EVENT_SEPARATOR$newEvent"
        }
        saveString(KEY_EVENTS, eventsToSave)
    }
}
