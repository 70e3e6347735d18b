/*
 * Reads one setting from another app's content provider. The key becomes the last path segment of
 * a content URI built from the companion's strings. The value column of the returned rows comes
 * back as a plain string.
 */
package tw.com.soltador.cardutils

import android.content.Context
import android.database.Cursor
import android.net.Uri

/**
 * 從 licenseauth 的 ContentProvider 讀取設定值
 * */
class AuthKeeper(val context: Context) {
    /**
     * Each string can be read from anywhere but set only inside this class; the later two are
     * built from AUTH_FROM_APP when the companion initializes.
     */
    companion object{
        var AUTH_FROM_APP: String = "tw.com.soltador.licenseauth"
            private set
        var PROVIDER_NAME: String = "$AUTH_FROM_APP.provider.setting"
            private set
        var BASE_CONTENT_URI: String = "content://$PROVIDER_NAME"
            private set
        var URI_PATH_VENDOR: String = "vendor"
            private set
        var URI_PATH_WORKER: String = "work"
            private set
    }

    fun getProviderData(key: String) : String {
        val columns = arrayOf("key", "value", "description")
        val uri = Uri.parse("$BASE_CONTENT_URI/$key")
        val cursor: Cursor? = context.contentResolver.query(uri, columns, null, null, null)

        val colKey = cursor?.getColumnIndex("key")
        val colValue = cursor?.getColumnIndex("value")
        val colDesc = cursor?.getColumnIndex("description")
        // Each row overwrites value, so the last row wins; a null cursor or zero rows returns the
        // empty string.
        var value = ""
        if (cursor != null && cursor.count >= 1) {
            while (cursor.moveToNext()) {
                colKey?.let { cursor.getString(it) }
                value = cursor.getString(colValue!!)
                colDesc?.let { cursor.getString(it) }
            }
        }
        return value
    }
}
