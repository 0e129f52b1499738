/*
 * Wraps an event id and an optional value in a map so it can be passed as a method-channel
 * argument.
 */
package com.norrerix.tbitble_flutter.ble

class BleEvent<T> : HashMap<String, Any?> {
    constructor(eventId: Int) {
        put("eventId", eventId)
    }

    constructor(eventId: Int, value: T) {
        put("eventId", eventId)
        put("value", value)
    }

    @Suppress("UNCHECKED_CAST")
    val value: T
        get() = get("value") as T

    val eventId: Int
        get() = get("eventId") as Int
}
