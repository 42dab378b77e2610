/*
 * Shows one unit's details, a static map preview and the actions that fit the screen's selection
 * mode. getIntent packs the unit and mode, onCreate reads them back, wires the views and asks the
 * presenter for fuller unit data and the specialty list. The presenter answers through the View
 * callbacks, which fill the texts and switch the ViewFlipper between content, loading and error
 * children. selectedUnit starts as the passed-in unit and is replaced by the server copy, and
 * isFavorite is shared by the favorite icon, the favorite dialog and the favorite-mode buttons, so
 * each toggle must go through updateFavoriteStatus to keep them in step.
 */
package uae.unilabs.ui.units.details

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.appbar.AppBarLayout
import kotlinx.android.synthetic.main.activity_unit_details.*
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf
import uae.unilabs.R
import uae.unilabs.base.BaseActivity
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.events.NavigationEvent
import uae.unilabs.data.model.NotificationMessageModel
import uae.unilabs.data.model.SpecialtyModel
import uae.unilabs.data.model.UnitModel
import uae.unilabs.data.remote.network.RetrofitException
import uae.unilabs.ui.exams.request.RequestExamActivity
import uae.unilabs.utils.Constants
import uae.unilabs.utils.extension.callToNumber
import uae.unilabs.utils.extension.getScrollRatio
import uae.unilabs.utils.extension.showChildAtIndex
import uae.unilabs.views.dialog.OptionsDialog

/**
 *
 * Activity that shows details for a unit that can be selected as a favorite location or for a new booking
 * Activity consists of 4 states:
 * - Loading state - happens when we initially requests data to show to the user
 * - Data loaded state - happens when we have retrieved data about selected unit and visible to user (so he can perform selection)
 * - Network error state - happens when there is a network problem so content can't be shown
 * - Generic error state - happens when some server error occurred
 *
 * Activity has three selection modes:
 * - Details mode - Activity shows details for a unit and lets the user schedule an exam. Provided only with unit data from previous screen
 * - Favorite mode - Activity is used to select unit as a favorite so should call appropriate callbacks for this purpose
 * - Exam init mode - Activity is used to select unit for a new exam request
 *
 * @see [uae.unilabs.ui.exams.request.RequestExamActivity]
 * @see [uae.unilabs.utils.Constants.UnitSelectionMode]
 */
class UnitDetailsActivity :
    BaseActivity<UnitDetailsContract.View, UnitDetailsContract.Presenter>(), UnitDetailsContract.View,
    AppBarLayout.OnOffsetChangedListener,
    OnMapReadyCallback {

    /**
     * Holds the unit passed in the Intent until onUnitDetailsReceived replaces it with the server
     * copy; it stays null if the extra is missing, and then most click handlers do nothing.
     */
    private var selectedUnit: UnitModel? = null
    /**
     * Falls back to DETAILS when the extra is missing or is not a UnitSelectionMode.
     */
    private var selectionMode: Constants.UnitSelectionMode = Constants.UnitSelectionMode.DETAILS
    /**
     * Set from the server only for logged-in users, so it stays false otherwise;
     * updateFavoriteStatus flips it before the presenter has saved the change.
     */
    private var isFavorite: Boolean = false

    companion object {
        private const val SCREEN_NAME = "UnitDetailsScreen"
        private const val EXTRA_UNIT = "extra_unit"
        private const val EXTRA_SELECTION_MODE = "extra_selection_mode"

        /**
         * Positions of the viewFlipper children that the state methods below ask showChildAtIndex
         * to display.
         */
        private const val UNIT_DETAILS_CONTENT_INDEX = 0
        private const val UNIT_DETAILS_LOADING_VIEW_INDEX = 1
        private const val UNIT_DETAILS_NETWORK_ERROR_VIEW_INDEX = 2
        private const val UNIT_DETAILS_ERROR_VIEW_INDEX = 3

        /**
         * Event names passed to logEvent for analytics, all under the LOCATION category.
         */
        private const val EVENT_NAVIGATE_TO_LOCATION = "NavigateToLocation"
        private const val EVENT_SELECT_CONTACT_LOCATION = "SelectContactLocation"
        private const val EVENT_CHANGE_PREFERRED_LOCATION = "ChangePreferredLocation"

        /**
         * The unit is stored as a Parcelable and the mode as a Serializable, matching how onCreate
         * reads them; callers that omit the mode get DETAILS.
         */
        fun getIntent(
            context: Context, unit: UnitModel, mode: Constants.UnitSelectionMode = Constants.UnitSelectionMode.DETAILS
        ): Intent = Intent(context, UnitDetailsActivity::class.java).apply {
            putExtra(EXTRA_UNIT, unit)
            putExtra(EXTRA_SELECTION_MODE, mode)
        }
    }

    override fun createPresenter(): UnitDetailsContract.Presenter {
        // Koin resolves the presenter lazily with no parameters; returning it forces the lookup.
        val presenter: UnitDetailsPresenter by inject { parametersOf() }
        return presenter
    }

    /**
     * Initially we load data from previous activity (unit model) and then retrieve additional unit information
     * from server
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        selectedUnit = intent?.extras?.getParcelable(EXTRA_UNIT)
        selectionMode =
            intent?.getSerializableExtra(EXTRA_SELECTION_MODE) as? Constants.UnitSelectionMode
                ?: Constants.UnitSelectionMode.DETAILS

        // Must come before setupUI, because the synthetic view properties used there look up views
        // in this layout.
        setContentView(R.layout.activity_unit_details)

        setupUI()

        // Full details are fetched only when a unit was passed, while specialties are always
        // requested, so onSpecialtiesRetrieved may run before or after onUnitDetailsReceived.
        selectedUnit?.let { presenter?.getUnitDetails(it.id) }
        presenter?.retrieveSpecialties()
    }

    override fun onDestroy() {
        // Unregisters the listener added in setupUI.
        appBarLayout.removeOnOffsetChangedListener(this)
        super.onDestroy()
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        // The map fades as the app bar collapses; for example a scroll ratio of 0.25 gives an
        // alpha of 0.75.
        mapContainer.alpha = 1f - appBarLayout.getScrollRatio(verticalOffset)
    }

    override fun onMapReady(map: GoogleMap) {
        // Uses whichever unit selectedUnit holds when the map becomes ready; with no unit the map
        // keeps its defaults.
        selectedUnit?.latLng?.let { position ->
            with(map) {
                // Scroll and zoom are switched off so the map acts as a fixed preview centred on
                // the unit's marker.
                uiSettings.isScrollGesturesEnabled = false
                uiSettings.isZoomControlsEnabled = false
                uiSettings.isZoomGesturesEnabled = false
                setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(
                        this@UnitDetailsActivity, R.raw.style_map_exam_unit
                    )
                )
                addMarker(
                    MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker))
                )
                moveCamera(CameraUpdateFactory.newLatLngZoom(position, Constants.Map.MAP_DEFAULT_VALUE_MAX_ZOOM))
            }
        }
    }

    private fun setupUI() {
        appBarLayout.addOnOffsetChangedListener(this)

        navigateButton.setOnClickListener {
            selectedUnit?.let { unit ->
                logEvent(EVENT_NAVIGATE_TO_LOCATION, Constants.Firebase.AnalyticsCategory.LOCATION, unit.name)
                val latLng = unit.latLng
                val intent = Intent(Intent.ACTION_VIEW)
                // The geo URI puts the unit's coordinates in the query, e.g.
                // "geo:0,0?q=25.2,55.3", so a map app that handles ACTION_VIEW can show that
                // place.
                intent.data = Uri.parse("geo:0,0?q=${latLng.latitude},${latLng.longitude}")
                startActivity(intent)
            }
        }
        // Decided from the passed-in unit; onUnitDetailsReceived can hide the button later but
        // never shows it again.
        if (selectedUnit?.phone.isNullOrEmpty().not()) {
            callButton.setOnClickListener {
                logEvent(
                    EVENT_SELECT_CONTACT_LOCATION, Constants.Firebase.AnalyticsCategory.LOCATION, selectedUnit?.name
                )
                // The lambda runs when the call cannot be started and shows the generic error
                // message.
                callToNumber(selectedUnit?.phone) { showGenericErrorMessage() }
            }
        } else {
            callButton.visibility = View.GONE
        }
        backButton.setOnClickListener { onBackPressed() }

        // The safe cast means a missing map fragment just leaves the map without a marker or
        // style.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as? SupportMapFragment
        mapFragment?.getMapAsync(this)
    }

    override fun showContent() {
        // The bottom actions are shown only in the content state and hidden in the loading and
        // error states, so they cannot be used before data is shown.
        bottomOptionsContainer.visibility = View.VISIBLE
        viewFlipper.showChildAtIndex(UNIT_DETAILS_CONTENT_INDEX)
    }

    override fun changeLoadingVisibility(show: Boolean) {
        bottomOptionsContainer.visibility = View.GONE
        viewFlipper.showChildAtIndex(UNIT_DETAILS_LOADING_VIEW_INDEX)
    }

    override fun handleError(exception: RetrofitException?) {
        bottomOptionsContainer.visibility = View.GONE
        viewFlipper.showChildAtIndex(UNIT_DETAILS_ERROR_VIEW_INDEX)
    }

    override fun handleNoInternetConnectionError() {
        bottomOptionsContainer.visibility = View.GONE
        viewFlipper.showChildAtIndex(UNIT_DETAILS_NETWORK_ERROR_VIEW_INDEX)
    }

    override fun onUnitDetailsReceived(
        unit: UnitModel, isUserLoggedIn: Boolean, isFavoriteUnit: Boolean
    ) {
        // From here on every action, the specialty filter and the map use the server copy of the
        // unit.
        selectedUnit = unit

        unitName.text = selectedUnit?.name ?: ""
        unitAddress.text = selectedUnit?.address ?: ""
        // Null entries are dropped and the rest joined one per line, e.g. ["Mon 8-17", null, "Sat
        // 9-13"] becomes "Mon 8-17\nSat 9-13"; removeSuffix strips the trailing newline.
        if (selectedUnit?.openingTime?.filterNotNull().isNullOrEmpty().not()) {
            val builder = StringBuilder()
            selectedUnit?.openingTime?.filterNotNull()?.forEach { builder.append(it).append("\n") }
            unitSchedule.text = builder.removeSuffix("\n").toString()
        } else {
            scheduleLabel.visibility = View.GONE
            unitSchedule.visibility = View.GONE
        }
        // Hides the contact row and the call button when the server copy has no phone.
        if (selectedUnit?.phone.isNullOrEmpty().not()) {
            unitContacts.text = selectedUnit?.phone ?: ""
        } else {
            contactsLabel.visibility = View.GONE
            unitContacts.visibility = View.GONE
            callButton.visibility = View.GONE
        }
        handleFavoriteLogic(isUserLoggedIn, isFavoriteUnit)
    }

    private fun changeFavoriteButton() {
        // confirmAction goes INVISIBLE rather than GONE, so its space in the layout is kept while
        // removeFavorite shows.
        if (isFavorite) {
            confirmAction.visibility = View.INVISIBLE
            removeFavorite.visibility = View.VISIBLE
        } else {
            removeFavorite.visibility = View.GONE
            confirmAction.visibility = View.VISIBLE
        }
    }

    /**
     * Flips isFavorite, logs the new ON or OFF value, sends the change to the presenter and
     * updates the icon; nothing happens without a unit.
     */
    private fun updateFavoriteStatus() {
        selectedUnit?.let {
            isFavorite = !isFavorite
            logEvent(
                EVENT_CHANGE_PREFERRED_LOCATION,
                Constants.Firebase.AnalyticsCategory.LOCATION,
                selectedUnit?.name,
                if (isFavorite) Constants.Firebase.EVENT_VALUE_ON else Constants.Firebase.EVENT_VALUE_OFF
            )
            presenter?.updateFavoriteState(it, isFavorite)
            updateFavoriteUnitIcon()
        }
    }

    /**
     * Logged-out users keep isFavorite false and lose the favorite button, though the
     * mode-specific wiring below still runs.
     */
    private fun handleFavoriteLogic(isUserLoggedIn: Boolean, isFavoriteUnit: Boolean) {
        if (isUserLoggedIn) {
            isFavorite = isFavoriteUnit
        } else {
            favoriteButton.visibility = View.GONE
        }
        when (selectionMode) {
            // DETAILS mode asks the presenter whether an exam can be scheduled; the answer arrives
            // in onScheduleExamStatusRetrieved.
            Constants.UnitSelectionMode.DETAILS -> {
                confirmAction.text = getString(R.string.schedule_exam)
                confirmAction.setOnClickListener { presenter?.checkIfCanScheduleExam() }
                updateFavoriteUnitIcon()
                favoriteButton.setOnClickListener { openFavoriteDialog() }
            }
            // FAVORITE mode hides the heart and uses confirmAction to add and removeFavorite to
            // remove, swapping the two after each toggle.
            Constants.UnitSelectionMode.FAVORITE -> {
                confirmAction.text = getString(R.string.select_favorite)
                favoriteButton.visibility = View.GONE
                changeFavoriteButton()
                confirmAction.setOnClickListener {
                    updateFavoriteStatus()
                    changeFavoriteButton()
                }
                removeFavorite.setOnClickListener {
                    updateFavoriteStatus()
                    changeFavoriteButton()
                }

            }
            // EXAM mode hands the unit to the presenter and closes the screen at once, without
            // waiting for a result.
            Constants.UnitSelectionMode.EXAM -> {
                confirmAction.text = getString(R.string.select_unit)
                confirmAction.setOnClickListener {
                    presenter?.confirmUnitSelectionForExam(selectedUnit)
                    finish()
                }
                updateFavoriteUnitIcon()
                favoriteButton.setOnClickListener { openFavoriteDialog() }
            }
        }
    }

    private fun updateFavoriteUnitIcon() {
        // Picks the filled or empty heart from the current isFavorite value.
        val drawableRes = if (isFavorite) R.drawable.ic_favorite_on else R.drawable.ic_favorite_off
        favoriteButton.setImageResource(drawableRes)
    }

    /**
     * The message is chosen from isFavorite when the dialog opens, and confirming toggles the
     * favorite state; cancelling changes nothing.
     */
    private fun openFavoriteDialog() {
        OptionsDialog.newInstance(OptionsDialog.OptionsStyle.ORANGE).setTitle(
            getString(R.string.profile_option_favorite_unit)
        ).setMessage(
            getString(
                if (isFavorite) R.string.unit_details_remove_favorite_unit_message else R.string.unit_details_add_favorite_unit_message,
                selectedUnit?.name ?: ""
            )
        ).configurePositiveButton(getString(R.string.confirm)) {
            updateFavoriteStatus()
        }.configureNegativeButton(getString(R.string.cancel)).show(supportFragmentManager)
    }

    /**
     * Verified users go to RequestExamActivity with this screen's name; anyone else triggers a
     * navigation event to the exams section and this screen closes.
     */
    override fun onScheduleExamStatusRetrieved(loggedInAndVerified: Boolean) {
        if (loggedInAndVerified) {
            logEvent(
                Constants.Firebase.EVENT_SCHEDULE_EXAM, Constants.Firebase.AnalyticsCategory.LOCATION, selectedUnit?.name
            )
            startActivity(RequestExamActivity.getIntent(this, selectedUnit, screenName))
        } else {
            RxBus.publish(NavigationEvent(Constants.Navigation.EXAMS))
            finish()
        }
    }

    override fun onSpecialtiesRetrieved(specialties: List<SpecialtyModel>) {
        // Keeps only the specialties whose id is in the unit's list; for example ids [2, 5] keep
        // specialties 2 and 5 and drop the rest, and an empty or all-null list hides the section.
        if (selectedUnit?.specialties?.filterNotNull().isNullOrEmpty().not()) {
            val unitSpecialtyIds = selectedUnit?.specialties?.filterNotNull() ?: emptyList()
            specialtiesContainerView.setSpecialties(
                specialties.filter { specialty -> unitSpecialtyIds.contains(specialty.id) },
                unitSpecialtyIds,
                false
            )
        } else {
            specialtiesContainerView.visibility = View.GONE
        }
    }

    /**
     * title and message are string resource ids, resolved here with getString.
     */
    override fun onNotificationMessageReceived(notification: NotificationMessageModel) {
        notificationMessage.setTitle(getString(notification.title))
        notificationMessage.setMessage(getString(notification.message))
        notificationMessage.setSuccess(notification.isSuccess)

        notificationMessage.startAnimation()
        notificationMessage.visibility = View.VISIBLE
    }

    override fun setScreenName() = SCREEN_NAME
}
