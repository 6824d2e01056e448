package com.brimelix.oneplayer

import android.content.Intent
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Sheet button that starts a group session for the current video. port is a shared holder, so the
 * port chosen here is also seen by the code that passed it in.
 */
class GroupUploadClickListener(
    private val player: ActivityPlayer,
    private val dialog: BottomSheetDialog,
    private val lastUri: String?,
    private val port: kotlin.jvm.internal.Ref.ObjectRef<String>,
    private val storedPort: String?
) : View.OnClickListener {
    /**
     * Opens GroupActivity with this video and a port, then releases the player and finishes this
     * activity.
     */
    override fun onClick(view: View) {
        // The sheet is dismissed first, on both branches.
        dialog.dismiss()
        // A different video needs a port: a random 9-character string when storedPort is "no",
        // otherwise storedPort, which must then be non-null.
        if (lastUri != player.videoUri.toString()) {
            port.element = if (storedPort == "no") {
                player.extensions.getRandomString(9)
            } else {
                storedPort!!
            }

            val intent = Intent(player, GroupActivity::class.java)
            intent.putExtra("Uri", player.videoUri)
            intent.putExtra("port", port.element)
            player.startActivity(intent)
            // The player is released and the activity finished right after GroupActivity is
            // started, on both branches.
            player.playerClass.release()
            player.finish()
        } else {
            // Same video as last time: reuses storedPort and marks the session with isOld.
            val intent = Intent(player, GroupActivity::class.java)
            intent.putExtra("Uri", player.videoUri)
            // storedPort may be null here, and the extra is then null too.
            intent.putExtra("port", storedPort)
            intent.putExtra("isOld", true)
            player.startActivity(intent)
            player.playerClass.release()
            player.finish()
        }
    }

}
