package com.jalderia.signalscout.detect

import android.bluetooth.le.ScanResult
import android.os.Build
import com.jalderia.signalscout.data.Confidence
import com.jalderia.signalscout.data.Sighting
import com.jalderia.signalscout.data.Source
import java.util.UUID

/**
 * Turns raw radio observations into scored Sightings. Every indicator carries a weight, and
 * the weights sum to a confidence that decides how loudly we report.
 */
object DetectionEngine {

    // Score thresholds.
    const val THRESHOLD_CONFIRMED = 60
    const val THRESHOLD_LIKELY = 40
    const val THRESHOLD_POSSIBLE = 20

    /**
     * Thresholds are checked highest first, so a score of 60 or more is CONFIRMED even though it
     * also clears the lower bars; a score of 45 lands on LIKELY.
     */
    fun confidenceOf(score: Int): Confidence = when {
        score >= THRESHOLD_CONFIRMED -> Confidence.CONFIRMED
        score >= THRESHOLD_LIKELY -> Confidence.LIKELY
        score >= THRESHOLD_POSSIBLE -> Confidence.POSSIBLE
        else -> Confidence.NONE
    }

    /** Scores one BLE advertisement. */
    fun fromBle(result: ScanResult, now: Long): Sighting {
        val record = result.scanRecord
        val address = result.device.address ?: ""
        val name = record?.deviceName ?: runCatching { result.device.name }.getOrNull()

        val reasons = mutableListOf<String>()
        var score = 0
        var company: String? = null

        // 1. Manufacturer-specific data. XUNTONG alone is worth 60, enough to confirm.
        val mfr = record?.manufacturerSpecificData
        if (mfr != null) {
            for (i in 0 until mfr.size()) {
                val id = mfr.keyAt(i)
                // A null payload becomes an empty array, which never yields a serial and still
                // scores the id.
                val data = mfr.valueAt(i) ?: ByteArray(0)
                // The first manufacturer id that Signatures can name wins; later entries and
                // service UUIDs only fill company while it is still null.
                company = company ?: Signatures.companyName(id)

                // 0x09C8: XUNTONG
                if (id == 0x09C8) {
                    // Each 0x09C8 entry adds 60 on its own, which reaches THRESHOLD_CONFIRMED
                    // without any other cue.
                    score += THRESHOLD_CONFIRMED
                    val serial = data.decodeAsciiSerial()
                    reasons += if (serial != null) {
                        "XUNTONG manufacturer data, serial $serial"
                    } else {
                        "XUNTONG (0x09C8) manufacturer data -- Flock battery pack"
                    }
                }

                // 0x004C: Apple. Its payloads are only recorded as reasons, not scored.
                if (id == 0x004C) {
                    Signatures.applePayloadKind(data)?.let { reasons += "Apple: $it" }
                }
            }
        }

        // 2. Device name pattern.
        val (nameWeight, nameReason) = Signatures.nameWeight(name)
        if (nameWeight > 0) {
            score += nameWeight
            nameReason?.let { reasons += it }
        }

        // 3. MAC OUI.
        val ouiWeight = Signatures.ouiWeight(address)
        if (ouiWeight > 0) {
            score += ouiWeight
            // Always record which prefix matched; weaker matches are marked as a generic vendor.
            val oui = Signatures.ouiOf(address)
            // A weight of 30 or more is treated as a strong prefix match; anything from 1 to 29 is
            // labelled generic and weak.
            reasons += if (ouiWeight >= 30) {
                "MAC prefix $oui on Flock list"
            } else {
                "MAC prefix $oui on Flock list (generic vendor, weak)"
            }
        }

        // 4. Service UUIDs — record the identity; the first one fills in a missing manufacturer.
        record?.serviceUuids?.forEach { uuid ->
            uuid.uuid.shortUuid()?.let { Signatures.serviceName(it) }?.let {
                reasons += "Service: $it"
                company = company ?: it
            }
        }

        // With no MAC address the id falls back to name plus RSSI, so the same unnamed device at
        // -70 gets id "-70" and a new id whenever its signal strength changes.
        return Sighting(
            id = address.ifEmpty { (name ?: "") + result.rssi },
            source = Source.BLE,
            name = name,
            vendor = company,
            rssi = result.rssi,
            score = score,
            confidence = confidenceOf(score),
            reasons = reasons,
            firstSeen = now,
            lastSeen = now
        )
    }

    /** Scores one WiFi scan result. */
    fun fromWifi(result: android.net.wifi.ScanResult, now: Long): Sighting {
        // From API 33 the SSID comes from wifiSsid; older releases use the deprecated SSID field,
        // which may be wrapped in quotes.
        val ssid = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) result.wifiSsid?.toString() else @Suppress("DEPRECATION") result.SSID
        val bssid = result.BSSID ?: ""

        val reasons = mutableListOf<String>()
        var score = 0

        val (ssidWeight, ssidReason) = Signatures.ssidWeight(ssid)
        if (ssidWeight > 0) {
            score += ssidWeight
            ssidReason?.let { reasons += it }
        }

        // The BSSID prefix stacks with the SSID cues.
        val ouiWeight = Signatures.ouiWeight(bssid)
        if (ouiWeight > 0) {
            score += ouiWeight
            reasons += "BSSID prefix ${Signatures.ouiOf(bssid)} on Flock list"
        }

        // An empty BSSID gives an empty id, with no fallback as in the BLE path.
        return Sighting(
            id = bssid,
            source = Source.WIFI,
            name = ssid?.trim('"'),
            vendor = null,
            rssi = result.level,
            score = score,
            confidence = confidenceOf(score),
            reasons = reasons,
            firstSeen = now,
            lastSeen = now
        )
    }

    /** Returns the 16-bit short form of a UUID on the Bluetooth base, or null otherwise. */
    private fun UUID.shortUuid(): Int? {
        val full = toString()
        if (!full.endsWith("-0000-1000-8000-00805f9b34fb")) return null
        // For a base UUID such as 0000fd6f-0000-1000-8000-00805f9b34fb, characters 4 to 7 give
        // "fd6f", parsed as hex 0xFD6F.
        return full.substring(4, 8).toIntOrNull(16)
    }

    /**
     * Keeps the printable ASCII bytes of the payload as a possible serial number; nothing is
     * gated on it.
     */
    private fun ByteArray.decodeAsciiSerial(): String? {
        // Bytes outside 0x20..0x7e are dropped rather than ending the string, so printable runs on
        // either side of binary bytes are joined together.
        val ascii = this.filter { it in 0x20..0x7e }.map { it.toInt().toChar() }.joinToString("")
        // Only surface it when there's something that could actually be an identifier.
        return if (ascii.length >= 8) ascii else null
    }
}
