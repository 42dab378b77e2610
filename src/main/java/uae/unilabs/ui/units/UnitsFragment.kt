/*
 * Shows lab units on a Google map as clustered markers and in a horizontal list inside a bottom
 * sheet, filtered by name, specialty and district. The presenter drives the data: onViewCreated
 * asks for unit information, onUnitsRetrieved builds the adapter and only then requests the map,
 * so onMapReady can build the cluster manager and markers from the adapter's currentUnitsList.
 * Each filter change goes through updateSearchResults, which asks the adapter to filter and then
 * rebuilds the markers, camera, list and bottom title. When location permission is granted and a
 * last-known fix exists, a location marker is placed and units are sorted by distance.
 */
package uae.unilabs.ui.units

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer

import kotlinx.android.synthetic.main.fragment_units.*

import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

import uae.unilabs.R
import uae.unilabs.base.BaseFragment
import uae.unilabs.data.model.DialogItem
import uae.unilabs.data.model.DistrictModel
import uae.unilabs.data.model.SpecialtyModel
import uae.unilabs.data.model.UnitModel
import uae.unilabs.data.remote.network.RetrofitException
import uae.unilabs.ui.units.details.UnitDetailsActivity
import uae.unilabs.utils.CachedIconGenerator
import uae.unilabs.utils.Constants.Firebase.AnalyticsCategory
import uae.unilabs.utils.Constants.Map.MAP_DEFAULT_VALUE_MAX_ZOOM
import uae.unilabs.utils.Constants.Map.MAP_DEFAULT_VALUE_MIN_ZOOM
import uae.unilabs.utils.Constants.UnitSelectionMode
import uae.unilabs.utils.extension.areAllPermissionsGranted
import uae.unilabs.utils.extension.getSpecialtyIcons
import uae.unilabs.utils.extension.getPermissionsResultCallback
import uae.unilabs.utils.extension.logBackButtonEvent
import uae.unilabs.utils.extension.onPermissionDenied
import uae.unilabs.utils.extension.shouldShowRequestPermissionRationale
import uae.unilabs.utils.extension.showChildAtIndex
import uae.unilabs.views.UnitSpecialtiesContainerView
import uae.unilabs.views.dialog.ItemsListDialog
import uae.unilabs.views.dialog.OptionsBottomDialog
import uae.unilabs.views.dialog.OptionsDialog

/**
 * Child positions inside mainViewFlipper; they must match the order of its children in the
 * fragment_units layout.
 */
private const val MAIN_CONTENT_INDEX = 0
private const val MAIN_LOADING_INDEX = 1
private const val MAIN_NETWORK_ERROR_VIEW_INDEX = 2
private const val MAIN_GENERIC_ERROR_VIEW_INDEX = 3
/**
 * Child positions inside innerViewFlipper: the units list or the empty view.
 */
private const val UNITS_CONTENT_INDEX = 0
private const val UNITS_EMPTY_VIEW_INDEX = 1

class UnitsFragment : BaseFragment<UnitsContract.View, UnitsContract.Presenter>(), UnitsContract.View,
        OnMapReadyCallback {
    /**
     * Null until onUnitsRetrieved; its currentUnitsList is read as the source for map markers,
     * camera moves, distances and scroll positions.
     */
    private var adapter: UnitsListAdapter? = null
    private var bottomSheetBehavior: BottomSheetBehavior<ConstraintLayout>? = null
    /**
     * Both created in setupClusterManager once the map is ready, so they stay null before
     * onMapReady.
     */
    private var clusterManager: ClusterManager<UnitMapMarkerItem>? = null
    private var clusterRenderer: DefaultClusterRenderer<UnitMapMarkerItem>? = null
    /**
     * Set true only when a last-known location arrives; updateBottomLabel uses it to pick the
     * nearby-units title.
     */
    private var locationEnabled: Boolean = false
    /**
     * Created on the first fix, then moved, shown or hidden rather than added again.
     */
    private var locationMarker: Marker? = null
    private var mapMarkerSelectedBitmap: BitmapDescriptor? = null
    private var mapMarkerUnselectedBitmap: BitmapDescriptor? = null
    /**
     * Marker item currently drawn with the selected icon; changeMarkerIcon resets it before
     * highlighting another.
     */
    private var selectedItem: UnitMapMarkerItem? = null
    /**
     * Favorite unit from the presenter; its id is handed to the adapter (-1 when null) and read by
     * MarkerClusterRenderer.
     */
    private var selectedUnit: UnitModel? = null
    private var unitsMap: GoogleMap? = null
    /**
     * Lazy, so requireActivity is only called on first use, when the fragment is attached.
     */
    private val fusedLocationClient: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(requireActivity())
    }

    /**
     * Registered while the fragment is constructed, as activity-result launchers must be
     * registered before the fragment starts. Both outcomes record that the question was asked; a
     * grant recenters the map, a denial shows a message whose action reopens the request dialog.
     */
    private val locationPermissionCallback: ActivityResultLauncher<Array<String>> =
            getPermissionsResultCallback(
                    onPermissionsGranted = {
                        presenter?.updateLocationPermissionAskedState()
                        updateMapCenterLocation()
                    },
                    onPermissionsDenied = {
                        presenter?.updateLocationPermissionAskedState()
                        onPermissionDenied(
                                message = R.string.permissions_units_location,
                                permission = LOCATION_PERMISSIONS,
                                onShowAction = ::requestLocationPermission
                        )
                    }
            )
    /**
     * Rebuilt from scratch by updateMapMarkers; also searched by unit id when a list item is
     * clicked.
     */
    private var clusterMarkers = arrayListOf<UnitMapMarkerItem>()
    private var unitsDistricts = arrayListOf<DistrictModel>()
    private var unilabsUnits = arrayListOf<UnitModel>()
    private var examSpecialties = arrayListOf<SpecialtyModel>()
    /**
     * Read from the arguments in onViewCreated; decides marker highlighting and is passed to the
     * adapter and details screen.
     */
    private var selectionMode: UnitSelectionMode = UnitSelectionMode.DETAILS

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_units, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The as? cast yields null when the key is absent or holds another type, so DETAILS is
        // used then.
        selectionMode = arguments?.get(BUNDLE_EXTRA_SELECTION_MODE) as? UnitSelectionMode
                ?: UnitSelectionMode.DETAILS
        // Listeners are set up before the data request so every presenter callback finds its views
        // ready.
        setupUI()
        presenter?.retrieveUnitInformation()
    }

    /**
     * Koin builds UnitsPresenter with this fragment passed in as its view parameter.
     */
    override fun createPresenter(): UnitsContract.Presenter = inject<UnitsPresenter> { parametersOf(this) }.value

    override fun showContent() {
        mainViewFlipper.showChildAtIndex(MAIN_CONTENT_INDEX)
    }

    override fun changeLoadingVisibility(show: Boolean) {
        mainViewFlipper.showChildAtIndex(MAIN_LOADING_INDEX)
    }

    override fun handleNoInternetConnectionError() {
        mainViewFlipper.showChildAtIndex(MAIN_NETWORK_ERROR_VIEW_INDEX)
    }

    override fun handleError(exception: RetrofitException?) {
        mainViewFlipper.showChildAtIndex(MAIN_GENERIC_ERROR_VIEW_INDEX)
    }

    override fun showInnerContent() {
        innerViewFlipper.showChildAtIndex(UNITS_CONTENT_INDEX)
    }

    override fun showEmptyListView() {
        innerViewFlipper.showChildAtIndex(UNITS_EMPTY_VIEW_INDEX)
        changeBottomContainerVisibility(true)
    }

    /**
     * Requests again when never asked before, or when the system reports that a rationale should
     * be shown; otherwise nothing happens.
     */
    override fun onLocationPermissionAskedStateReceived(wasAsked: Boolean) {
        if (!wasAsked || activity.shouldShowRequestPermissionRationale(LOCATION_PERMISSIONS)) {
            requestLocationPermission()
        }
    }

    override fun onDistrictsRetrieved(districts: List<DistrictModel>) {
        unitsDistricts = ArrayList(districts)
        // The district filter button is hidden when no districts are known.
        districtFilter.isVisible = unitsDistricts.isNotEmpty()
    }

    /**
     * Called from getMapAsync in onUnitsRetrieved, so the adapter already exists. The cluster
     * manager must exist before updateUnitsList adds markers; updateMapCenterLocation then moves
     * the camera to the user once a fix arrives.
     */
    override fun onMapReady(map: GoogleMap) {
        unitsMap = map
        unitsMap?.uiSettings?.isZoomControlsEnabled = false
        unitsMap?.uiSettings?.isCompassEnabled = false
        setupClusterManager()
        updateUnitsList()
        updateMapCenterLocation()
    }

    /**
     * Each call replaces the list and adapter and requests the map again. The first lambda handles
     * a unit click (analytics, details screen, marker highlight, camera at maximum zoom); the
     * second passes a selection to the presenter.
     */
    override fun onUnitsRetrieved(units: List<UnitModel>, favoriteUnit: UnitModel?) {
        unilabsUnits = ArrayList(units)
        selectedUnit = favoriteUnit
        adapter = UnitsListAdapter(
                unilabsUnits,
                specialtyIcons,
                selectedUnit?.id ?: -1,
                selectionMode,
                { unit ->
                    logEvent(
                            eventName = EVENT_OPEN_LOCATION_DETAILS,
                            category = AnalyticsCategory.LOCATION,
                            label = unit.name
                    )
                    startActivity(UnitDetailsActivity.getIntent(requireContext(), unit, selectionMode))
                    // Matched by unit id; when no marker exists yet, the icon change is skipped
                    // but the camera still moves.
                    val mapMarkerItem = clusterMarkers.firstOrNull { it.id == unit.id }
                    mapMarkerItem?.let { changeMarkerIcon(it) }
                    moveCameraTo(unit.latLng, MAP_DEFAULT_VALUE_MAX_ZOOM)
                },
                { unit ->
                    presenter?.onUnitSelected(unit, selectionMode)
                }
        )
        unitsList.adapter = adapter
        (childFragmentManager.findFragmentById(R.id.map) as? SupportMapFragment)?.getMapAsync(this)
    }

    override fun onSpecialtiesRetrieved(specialties: List<SpecialtyModel>) {
        // Kept for the specialty filter dialog, which reads it on every open.
        examSpecialties = ArrayList(specialties)
    }

    /**
     * Built once from the context on first access and passed to each new adapter.
     */
    private val specialtyIcons: List<SpecialtyModel> by lazy {
        context.getSpecialtyIcons()
    }
    /**
     * An empty string means no filter; areFiltersApplied and the adapter filtering read these ids.
     */
    private var selectedSpecialtyId = ""
    private var selectedDistrictId = ""

    private fun setupUI() {
        // Missing arguments or a missing key both give false, hiding the back button.
        val showBackButton = arguments?.getBoolean(BUNDLE_EXTRA_SHOW_BACK_BUTTON) ?: false
        backButton.isVisible = showBackButton
        if (showBackButton) {
            backButton.setOnClickListener {
                firebaseAnalytics?.logBackButtonEvent(screenName)
                activity?.onBackPressed()
            }
        }
        // The empty view's button clears all three filters: specialty, district and search text.
        emptyView.setOnButtonClickListener {
            handleSelectedSpecialty(null)
            handleSelectedDistrict(null)
            searchView.setQuery("", false)
            searchView.isIconified = true
            // An empty query does not change, so the list is filtered again here.
            updateSearchResults()
        }
        networkErrorView.setOnButtonClickListener { presenter?.retrieveUnitInformation() }
        errorView.setOnButtonClickListener { presenter?.retrieveUnitInformation() }
        bottomSheetBehavior = BottomSheetBehavior.from(bottomContainer)
        unitsListContainer.setOnClickListener {
            // Toggles the sheet: from collapsed it expands, from any other state (expanded,
            // dragging, settling) it collapses.
            changeBottomContainerVisibility(bottomSheetBehavior?.state == BottomSheetBehavior.STATE_COLLAPSED)
        }
        // Horizontal list, so units scroll sideways inside the bottom sheet.
        unitsList.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        mapLocation.setOnClickListener { centerOnCurrentLocation() }
        configureSearchFilters()
        // Only asks the presenter when permission is missing; its answer arrives in
        // onLocationPermissionAskedStateReceived.
        if (!context.areAllPermissionsGranted(LOCATION_PERMISSIONS)) {
            presenter?.checkIfLocationPermissionWasAsked()
        }
    }

    private fun configureSearchFilters() {
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Typing and submitting both refilter; returning false leaves the SearchView's own
            // handling in place.
            override fun onQueryTextChange(newText: String?): Boolean {
                updateSearchResults()
                return false
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                updateSearchResults()
                return false
            }
        })

        districtFilter.setOnClickListener {
            // Items are built from the current districts on each click, with the current selection
            // id marked.
            val items = unitsDistricts.map { DialogItem(it.id, it.name) }
            val districtsDialog = ItemsListDialog.newInstance(items, selectedDistrictId)
                    .setTitle(getString(R.string.map_search_filter_district))
                    .setSelectedTextColor(R.color.orange)
                    .enableResetFiltersButton()
                    .setOnItemSelectedListener {
                        // A null item from the reset button clears the district; otherwise a
                        // DistrictModel is rebuilt from the item's id and name.
                        handleSelectedDistrict(it?.run { DistrictModel(it.id, it.name) })
                        updateSearchResults()
                    }
            districtsDialog.show(childFragmentManager)

        }

        specialtyFilter.setOnClickListener {
            val specialtiesView = UnitSpecialtiesContainerView.getView(requireContext()).apply {
                // The third argument is true only when a specialty is already selected.
                setSpecialties(examSpecialties, selectedSpecialtyId, selectedSpecialtyId.isNotEmpty())
            }
            val specialtiesDialog = OptionsBottomDialog.newInstance().setFullExtent(true)
                    .setTitle(getString(R.string.map_search_filter_specialty))
                    .setViews(specialtiesView)
            // The listener is attached after the dialog is built so it can dismiss that dialog.
            specialtiesView.setOnFiltersClickedListener {
                handleSelectedSpecialty(it)
                updateSearchResults()
                specialtiesDialog.dismiss()
            }
            specialtiesDialog.show(childFragmentManager)
        }
    }

    private fun setupClusterManager() {
        mapMarkerSelectedBitmap = BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_selected)
        mapMarkerUnselectedBitmap = BitmapDescriptorFactory.fromResource(R.drawable.ic_marker)

        clusterManager = ClusterManager(context, unitsMap)
        // The inner renderer replaces the default one so clusters show counts and markers use the
        // fragment's bitmaps.
        clusterRenderer = MarkerClusterRenderer(requireContext(), unitsMap, clusterManager)
        clusterManager?.renderer = clusterRenderer

        // Camera-idle events let the cluster manager recluster on zoom; marker clicks are routed
        // to it so the item click listener below runs.
        unitsMap?.setOnCameraIdleListener(clusterManager)
        unitsMap?.setOnMarkerClickListener(clusterManager)

        clusterManager?.setOnClusterItemClickListener { item ->
            if (item == null) {
                // Returning false leaves the click to the map's default handling.
                return@setOnClusterItemClickListener false
            }
            changeBottomContainerVisibility(true)
            // Only DETAILS mode highlights on click; in other modes the renderer marks the
            // selectedUnit instead.
            if (selectionMode == UnitSelectionMode.DETAILS) {
                changeMarkerIcon(item)
            }
            // -1 when the adapter is null or the unit is not in the filtered list, and then no
            // scroll happens.
            val position = adapter?.currentUnitsList?.indexOfFirst { it.id == item.id } ?: -1
            if (position != -1) {
                unitsList.scrollToPosition(position)
            }
            moveCameraTo(item.position, MAP_DEFAULT_VALUE_MAX_ZOOM)
            // Returning true consumes the click, so the map does not run its own default marker
            // behavior.
            return@setOnClusterItemClickListener true
        }
    }

    private fun changeBottomContainerVisibility(show: Boolean) {
        bottomSheetBehavior?.state =
                if (show) BottomSheetBehavior.STATE_EXPANDED else BottomSheetBehavior.STATE_COLLAPSED
    }

    private fun changeMarkerIcon(clickedMarker: UnitMapMarkerItem) {
        // getMarker gives null when the item has no marker of its own (for example while inside a
        // cluster), and the ?. call then skips the icon change.
        selectedItem?.let { clusterRenderer?.getMarker(it)?.setIcon(mapMarkerUnselectedBitmap) }
        selectedItem = clickedMarker
        clusterRenderer?.getMarker(clickedMarker)?.setIcon(mapMarkerSelectedBitmap)
    }

    private fun updateMapMarkers() {
        // With no adapter the list is empty, so the map is left without unit markers.
        val units = adapter?.currentUnitsList ?: listOf()
        clusterManager?.clearItems()
        clusterMarkers.clear()

        units.forEach {
            val clusterMarker = UnitMapMarkerItem(it.id, it.latitude, it.longitude)
            clusterMarkers.add(clusterMarker)
        }

        clusterManager?.addItems(clusterMarkers)
        // cluster() is needed to redraw after the items change.
        clusterManager?.cluster()
    }

    private fun handleSelectedSpecialty(specialtyModel: SpecialtyModel?) {
        if (specialtyModel != null) {
            logEvent(
                    EVENT_FILTER_LOCATIONS,
                    AnalyticsCategory.LOCATION,
                    EVENT_FILTER_SPECIALTY,
                    specialtyModel.name
            )
        }
        // A null specialty resets the id to empty and restores the default button text.
        selectedSpecialtyId = specialtyModel?.id ?: ""
        specialtyFilter.setText(specialtyModel?.name ?: getString(R.string.map_search_filter_specialty))
        specialtyFilter.setIcon(R.drawable.ic_covid)
    }

    private fun handleSelectedDistrict(district: DistrictModel?) {
        if (district != null) {
            logEvent(
                    EVENT_FILTER_LOCATIONS,
                    AnalyticsCategory.LOCATION,
                    EVENT_FILTER_DISTRICT,
                    district.name
            )
        }
        // A null district resets the id to empty and restores the default button text.
        selectedDistrictId = district?.id ?: ""
        districtFilter.setText(district?.name ?: getString(R.string.map_search_filter_district))
    }

    /**
     * The adapter filters by name, specialty and district; the callback then redraws markers and
     * list and updates the title.
     */
    private fun updateSearchResults() {
        adapter?.filterBySpecialty(
                unitName = searchView.query.toString(),
                specialtyId = selectedSpecialtyId,
                districtId = selectedDistrictId,
                onFilteringFinished = {
                    updateUnitsList()
                    if (!areFiltersApplied()) {
                        // With no filter the camera goes back to the user's location; with filters
                        // it stays on the first result chosen in updateUnitsList.
                        updateMapCenterLocation()
                    }
                    adapter?.notifyDataSetChanged()
                    updateBottomLabel()
                }
        )
    }

    private fun areFiltersApplied(): Boolean {
        // True when any of the three filters is non-empty.
        return searchView.query.toString().isNotEmpty() || selectedSpecialtyId.isNotEmpty() || selectedDistrictId.isNotEmpty()
    }

    private fun updateBottomLabel() {
        // Priority: any filter wins, then a known location, then the default tab title. For
        // example, a query "abu" with location enabled still shows the search-results title.
        bottomContainerTitle.text = when {
            areFiltersApplied() -> getString(R.string.map_search_results)
            locationEnabled -> getString(R.string.map_nearby_units)
            else -> getString(R.string.main_tab_title_units)
        }
    }

    private fun updateUnitsList() {
        // Markers are rebuilt first so the map always matches the list being shown.
        updateMapMarkers()

        if (adapter?.currentUnitsList?.isEmpty() == true) {
            showEmptyListView()
        } else {
            showInnerContent()
            // When there is no first unit, this returns early. The camera stays put and the sheet
            // state below is left unchanged.
            val firstUnit = adapter?.currentUnitsList?.firstOrNull() ?: return
            val loc = firstUnit.latLng
            // Centers on the first unit in list order, which after distance sorting is the nearest
            // one.
            moveCameraTo(loc, MAP_DEFAULT_VALUE_MIN_ZOOM)
        }

        // Reached on the empty path too, so the sheet is expanded whenever the list is empty.
        changeBottomContainerVisibility(true)
    }

    private fun moveCameraTo(position: LatLng, zoom: Float) {
        unitsMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(position, zoom))
    }

    /**
     * The location button recenters when permission is granted and otherwise opens the explanation
     * dialog.
     */
    private fun centerOnCurrentLocation() {
        if (context.areAllPermissionsGranted(LOCATION_PERMISSIONS)) {
            updateMapCenterLocation()
        } else {
            requestLocationPermission()
        }
    }

    /**
     * Permission is checked through areAllPermissionsGranted rather than a direct platform check,
     * so the lint warning is suppressed and a SecurityException is still caught below.
     */
    @SuppressLint("MissingPermission")
    private fun updateMapCenterLocation() {
        try {
            if (context.areAllPermissionsGranted(LOCATION_PERMISSIONS)) {
                // lastLocation can deliver null when the device has no recent fix; that branch
                // only clears locationEnabled.
                fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
                    if (location != null) {
                        locationEnabled = true
                        val newLatLong = LatLng(location.latitude, location.longitude)
                        // The marker is added once; later fixes reuse it by showing it and moving
                        // it.
                        if (locationMarker == null) {
                            locationMarker = unitsMap?.addMarker(
                                    MarkerOptions()
                                            .position(LatLng(location.latitude, location.longitude))
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_marker))
                            )
                        } else {
                            locationMarker?.isVisible = true
                            locationMarker?.position = LatLng(location.latitude, location.longitude)
                        }

                        moveCameraTo(newLatLong, MAP_DEFAULT_VALUE_MIN_ZOOM)
                        // Distances are recomputed and the list resorted around the new position.
                        calculateDistanceToLocation(newLatLong)
                        updateBottomLabel()
                    } else {
                        locationEnabled = false
                    }
                }.addOnFailureListener {
                    // On failure the marker is hidden so a stale position is not shown.
                    locationEnabled = false
                    locationMarker?.isVisible = false
                }
            } else {
                // Without permission the marker is hidden and the nearby title is not used.
                locationEnabled = false
                locationMarker?.isVisible = false
            }
        } catch (exception: SecurityException) {
            Log.d(TAG, "Error: ${exception.message}")
            locationEnabled = false
            locationMarker?.isVisible = false
        }

        // Runs right away, before the asynchronous location result; a fix found later updates the
        // label again.
        updateBottomLabel()
    }

    /**
     * Shows an explanation dialog first; only the positive button launches the system permission
     * request.
     */
    private fun requestLocationPermission() {
        OptionsDialog.newInstance()
                .setTitle(getString(R.string.dialog_title_warning))
                .setMessage(getString(R.string.permissions_units_location_first_request))
                .configurePositiveButton(getString(R.string.yes)) {
                    locationPermissionCallback.launch(LOCATION_PERMISSIONS)
                }
                .configureNegativeButton(getString(R.string.cancel))
                .show(childFragmentManager)
    }

    /**
     * Writes each unit's distance from loc into the unit and sorts the list nearest first. For
     * example, units at 3.2 km and 0.8 km end up ordered 0.8 then 3.2.
     */
    private fun calculateDistanceToLocation(loc: LatLng) {
        adapter?.currentUnitsList?.apply {
            forEach {
                it.distance = calculateDistance(it.latLng, loc)
            }
            if (size > 1) {
                sortBy { it.distance }
            }
        }
        adapter?.notifyDataSetChanged()
    }

    // Distance between the two points in kilometers
    private fun calculateDistance(myLoc: LatLng, otherLoc: LatLng): Double {
        // distanceBetween fills results[0] with the distance in meters, and with three slots also
        // fills the initial and final bearings.
        val results: FloatArray = FloatArray(3)

        Location.distanceBetween(myLoc.latitude, myLoc.longitude, otherLoc.latitude, otherLoc.longitude, results)
        val meters = results[0]

        // For example, 2500 meters gives 2.5.
        return meters.toDouble() / 1000
    }

    override fun setScreenName(): String = SCREEN_NAME

    companion object {
        val TAG = "UnitsFragment"
        private const val SCREEN_NAME = "UnitsScreen"
        /**
         * Both fine and coarse permissions are requested and checked together by
         * areAllPermissionsGranted.
         */
        private val LOCATION_PERMISSIONS = arrayOf(
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
        )
        private const val BUNDLE_EXTRA_SHOW_BACK_BUTTON = "bundle_extra_show_back_button"
        private const val BUNDLE_EXTRA_SELECTION_MODE = "bundle_extra_selection_mode"

        private const val EVENT_FILTER_SPECIALTY = "Specialty"
        private const val EVENT_FILTER_DISTRICT = "District"
        private const val EVENT_FILTER_LOCATIONS = "FilterLocations"
        private const val EVENT_OPEN_LOCATION_DETAILS = "OpenLocationDetails"

        /**
         * Stores the mode as a Serializable and the back-button flag in the arguments read by
         * onViewCreated and setupUI.
         */
        fun newInstance(showBackButton: Boolean = false, mode: UnitSelectionMode = UnitSelectionMode.DETAILS): UnitsFragment {
            return UnitsFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(BUNDLE_EXTRA_SELECTION_MODE, mode)
                    putBoolean(BUNDLE_EXTRA_SHOW_BACK_BUTTON, showBackButton)
                }
            }
        }
    }

    /**
     * Inner class so it can read the fragment's selectedUnit, selectionMode and marker bitmaps.
     */
    inner class MarkerClusterRenderer(val context: Context, googleMap: GoogleMap?, clusterManager: ClusterManager<UnitMapMarkerItem>?) :
            DefaultClusterRenderer<UnitMapMarkerItem>(context, googleMap, clusterManager) {
        /**
         * No background is set, so the cluster icon is drawn only from the view_cluster layout
         * with the text placed by makeIcon.
         */
        private val clusterIconGenerator = CachedIconGenerator(context).apply {
            setBackground(null)
            val clusterIcon = LayoutInflater.from(context).inflate(R.layout.view_cluster, null)
            setContentView(clusterIcon)
        }

        /**
         * A single marker gets the selected bitmap only when it belongs to selectedUnit and the
         * mode is not DETAILS; all others get the unselected bitmap.
         */
        override fun onBeforeClusterItemRendered(item: UnitMapMarkerItem, markerOptions: MarkerOptions) {
            super.onBeforeClusterItemRendered(item, markerOptions)
            markerOptions.icon(
                    if (selectedUnit != null
                            && selectedUnit?.id == item.id
                            && selectionMode != UnitSelectionMode.DETAILS) {
                        mapMarkerSelectedBitmap
                    } else {
                        mapMarkerUnselectedBitmap
                    }
            )
        }

        /**
         * A cluster's icon shows how many units it groups, for example "12".
         */
        override fun onBeforeClusterRendered(cluster: Cluster<UnitMapMarkerItem>, markerOptions: MarkerOptions) {
            markerOptions.icon(makeIconWithText(cluster.size.toString()))
        }

        override fun onClusterUpdated(cluster: Cluster<UnitMapMarkerItem>, marker: Marker) {
            // Redraws the count when an existing cluster marker is reused with different contents.
            marker.setIcon(makeIconWithText(cluster.size.toString()))
        }

        private fun makeIconWithText(text: String): BitmapDescriptor {
            return BitmapDescriptorFactory.fromBitmap(clusterIconGenerator.makeIcon(text))
        }
    }
}
