/*
 * Shows the URL passed by startSelf in a full-screen WebView with JavaScript turned on.
 */
package com.ralsalio.gamekit.android.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Shows one of the SDK's web pages.
 */
class GameKitWebActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // With a WebViewClient set, links the page opens load in this WebView instead of being
        // handed to another app.
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        webView.loadUrl(intent.getStringExtra(EXTRA_URL).orEmpty())
    }

    companion object {
        private const val EXTRA_URL = "url"

        fun startSelf(activity: Activity, url: String) {
            activity.startActivity(Intent(activity, GameKitWebActivity::class.java).putExtra(EXTRA_URL, url))
        }
    }
}
