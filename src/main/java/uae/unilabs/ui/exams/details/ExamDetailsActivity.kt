/*
 * Shows one exam's details and works with an injected presenter through the contract's View and
 * Presenter methods. onSelectedExamRetrieved stores the exam and runs setupUI. setupUI fills the
 * header, wires the buttons and asks the presenter for the exam's unit. A loaded unit fills the
 * unit views and starts the async map load that onMapReady draws. examDetails and examUnit are the
 * state shared by the click handlers, QR code, calendar and map code, and each reads whatever has
 * arrived so far. Cancelling goes through a confirmation dialog to the presenter, and a successful
 * cancel publishes a notification event on RxBus and closes the screen.
 */
package uae.unilabs.ui.exams.details

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.CalendarContract
import android.view.View
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.appbar.AppBarLayout
import kotlinx.android.synthetic.main.activity_exam_details.*
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf
import uae.unilabs.R
import uae.unilabs.base.BaseActivity
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.events.BackgroundEvent
import uae.unilabs.data.local.rx.events.NotificationMessageEvent
import uae.unilabs.data.model.ExamBody
import uae.unilabs.data.model.NotificationMessageModel
import uae.unilabs.data.model.UnitModel
import uae.unilabs.data.remote.network.RetrofitException
import uae.unilabs.ui.profile.support.CustomerSupportActivity
import uae.unilabs.ui.units.details.UnitDetailsActivity
import uae.unilabs.utils.Constants.Map.MAP_DEFAULT_VALUE_MAX_ZOOM
import uae.unilabs.utils.extension.convertFromApiFormatToDisplayFormat
import uae.unilabs.utils.extension.getMillisFromApiDateFormat
import uae.unilabs.utils.extension.getScrollRatio
import uae.unilabs.views.dialog.OptionsDialog
import uae.unilabs.views.dialog.QrCodeDetailsDialog

class ExamDetailsActivity : BaseActivity<ExamDetailsContract.View, ExamDetailsContract.Presenter>(),
    ExamDetailsContract.View, AppBarLayout.OnOffsetChangedListener, OnMapReadyCallback {

    override fun createPresenter(): ExamDetailsContract.Presenter {
        // Koin's inject is a lazy delegate, so the presenter is resolved, with this activity as
        // its parameter, only when the return statement reads it.
        val presenter: ExamDetailsPresenter by inject {
            parametersOf(this@ExamDetailsActivity)
        }
        return presenter
    }

    override fun setScreenName(): String {
        return SCREEN_NAME
    }

    /**
     * Set only by onSelectedExamRetrieved and null before that, which is why every reader uses
     * safe calls.
     */
    private var examDetails: ExamBody? = null
    /**
     * Set only by onUnitSuccessfullyLoaded; the map, calendar location and open-unit click all
     * stay empty or inert until then.
     */
    private var examUnit: UnitModel? = null

    companion object {
        /**
         * The intent carries no extras, so the exam to show does not travel through it.
         */
        fun getIntent(context: Context): Intent {
            return Intent(context, ExamDetailsActivity::class.java)
        }

        private const val SCREEN_NAME = "ExamDetailsScreen"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only inflates the layout; views are filled later, once onSelectedExamRetrieved delivers
        // an exam.
        setContentView(R.layout.activity_exam_details)
    }

    override fun onDestroy() {
        // Undoes the listener registration that setupUI makes.
        appBarLayout.removeOnOffsetChangedListener(this)
        super.onDestroy()
    }

    // Fades the header content out and the toolbar title in as the app bar collapses
    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        // Worked example: a ratio of 0.25 gives the header content alpha 0.5, the title 0.5 and
        // the background 0.75. By 0.5 the header content is at 0 and the title is fully opaque.
        val scrollRatio: Float = appBarLayout
            .getScrollRatio(verticalOffset)

        examDetailsContainer.alpha = (1 - 2 * scrollRatio)
        toolbarTitle.alpha = (2 * scrollRatio)
        backgroundView.alpha = scrollRatio * 3
    }

    override fun handleNoInternetConnectionError() {
        showGenericNetworkErrorMessage()
    }

    override fun handleError(exception: RetrofitException?) {
        showGenericErrorMessage(exception?.serverErrorMessage)
    }

    override fun onMapReady(map: GoogleMap) {
        // Does nothing when the unit or its coordinates are missing; the map is requested only
        // from onUnitSuccessfullyLoaded, after examUnit is set.
        examUnit?.latLng?.let {
            with(map) {
                // Scrolling and zooming are turned off so the map acts as a fixed preview of the
                // unit's location.
                uiSettings.isScrollGesturesEnabled = false
                uiSettings.isZoomControlsEnabled = false
                uiSettings.isZoomGesturesEnabled = false

                setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(
                        this@ExamDetailsActivity,
                        R.raw.style_map_exam_unit
                    )
                )

                addMarker(MarkerOptions().position(it).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker)))
                moveCamera(CameraUpdateFactory.newLatLngZoom(it, MAP_DEFAULT_VALUE_MAX_ZOOM))
            }
        }
    }

    override fun onSelectedExamRetrieved(exam: ExamBody) {
        // Stored before setupUI because setupUI and setExamDetails read examDetails rather than
        // the parameter.
        examDetails = exam
        setupUI()
    }

    override fun onUnitSuccessfullyLoaded(unit: UnitModel) {
        examUnit = unit
        // Replaces the exam's unit name and the placeholder address that setupUI put in these
        // views.
        unitName.text = unit.name
        unitAddress.text = unit.address
        unitMapContainer.visibility = View.VISIBLE
        openUnitIcon.visibility = View.VISIBLE

        // The safe cast means that if R.id.map is not a SupportMapFragment, no map is loaded and
        // onMapReady is never called.
        val mapFragment = (supportFragmentManager.findFragmentById(R.id.map) as? SupportMapFragment)
        mapFragment?.getMapAsync(this)
    }

    override fun onErrorLoadingUnit() {
        // The name and placeholder address set in setupUI stay on screen; only the map and the
        // open-unit icon are hidden.
        openUnitIcon.visibility = View.GONE
        unitMapContainer.visibility = View.GONE
    }

    override fun showQrCode(qrCodeImage: Bitmap?) {
        // A null bitmap hides both the image and its message, and qrCodeNumber keeps whatever text
        // it had.
        if (qrCodeImage != null) {
            qrCodeNumber.text = examDetails?.qrCode ?: ""
            qrCode.setImageBitmap(qrCodeImage)
            qrCode.setOnClickListener {
                // The dialog reuses the bitmap already shown, together with the exam's code or an
                // empty string.
                QrCodeDetailsDialog.newInstance(examDetails?.qrCode ?: "")
                    .setQrCodeImage(qrCodeImage)
                    .show(supportFragmentManager)
            }
        } else {
            qrCode.visibility = View.GONE
            qrCodeMessage.visibility = View.GONE
        }
    }

    override fun onExamSuccessfullyCanceled() {
        // Published before finish so that a listener outside this screen can show the success
        // message after it closes.
        RxBus.publish(
            NotificationMessageEvent(
                NotificationMessageModel(
                    R.string.dialog_title_success,
                    R.string.dialog_message_cancel_exam_success,
                    true
                )
            )
        )
        finish()
    }

    private fun setupUI() {
        with(appBarLayout) {
            // Registered here rather than in onCreate, so the fade effect starts only once an exam
            // is shown. It runs each time setupUI runs.
            addOnOffsetChangedListener(this@ExamDetailsActivity)
        }

        // A null or empty name falls back to the default label; a name made only of spaces is not
        // empty and is kept.
        val name = examDetails?.examName?.takeIf { it.isNotEmpty() }
            ?: getString(R.string.exams_item_default_name)

        toolbarTitle.text = name
        titleLabel.text = name

        openUnitIcon.setOnClickListener {
            // Before the unit loads, the click does nothing, and the icon is also hidden until
            // then.
            examUnit?.let {
                startActivity(UnitDetailsActivity.getIntent(this, it))
            }
        }

        setExamDetails()

        customerSupportContainer.setOnClickListener {
            startActivity(CustomerSupportActivity.getIntent(this))
        }

        cancelExam.setOnClickListener {
            OptionsDialog.newInstance()
                .setTitle(getString(R.string.dialog_title_cancel_appointment))
                .setMessage(getString(R.string.dialog_message_cancel_appointment))
                .configurePositiveButton(getString(R.string.confirm)) {
                    // cancelExam takes the exam's QR code string to identify the appointment to
                    // cancel.
                    presenter?.cancelExam(examDetails?.qrCode!!)
                }
                .configureNegativeButton(getString(R.string.back))
                .show(supportFragmentManager)
        }

        backButton.setOnClickListener {
            onBackPressed()
        }

        // Unit views start hidden and with placeholder text; onUnitSuccessfullyLoaded overwrites
        // name and address, shows them and the map is fetched then.
        unitMapContainer.visibility = View.GONE
        openUnitIcon.visibility = View.GONE
        unitAddress.text = getString(R.string.input_hint_location)
        unitName.text = examDetails?.unitName
        // The container is hidden when the exam's unit name is null, empty or only whitespace.
        unitInfoContainer.visibility =
            if (!examDetails?.unitName.isNullOrBlank()) View.VISIBLE else View.GONE

        // The unit id is passed even when null, and the presenter handles that case.
        presenter?.loadUnitInformation(examDetails?.unitId)
    }

    private fun setExamDetails() {
        // The same icon is used for every exam.
        examIcon.setImageResource(R.drawable.ic_covid)
        // A missing date leaves the subtitle with null text.
        val examDate = examDetails?.examDate?.convertFromApiFormatToDisplayFormat()
        subtitleLabel.text = examDate

        addToCalendarContainer.setOnClickListener {
            addExamToCalendar()
        }

        val preparations = examDetails?.preparations
        // A null or empty preparations text hides both the label and the text view.
        if (!preparations.isNullOrEmpty()) {
            examComments.text = preparations
        } else {
            examCommentsLabel.visibility = View.GONE
            examComments.visibility = View.GONE
        }
    }

    private fun addExamToCalendar() {
        // Opens a calendar insert screen prefilled with the exam's start time, title and location.
        // The title and location become empty strings when they are unknown.
        val intent = Intent(Intent.ACTION_INSERT)
        intent.type = "vnd.android.cursor.item/event"
        intent.putExtra(
            CalendarContract.EXTRA_EVENT_BEGIN_TIME,
            examDetails?.examDate.getMillisFromApiDateFormat()
        )
        intent.putExtra(CalendarContract.Events.TITLE, examDetails?.examName ?: "")
        // Uses the unit name, so the location is empty if the unit has not loaded yet.
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, examUnit?.name ?: "")

        try {
            startActivity(intent)
            // Published only after startActivity returns; when no app handles the intent,
            // startActivity throws ActivityNotFoundException and the catch shows an error dialog
            // instead.
            RxBus.publish(BackgroundEvent(true))
        } catch (e: ActivityNotFoundException) {
            OptionsDialog.newInstance()
                .setTitle(getString(R.string.error_generic_title))
                .setMessage(getString(R.string.error_no_installed_calendars))
                .configurePositiveButton(getString(android.R.string.ok))
                .show(supportFragmentManager)

        }
    }
}
