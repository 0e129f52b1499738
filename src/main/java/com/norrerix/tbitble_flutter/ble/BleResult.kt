/*
 * Holds a result code and optional data in a map for returning to Flutter; the companion helpers
 * use code 0 for success and -1 for failure.
 */
package com.norrerix.tbitble_flutter.ble

class BleResult<T> : HashMap<String, Any?> {
    constructor(resultCode: Int) {
        put("resultCode", resultCode)
    }

    constructor(resultCode: Int, data: T) {
        put("resultCode", resultCode)
        put("data", data)
    }

    @Suppress("UNCHECKED_CAST")
    val data: T
        get() = get("data") as T

    val resultCode: Int?
        get() = get("resultCode") as Int?

    companion object {
        fun failed(): BleResult<Void> {
            return BleResult(-1)
        }

        /**
         * 无结果返回时的兜底
         * @param resultCode 错误码
         */
        fun noData(resultCode: Int): BleResult<Void> {
            // Sets only the code; unlike success(data), no data key is added.
            return BleResult(resultCode)
        }

        fun success(): BleResult<Void> {
            return BleResult(0)
        }

        fun <T> success(data: T): BleResult<T> {
            return BleResult(0, data)
        }
    }
}
