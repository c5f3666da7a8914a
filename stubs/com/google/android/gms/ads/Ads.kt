// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which is not served here: no ad
// server, so banners stay empty and no interstitial loads. Only the members the app calls.
package com.google.android.gms.ads

import android.content.Context
import android.view.View

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize private constructor() {
    companion object {
        val BANNER = AdSize()
    }
}

open class AdError

class LoadAdError : AdError()

/** An empty view: with no ad server, loadAd loads nothing. */
class AdView(context: Context) : View(context) {
    var adUnitId: String? = null

    /**
     * The size is ignored here; the real AdView keeps it and sizes the banner by it.
     */
    fun setAdSize(adSize: AdSize) {}

    fun loadAd(adRequest: AdRequest) {}
}

abstract class FullScreenContentCallback {
    open fun onAdClicked() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdImpression() {}
    open fun onAdShowedFullScreenContent() {}
}
