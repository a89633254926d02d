// Stand-in for the POSitive Plus payment app (package com.dalvilia.positiveplus), the host that
// com.dalvilia.positiveplus.integration talks to. It installs itself as a launchable package,
// takes the requests PosIntegrate starts on its ServiceActivity, and answers the way the library's
// receiving side reads them: a TRANSACTION_STATUS_RESPONSE broadcast (extras transType, result)
// and the integrating app's return activity started with TRANSACTION_RESULT_RESPONSE or
// ERROR_RESPONSE and a "result" HashMap built from the request.
package com.veltevel.stubs.hosts

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import org.robolectric.Shadows.shadowOf
import java.util.UUID

class PositivePlusHostStub(private val context: Context) {

    enum class Card { APPROVE, DECLINE, CANCEL, ERROR }

    var nextCard: Card = Card.APPROVE
    val requests = mutableListOf<Intent>()

    fun install(): PositivePlusHostStub {
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = PACKAGE
            applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
        })
        val launcher = ComponentName(PACKAGE, "$PACKAGE.MainActivity")
        pm.addActivityIfNotPresent(launcher)
        pm.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        pm.addActivityIfNotPresent(ComponentName(PACKAGE, SERVICE_ACTIVITY))
        return this
    }

    /**
     * Handles one request the till started on the host, returning the intent that starts the
     * till's return activity (null when the request names none, as the real host would not answer).
     */
    fun handle(request: Intent): Intent? {
        requests += request
        if (request.component?.className != SERVICE_ACTIVITY) return null
        val returnPackage = request.getStringExtra("packageName").orEmpty()
        val returnActivity = request.getStringExtra("activityName").orEmpty()
        if (returnPackage.isBlank() || returnActivity.isBlank()) return null
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val args = (request.getSerializableExtra("args") as? HashMap<String, String>) ?: hashMapOf()
        val transType = request.getStringExtra("TransactionType").orEmpty()
        val uti = UUID.randomUUID().toString()

        context.sendBroadcast(
            Intent(STATUS_RESPONSE)
                .putExtra("transType", hashMapOf<String, Any>("transType" to transType))
                .putExtra("result", hashMapOf<String, Any>(
                    "displayData" to arrayListOf(hashMapOf("description" to "PRESENT CARD")),
                )),
        )

        val card = nextCard
        val reply = Intent().setClassName(returnPackage, returnActivity)
        if (card == Card.ERROR) {
            return reply.putExtra("action", ERROR_RESPONSE).putExtra("result", hashMapOf<String, Any>(
                "errorCode" to 1001,
                "errorMessage" to "Terminal not logged in",
            ))
        }
        val result = hashMapOf<String, Any>(
            "transType" to transType,
            "UTI" to uti,
            "amountTrans" to (args["CT_AMOUNT"]?.toLongOrNull() ?: 0L),
            "transApproved" to (card == Card.APPROVE),
            "transCancelled" to (card == Card.CANCEL),
            "terminalId" to "TID00002",
            "merchantId" to "MID000000002",
        )
        if (card == Card.APPROVE) {
            result["authorisationCode"] = "P" + uti.take(5).uppercase()
            result["responseCode"] = "00"
            result["cardPan"] = "535522******4431"
            result["cardScheme"] = "MASTERCARD"
            result["retrievalReferenceNumber"] = uti.takeLast(12)
        } else if (card == Card.DECLINE) {
            result["responseCode"] = "05"
        }
        return reply.putExtra("action", RESULT_RESPONSE).putExtra("result", result)
    }

    companion object {
        const val PACKAGE = "com.dalvilia.positiveplus"
        const val SERVICE_ACTIVITY = "com.dalvilia.positiveplus.servicelib.ServiceActivity"
        private const val RESULT_RESPONSE = "com.dalvilia.positiveplus.integration.TRANSACTION_RESULT_RESPONSE"
        private const val STATUS_RESPONSE = "com.dalvilia.positiveplus.integration.TRANSACTION_STATUS_RESPONSE"
        private const val ERROR_RESPONSE = "com.dalvilia.positiveplus.integration.ERROR_RESPONSE"
    }
}
