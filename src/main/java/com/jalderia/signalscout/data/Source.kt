/*
 * Which channel produced a sighting: BLE, Wi-Fi or map.
 */
package com.jalderia.signalscout.data

enum class Source { BLE, WIFI, MAP }
