// Part of the Android Auto stand-in: the media browser's end of a load, keeping what the service
// sends (a result can only be made inside androidx.media).
package androidx.media

class BrowserResult<T> : MediaBrowserServiceCompat.Result<T>("Android Auto") {
    var sent: T? = null

    override fun onResultSent(result: T?) {
        sent = result
    }
}
