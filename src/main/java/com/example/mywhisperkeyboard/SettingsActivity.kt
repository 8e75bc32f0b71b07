package com.example.mywhisperkeyboard

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.example.mywhisperkeyboard.platform.SecureStore

/**
 * The launcher screen: the API key, and the update card above the version.
 */
class SettingsActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val keyField = findViewById<EditText>(R.id.api_key_edit_text)!!
        findViewById<TextView>(R.id.save_button)!!.setOnClickListener {
            SecureStore.putString(
                getSharedPreferences("WhisperIMESettings", Context.MODE_PRIVATE),
                "api_key",
                keyField.text.toString().trim()
            )
            Toast.makeText(this, "API key saved", Toast.LENGTH_SHORT).show()
        }
        val version = findViewById<TextView>(R.id.version_text)!!
        version.text = "Version ${packageManager.getPackageInfo(packageName, 0).versionName}"
        AppUpdater.attach(this, version)
    }
}
