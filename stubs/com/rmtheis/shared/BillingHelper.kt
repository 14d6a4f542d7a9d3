// Stand-in for the com.rmtheis.shared billing helper: no store is reached, nothing is bought and
// every product answers unpaid. Only a test's own call may add to purchasedProducts.
package com.rmtheis.shared

import android.app.Activity
import android.widget.Toast

class BillingHelper(private val productIds: List<String>) {

    fun interface ItemPurchaseListener {
        fun onPurchaseResponseReceived(isPurchased: Boolean)
    }

    val purchasedProducts = mutableSetOf<String>()

    fun isPurchased(productId: String): Boolean = productId in purchasedProducts

    fun startBuy(activity: Activity, productId: String) {
        Toast.makeText(activity, "Purchases are not available here: $productId", Toast.LENGTH_SHORT).show()
    }

    /** The ad-removal product is the first of the activity's product ids. */
    fun startAdRemovalIap(activity: Activity) = startBuy(activity, productIds[0])

    fun isItemPurchasedAsync(activity: Activity, productId: String, listener: ItemPurchaseListener) {
        listener.onPurchaseResponseReceived(isPurchased(productId))
    }
}
