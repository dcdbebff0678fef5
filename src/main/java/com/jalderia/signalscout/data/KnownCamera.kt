package com.jalderia.signalscout.data

/** A surveillance camera from the community map (fixed location, NOT detected RF). */
data class KnownCamera(
    val id: String,
    val lat: Double,
    val lon: Double,
    val operator: String?,     // e.g. "Flock Safety" / "Motorola"
    val type: String?,
    val direction: String?     // compass bearing if known, e.g. "135" or "N"
)
