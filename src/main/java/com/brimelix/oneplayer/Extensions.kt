/*
 * Collects unrelated helpers that an Android video player calls from its screens: media lookups
 * and formatting, saving images to the gallery, permission checks, typed SharedPreferences access,
 * playback speed, and ad display. Most methods are stateless and take the Context, resolver or
 * view they work on as arguments. The companion object holds the only shared mutable state, which
 * every instance and caller in the process sees. The ad methods display ads only when the app's
 * installer is the Play Store package, which isInstalledViaGooglePlay checks first.
 */
package com.brimelix.oneplayer

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.format.Formatter
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.ads.nativetemplates.NativeTemplateStyle
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.tasks.Task
import com.google.firebase.database.DatabaseReference
import com.brimelix.oneplayer.ads.AdUnifiedListening
import com.brimelix.oneplayer.ads.AdsManager
import com.brimelix.oneplayer.exrtas.ModelVideo

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.Locale
import java.util.Random

import kotlin.math.roundToInt

class Extensions {

    /**
     * Reads the secure setting named "bluetooth_name". A null value becomes the literal "Empty",
     * and a SecurityException falls back to the model followed by the manufacturer.
     */
    fun deviceName(c: Context): String {
        return try {
            Settings.Secure.getString(c.contentResolver, "bluetooth_name") ?: "Empty"
        } catch (e: SecurityException) {
            Build.MODEL + " " + Build.MANUFACTURER
        }
    }

    /**
     * Uses getInstallSourceInfo on API 30 and above and the older PackageManager call below it.
     * Either call can return null when no installer is recorded, and a NameNotFoundException
     * returns an empty string.
     */
    private fun getInstallerPackageName(ctx: Context): String? {
        return try {
            val packageName = ctx.packageName
            val pm = ctx.packageManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val installSourceInfo = pm.getInstallSourceInfo(packageName)
                installSourceInfo.installingPackageName
            } else {
                pm.getInstallerPackageName(packageName)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }

    /**
     * ctx must not be null, because the !! throws NullPointerException before any lookup. The
     * result is true only when the recorded installer package equals required exactly.
     */
    fun isInstalledVia(ctx: Context?, required: String): Boolean {
        return required == getInstallerPackageName(ctx!!)
    }

    fun isInstalledViaGooglePlay(ctx: Context?): Boolean {
        return isInstalledVia(ctx, "com.android.vending")
    }

    /**
     * Logs at error level under the tag "extension". A null message is logged as the text "null",
     * because toString on a nullable receiver does not throw.
     */
    fun logs(message: Any?) {
        Log.e("extension", message.toString())
    }

    /**
     * 36 characters, the ten digits and the 26 lowercase letters, used as the alphabet for
     * getRandomString.
     */
    private val ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm"
    fun formater(c: Context, bytes: Long): String {
        return Formatter.formatFileSize(c, bytes)
    }

    /**
     * Reads the byte length from an asset file descriptor and formats it with formater. Any
     * failure, including a null descriptor caught through the !!, leaves the literal string "null"
     * as the result.
     */
    fun getFileSize(c: Context, fileUri: Uri): String {
        var fileSize = "null"
        try {
            val parcelFileDescriptor = c.contentResolver.openAssetFileDescriptor(fileUri, "r")
            val sizeBytes = parcelFileDescriptor!!.length
            parcelFileDescriptor.close()
            fileSize = formater(c, sizeBytes)
        } catch (ignored: Exception) {
        }
        return fileSize
    }

    /**
     * Sets only the background drawable and text color from app resources. No other view state is
     * touched.
     */
    fun removeSelection(view: TextView, c: Context) {
        view.background = ContextCompat.getDrawable(c, R.drawable.sort_button_back)
        view.setTextColor(ContextCompat.getColor(c, R.color.text_default))
    }


    /**
     * Each position is an independent uniform pick from ALLOWED_CHARACTERS. A size of 0 returns an
     * empty string, and a negative size throws from the StringBuilder constructor.
     */
    fun getRandomString(sizeOfRandomString: Int): String {
        val random = Random()
        val sb = StringBuilder(sizeOfRandomString)
        for (i in 0 until sizeOfRandomString) sb.append(ALLOWED_CHARACTERS[random.nextInt(ALLOWED_CHARACTERS.length)])
        return sb.toString()
    }

    /**
     * Reads the DATA column of the first row and returns the path part of that value. No rows
     * gives null, and any exception gives "n/a", so callers must handle both results.
     */
    fun absoultePath(context: Context, uri: Uri): String? {
        try {
            val cursor = context.contentResolver.query(uri, null, null, null, null)
            if (cursor!!.moveToFirst()) {
                val imageUri =
                    Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)))
                "${imageUri.lastPathSegment}"
                cursor.close()
                return imageUri.path
            }
            cursor.close()
            return null
        } catch (e: Exception) {
            return "n/a"
        }
    }

    fun animation(c: Context, id: Int): Animation {
        return AnimationUtils.loadAnimation(c, id)
    }

    fun editable(text: String): Editable {
        return SpannableStringBuilder(text)
    }

    /**
     * Writes value at the child path update under myRef. The returned Task lets the caller observe
     * when the write completes or fails.
     */
    fun databaseUpdate(myRef: DatabaseReference, update: String, value: Any): Task<Void> {
        return myRef.child(update).setValue(value)
    }

    @SuppressLint("Recycle")
    fun getVideoContentUri(context: Context, file: File): Uri? {
        val filePath = file.absolutePath
        val cursor = context.contentResolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Video.Media._ID),
            MediaStore.Video.Media.DATA + "=? ",
            arrayOf(filePath), null
        )
        return if (cursor != null && cursor.moveToFirst()) {
            val id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID))
            cursor.close()
            val baseUri = Uri.parse("content://media/external/video/media")

            Uri.withAppendedPath(baseUri, "" + id)
        } else {
            cursor?.close()
            if (file.exists()) {
                val values = ContentValues()
                values.put(MediaStore.Video.Media.DATA, filePath)
                context.contentResolver.insert(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    values
                )
            } else {
                null
            }
        }
    }



    /**
     * Returns the duration metadata in milliseconds as an Int. A missing value, an unparsable
     * number or any retriever error yields 0.
     */
    fun duration(context: Context, videoFile: Uri): Int {
        try {
            val mediaMetadataRetriever = MediaMetadataRetriever()
            mediaMetadataRetriever.setDataSource(context, videoFile)
            val time =
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!
            mediaMetadataRetriever.release()
            return time.toInt()
        } catch (e: Exception) {
            return 0
        }
    }



    /**
     * If the cursor has no rows, moveToFirst fails and getString throws, so an empty result also
     * ends in "na", just like a null cursor or a missing column.
     */
    fun fileName(resolver: ContentResolver, uri: Uri): String {
        return try {
            val returnCursor = resolver.query(
                uri, null, null, null, null)
            val nameIndex = returnCursor!!.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            returnCursor.moveToFirst()
            val name: String = returnCursor.getString(nameIndex)
            returnCursor.close()
            name
        } catch (ex: Exception) {
            "na"
        }

    }

    /**
     * All work runs on a new background thread, so the method returns before the image is written.
     * The file name is the current epoch milliseconds with a .png suffix.
     */
    fun saveToGallery(context: Context, bitmap: Bitmap, albumName: String) {

        val thread: Thread = object : Thread() {
            override fun run() {
                super.run()
                try {


                    val filename = "${System.currentTimeMillis()}.png"

                    val write: (OutputStream) -> Boolean = {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                    }

                    // On API 29 and above the image goes through MediaStore with a relative path
                    // of DCIM/albumName, so no direct file access is needed. Older versions write
                    // straight into the public DCIM directory.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val contentValues = ContentValues().apply {
                            put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                            put(
                                MediaStore.MediaColumns.RELATIVE_PATH,
                                Environment.DIRECTORY_DCIM + "/" + albumName
                            )
                        }

                        val resolver = context.contentResolver
                        val imageUri: Uri? =
                            resolver.insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                contentValues
                            )
                        if (imageUri != null) {
                            val fos = resolver.openOutputStream(imageUri)
                            fos?.use { write(it) }
                        }
                    } else {
                        val imagesDir =
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + File.separator + albumName
                        val file = File(imagesDir)
                        // mkdir creates only the last directory level. This works because the DCIM
                        // parent normally exists already.
                        if (!file.exists()) file.mkdir()
                        val image = File(imagesDir, filename)
                        FileOutputStream(image).use { write(it) }
                    }

                } catch (e: Exception) {
                    // The Toast is shown on the main thread; this worker thread has no Looper.
                    ContextCompat.getMainExecutor(context).execute {
                        Toast.makeText(context, "Unable to save the Image", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        thread.start()

    }

    /**
     * Returns true only when the permission is already granted. Otherwise it starts the system
     * request and returns false at once, and the user's answer arrives later in the activity's
     * permission callback with reqCode.
     */
    fun checkAndRequest(
        c: AppCompatActivity,
        stringPermission: String,
        reqCode: Int
    ): Boolean {

        return if (ContextCompat.checkSelfPermission(c, stringPermission)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                c,
                arrayOf(stringPermission),
                reqCode
            )

            false
        } else true

    }
    /**
     * Splits milliseconds into hours, minutes and seconds and omits the hours part when it is
     * zero. For example, 65000 gives "1:05" and 3725000 gives "1:02:05". The fixed locale keeps
     * the zero padding the same on every device.
     */
    fun durationFormat(duration: Int): String {

        val seconds = duration / 1000 % 60
        val minutes = duration / (1000 * 60) % 60
        val hours = duration / (1000 * 60 * 60)

        return if (hours == 0)
            "$minutes:${String.format(Locale.UK,"%02d", seconds)}"
        else {
            "$hours:${String.format(Locale.UK,"%02d", minutes)}:${String.format(Locale.UK,"%02d", seconds)}"
        }

    }

    // typeCode selects the stored type: 0 String, 1 Float, 2 Boolean, 3 Int, 4 Long
    fun sharedPreference(
        c: Context,
        valueToWrite: Any,
        fileName: String,
        valueName: String = "",
        typeCode: Int
    ) {

        // A valueToWrite whose runtime type does not match typeCode throws ClassCastException
        // before anything is stored. An unknown typeCode puts nothing, but apply still runs. apply
        // saves in the background and does not report failure.
        val sharedPreferences: SharedPreferences = c.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        with(sharedPreferences.edit()) {

            when (typeCode) {
                0 -> {
                    putString(valueName, valueToWrite as String)
                }
                1 -> {
                    putFloat(valueName, valueToWrite as Float)
                }
                2 -> {
                    putBoolean(valueName, valueToWrite as Boolean)
                }
                3-> {
                    putInt(valueName, valueToWrite as Int)
                }
                4 -> {
                    putLong(valueName, valueToWrite as Long)


                }

            }
            apply()

        }
    }

    /**
     * Must be called with the same typeCode used when writing, because a SharedPreferences getter
     * throws ClassCastException if the stored type differs. Missing keys return fixed defaults:
     * "no", 0f, false, 2 and 0L. Unknown codes return null.
     */
    fun readSharedPreference(
        c: Context,
        fileName: String,
        valueName: String = "",
        typeCode: Int
    ): Any? {
        val sharedPreferences: SharedPreferences = c.getSharedPreferences(fileName, Context.MODE_PRIVATE)

        return when (typeCode) {
            0 -> {
                sharedPreferences.getString(valueName, "no")
            }
            1 -> {
                sharedPreferences.getFloat(valueName, 0f)
            }
            2 -> {
                sharedPreferences.getBoolean(valueName, false)
            }
            3->{
                sharedPreferences.getInt(valueName, 2)

            }
            4 -> {

                sharedPreferences.getLong(valueName, 0)


            }
            else -> null
        }

    }

    /**
     * These fields are static to the class, so every Extensions instance and caller shares and can
     * overwrite them.
     */
    companion object {
        var main = true
        fun isMain() = main
        var exPosition = 0
        var exlist: ArrayList<ModelVideo> = ArrayList()
        /**
         * Logs at error level under its own tag, separate from the tag used by logs.
         */
        fun elog(message: Any?) {
            Log.e("exxxxxxxxxxxx", message.toString())
        }


    }

    /**
     * Maps slider positions 0 to 11 to speeds. Steps are 0.25 up to 2.5X, then 3X, 4X and 5X, so
     * position 2 gives normal speed. Any other progress changes neither the speed nor the label.
     */
    fun setPlayback(progress: Int, playerClass: PlayerClass, speedText: TextView) {

        when (progress) {
            0 -> {
                playerClass.setSpeed(0.25f); speedText.text = "0.25X"
            }
            1 -> {
                playerClass.setSpeed(0.5f); speedText.text = "0.5X"
            }
            2 -> {
                playerClass.setSpeed(1f); speedText.text = "1X"
            }
            3 -> {
                playerClass.setSpeed(1.25f); speedText.text = "1.25X"

            }
            4 -> {
                playerClass.setSpeed(1.5f); speedText.text = "1.5X"
            }
            5 -> {
                playerClass.setSpeed(1.75f); speedText.text = "1.75X"
            }
            6 -> {
                playerClass.setSpeed(2f); speedText.text = "2X"
            }
            7 -> {
                playerClass.setSpeed(2.25f); speedText.text = "2.25X"
            }
            8 -> {
                playerClass.setSpeed(2.5f); speedText.text = "2.5X"
            }
            9 -> {
                playerClass.setSpeed(3f); speedText.text = "3X"
            }
            10 -> {
                playerClass.setSpeed(4f); speedText.text = "4X"
            }
            11 -> {
                playerClass.setSpeed(5f); speedText.text = "5X"
            }
        }



    }


    /**
     * Returns null unless the Play Store installed the app. Otherwise it returns whatever
     * AdsManager creates.
     */
    fun autoShowFullAd(c: Context): InterstitialAd? {
        return if (!isInstalledViaGooglePlay(c)) {
            logs("not installed")

            null
        } else {

            AdsManager(c).createInterstitialAds()

        }

    }

    /**
     * Does nothing to the template when the Play Store did not install the app. The template keeps
     * whatever visibility it already had.
     */
    @SuppressLint("InflateParams")
    fun showAds(
        c: AppCompatActivity,
        template: TemplateView

    ) {
        if (!isInstalledViaGooglePlay(c)) {
            logs("not installed")
        } else {

            AdsManager(c).createUnifiedAds(R.string.unit_id_native,
                object : AdUnifiedListening() {
                    override fun onUnifiedNativeAdLoaded(unifiedNativeAd: UnifiedNativeAd?) {
                        template.visibility = View.VISIBLE
                        // The ad can finish loading after the activity is gone. In that case the
                        // ad is destroyed instead of being bound to the template. The template has
                        // already been made visible at this point.
                        if (c.isDestroyed) {
                            unifiedNativeAd!!.destroy()
                        } else {
                            val styles = NativeTemplateStyle.Builder()
                                .withMainBackgroundColor(
                                    ColorDrawable(
                                        Color.parseColor(
                                            "#ffffff"
                                        )
                                    )
                                ).build()
                            template.setStyles(styles)
                            template.setNativeAd(unifiedNativeAd)
                        }
                    }

                    // A failed load hides the template so it takes no layout space.
                    override fun onAdFailedToLoad(p0: LoadAdError?) {
                        template.visibility = View.GONE

                        super.onAdFailedToLoad(p0)
                    }

                })


        }
    }

    /**
     * Returns part as a whole percentage of total, rounded to nearest: total = 300, part = 50
     * gives 16.67, which rounds to 17. With total = 0 the float division gives infinity or NaN,
     * and roundToInt throws on NaN.
     */
    fun getPercentage(total: Long, part: Long) = ((part.toFloat() / total * 100).roundToInt())


    /**
     * The arithmetic is done in Long, so large values do not overflow Int. For example, 5 minutes
     * gives 300000.
     */
    fun minutesToMilli(minutes: Long) = (minutes * 60 * 1000)

    /**
     * Returns a MediaStore ORDER BY clause. Selection 2 and any unlisted value fall through to
     * date_added DESC, which puts the newest items first.
     */
    fun sortOrder(selection: Int): String {
        return when (selection) {
            0 -> "_display_name ASC"
            1 -> "_display_name DESC"
            3 -> "date_added ASC"
            4 -> "_size DESC"
            5 -> "_size ASC"
            else -> "date_added DESC"
        }
    }

}
