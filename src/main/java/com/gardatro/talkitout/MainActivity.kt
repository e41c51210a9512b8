/*
 * Copies files opened with the app into app storage and tells Dart about them. When the Flutter
 * engine is configured, the bridge singleton is attached to this activity. Each ACTION_VIEW
 * intent, whether it starts the app or arrives later, has its content copied into filesDir/opened.
 * The copy's name, absolute path and MIME type are then sent through that same singleton. If the
 * copy fails, the error is logged and Dart is not told.
 */
package com.gardatro.talkitout

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import com.gardatro.talkitout.utils.AppLog
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import java.io.File

class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        FlutterNativeBridge.getInstance().attach(this, flutterEngine, contentResolver)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onActionView(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so getIntent() returns this intent rather than the launch
        // intent.
        setIntent(intent)
        onActionView(intent)
    }

    /** A .txt, .pdf or .epub opened with the app is copied into app storage and handed to Dart. */
    private fun onActionView(intent: Intent?) {
        if (intent?.action != Intent.ACTION_VIEW) return
        val uri = intent.data ?: return
        // The intent's own type is used first and the resolver is asked only if it is missing;
        // with neither, the file is skipped before anything is copied.
        val type = intent.type ?: contentResolver.getType(uri) ?: return
        val dir = File(filesDir, "opened")
        dir.mkdirs()
        val file = File(dir, displayName(uri))
        try {
            val input = contentResolver.openInputStream(uri) ?: return
            // The output stream truncates, so a later file with the same display name overwrites
            // the earlier copy.
            input.use { source -> file.outputStream().use { source.copyTo(it) } }
        } catch (e: Exception) {
            AppLog.logError("MainActivity", "cannot copy $uri: $e")
            return
        }
        // Dart is told only after the whole content has been copied.
        FlutterNativeBridge.getInstance().notifyOnActionView(file.name, file.absolutePath, type)
    }

    private fun displayName(uri: Uri): String {
        if (uri.scheme == "content") {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                // File(...).name keeps only the last path segment of the display name. A content
                // Uri with no name row, or any other scheme, falls back to the last segment of the
                // Uri path, or to "file".
                if (it.moveToFirst() && !it.isNull(0)) return File(it.getString(0)).name
            }
        }
        return File(uri.path ?: "file").name
    }
}
