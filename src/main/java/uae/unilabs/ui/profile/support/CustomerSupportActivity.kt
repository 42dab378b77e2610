/*
 * Shows the customer support screen and wires its back, email and phone areas. An email or phone
 * tap first logs one analytics event under the support category, tagged with the contact type. It
 * then starts the matching contact action, passing a lambda that shows the generic error message.
 */
package uae.unilabs.ui.profile.support

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import uae.unilabs.R
import uae.unilabs.base.BaseActivityNoPresenter
import uae.unilabs.utils.Constants
import uae.unilabs.utils.extension.callToClientSupport
import uae.unilabs.utils.extension.emailToCustomerSupport
import uae.unilabs.views.ToolbarIconView

class CustomerSupportActivity : BaseActivityNoPresenter() {

    companion object {
        /**
         * This is returned from setScreenName as this screen's name.
         */
        private const val SCREEN_NAME = "CustomerSupportScreen"

        private const val EVENT_CONTACT_CUSTOMER_SUPPORT = "ContactCustomerSupport"
        /**
         * These values tell apart the two contact routes within the single ContactCustomerSupport
         * event.
         */
        private const val EVENT_CONTACT_CUSTOMER_SUPPORT_TYPE_EMAIL = "Email"
        private const val EVENT_CONTACT_CUSTOMER_SUPPORT_TYPE_PHONE = "Phone"

        /**
         * Builds an explicit intent that starts this screen with no extras.
         */
        fun getIntent(context: Context) = Intent(context, CustomerSupportActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_customer_support)
        // This must run after setContentView, because setupUI looks up views in the inflated
        // layout.
        setupUI()
    }

    private fun setupUI() {
        findViewById<ToolbarIconView>(R.id.backButton).setOnClickListener { onBackPressed() }
        findViewById<LinearLayout>(R.id.emailContainer).setOnClickListener {
            logEvent(EVENT_CONTACT_CUSTOMER_SUPPORT, Constants.Firebase.AnalyticsCategory.SUPPORT, EVENT_CONTACT_CUSTOMER_SUPPORT_TYPE_EMAIL)
            emailToCustomerSupport { showGenericErrorMessage() }
        }
        findViewById<LinearLayout>(R.id.phoneContainer).setOnClickListener {
            logEvent(EVENT_CONTACT_CUSTOMER_SUPPORT, Constants.Firebase.AnalyticsCategory.SUPPORT, EVENT_CONTACT_CUSTOMER_SUPPORT_TYPE_PHONE)
            callToClientSupport { showGenericErrorMessage() }
        }
    }

    override fun setScreenName(): String = SCREEN_NAME
}
