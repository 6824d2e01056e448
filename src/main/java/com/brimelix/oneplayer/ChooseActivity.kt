package com.brimelix.oneplayer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class ChooseActivity : AppCompatActivity() {
    private val extensions = Extensions()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose)
        extensions.showAds(this, findViewById(R.id.ads_choose))

        val crdO = findViewById<CardView>(R.id.choose_card_online)
        crdO.setOnClickListener {
            // "no" is the value these settings hold when nothing was saved; a missing port gets a
            // new 9-character random one.
            val lastUri = extensions.readSharedPreference(
                this, "last_upload", "lastUri", 0
            ) as String?
            var port = extensions.readSharedPreference(
                this, "last_upload", "port", 0
            ) as String
            if (port == "no") {
                port = extensions.getRandomString(9)
            }
            val i= Intent(this, GroupActivity::class.java)
            i.putExtra("port", port)
            i.putExtra("fromChoose", true)
            // With a saved Uri, GroupActivity is told to resume that earlier upload instead of
            // starting fresh.
            if (lastUri != "no") {
                i.putExtra("isOld", true)
                i.putExtra("Uri", Uri.parse(lastUri))
            }
            startActivity(i)
            // Each choice finishes this screen, so back does not return to the chooser.
            finish()
        }

        val crdL = findViewById<CardView>(R.id.choose_card_local)
        crdL.setOnClickListener {
            val i = Intent(this, NsdHoster::class.java)
            i.putExtra("fromChoose",true)
            startActivity(i)
            finish()
        }

        val crdLJ = findViewById<CardView>(R.id.choose_card_local_join)
        crdLJ.setOnClickListener {
            val i = Intent(this, NSDClienter::class.java)
            startActivity(i)
            finish()
        }

        findViewById<Button>(R.id.button).setOnClickListener {
            val link = findViewById<TextInputEditText>(R.id.link).text.toString()

            // Only a substring check; any text containing this host part is accepted and passed as
            // the intent data.
            if (link.contains("www.oneplayer.com/")){
                val i = Intent(this, ClientActivity::class.java)
                i.data= Uri.parse(link)
                startActivity(i)
                finish()
            }
            else{
                Toast.makeText(this, "Enter valid LINK!", Toast.LENGTH_SHORT).show()
                findViewById<TextInputLayout>(R.id.textInputLayout2).error = "Enter valid LINK!"
            }
        }
    }
}
