/*
 * Shows the personal-details form of an exam request, prefilled through showUserInformation after
 * the presenter is asked to load the logged user. updateFormFields sets the unit type, and that
 * type decides which fields are shown, which are required, the advance label and which presenter
 * call the advance button makes. Nationality and address country come from a countries dialog fed
 * by onCountriesRetrieved, while residency and city come from bottom option sheets. Every edit or
 * pick re-runs changeButtonStatus, which swaps a disabled fixed button for the working advance
 * button. A successful request publishes a success notification on RxBus and sends an EXIT step
 * action.
 */
package uae.unilabs.ui.exams.request.info.personal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import com.google.android.material.appbar.AppBarLayout
import kotlinx.android.synthetic.main.fragment_request_exam_personal_info.*
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf
import uae.unilabs.R
import uae.unilabs.base.BaseFragment
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.events.NotificationMessageEvent
import uae.unilabs.data.model.CountryModel
import uae.unilabs.data.model.NotificationMessageModel
import uae.unilabs.data.model.UserModel
import uae.unilabs.utils.Constants.StepAction
import uae.unilabs.utils.Constants.UnitType
import uae.unilabs.utils.Constants.UnitType.ABU_DHABI
import uae.unilabs.utils.Constants.UnitType.EXPO
import uae.unilabs.utils.Constants.UnitType.HOME_CARE
import uae.unilabs.utils.extension.getScrollRatio
import uae.unilabs.utils.extension.showBottomOptions
import uae.unilabs.views.dialog.CountriesDialog
import uae.unilabs.views.dialog.OptionsDialog

/**
 * Request exam personal information Fragment.
 */
class RequestExamPersonalInfoFragment : BaseFragment<RequestExamPersonalInfoContract.View, RequestExamPersonalInfoContract.Presenter>(),
        RequestExamPersonalInfoContract.View, AppBarLayout.OnOffsetChangedListener {
    companion object {
        /**
         * Fragment identifier.
         */
        val TAG: String = RequestExamPersonalInfoFragment::class.java.simpleName

        /**
         * Creates a new instance of [RequestExamPersonalInfoFragment].
         */
        fun newInstance(): RequestExamPersonalInfoFragment {
            return RequestExamPersonalInfoFragment()
        }
    }

    /**
     * Stays DRIVE_THROUGH until updateFormFields is called, so required fields and the advance
     * action follow drive-through rules until then.
     */
    private var currentUnitType: UnitType = UnitType.DRIVE_THROUGH
    /**
     * Empty until onCountriesRetrieved, so a countries dialog opened earlier receives an empty
     * list.
     */
    private var countries: List<CountryModel> = emptyList()
    /**
     * Required for every unit type; while null, changeButtonStatus keeps advanceButtonContainer
     * hidden, which the non-null assertions in the advance click depend on.
     */
    var nationalityCountry: CountryModel? = null
    var addressCountry: CountryModel? = null
    /**
     * Holds the last picked residency option text and is "" until a pick; it is passed back as the
     * preselected option when the sheet reopens.
     */
    var residency: String = ""
    /**
     * Holds the displayed city option text, not the value sent to the server; the advance click
     * maps it by index.
     */
    var cityAddress: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_request_exam_personal_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Request user information and setup Views
        presenter?.loadUserInformation()
        setupUI()
    }

    override fun onDestroyView() {
        // Detaches the scroll listener before the view goes away, so onOffsetChanged is not called
        // on views that no longer exist.
        appBarLayout?.removeOnOffsetChangedListener(this)
        super.onDestroyView()
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        // Factors scale the ratio so parts fade at different speeds: with a ratio of 0.25, both
        // images get 0.75, topContainer 0.5, the title 0.5 and the background 0.75.
        val scrollRatio = appBarLayout.getScrollRatio(verticalOffset)
        topImage.alpha = 1 - scrollRatio
        bottomImage.alpha = 1 - scrollRatio
        topContainer.alpha = 1 - (scrollRatio * 2)
        toolbarTitle.alpha = scrollRatio * 2
        backgroundView.alpha = scrollRatio * 3
    }

    override fun createPresenter(): RequestExamPersonalInfoContract.Presenter {
        // Koin builds the presenter with this fragment as its parameter.
        val injectedPresenter: RequestExamPersonalInfoPresenter by inject { parametersOf(this) }
        return injectedPresenter
    }

    override fun showUserInformation(loggedUser: UserModel) {
        userFirstName.setText(loggedUser.name ?: "")
        userSurname.setText(loggedUser.surname ?: "")
        userGender.setText(loggedUser.getGenderDescriptionResId())
        userPassport.setText(loggedUser.passportNumber)
        userEmiratesId.setText(loggedUser.emiratesId ?: "")
        // The passport field is hidden when the number is blank; the Emirates ID is nullable, so a
        // null or blank value hides it.
        userPassport.isVisible = loggedUser.passportNumber.isNotBlank()
        userEmiratesId.isVisible = !loggedUser.emiratesId.isNullOrBlank()
        userMobile.setText(loggedUser.mobile ?: "")
        userEmail.setText(loggedUser.email ?: "")
    }

    override fun updateFormFields(unitType: UnitType) {
        currentUnitType = unitType
        // ABU_DHABI hides home address and residence, HOME_CARE hides only residence, EXPO
        // additionally shows address country and city, and other types show home address and
        // residence.
        userHomeAddress.isVisible = unitType != ABU_DHABI
        userResidence.isVisible = unitType != ABU_DHABI && unitType != HOME_CARE
        userAddressCountry.isVisible = unitType == EXPO
        userAddressCity.isVisible = unitType == EXPO

        // ABU_DHABI and HOME_CARE submit the request straight from this screen, so they get the
        // request label; other types move on to another step with "next".
        val buttonText = if (currentUnitType == ABU_DHABI || unitType == HOME_CARE) {
            getString(R.string.request_exam)
        } else {
            getString(R.string.next)
        }

        advanceButton.setText(buttonText)
        fixedAdvanceButton.setText(buttonText)

        // The required fields depend on the unit type just set, so the button state must be
        // rechecked.
        changeButtonStatus()
    }

    override fun onExamSuccessfullyRequested() {
        // The success message goes out on the bus for any subscriber before the flow is left with
        // EXIT.
        RxBus.publish(NotificationMessageEvent(NotificationMessageModel(
                R.string.dialog_title_success,
                R.string.dialog_message_request_exam_success,
                true)))

        presenter?.sendStepAction(StepAction.EXIT)
    }

    override fun onCountriesRetrieved(listOfCountries: List<CountryModel>) {
        countries = listOfCountries
    }

    /**
     * Setup Views associated with this Fragment.
     */
    private fun setupUI() {
        // This placeholder is shown whenever the form is incomplete and must not react to clicks.
        fixedAdvanceButton.isEnabled = false

        appBarLayout.addOnOffsetChangedListener(this)

        backButton.setOnClickListener { presenter?.sendStepAction(StepAction.BACK) }

        // Pickers open when their field gains focus; clearing focus on both select and dismiss
        // lets the next tap focus the field and reopen the dialog.
        userNationality.setOnInputEditTextFocusListener { _, hasFocus ->

            if (hasFocus) {
                CountriesDialog.newInstance(
                        countries,
                        nationalityCountry,
                        true,
                        false
                ).setOnCountrySelectedListener {
                    nationalityCountry = it
                    // The nationality field shows the country's nationality text, while the
                    // address country field shows its name.
                    userNationality.setText(nationalityCountry?.nationality ?: "")
                    userNationality.clearFocus()
                    changeButtonStatus()
                }.setOnDismissListener {
                    userNationality.clearFocus()
                }.show(childFragmentManager)
            }
        }

        userAddressCountry.setOnInputEditTextFocusListener { _, hasFocus ->
            if (hasFocus) {
                CountriesDialog.newInstance(
                        countries,
                        addressCountry,
                        false,
                        false
                ).setOnCountrySelectedListener {
                    addressCountry = it
                    userAddressCountry.setText(addressCountry?.name ?: "")
                    userAddressCountry.clearFocus()
                    changeButtonStatus()
                }.setOnDismissListener {
                    userAddressCountry.clearFocus()
                }.show(childFragmentManager)
            }
        }

        userResidence.setOnInputEditTextFocusListener { _, hasFocus ->
            if (hasFocus) {
                context.showBottomOptions(
                        fragmentManager = childFragmentManager,
                        optionsStringsArrayRes = R.array.residency_options,
                        dialogTitleResId = R.string.input_hint_residence,
                        selectedString = residency,
                        onStringSelected = {
                            residency = it
                            userResidence.setText(residency)
                            changeButtonStatus()

                        }, onDismiss = { userResidence.clearFocus() })
            }
        }

        userAddressCity.setOnInputEditTextFocusListener { _, hasFocus ->
            if (hasFocus) {
                context.showBottomOptions(
                        fragmentManager = childFragmentManager,
                        optionsStringsArrayRes = R.array.city_options,
                        dialogTitleResId = R.string.input_hint_address_city,
                        selectedString = cityAddress,
                        onStringSelected = {
                            cityAddress = it
                            userAddressCity.setText(cityAddress)
                            changeButtonStatus()

                        }, onDismiss = { userAddressCity.clearFocus() })
            }
        }

        // Typed fields re-run the completeness check on each change, like the picker callbacks.
        userFirstName.setTextChangeActions( onTextChangedListener = {
            changeButtonStatus()
        })

        userSurname.setTextChangeActions( onTextChangedListener = {
            changeButtonStatus()
        })

        userHomeAddress.setTextChangeActions( onTextChangedListener = {
            changeButtonStatus()
        })

        advanceButton.setOnClickListener {
            // For these types a confirmation dialog comes first, and only name, surname and
            // nationality id are sent, through requestExam.
            if (currentUnitType == ABU_DHABI || currentUnitType == HOME_CARE) {
                OptionsDialog.newInstance()
                        .setTitle(getString(R.string.dialog_title_schedule_appointment))
                        .setMessage(getString(R.string.dialog_message_schedule_appointment))
                        .configurePositiveButton(getString(R.string.confirm)){
                            presenter?.requestExam(
                                    name = userFirstName.text,
                                    surname = userSurname.text,
                                    nationality = nationalityCountry!!.id ?: "")
                        }
                        .configureNegativeButton(getString(R.string.cancel))
                        .show(childFragmentManager)
            } else {
                // Address country and city are sent only for EXPO; other types pass null for both,
                // while EXPO turns a missing id into "".
                val addressCountryId = if (currentUnitType == EXPO) {
                    addressCountry?.id ?: ""
                } else {
                    null
                }

                val addressCityId = if (currentUnitType == EXPO) {
                    val cityAddressOptions = resources.getStringArray(R.array.city_options)
                    val serverCityAddressOptions = resources.getStringArray(R.array.server_city_options)
                    // city_options and server_city_options are parallel arrays: a cityAddress
                    // found at index 2 of city_options sends server_city_options[2]. The lookup
                    // assumes cityAddress is one of the options, which the EXPO check in
                    // changeButtonStatus requires to be non-blank.
                    serverCityAddressOptions[cityAddressOptions.indexOf(cityAddress)]
                } else {
                    null
                }

                // Non-direct types send all fields through updateExamInformation; residency and
                // address are read from the field texts, not from the residency property.
                presenter?.updateExamInformation(
                        name = userFirstName.text,
                        surname = userSurname.text,
                        nationality = nationalityCountry!!.id ?: "",
                        residency = userResidence.text,
                        address = userHomeAddress.text,
                        countryAddress = addressCountryId,
                        cityAddress = addressCityId)
            }
        }
    }

    /**
     * Modify the appearance of the Advance Button based on whether its input fields are filled.
     */
    fun changeButtonStatus() {
        // First name, surname and nationality are always required; DRIVE_THROUGH and EXPO also
        // need residence and home address, and EXPO also needs address country and city. For
        // example, HOME_CARE with only name, surname and nationality filled counts as complete.
        if (userFirstName.text.isBlank() || userSurname.text.isBlank() || nationalityCountry == null ||
                ((currentUnitType == UnitType.DRIVE_THROUGH || currentUnitType == EXPO)
                        && (userResidence.text.isBlank() || userHomeAddress.text.isBlank() ||
                        (currentUnitType == EXPO && (addressCountry == null || cityAddress.isBlank())))))
        {
            // When the form is incomplete, the real button container is removed and the fixed,
            // disabled button is shown; when complete, the fixed button becomes INVISIBLE and
            // keeps its layout space.
            advanceButtonContainer.visibility = View.GONE
            fixedAdvanceButton.visibility = View.VISIBLE
        } else {
            advanceButtonContainer.visibility = View.VISIBLE
            fixedAdvanceButton.visibility = View.INVISIBLE
        }
    }
}
