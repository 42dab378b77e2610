/*
 * Shows the logged-in user's profile and lets address, city and zip code be edited and saved
 * through the presenter. onCreate asks the presenter to load the user, and
 * onUserInformationRetrieved fills every field and only then wires the app bar listener, text
 * watchers and buttons. Each text change on the three editable fields decides whether the floating
 * save container or the disabled fixed button is shown, and that container's visibility also
 * decides whether back press asks for confirmation. A successful save posts a success message on
 * RxBus and finishes, while keyboard changes pad and scroll the form.
 */
package uae.unilabs.ui.profile.personal

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView

import com.google.android.material.appbar.AppBarLayout

import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

import uae.unilabs.R
import uae.unilabs.base.BaseActivity
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.events.NotificationMessageEvent
import uae.unilabs.data.model.NotificationMessageModel
import uae.unilabs.data.model.UserModel
import uae.unilabs.data.remote.network.RetrofitException
import uae.unilabs.utils.Constants
import uae.unilabs.utils.KeyboardListener
import uae.unilabs.utils.extension.convertFromApiFormatToDisplayFormat
import uae.unilabs.utils.extension.getScrollRatio
import uae.unilabs.utils.extension.getStatusBarHeight
import uae.unilabs.views.InputView
import uae.unilabs.views.ShadowBlurButton
import uae.unilabs.views.ToolbarIconView
import uae.unilabs.views.dialog.OptionsDialog

class PersonalInfoActivity :
    BaseActivity<PersonalInfoContract.View, PersonalInfoContract.Presenter>(),
    PersonalInfoContract.View, AppBarLayout.OnOffsetChangedListener {

    /**
     * Set once loading succeeds; the save button writes the edited values into this same object,
     * and hasChanges compares the fields against it.
     */
    private var user: UserModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personal_info)
        presenter?.loadUserInformation()
    }

    override fun onResume() {
        super.onResume()
        // Keyboard shows and hides are routed to onKeyboardVisibilityChanged.
        KeyboardListener(this, ::onKeyboardVisibilityChanged)
    }

    override fun onDestroy() {
        // The listener is only added in setupUI, after a non-null user arrives.
        findViewById<AppBarLayout>(R.id.appBarLayout).removeOnOffsetChangedListener(this)
        super.onDestroy()
    }

    override fun onBackPressed() {
        // A visible save container means the last text change left unsaved edits, so leaving needs
        // confirmation: Yes leaves and discards them, Cancel stays.
        if (findViewById<FrameLayout>(R.id.saveButtonContainer).visibility == View.VISIBLE)
            OptionsDialog.newInstance()
                .setTitle(getString(R.string.dialog_title_personal_info_save_changes))
                .setMessage(getString(R.string.dialog_message_personal_info_save_changes))
                .configurePositiveButton(getString(R.string.yes)) { super.onBackPressed() }
                .configureNegativeButton(getString(R.string.cancel))
                .show(supportFragmentManager)
        else
            super.onBackPressed()
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        // Each view fades at its own rate; with a ratio of 0.25 the image is at 0.75, the large
        // title and toolbar title both at 0.5, and the background at 0.625, so the large title is
        // gone and the toolbar title fully shown by a ratio of 0.5.
        val scrollRatio = appBarLayout.getScrollRatio(verticalOffset)
        findViewById<ImageView>(R.id.topImage).alpha = 1f - scrollRatio
        findViewById<TextView>(R.id.titleLabel).alpha = 1f - (2 * scrollRatio)
        findViewById<TextView>(R.id.toolbarTitle).alpha = 2 * scrollRatio
        findViewById<View>(R.id.backgroundView).alpha = 2.5f * scrollRatio
    }

    override fun createPresenter(): PersonalInfoContract.Presenter {
        // Koin resolves the presenter with this activity as its parameter; the lazy delegate is
        // read on return.
        val presenter: PersonalInfoPresenter by inject { parametersOf(this) }
        return presenter
    }

    override fun handleNoInternetConnectionError() {
        showGenericNetworkErrorMessage()
    }

    override fun handleError(exception: RetrofitException?) {
        showGenericErrorMessage(exception?.serverErrorMessage)
    }

    override fun onUserInformationRetrieved(loggedUser: UserModel?) {
        // Without a user there is nothing to show, so the screen closes.
        if (loggedUser == null) {
            finish()
            return
        }

        // Stored first because setUserInfo and setupUI read it.
        user = loggedUser
        setUserInfo()
        setupUI()
    }

    override fun onUserSuccessfullyEdited() {
        // Published on the bus instead of shown here, since this activity finishes right after.
        RxBus.publish(
            NotificationMessageEvent(
                NotificationMessageModel(
                    R.string.dialog_title_success,
                    R.string.dialog_message_change_info_success,
                    true
                )
            )
        )
        finish()
    }

    private fun setUserInfo() {
        findViewById<TextView>(R.id.toolbarTitle).text =
            user?.getFirstAndLastName()

        findViewById<InputView>(R.id.inputFirstName).text = user?.name ?: ""
        findViewById<InputView>(R.id.inputSurname).text = user?.surname ?: ""
        // Birth date arrives in the API format and is converted for display.
        findViewById<InputView>(R.id.inputBirthDate).text =
            convertFromApiFormatToDisplayFormat(user?.birthDate)
        findViewById<InputView>(R.id.inputMobile).text = user?.mobile ?: ""
        findViewById<InputView>(R.id.inputEmail).text = user?.email ?: ""

        // A citizen or resident shows an Emirates ID with its hint, anyone else a passport number;
        // == true also sends a null user to the visitor branch.
        if (user?.isCitizenOrResident() == true) {
            findViewById<InputView>(R.id.inputResidence).text =
                getString(R.string.profile_personal_info_residence_citizen_resident)
            findViewById<InputView>(R.id.inputResidenceId).changeInputHint(getString(R.string.input_hint_emirates_id))
            findViewById<InputView>(R.id.inputResidenceId).text = user?.emiratesId ?: ""
        } else {
            findViewById<InputView>(R.id.inputResidence).text =
                getString(R.string.register_residence_option_visitor)
            findViewById<InputView>(R.id.inputResidenceId).changeInputHint(getString(R.string.input_hint_passport_number))
            findViewById<InputView>(R.id.inputResidenceId).text = user?.passportNumber ?: ""
        }

        findViewById<InputView>(R.id.inputAddress).text = user?.address ?: ""
        findViewById<InputView>(R.id.inputCity).text = user?.city ?: ""
        findViewById<InputView>(R.id.inputZipCode).text = user?.zipcode ?: ""
    }

    private fun setupUI() {
        findViewById<AppBarLayout>(R.id.appBarLayout).addOnOffsetChangedListener(this)

        // Every text change in these three fields re-runs hasChanges.
        findViewById<InputView>(R.id.inputAddress).setTextChangeActions({ changeSaveButtonVisibility() })
        findViewById<InputView>(R.id.inputCity).setTextChangeActions({ changeSaveButtonVisibility() })
        findViewById<InputView>(R.id.inputZipCode).setTextChangeActions({ changeSaveButtonVisibility() })

        // The fixed button stays disabled and only marks the save position while there are no
        // changes.
        findViewById<ShadowBlurButton>(R.id.fixedSaveButton).isEnabled = false

        findViewById<ShadowBlurButton>(R.id.saveButton).setOnClickListener {
            // Field values are copied into the held user before the update, so hasChanges now
            // compares against the submitted values.
            user?.address = findViewById<InputView>(R.id.inputAddress).text
            user?.city = findViewById<InputView>(R.id.inputCity).text
            user?.zipcode = findViewById<InputView>(R.id.inputZipCode).text
            // The update runs only for a non-null user, but the analytics event is logged on every
            // click.
            user?.let { user -> presenter?.updateUser(user) }
            logEvent(
                EVENT_SAVE_PROFILE_CHANGES,
                Constants.Firebase.AnalyticsCategory.SETTINGS
            )
        }

        findViewById<ToolbarIconView>(R.id.backButton).setOnClickListener { onBackPressed() }
    }

    /**
     * Null properties count as empty text, so a null address with an empty field is unchanged.
     */
    private fun hasChanges(): Boolean {
        return findViewById<InputView>(R.id.inputAddress).text != (user?.address ?: "") ||
                findViewById<InputView>(R.id.inputCity).text != (user?.city ?: "") ||
                findViewById<InputView>(R.id.inputZipCode).text != (user?.zipcode ?: "")
    }

    private fun changeSaveButtonVisibility() {
        if (hasChanges()) {
            findViewById<FrameLayout>(R.id.saveButtonContainer).visibility = View.VISIBLE
            // INVISIBLE keeps the fixed button's space in the layout while the floating container
            // is shown.
            findViewById<ShadowBlurButton>(R.id.fixedSaveButton).visibility = View.INVISIBLE
        } else {
            findViewById<FrameLayout>(R.id.saveButtonContainer).visibility = View.GONE
            findViewById<ShadowBlurButton>(R.id.fixedSaveButton).visibility = View.VISIBLE
        }
    }

    private fun onKeyboardVisibilityChanged(isVisible: Boolean) {
        if (isVisible) {
            // Pad the scroll view by the keyboard height and scroll to the field after the focused one
            val r = Rect()
            val activityRoot: View = window.decorView
            activityRoot.getWindowVisibleDisplayFrame(r)
            // For example, a 2000 px decor view, a visible frame ending at 1200 and a 60 px status
            // bar give 740 px of keyboard height.
            val keyboardHeight: Int = activityRoot.height - r.bottom - getStatusBarHeight()
            findViewById<NestedScrollView>(R.id.scrollView).setPadding(0, 0, 0, keyboardHeight)
            // focusedChild is the direct child of contentLayout holding focus, or null when focus
            // is elsewhere.
            val focusedChild = findViewById<LinearLayout>(R.id.contentLayout).focusedChild
            if (focusedChild != null) {
                val childIndex = findViewById<LinearLayout>(R.id.contentLayout)
                    .indexOfChild(focusedChild)
                // Scrolling to the child after the focused one keeps the focused field above the
                // keyboard.
                val nextChild =
                    findViewById<LinearLayout>(R.id.contentLayout).getChildAt(childIndex + 1)
                val nextChildY = nextChild.top

                // Posted so the scroll runs after the new padding is laid out.
                findViewById<NestedScrollView>(R.id.scrollView).post {
                    findViewById<NestedScrollView>(R.id.scrollView)
                        .smoothScrollTo(0, nextChildY)
                }
            }

        } else {
            // Padding is cleared once the keyboard is hidden.
            findViewById<NestedScrollView>(R.id.scrollView).setPadding(0, 0, 0, 0)
        }
    }

    override fun setScreenName(): String = SCREEN_NAME

    companion object {
        private const val SCREEN_NAME: String = "PersonalInfoScreen"
        private const val EVENT_SAVE_PROFILE_CHANGES: String = "SaveProfileChanges"

        /**
         * No extras are needed because the screen loads the user itself.
         */
        fun getIntent(context: Context): Intent {
            return Intent(context, PersonalInfoActivity::class.java)
        }
    }
}
