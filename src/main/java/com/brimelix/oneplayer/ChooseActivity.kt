/*
 * Offers four ways to start a shared session: an online group, a local host, a local join, or a
 * pasted link. Each choice starts its own activity and then finishes this one, so Back does not
 * return here. The online option restores the last saved port and URI from the "last_upload"
 * preferences. A stored value of "no" is treated as absent there.
 */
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
    /**
     * Ads are shown in this activity's ad container when it is created.
     */
    private val extensions = Extensions()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose)
        extensions.showAds(this, findViewById(R.id.ads_choose))

        val onlineCard = findViewById<CardView>(R.id.choose_card_online)
        onlineCard.setOnClickListener {
            val lastUri = extensions.readSharedPreference(
                this, "last_upload", "lastUri", 0
            ) as String?
            var port = extensions.readSharedPreference(
                this, "last_upload", "port", 0
            ) as String
            // If no port is stored, a new random 9-character one is made for this session.
            if (port == "no") {
                port = extensions.getRandomString(9)
            }
            val groupIntent= Intent(this, GroupActivity::class.java)
            groupIntent.putExtra("port", port)
            groupIntent.putExtra("fromChoose", true)
            // Only a stored URI other than "no" marks the group as resuming an earlier upload,
            // with "isOld" and "Uri" set.
            if (lastUri != "no") {
                groupIntent.putExtra("isOld", true)
                groupIntent.putExtra("Uri", Uri.parse(lastUri))
            }
            startActivity(groupIntent)
            finish()
        }

        val localCard = findViewById<CardView>(R.id.choose_card_local)
        localCard.setOnClickListener {
            val hostIntent = Intent(this, NsdHoster::class.java)
            hostIntent.putExtra("fromChoose",true)
            startActivity(hostIntent)
            finish()
        }

        val joinCard = findViewById<CardView>(R.id.choose_card_local_join)
        joinCard.setOnClickListener {
            val joinIntent = Intent(this, NSDClienter::class.java)
            startActivity(joinIntent)
            finish()
        }

        findViewById<Button>(R.id.button).setOnClickListener {
            val link = findViewById<TextInputEditText>(R.id.link).text.toString()

            // A link is accepted only if it contains the app's web path. Otherwise the field shows
            // an error and the screen stays open.
            if (link.contains("www.oneplayer.com/")){
                val clientIntent = Intent(this, ClientActivity::class.java)
                clientIntent.data= Uri.parse(link)
                startActivity(clientIntent)
                finish()
            }
            else{
                Toast.makeText(this, "Enter valid LINK!", Toast.LENGTH_SHORT).show()
                findViewById<TextInputLayout>(R.id.textInputLayout2).error = "Enter valid LINK!"
            }
        }
    }
}
