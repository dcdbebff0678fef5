package com.jalderia.signalscout.detect

/**
 * The cues [DetectionEngine] scores with. Weights fit its thresholds: a Flock name or SSID alone
 * reaches LIKELY, two strong cues together reach CONFIRMED, and a generic-vendor MAC prefix alone
 * stays POSSIBLE, never a threat.
 */
object Signatures {

    private const val NAME_WEIGHT = 40

    // Names Flock gear is seen with: its battery packs ("FS Ext Battery", "Penguin") and cameras.
    private val FLOCK_NAMES = listOf("fs ext battery", "penguin", "flock", "pigvision")

    // MAC prefix -> weight. 30 or more: registered to Flock Safety. Below 30: a generic vendor
    // whose chips are seen in Flock gear.
    private val OUIS = mapOf(
        "B4:1E:52" to 30,   // Flock Safety
        "58:8E:81" to 20,   // Silicon Labs
    )

    // Bluetooth SIG company ids.
    private val COMPANIES = mapOf(0x09C8 to "XUNTONG", 0x004C to "Apple")

    // Apple Continuity type, the first byte of the payload.
    private val APPLE_KINDS = mapOf(
        0x02 to "iBeacon",
        0x07 to "proximity pairing (AirPods)",
        0x0C to "Handoff",
        0x10 to "Nearby Info",
        0x12 to "Find My",
    )

    // 16-bit service UUIDs that acoustic gunshot sensors advertise.
    private val SERVICES = mapOf(
        0x3100 to "Gunshot sensor GPS",
        0x3200 to "Gunshot sensor power",
        0x3300 to "Gunshot sensor network",
        0x3400 to "Gunshot sensor uploads",
        0x3500 to "Gunshot sensor device info",
    )

    fun companyName(id: Int): String? = COMPANIES[id]

    /**
     * The byte is signed, so it is masked first; without the mask, 0x90 would read as -112. An
     * empty payload gives null.
     */
    fun applePayloadKind(data: ByteArray): String? =
        data.firstOrNull()?.let { APPLE_KINDS[it.toInt() and 0xFF] }

    fun nameWeight(name: String?): Pair<Int, String?> =
        if (isFlockName(name)) NAME_WEIGHT to "Name \"$name\" matches Flock gear" else 0 to null

    fun ssidWeight(ssid: String?): Pair<Int, String?> {
        // From API 33 the SSID text comes wrapped in quotes.
        val plain = ssid?.trim('"')
        return if (isFlockName(plain)) NAME_WEIGHT to "SSID \"$plain\" matches Flock gear" else 0 to null
    }

    /** First three octets, "AA:BB:CC". */
    fun ouiOf(address: String): String = address.take(8).uppercase()

    fun ouiWeight(address: String): Int = OUIS[ouiOf(address)] ?: 0

    fun serviceName(short: Int): String? = SERVICES[short]

    /**
     * This is a case-insensitive substring match, so "Penguin-7" and "FLOCK" count; null never
     * does.
     */
    private fun isFlockName(text: String?): Boolean =
        text != null && FLOCK_NAMES.any { text.contains(it, ignoreCase = true) }
}
