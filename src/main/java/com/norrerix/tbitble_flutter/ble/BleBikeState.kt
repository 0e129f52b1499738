/*
 * Builds the map Flutter receives for one bike state: a lock flag, plus a location map when
 * coordinates exist and a controller map when controller data exists.
 */
package com.norrerix.tbitble_flutter.ble

import com.norrerix.tbitblesdk.Bike.model.BikeState

class BleBikeState : HashMap<String, Any> {
    constructor(isLocked: Boolean) {
        set("isLocked", isLocked)
    }

    constructor(bikeState: BikeState) {
        // The lock flag is bit 0 of the first system-state value; a null or empty array throws
        // here, and the flag falls back to false.
        try {
            set("isLocked", (bikeState.systemState[0] and 1) == 1)
        } catch (_: Throwable) {
            set("isLocked", false)
        }

        bikeState.location?.let { location ->
            if (location.size >= 2) {
                val locationMap = HashMap<String, Any>()
                // Index 0 is taken as longitude and index 1 as latitude; arrays shorter than two
                // leave the location key out.
                locationMap["lng"] = location[0]
                locationMap["lat"] = location[1]
                set("location", locationMap)
            }
        }

        bikeState.controllerState?.let { controllerState ->
            val controllerMap = HashMap<String, Any>()
            controllerMap["voltage"] = controllerState.voltage
            controllerMap["battery"] = controllerState.battery
            controllerMap["speed"] = controllerState.speed
            controllerMap["mileageTotal"] = controllerState.totalMillage
            controllerMap["mileageSingle"] = controllerState.singleMillage
            set("controller", controllerMap)
        }
    }

    val isLocked: Boolean
        get() = get("isLocked") as Boolean
}
