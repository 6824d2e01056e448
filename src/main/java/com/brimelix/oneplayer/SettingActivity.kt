package com.brimelix.oneplayer

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat

/**
 * Settings: a switch for each on/off setting the app stores; MainActivity and the player read
 * them with the same file, name and type code. The Feedback entry opens the feedback screen.
 */
class SettingActivity : AppCompatActivity() {

    private val extensions = Extensions()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        // The list/grid button on the video list writes this same file and key.
        bind(R.id.setting_grid, "main_activity", "isList")
        bind(R.id.setting_notch, "mediaControls", "showNotch")
        findViewById<View>(R.id.setting_feedback).setOnClickListener {
            startActivity(Intent(this, Feedback::class.java))
        }
    }

    private fun bind(id: Int, fileName: String, valueName: String) {
        val switch = findViewById<SwitchCompat>(id)
        // The cast needs type code 2 to read back a Boolean; any other result throws here.
        switch.isChecked = extensions.readSharedPreference(this, fileName, valueName, 2) as Boolean
        // Each change is saved at once with the same file, name and type code it was read with.
        switch.setOnCheckedChangeListener { _, checked ->
            extensions.sharedPreference(this, checked, fileName, valueName, 2)
        }
    }
}
