/*
 * Handles a secondary WebView's navigation: same-origin /api/ paths are downloaded, other
 * same-origin URLs load in the main web view, and the rest open externally.
 */
package com.lormetia.medicos

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class CreateWindowWebViewClient(private val activity: MainActivity) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = request.url.run {
        when {
            // about: URLs load in this view and skip the destroy below.
            scheme == "about" -> return false
            activity.sameOrigin(this) -> if (path.orEmpty().startsWith("/api/")) activity.enqueueDownload(toString(), "application/octet-stream", null, activity.web.settings.userAgentString) else activity.web.loadUrl(toString())
            else -> activity.openExternal(this)
        }
        view.destroy()
        return true
    }
}
