// Stand-in for AndroidX FileProvider, which no registry reachable here serves: a small working
// replacement with only the members this app calls. It knows <cache-path> and <files-path>.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import org.xmlpull.v1.XmlPullParser

open class FileProvider : ContentProvider() {

    companion object {
        private const val META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS"

        /** Maps a file under one of the provider's paths to content://<authority>/<name>/<relative path>. */
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            for ((name, root) in roots(context, authority)) {
                val base = root.canonicalPath
                if (path.startsWith("$base/")) {
                    return Uri.Builder().scheme("content").authority(authority).appendPath(name)
                        .appendEncodedPath(Uri.encode(path.substring(base.length + 1), "/")).build()
                }
            }
            throw IllegalArgumentException("Failed to find configured root that contains $path")
        }

        // The <paths> that the provider's meta-data names, as name to folder.
        private fun roots(context: Context, authority: String): Map<String, File> {
            val pm = context.packageManager
            val xml = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?.loadXmlMetaData(pm, META_DATA_FILE_PROVIDER_PATHS)
                ?: throw IllegalArgumentException("Missing $META_DATA_FILE_PROVIDER_PATHS meta-data for $authority")
            val roots = LinkedHashMap<String, File>()
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                if (xml.eventType != XmlPullParser.START_TAG) continue
                val base = when (xml.name) {
                    "cache-path" -> context.cacheDir
                    "files-path" -> context.filesDir
                    else -> continue
                }
                roots[xml.getAttributeValue(null, "name")] = File(base, xml.getAttributeValue(null, "path") ?: "")
            }
            return roots
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val segments = uri.pathSegments
        val root = roots(context!!, uri.authority!!)[segments.first()]
            ?: throw IllegalArgumentException("Failed to find configured root for $uri")
        return ParcelFileDescriptor.open(File(root, segments.drop(1).joinToString("/")), ParcelFileDescriptor.parseMode(mode))
    }

    override fun onCreate() = true
    /**
     * Returns null here, whereas AndroidX FileProvider returns a cursor with the file's display
     * name and size.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    /**
     * Gives null for every uri in this stub, unlike AndroidX FileProvider, which derives the type
     * from the file extension.
     */
    override fun getType(uri: Uri): String? = null
    /**
     * Insert returns null and delete returns 0 without touching any file; AndroidX FileProvider
     * throws on insert and deletes the file on delete.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
