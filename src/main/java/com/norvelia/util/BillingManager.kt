/*
 * Wraps a single Play Billing client that checks, buys and acknowledges one in-app pro product,
 * and keeps the stored pro flag in Persistent in line with what the store reports. initialize must
 * run first. checkPurchases then connects if needed, loads product details, queries owned
 * purchases and reconciles them through processPurchases. New purchases arrive through
 * onPurchasesUpdated and go through handlePurchase. Every status change goes through restartApp,
 * which notifies the registered communicator or, when none is registered, sets shouldRestart so
 * the next one registered is told.
 */
package com.norvelia.util

import android.app.Activity
import android.content.Context

import androidx.appcompat.app.AppCompatActivity

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.norvelia.TunerActivity
import com.norvelia.logic.Persistent

object BillingManager : PurchasesUpdatedListener {

    /**
     * Product IDs requested by queryProductDetails; it holds only the pro SKU.
     */
    private val LIST_OF_PRODUCTS: List<String> = listOf(ITEM_SKU_PRO)

    /**
     * As a const its value is fixed before the list above is built, so the list does not see null.
     */
    private const val ITEM_SKU_PRO = "pro.version.tuner"

    /**
     * Set only by initialize; any call that reaches it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mBillingClient: BillingClient
    /**
     * Receives paymentStatusChanged; while it is null, status changes are held back through
     * shouldRestart.
     */
    private var billingCommunicator: BillingCommunicator? = null
    /**
     * Product details from the latest successful query; launchBillingFlow does nothing while it is
     * empty.
     */
    private val productDetailsParamsList: MutableList<ProductDetails> = mutableListOf()

    /**
     * True when restartApp ran with no communicator registered; cleared once a communicator has
     * been told.
     */
    private var shouldRestart = false

    @JvmStatic
    fun initialize(context: Context) {

        // The guard keeps the first client and its context when initialize is called again.
        if (!BillingManager::mBillingClient.isInitialized) {
            mBillingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(this).build()
        } else {
            SLog.d("${this::class.java.simpleName} is already initialized")
        }
    }

    @JvmStatic
    fun unInitializeBillingCommunicator() {
        this.billingCommunicator = null
    }

    @JvmStatic
    fun initializeBillingCommunicator(activity: AppCompatActivity?) {
        // A non-null activity that is not a TunerActivity makes this cast throw
        // ClassCastException; null clears the communicator.
        billingCommunicator = activity as TunerActivity?
        if (shouldRestart) {
            billingCommunicator?.paymentStatusChanged()
            shouldRestart = false
        }
    }

    @JvmStatic
    fun checkPurchases() {
        SLog.d("checkSubscription")
        // When the client is not ready, the connection goes through queryProductDetails and
        // reaches queryPurchases only after setup succeeds.
        if (mBillingClient.isReady) {
            queryPurchases()
        } else connectWithGooglePlay()
    }

    private fun connectWithGooglePlay() {
        mBillingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // A failed setup is only dropped here; the next checkPurchases call sees isReady
                // false and connects again.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    queryProductDetails()
                    SLog.d("onBillingSetupFinished")
                }
            }

            override fun onBillingServiceDisconnected() {
                SLog.d("onBillingServiceDisconnected")
            }
        })
    }

    internal fun queryProductDetails() {
        val params = QueryProductDetailsParams.newBuilder()
        val productList = mutableListOf<QueryProductDetailsParams.Product>()
        for (product in LIST_OF_PRODUCTS) {
            productList.add(
                QueryProductDetailsParams.Product.newBuilder().setProductId(product)
                    .setProductType(BillingClient.ProductType.INAPP).build()
            )
        }
        params.setProductList(productList)

        SLog.d("queryProductDetailsAsync")

        // A non-OK or empty result returns early and leaves the previous cache as it was.
        mBillingClient.queryProductDetailsAsync(params.build()) { billingResult,
                                                                  productDetailsList ->
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK ||
                productDetailsList.isEmpty()
            ) {
                return@queryProductDetailsAsync
            }
            // Replaces the cache rather than adding to it, so repeated queries do not create
            // duplicates.
            productDetailsParamsList.clear()
            for (productDetails in productDetailsList) {
                productDetailsParamsList.add(productDetails)
            }
            if (productDetailsParamsList.size > 0) {
                queryPurchases()
            }
        }
    }

    private fun queryPurchases() {
        // Hands the owned in-app purchases to processPurchases for comparison with the stored
        // flag.
        mBillingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build()
        ) { _, purchasesList: List<Purchase> ->
            processPurchases(purchasesList)
        }
    }

    /**
     * Examples: with isPro false and an acknowledged pro purchase, the result is restartApp(true);
     * with isPro true and an empty or null list, the result is restartApp(false). A non-empty list
     * with no pro SKU changes nothing. An unacknowledged pro purchase goes to handlePurchase,
     * which sets pro only after the acknowledgement comes back.
     */
    private fun processPurchases(purchasesList: List<Purchase>?) {
        purchasesList?.let {
            if (it.isNotEmpty()) {
                for (purchase in it) {
                    if (purchase.products.contains(ITEM_SKU_PRO)) {
                        if(!Persistent.getPersistent().isPro) {
                            SLog.d("Pro user, in free mode!")
                            if (purchase.isAcknowledged) {
                                restartApp(true)
                            } else {
                                handlePurchase(purchase)
                            }
                        } else {
                            SLog.d("Pro user, pro mode - do nothing")
                        }
                    }
                }
            } else { //flush purchase state if nothing found
                if(Persistent.getPersistent().isPro) {
                    restartApp(false)
                }
            }
        } ?: kotlin.run {
            if(Persistent.getPersistent().isPro) {
                SLog.d("No purchases, but pro mode!")
                restartApp(false)
            }
        }
    }

    /**
     * Saves the flag before it notifies anyone; without a communicator, the change waits in
     * shouldRestart for initializeBillingCommunicator.
     */
    private fun restartApp(pro: Boolean) {
        Persistent.getPersistent().isPro = pro
        Persistent.getPersistent().save()
        billingCommunicator?.let {
            it.paymentStatusChanged()
            shouldRestart = false
        } ?: run { shouldRestart = true }
    }

    @Suppress
    fun consumePurchase(purchase: Purchase) {
    }

    private fun consumePurchaseResult(billingResult: BillingResult, outToken: String?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            restartApp(false)
        }
    }

    @JvmStatic
    fun launchBillingFlow(activity: Activity?) {
        SLog.d("launchBillingFlow")
        // Needs queryProductDetails to have filled the cache first; a null activity builds the
        // params but launches nothing.
        if (productDetailsParamsList.isNotEmpty()) {
            val builder = BillingFlowParams.newBuilder()
            val params = builder
                .setProductDetailsParamsList(productDetailsParamsList.map{ productDetails ->
                    if (productDetails.oneTimePurchaseOfferDetails != null) {
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails).build()
                    } else null
                }).build()
            activity?.let {
                mBillingClient.launchBillingFlow(it, params)
            }
        } else {
            SLog.d("productDetailsParamsList empty")
        }
    }

    /**
     * Non-OK results, such as a cancelled flow, are dropped; each returned purchase is handled on
     * its own.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        }
    }

    private fun handlePurchase(purchase: Purchase) {

        // Pending purchases are skipped, and so are purchases that are already acknowledged;
        // processPurchases deals with those.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()

                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams) {
                    // OK stores pro; any other response clears the flag, even if it was set
                    // before.
                    if(it.responseCode == BillingClient.BillingResponseCode.OK) {
                        restartApp(true)
                    } else {
                        restartApp(false)
                    }
                }
            }
        }
    }
}
