package com.jalderia.signalscout.data

/**
 * How sure we are that a device is a surveillance device.
 * Only [LIKELY] and [CONFIRMED] count as threats (see [Sighting.isThreat]).
 */
enum class Confidence {
    /**
     * Order matters to callers comparing ordinals: NONE is lowest, CONFIRMED highest.
     */
    NONE,       // no indicator at all
    POSSIBLE,   // weak indicator — never a threat on its own
    LIKELY,
    CONFIRMED
}
