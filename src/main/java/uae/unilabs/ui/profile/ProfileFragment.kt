/*
 * Drives the profile tab as the View side of a presenter pair. Clicks on settings rows, consent
 * checkboxes, legal links and login or logout become analytics events, screen launches or
 * presenter calls, and the presenter answers through the ProfileContract.View callbacks that fill
 * in user data or post success and error messages on RxBus. Guest and logged-in layouts differ
 * only in visibility, which displayOptions switches for all sections at once. Changing the profile
 * picture runs a chain: an option dialog, a permission check or request, a camera or gallery
 * launch, a circle-cropped Glide preview, and then a confirmation dialog that either hands the
 * image to the presenter or restores the previous drawable. The feedback dialog and its view are
 * kept in fields so later presenter callbacks can dismiss the dialog or end its loading state.
 */
package uae.unilabs.ui.profile

import android.Manifest
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.annotation.VisibleForTesting
import androidx.core.app.NotificationManagerCompat
import androidx.core.view.isVisible

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.appbar.AppBarLayout

import kotlinx.android.synthetic.main.fragment_profile.view.*

import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

import uae.unilabs.R
import uae.unilabs.base.BaseFragment
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.events.BackgroundEvent
import uae.unilabs.data.local.rx.events.NotificationMessageEvent
import uae.unilabs.data.model.NotificationMessageModel
import uae.unilabs.data.model.UnitModel
import uae.unilabs.data.model.UserModel
import uae.unilabs.ui.login.LoginActivity
import uae.unilabs.ui.onboard.OnBoardActivity
import uae.unilabs.ui.profile.personal.PersonalInfoActivity
import uae.unilabs.ui.profile.support.CustomerSupportActivity
import uae.unilabs.ui.units.UnitsActivity
import uae.unilabs.utils.BuildUtils
import uae.unilabs.utils.Constants.Firebase.AnalyticsCategory
import uae.unilabs.utils.Constants.UnitSelectionMode
import uae.unilabs.utils.contracts.CameraPhotoResultContract
import uae.unilabs.utils.extension.areAllPermissionsGranted
import uae.unilabs.utils.extension.getPermissionsResultCallback
import uae.unilabs.utils.extension.getScrollRatio
import uae.unilabs.utils.extension.getSinglePermissionResultCallback
import uae.unilabs.utils.extension.onPermissionDenied
import uae.unilabs.utils.extension.openNotificationSettings
import uae.unilabs.utils.extension.openUrl
import uae.unilabs.views.OptionView
import uae.unilabs.views.UserFeedbackView
import uae.unilabs.views.dialog.OptionsBottomDialog
import uae.unilabs.views.dialog.OptionsDialog

class ProfileFragment : BaseFragment<ProfileContract.View, ProfileContract.Presenter>(),
    ProfileContract.View, AppBarLayout.OnOffsetChangedListener {

    /**
     * Reassigned on every rateApp click to a freshly built dialog and stays null until the first
     * click, so the safe call in onFeedbackSuccessfullySent does nothing before then.
     */
    private var userFeedbackBottomDialog: OptionsBottomDialog? = null
    /**
     * Holds the rating form shown inside that dialog so onErrorSendingFeedback can end its loading
     * state while the dialog remains open.
     */
    private var userFeedbackView: UserFeedbackView? = null

    /**
     * Set to true just before a successful send dismisses the dialog; the dismiss listener reads
     * it to skip the CloseFeedback event and resets it to false, so closing a later dialog without
     * sending is logged again.
     */
    var feedbackSent = false

    // region activity result contract callbacks.
    private val takePhotoCameraResult =
        registerForActivityResult(CameraPhotoResultContract()) { handleImageChosenFromCamera(it) }

    /**
     * These launchers and the two permission callbacks are created as property initializers,
     * during fragment construction, because AndroidX requires registerForActivityResult to be
     * called before the fragment is created; registering from a click handler would throw.
     * GetContent yields a content Uri, or null when nothing is picked.
     */
    private val chooseFromGalleryResult =
        registerForActivityResult(ActivityResultContracts.GetContent()) { handleImageChosenFromGallery(it) }

    /**
     * The denial branch passes requestCameraPermissions to onPermissionDenied as its action, so a
     * retry relaunches this same callback, whose grant branch then opens the camera.
     */
    private val cameraPermissionCallback =
        getSinglePermissionResultCallback(
            onPermissionGranted = ::openCamera,
            onPermissionDenied = {
                onPermissionDenied(
                    R.string.permissions_change_profile_picture_camera,
                    arrayOf(CAMERA_PERMISSION),
                    ::requestCameraPermissions
                )
            }
        )

    /**
     * Multi-permission counterpart for the storage pair: the grant branch opens the gallery, and
     * the denial branch offers requestStoragePermissions as its retry action, mirroring the camera
     * flow.
     */
    private val galleryPermissionsCallback =
        getPermissionsResultCallback(
            onPermissionsGranted = ::openGallery,
            onPermissionsDenied = {
                onPermissionDenied(
                    message = R.string.permissions_change_profile_picture_gallery,
                    permission = STORAGE_PERMISSIONS,
                    onShowAction = ::requestStoragePermissions
                )
            }
        )
    // endregion

    override fun createPresenter(): ProfileContract.Presenter {
        // inject is a lazy Koin delegate; parametersOf(this) hands the presenter this fragment as
        // its View, and reading the delegate on the next line is what resolves it.
        val presenter: ProfilePresenter by inject { parametersOf(this) }
        return presenter
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_profile, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Listeners, including the app bar offset listener, are installed before the presenter is
        // asked to load, so they are in place when its callbacks start updating the views.
        setupUI()

        // load the user information
        presenter?.loadUserInformation()
    }

    override fun onDestroyView() {
        // Removed before super because onOffsetChanged calls requireView(), which throws once the
        // fragment has no view; a late offset change would otherwise reach a destroyed view.
        requireView().appBarLayout.removeOnOffsetChangedListener(this)

        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        // Re-read on every resume because the notifications row only opens system settings, where
        // the user may change this; the switch only mirrors the system state and nothing in this
        // fragment sends its value anywhere.
        requireView().notificationsSwitch.isChecked =
            NotificationManagerCompat.from(requireContext())
                .areNotificationsEnabled()
    }

    // Fade the header containers out and the toolbar in while the AppBarLayout collapses.
    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        // Worked example: a ratio of 0.4 gives both header containers an alpha of 1 - 0.6 = 0.4
        // and the toolbar an alpha of 0.6. The 1.5 factor finishes the crossfade early, so at a
        // ratio of about 0.67 the headers reach 0 and the toolbar reaches 1.
        val ratio = appBarLayout.getScrollRatio(verticalOffset)

        requireView().guestContainer.alpha = 1 - (ratio * 1.5f)
        requireView().userContainer.alpha = 1 - (ratio * 1.5f)
        requireView().toolbar.alpha = (ratio * 1.5f)
    }

    override fun setScreenName(): String = SCREEN_NAME

    override fun displayGuestMode() {
        // Scrolling to the top also expands the app bar, so the guest header starts fully visible.
        scrollViewToTop()

        // reset Toolbar title
        requireView().toolbarTitle.text = getString(R.string.profile_label_profile)

        displayOptions(isLoggedIn = false)
    }

    /**
     * The name view gets the initials, while the toolbar title and userName get the full first and
     * last name; the consent checkboxes are set through onUserAgreementsUpdated, so this path and
     * the presenter's later consent updates use the same code.
     */
    override fun displayUserInformation(user: UserModel, isBiometricAuthEnabled: Boolean) {
        // set information into the views
        requireView().name.text = user.getNameInitials()
        requireView().toolbarTitle.text = user.getFirstAndLastName()
        requireView().userName.text = user.getFirstAndLastName()

        // only show non-verified message if the user has not been verified yet.
        requireView().userNotVerified.isVisible = !user.verified

        // Only the switch position is set here; later toggles go through biometricContainer's
        // click handler in configureAppSettings.
        requireView().biometricSwitch.isChecked = isBiometricAuthEnabled

        // set the consent states in the views.
        onUserAgreementsUpdated(user)

        displayOptions(isLoggedIn = true)
    }

    override fun onFavoriteUnitRetrieved(unit: UnitModel?) {
        // A null unit clears the label to an empty string instead of leaving earlier text.
        requireView().favoriteUnitLabel.text = unit?.name ?: ""
    }

    override fun setDefaultPhoto(defaultImage: Drawable?) {
        requireView().profilePicture.setImageDrawable(defaultImage)
    }

    /**
     * Shows an already converted bitmap with the same circle crop as the chooser previews, but
     * without the confirmation dialog those previews open.
     */
    override fun onPhotoSuccessfullyConverted(image: Bitmap) {
        // Set preview.
        Glide.with(this)
            .load(image)
            .apply(RequestOptions().circleCrop())
            .into(requireView().profilePicture)
    }

    /**
     * Every success or error outcome for the picture, consents and feedback is reported through
     * sendNotificationMessage with a title, a message and a success flag rather than by showing UI
     * here.
     */
    override fun onProfilePictureSuccessfullyUpdated() {
        sendNotificationMessage(
            title = R.string.dialog_title_success,
            message = R.string.dialog_message_change_picture_success,
            success = true
        )
    }

    override fun onErrorUpdatingProfilePicture() {
        sendNotificationMessage(
            title = R.string.error_generic_title,
            message = R.string.dialog_message_change_picture_error,
            success = false
        )
    }

    /**
     * Consent state is kept in each checkbox's activated flag, not a checked flag; a null user
     * sets both to false.
     */
    override fun onUserAgreementsUpdated(user: UserModel?) {
        requireView().marketingCheckbox.isActivated = user?.getMarketingAgreementActivatedState() ?: false
        requireView().doctorPortalCheckbox.isActivated =
            user?.getDoctorPortalAgreementActivatedState() ?: false
    }

    override fun onConsentsSuccessfullyUpdated() {
        sendNotificationMessage(
            title = R.string.dialog_title_success,
            message = R.string.dialog_message_change_consents_success,
            success = true
        )
    }

    override fun onErrorUpdatingConsents() {
        sendNotificationMessage(
            title = R.string.error_generic_title,
            message = R.string.dialog_message_change_consents_error,
            success = false
        )
    }

    override fun onFeedbackSuccessfullySent() {
        sendNotificationMessage(
            title = R.string.dialog_title_success,
            message = R.string.dialog_message_send_feedback_success,
            success = true
        )

        // The flag is set before dismiss() so that the dismiss listener, when it runs, finds it
        // true and logs no close event for a successful send.
        feedbackSent = true
        userFeedbackBottomDialog?.dismiss()
    }

    override fun onErrorSendingFeedback() {
        sendNotificationMessage(
            title = R.string.error_generic_title,
            message = R.string.dialog_message_send_feedback_error,
            success = false
        )

        // Only the form's loading state ends; the dialog is not dismissed here, so the user can
        // press send again.
        userFeedbackView?.stopLoadingState()
    }

    override fun showDevUnlockContainer(isEnabled : Boolean) {
        // The container becomes visible whatever isEnabled is; isEnabled only sets the switch's
        // starting position. Each call replaces the container's click listener.
        requireView().devUnlockContainer.isVisible = true
        requireView().devUnlockSwitch.isChecked = isEnabled

        requireView().devUnlockContainer.setOnClickListener {
            // Toggles first and then sends the new value, so the presenter receives the state now
            // shown: a switch at false becomes true and true is sent.
            requireView().devUnlockSwitch.isChecked = !requireView().devUnlockSwitch.isChecked

            presenter?.updateDevUnlockStatus(requireView().devUnlockSwitch.isChecked)
        }
    }

    override fun scrollViewToTop() {
        // Resets the scroll position, and setExpanded(true, true) animates the app bar open, which
        // drives onOffsetChanged back toward full header opacity.
        requireView().scrollView.scrollTo(0, 0)
        requireView().appBarLayout.setExpanded(true, true)
    }

    private fun setupUI() {
        // Pairs with the removal in onDestroyView, so each created view registers the listener
        // once.
        requireView().appBarLayout.addOnOffsetChangedListener(this)

        configureAuthSettings()

        // region user settings section.
        // upload Profile picture.
        requireView().profilePictureContainer.setOnClickListener {
            openChangePictureDialog()
        }

        // User Personal information
        requireView().personalInfo.setOnClickListener {
            // Each navigation row logs its analytics event under the SETTINGS category before
            // starting the target screen.
            logEvent(EVENT_OPEN_PERSONAL_DATA, AnalyticsCategory.SETTINGS)
            startActivity(PersonalInfoActivity.getIntent(requireContext()))
        }

        requireView().favoriteUnit.setOnClickListener {
            logEvent(EVENT_OPEN_PREFERRED_LOCATION, AnalyticsCategory.SETTINGS)
            startActivity(
                UnitsActivity.getIntent(
                    requireContext(),
                    UnitSelectionMode.FAVORITE
                )
            )
        }
        // endregion

        // region app settings section.
        configureAppSettings()

        requireView().clientSupport.setOnClickListener {
            logEvent(EVENT_OPEN_CUSTOMER_SUPPORT, AnalyticsCategory.SETTINGS)
            openCustomerSupportScreen()
        }

        requireView().seeTutorial.setOnClickListener {
            logEvent(EVENT_OPEN_REVIEW_TUTORIAL, AnalyticsCategory.SETTINGS)
            startActivity(OnBoardActivity.getIntent(requireContext(), false))
        }
        // endregion

        // region consents section.
        requireView().marketingCheckbox.setOnClickListener {
            with(requireView().marketingCheckbox) {
                // The checkbox flips immediately, and both the analytics value and the presenter
                // call read the flipped state, so clicking an inactive box logs On and sends true.
                isActivated = !isActivated

                logEvent(
                    EVENT_RECEIVE_NEWS_OFFERS,
                    AnalyticsCategory.SETTINGS,
                    if (isActivated) "On" else "Off"
                )
                presenter?.updateUserMarketingAgreementStatus(isActivated)
            }
        }

        requireView().doctorPortalCheckbox.setOnClickListener {
            with(requireView().doctorPortalCheckbox) {
                // Same toggle-then-send pattern as the marketing checkbox, but with no analytics
                // event.
                isActivated = !isActivated

                presenter?.updateUserDoctorPortalAgreementStatus(isActivated)
            }
        }
        // endregion

        // region legal section.
        requireView().unilabsOption.setOnClickListener {
            logEvent(EVENT_OPEN_ABOUT, AnalyticsCategory.SETTINGS)
            context.openUrl(ABOUT_UNILABS_URL)
        }
        requireView().privacyPolicy.setOnClickListener {
            logEvent(EVENT_OPEN_PRIVACY_POLICY, AnalyticsCategory.SETTINGS)
            context.openUrl(PRIVACY_POLICY_URL)
        }
        requireView().termsAndConditions.setOnClickListener {
            logEvent(EVENT_OPEN_TERMS_AND_CONDITIONS, AnalyticsCategory.SETTINGS)
            context.openUrl(TERMS_AND_CONDITIONS_URL)
        }
        // endregion

        // region developer section.
        requireView().legendIcon.setOnClickListener {
            context.openUrl(DEVELOPER_URL)
        }
        // endregion
    }

    private fun configureAuthSettings() {
        requireView().loginButton.setOnClickListener {
            logEvent(EVENT_SELECT_LOGIN, AnalyticsCategory.SETTINGS)
            startActivity(LoginActivity.getIntent(requireContext()))
        }

        requireView().logoutOption.setOnClickListener {
            // Logout happens only through the dialog's positive button, which also logs
            // EndSession; cancelling logs nothing and calls nothing.
            OptionsDialog.newInstance()
                .setTitle(getString(R.string.dialog_title_logout))
                .setMessage(getString(R.string.dialog_message_logout))
                .configurePositiveButton(getString(R.string.yes)) {
                    logEvent(EVENT_END_SESSION, AnalyticsCategory.SETTINGS)
                    presenter?.logout()
                }
                .configureNegativeButton(getString(R.string.cancel))
                .show(childFragmentManager)
        }
    }

    private fun configureAppSettings() {
        requireView().appVersion.text = getString(R.string.app_version, "1.1.2")
        requireView().pushNotificationsContainer.setOnClickListener {
            // Opens the system notification settings; the switch that reflects the outcome is
            // refreshed in onResume when the user returns.
            context.openNotificationSettings()
        }

        requireView().biometricContainer.setOnClickListener {
            with(requireView().biometricSwitch) {
                // Flips the switch, logs On or Off from the new state and passes that state to the
                // presenter; for example, a checked switch becomes unchecked, logs Off and sends
                // false.
                isChecked = !isChecked
                logEvent(
                    EVENT_CHANGE_BIO_AUTH,
                    AnalyticsCategory.SETTINGS,
                    if (isChecked) "On" else "Off"
                )
                presenter?.updateBiometricAuthStatus(isChecked)
            }
        }

        requireView().rateApp.setOnClickListener {
            logEvent(EVENT_OPEN_EVALUATE_APP, AnalyticsCategory.SETTINGS)
            // A new dialog and feedback view are built on each click and stored in the fields,
            // replacing any earlier references.
            userFeedbackBottomDialog = OptionsBottomDialog
                .newInstance()
                .setTitle(getString(R.string.user_feedback_title))
                .setOnDismissListener {
                    // Dismissal after a successful send only resets the flag; any other dismissal
                    // logs CloseFeedback under the FEEDBACK category.
                    if (feedbackSent) {
                        feedbackSent = false
                    } else logEvent(
                        EVENT_CLOSE_FEEDBACK_MODAL,
                        AnalyticsCategory.FEEDBACK
                    )
                }

            userFeedbackView = UserFeedbackView(requireContext()).also { view ->
                view.setSendButtonClickListener { rate, comment ->
                    logEvent(EVENT_SUBMIT_FEEDBACK, AnalyticsCategory.FEEDBACK)
                    // The view's send handler supplies the rate and the comment; SubmitFeedback is
                    // logged on each press, before the presenter answers with success or error.
                    presenter?.sendUserFeedback(rate, comment)
                }
            }

            userFeedbackBottomDialog
                ?.setViews(userFeedbackView!!)
                ?.setFullExtent(true)
                ?.show(childFragmentManager)
        }
    }

    private fun displayOptions(isLoggedIn: Boolean) {
        // The two values are complementary: logged in gives VISIBLE to user views and GONE to
        // guest views, and guest mode gives the reverse. GONE rather than INVISIBLE means hidden
        // sections take no space.
        val isVisible = if (isLoggedIn) View.VISIBLE else View.GONE
        val isInverseVisible = if (isLoggedIn) View.GONE else View.VISIBLE

        // region view visibility depending on guest mode or not.
        requireView().guestContainer.visibility = isInverseVisible
        requireView().topImageGuest.visibility = isInverseVisible

        requireView().topImageProfile.visibility = isVisible
        requireView().userContainer.visibility = isVisible

        requireView().profileLabel.visibility = isVisible
        requireView().profileOptionsContainer.visibility = isVisible

        requireView().appLabel.visibility = isVisible
        requireView().appOptionsContainer.visibility = isVisible

        requireView().consentsLabel.visibility = isVisible
        requireView().consentsContainer.visibility = isVisible

        requireView().logoutOption.visibility = isVisible
        // endregion
    }

    // region change profile picture related functions.
    private fun openChangePictureDialog() {
        val cameraOptionView = OptionView(requireContext()).apply {
            setText(this.context?.getString(R.string.profile_change_picture_camera) ?: "")
            setIcon(R.drawable.ic_camera)
        }
        val galleryOptionView = OptionView(requireContext()).apply {
            setText(this.context?.getString(R.string.profile_change_picture_gallery) ?: "")
            setIcon(R.drawable.ic_gallery)
        }

        // Each option view is paired with its action, so a tap starts either the camera path or
        // the gallery permission path.
        OptionsBottomDialog
            .newInstance()
            .setTitle(getString(R.string.profile_change_picture_dialog_title))
            .setViewsWithActions(
                listOf(
                    Pair(cameraOptionView) { onCameraOptionSelected() },
                    Pair(galleryOptionView) { onGalleryOptionSelected() }
                )
            )
            .show(childFragmentManager)
    }

    private fun openCustomerSupportScreen() {
        startActivity(CustomerSupportActivity.getIntent(requireContext()))
    }

    private fun onCameraOptionSelected() {
        // If the permission is already granted, the camera opens at once; otherwise the request
        // goes through cameraPermissionCallback, whose grant branch opens it.
        if (context.areAllPermissionsGranted(CAMERA_PERMISSION)) openCamera()
        else requestCameraPermissions()
    }

    private fun onGalleryOptionSelected() {
        // Before Q, all storage permissions must be granted to open the gallery directly. Otherwise
        // they are all requested together. From Q on, picking content needs no storage permission.
        if (BuildUtils.isQMinVersion() || context.areAllPermissionsGranted(STORAGE_PERMISSIONS)) openGallery()
        else requestStoragePermissions()
    }

    @VisibleForTesting
    internal fun requestCameraPermissions() {
        // Internal rather than private for tests; it is also the retry action handed to
        // onPermissionDenied in the camera callback.
        cameraPermissionCallback.launch(CAMERA_PERMISSION)
    }

    @VisibleForTesting
    internal fun requestStoragePermissions() {
        // Launches both storage permissions as one array; the retry action in
        // galleryPermissionsCallback's denial branch comes back here.
        galleryPermissionsCallback.launch(STORAGE_PERMISSIONS)
    }

    private fun openCamera() {
        // Launched with null input; the result arrives as a Bitmap in handleImageChosenFromCamera.
        takePhotoCameraResult.launch(null)

        // notify that the app goes to the background.
        RxBus.publish(BackgroundEvent(true))
    }

    private fun openGallery() {
        chooseFromGalleryResult.launch("image/*")

        // notify that the app goes to the background.
        RxBus.publish(BackgroundEvent(true))
    }

    private fun handleImageChosenFromCamera(bitmap: Bitmap?) {
        // A null bitmap stops here and leaves the current picture untouched.
        bitmap ?: return

        // Captured before Glide replaces the drawable with the preview, so the confirmation dialog
        // can restore it on cancel or pass it to the presenter with the new image.
        val defaultImage = requireView().profilePicture.drawable

        // Set preview.
        Glide.with(this)
            .load(bitmap)
            .apply(RequestOptions().circleCrop())
            .into(object : DrawableImageViewTarget(requireView().profilePicture) {
                override fun onResourceReady(
                    resource: Drawable,
                    transition: Transition<in Drawable>?
                ) {
                    super.onResourceReady(resource, transition)

                    // The dialog opens only after the preview is shown; the original camera bitmap
                    // is passed on, not the circle-cropped drawable on screen.
                    showChangeImageConfirmationDialog(defaultImage, bitmap)
                }
            })
    }

    private fun handleImageChosenFromGallery(imageUri: Uri?) {
        imageUri ?: return

        val defaultImage = requireView().profilePicture.drawable

        // Set preview.
        Glide.with(this)
            .asBitmap()
            .load(imageUri)
            .apply(RequestOptions().circleCrop())
            .into(object : BitmapImageViewTarget(requireView().profilePicture) {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    super.onResourceReady(resource, transition)

                    // Unlike the camera path, the bitmap passed on here is Glide's decoded,
                    // circle-cropped result, because the gallery supplies only a Uri.
                    showChangeImageConfirmationDialog(defaultImage, resource)
                }
            })
    }

    @VisibleForTesting
    internal fun showChangeImageConfirmationDialog(defaultImage: Drawable?, image: Bitmap) {
        // Yes hands both the previous drawable and the new bitmap to the presenter; Cancel puts
        // the captured drawable back, undoing the preview.
        OptionsDialog.newInstance()
            .setTitle(getString(R.string.dialog_title_change_picture))
            .setMessage(getString(R.string.dialog_message_change_picture))
            .configurePositiveButton(getString(R.string.yes)) {
                presenter?.updateProfilePicture(defaultImage, image)
            }
            .configureNegativeButton(getString(R.string.cancel)) {
                requireView().profilePicture.setImageDrawable(defaultImage)
            }
            .show(childFragmentManager)
    }
    // endregion

    // region helper functions.
    private fun sendNotificationMessage(@StringRes title: Int, @StringRes message: Int, success: Boolean) {
        // Resource ids are published unresolved in a NotificationMessageEvent on RxBus, leaving
        // the text lookup and display to whatever subscribes.
        RxBus.publish(
            NotificationMessageEvent(
                NotificationMessageModel(
                    title = title,
                    message = message,
                    isSuccess = success
                )
            )
        )
    }
    // endregion

    companion object {
        fun newInstance(): ProfileFragment = ProfileFragment()

        val TAG = "ProfileFragment"

        private const val SCREEN_NAME = "ProfileScreen"

        private const val CAMERA_PERMISSION = Manifest.permission.CAMERA
        /**
         * Checked together by areAllPermissionsGranted and launched together, so one missing
         * permission is enough to take the request path before Q.
         */
        private val STORAGE_PERMISSIONS = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        /**
         * Opened through openUrl from the legal and developer rows.
         */
        private const val ABOUT_UNILABS_URL = "https://clinic.example/our-company/about"
        private const val PRIVACY_POLICY_URL = "https://clinic.example/data-protection"
        private const val TERMS_AND_CONDITIONS_URL = "https://clinic.example/legal-terms"
        private const val DEVELOPER_URL = "https://studio.example/"

        /**
         * Analytics event names passed to logEvent; the marketing and biometric events also carry
         * On or Off as a third value.
         */
        private const val EVENT_SELECT_LOGIN = "SelectLogin"
        private const val EVENT_OPEN_PERSONAL_DATA = "OpenPersonalData"
        private const val EVENT_OPEN_PREFERRED_LOCATION = "OpenPreferredLocationSelection"
        private const val EVENT_OPEN_CUSTOMER_SUPPORT = "OpenCustomerSupport"
        private const val EVENT_END_SESSION = "EndSession"
        private const val EVENT_OPEN_REVIEW_TUTORIAL = "OpenReviewTutorial"
        private const val EVENT_CHANGE_BIO_AUTH = "ChangeBioAuth"
        private const val EVENT_OPEN_EVALUATE_APP = "OpenEvaluateAPP"
        private const val EVENT_CLOSE_FEEDBACK_MODAL = "CloseFeedback"
        private const val EVENT_SUBMIT_FEEDBACK = "SubmitFeedback"
        private const val EVENT_RECEIVE_NEWS_OFFERS = "ReceiveNewsOffers"
        private const val EVENT_OPEN_ABOUT = "OpenAbout"
        private const val EVENT_OPEN_PRIVACY_POLICY = "OpenPrivacyPolicy"
        private const val EVENT_OPEN_TERMS_AND_CONDITIONS = "OpenTermsAndConditions"
    }
}
