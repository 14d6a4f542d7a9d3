// Stand-in for the com.rmtheis.shared ads and billing library, which is not rebuilt here: no ad
// network is reached. The banner is the app's own container, shown while ads are on, and the
// interstitial counts as loaded and is closed as soon as it is shown.
package com.rmtheis.shared

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity

abstract class AdmobAdsActivity : AppCompatActivity() {

    companion object {
        @JvmStatic
        var mBillingHelper: BillingHelper? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBillingHelper = BillingHelper(getProductIdList())
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (shouldShowAds()) loadBannerAd(findViewById<View>(getAdViewResourceId())!!)
    }

    /** Ads are on while the ad-removal product, the first of getProductIdList(), is unpaid. */
    fun shouldShowAds(): Boolean = !mBillingHelper!!.isPurchased(getProductIdList()[0])

    fun loadBannerAd(adContainer: View) {
        adContainer.visibility = View.VISIBLE
    }

    fun isInterstitialAdLoaded(): Boolean = true

    /** The interstitial is closed at once, which leads to the offer to remove ads. */
    fun showInterstitialAd() = offerRemovalOfAds()

    fun isItemPurchased(productId: String, listener: BillingHelper.ItemPurchaseListener) {
        mBillingHelper!!.isItemPurchasedAsync(this, productId, listener)
    }

    abstract fun offerRemovalOfAds()

    abstract fun getProductIdList(): List<String>

    abstract fun getAdViewResourceId(): Int
}
