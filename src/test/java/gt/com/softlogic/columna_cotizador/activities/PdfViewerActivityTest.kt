/*
 * Tests PdfViewerActivity. It downloads a quote's PDF into the app's external files directory,
 * naming it after the quote id padded to eight digits. Once the file is written it shows a share
 * button, and sharing passes a FileProvider content URI inside a chooser. With storage refused
 * nothing is written and the button stays hidden.
 */
package gt.com.softlogic.columna_cotizador.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View

import com.google.gson.Gson

import gt.com.softlogic.columna_cotizador.AppTest
import gt.com.softlogic.columna_cotizador.R
import gt.com.softlogic.columna_cotizador.global.Constants

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import java.io.File

class PdfViewerActivityTest : AppTest() {

    private fun open(): Pair<PdfViewerActivity, File> {
        signIn()
        val quote = createQuote("PDF ${System.nanoTime()}")
        val intent = Intent(app, PdfViewerActivity::class.java).putExtra(Constants.EXTRA_JSON, Gson().toJson(quote))
        val activity = Robolectric.buildActivity(PdfViewerActivity::class.java, intent).setup().get()
        // The name pads the id with zeros, so id 42 gives "00000042.pdf".
        return activity to File(activity.getExternalFilesDir(null), String.format("%08d.pdf", quote.id))
    }

    @Test
    fun downloadsQuotePdfAndShares() {
        // Granted before opening, so no permission request holds up the download.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val (activity, file) = open()
        val share = activity.findViewById<View>(R.id.btnShare)
        // The share button appears only once the download is done.
        waitFor { share.visibility == View.VISIBLE }
        // ISO-8859-1 maps each byte to exactly one character, so the binary PDF reads without
        // decoding errors; "%PDF" is the header every PDF starts with.
        val pdf = String(file.readBytes(), Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF"))
        // The PDF must contain the title shown on screen after "Cliente: ".
        assertTrue(pdf.contains("Cliente: " + activity.text(R.id.txtTitle)))

        share.performClick()
        // Sharing starts a chooser that wraps the send intent.
        val chooser = activity.nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream is a content URI from the app's provider authority, not a file path.
        assertEquals("gt.com.softlogic.columna_cotizador.provider", uri.authority)
    }

    @Test
    fun refusedStoragePermissionDownloadsNothing() {
        // Without the grant, opening leads to a permission request, which is answered below.
        val (activity, file) = open()
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED)
        )
        // Runs the handling posted after the permission answer.
        idle()
        assertEquals(activity.getString(R.string.not_allowed_all_permissions), ShadowToast.getTextOfLatestToast())
        assertFalse(file.exists())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btnShare).visibility)
    }
}
