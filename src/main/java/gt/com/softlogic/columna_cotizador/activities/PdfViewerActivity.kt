/*
 * Shows a quote's PDF. The AutoInfo passed as JSON in the launching intent names the record. Its
 * file is downloaded on a worker thread into the app's external files folder, then rendered with
 * PDFView and offered for sharing. The download starts either straight from initView, when storage
 * permissions are already held, or later from onRequestPermissionsResult once the user grants
 * them. mAutoInfo is set once in initView and read with !! by every later step, so it must be
 * parsed before anything else runs.
 */
package gt.com.softlogic.columna_cotizador.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider

import com.github.barteksc.pdfviewer.PDFView

import gt.com.softlogic.columna_cotizador.R
import gt.com.softlogic.columna_cotizador.global.Constants
import gt.com.softlogic.columna_cotizador.global.createDirectory
import gt.com.softlogic.columna_cotizador.global.hideProgressDialog
import gt.com.softlogic.columna_cotizador.global.message
import gt.com.softlogic.columna_cotizador.global.parseJsonObject
import gt.com.softlogic.columna_cotizador.global.showProgressDialog
import gt.com.softlogic.columna_cotizador.global.showToast
import gt.com.softlogic.columna_cotizador.structures.AutoInfo

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

class PdfViewerActivity : BaseActivity() {
    /**
     * Null here means initView has already closed the screen, which is why later steps read it
     * with !!.
     */
    private var mAutoInfo: AutoInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_viewer)
        initView()
    }

    override fun initView() {
        // Stays hidden until openPdf has a downloaded file to share.
        findViewById<AppCompatImageButton>(R.id.btnShare).visibility = View.GONE
        mAutoInfo = parseJsonObject(intent, AutoInfo::class.java)
        // When parseJsonObject yields null there is nothing to show, so the activity closes before
        // touching the title views.
        mAutoInfo ?: run {
            finish()
            return
        }
        findViewById<TextView>(R.id.txtTitle).text = mAutoInfo!!.name
        findViewById<LinearLayout>(R.id.layoutTitle).setOnClickListener { activityFinish() }
        // When permissions are missing, checkPermissions has already requested them, and the
        // download then starts from onRequestPermissionsResult instead.
        if (checkPermissions()) downloadPdfFileTask()
    }

    /**
     * Returns true only if both storage permissions are already held; otherwise it requests them
     * with REQUEST_STORAGE_PERMISSION and returns false.
     */
    private fun checkPermissions(): Boolean {
        // Below Android 6.0 permissions are granted at install time, so the check falls through to
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ), Constants.REQUEST_STORAGE_PERMISSION
                )

                return false
            }
        }

        return true
    }

    private fun openPdf(file: File) {
        findViewById<PDFView>(R.id.pdfView).fromFile(file).load()

        findViewById<AppCompatImageButton>(R.id.btnShare).visibility = View.VISIBLE
        // The listener captures this file, so sharing sends the same copy that was just rendered.
        findViewById<AppCompatImageButton>(R.id.btnShare).setOnClickListener {
            try {
                // The authority must match a FileProvider the app declares; otherwise
                // getUriForFile throws and the catch below reports the failure.
                val uri = FileProvider.getUriForFile(
                    this,
                    "gt.com.softlogic.columna_cotizador.provider",
                    file
                )
                val sharingIntent = Intent(Intent.ACTION_SEND)
                sharingIntent.type = "application/pdf"
                sharingIntent.putExtra(Intent.EXTRA_STREAM, uri)
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "PDF from ${mAutoInfo?.name}")
                sharingIntent.putExtra(Intent.EXTRA_TEXT, "")
                startActivity(Intent.createChooser(sharingIntent, "Share PDF"))
            } catch (e: Exception) {
                message("Unable to share the PDF.")
                e.printStackTrace()
            }
        }
    }

    override fun activityFinish() {
        finish()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == Constants.REQUEST_STORAGE_PERMISSION) {
            var sum = 0
            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when every
            // result is granted; for example [0, -1] sums to -1 and shows the toast.
            for (i in grantResults) sum += i
            // The isNotEmpty check keeps an empty result array, whose sum is also 0, from counting
            // as granted.
            if (grantResults.isNotEmpty() && sum == PackageManager.PERMISSION_GRANTED) {
                downloadPdfFileTask()
            } else showToast(getString(R.string.not_allowed_all_permissions))
        } else super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun downloadPdfFileTask() {
        var downloadPath = this.getExternalFilesDir(null)?.absolutePath ?: ""
        // An unavailable external files directory gives an empty path, which stops the download
        // before any file is created.
        if (downloadPath.isEmpty() || !createDirectory("$downloadPath/"))
            return showToast(getString(R.string.unable_to_create_directory))
        // The local name is the numeric id padded to eight digits, so id 42 becomes 00000042.pdf
        // and opening the same record again overwrites that file.
        downloadPath = String.format(Locale.ENGLISH, "%s/%08d.pdf", downloadPath, mAutoInfo!!.id)

        val localFile = File(downloadPath)

        showProgressDialog()
        // Network and file I/O run off the main thread, and view work is posted back with
        // runOnUiThread.
        Thread {
            try {
                val fileOutputStream = FileOutputStream(localFile)

                @Suppress("SpellCheckingInspection")
                val urlString = String.format(
                    Locale.ENGLISH,
                    "https://quotes.example/quotes/autos/show/%s",
                    mAutoInfo!!.id_crypt
                )
                // The server path is built from id_crypt, while the local file name uses id.
                val pdfUrl = URL(urlString)

                (pdfUrl.openConnection() as HttpURLConnection).run {
                    val buffer = ByteArray(1024 * 8)
                    val inputStream = BufferedInputStream(inputStream, 1024 * 8)
                    while (true) {
                        val read: Int = inputStream.read(buffer)
                        // read returns -1 at end of stream; stopping on 0 as well ends the copy.
                        if (read <= 0) break

                        fileOutputStream.write(buffer, 0, read)
                    }
                    disconnect()
                }

                fileOutputStream.close()

                hideProgressDialog()

                // use the PDFView library to render the pdf
                runOnUiThread { openPdf(localFile) }
            } catch (e: Exception) {
                // Any failure removes the partial file, so a truncated PDF is not left under the
                // record's name.
                if (localFile.exists()) localFile.delete()
                hideProgressDialog()
                runOnUiThread { message("Unable to download the PDF.") }
            }
        }.start()
    }
}
