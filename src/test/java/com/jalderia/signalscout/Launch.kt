package com.jalderia.signalscout

import android.Manifest
import android.bluetooth.BluetoothManager
import android.os.Looper
import android.widget.TextView
import com.jalderia.signalscout.scan.ScanService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in its host as a phone opens it, and prints the screen; not one of the tests.
 * Run: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test fun open() {
        val app = RuntimeEnvironment.getApplication()
        // The activity is opened before anything is granted, so the first-run permission request
        // runs as on a phone.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The user allows what the app asked for, with Bluetooth on, and taps Start.
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
        )
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        activity.findViewById<TextView>(R.id.start_stop).performClick()
        // The host's part: create the service the activity asked for.
        Robolectric.buildService(ScanService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // This lets queued flow updates render before the views are printed.
        shadowOf(Looper.getMainLooper()).idle()
        for (id in listOf(R.id.status, R.id.start_stop, R.id.sightings, R.id.log, R.id.cameras)) {
            println(activity.findViewById<TextView>(id).text)
        }
    }
}
