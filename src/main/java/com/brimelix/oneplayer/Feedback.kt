/*
 * Takes a suggestion typed by the user and stores it under the Realtime Database node "Feedback".
 * It then shows a confirmation dialog, and closing that dialog closes this screen.
 */
package com.brimelix.oneplayer

import android.app.AlertDialog
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

class Feedback : AppCompatActivity() {
    /**
     * Set in onCreate before the submit listener is attached, so every click writes under the same
     * "Feedback" node.
     */
    private lateinit var myRef: DatabaseReference
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        window.statusBarColor = ContextCompat.getColor(this, R.color.feedback)
        val database = FirebaseDatabase.getInstance()
        myRef = database.reference.child("Feedback")
        val btn = findViewById<MaterialButton>(R.id.submit)
        btn.setOnClickListener {
            val editText=findViewById<TextInputEditText>(R.id.suggestion)
            // Only a completely empty field is rejected; text made only of spaces passes and is
            // stored.
            if (editText.text.toString() == "") {
                Toast.makeText(this, "Empty!", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The dialog appears before the value is written, and nothing here waits for the write
            // or checks its result.
            val builder = AlertDialog.Builder(this)
            builder.setView(R.layout.feedback_submit)
            val dialog = builder.create()
            dialog.setTitle("Submitted!")
            dialog.setMessage("Your feedback will be highly appreciated.")
            dialog.show()
            // Closing the dialog in any way finishes this activity.
            dialog.setOnDismissListener {
                this.finish()
            }
            // Each submission is stored under the current timestamp as its key
            myRef.child(System.currentTimeMillis().toString()).setValue(findViewById<TextInputEditText>(R.id.suggestion).text.toString())
        }
    }
}
