package com.brimelix.oneplayer

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat

/**
 * Settings: a switch for each on/off setting the app stores; MainActivity and the player read
 * them with the same file, name and type code.
 */
class SettingActivity : AppCompatActivity() {

    private val extensions = Extensions()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        bind(R.id.setting_grid, "main_activity", "isList")
        bind(R.id.setting_notch, "mediaControls", "showNotch")
    }

    private fun bind(id: Int, fileName: String, valueName: String) {
        val switch = findViewById<SwitchCompat>(id)
        switch.isChecked = extensions.readSharedPreference(this, fileName, valueName, 2) as Boolean
        switch.setOnCheckedChangeListener { _, checked ->
            extensions.sharedPreference(this, checked, fileName, valueName, 2)
        }
    }
}
