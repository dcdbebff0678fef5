/*
 * Turns a detection into a vibration and, once the speech engine is ready, a spoken message.
 * start() creates the engine and onInit() sets the ready flag, so a message sent before that only
 * vibrates. announce() keeps a cooldown for each key, vibrates, then speaks. shutdown() releases
 * the engine, and a later start() builds a new one.
 */
package com.jalderia.signalscout.alert

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * Makes a confirmation noticeable without a screen.
 *
 *  - Modality: SPOKEN via on-device TTS + a haptic pattern.
 *  - Audio is tagged USAGE_ASSISTANCE_NAVIGATION_GUIDANCE / CONTENT_TYPE_SPEECH.
 *  - Re-alert cooldown: an already-announced key is NOT re-announced for
 *    [repeatCooldownMs]. A key never announced before always announces immediately.
 */
class Alerter(private val context: Context) : TextToSpeech.OnInitListener {

    private var tts: TextToSpeech? = null
    private var ready = false
    /**
     * Maps each key to the time it was last announced, in epoch ms; a key not yet in the map
     * counts as 0, so it passes the cooldown.
     */
    private val lastSpoken = mutableMapOf<String, Long>()
    private val repeatCooldownMs = 90_000L

    fun start() {
        if (tts == null) tts = TextToSpeech(context, this)
    }

    override fun onInit(status: Int) {
        // If the engine fails to start, ready stays false and announce() only vibrates.
        if (status == TextToSpeech.SUCCESS) {
            tts?.language = Locale.US
            tts?.setSpeechRate(1.05f)
            ready = true
        }
    }

    fun announce(key: String, text: String) {
        val now = System.currentTimeMillis()
        // Example: a key announced at 10_000 and sent again at 60_000 gives 50_000 < 90_000, so
        // nothing happens, not even a vibration; at 100_000 it goes through.
        if (now - (lastSpoken[key] ?: 0L) < repeatCooldownMs) return   // cooldown
        // The time is stored before the ready check, so a message that is only vibrated still
        // starts the cooldown.
        lastSpoken[key] = now

        vibrate()                                                      // always
        val engine = tts ?: return
        if (!ready) return
        engine.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
        val params = Bundle().apply {
            putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC)
        }
        // QUEUE_FLUSH cuts off any speech already playing; the key is passed as the utterance id.
        engine.speak(text, TextToSpeech.QUEUE_FLUSH, params, key)
    }

    private fun vibrate() {
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
        else @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        vibrator ?: return
        // 3 short pulses
        val p = longArrayOf(0, 180, 90, 180, 90, 180)
        vibrator.vibrate(VibrationEffect.createWaveform(p, -1))
    }

    fun shutdown() {
        // Clearing ready means a new engine from start() must wait for onInit() again.
        tts?.stop(); tts?.shutdown(); tts = null; ready = false
    }
}
