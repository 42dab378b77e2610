/*
 * Gathers fixed app-wide values: enums naming the modes of flows such as PIN entry, date picking,
 * step navigation and unit selection, plus nested objects of compile-time constants grouped by use
 * (analytics events, resources and preferences, tab indices, deep links, notification channels,
 * web pages, map zoom). Nothing here holds state or runs code, so each value can be read from
 * anywhere without setup.
 */
package uae.unilabs.utils

object Constants {
    enum class StepAction {
        BACK, FORWARD, SKIP_BACK, SKIP_FORWARD, EXIT
    }

    @Suppress("SpellCheckingInspection")
    enum class DatePickerMode {
        BIRTH_DAY,
        SCHEDULE_EXAM,
        NONE;
    }

    enum class PinMode {
        LOGIN, REGISTER, RECOVER, UNLOCK, REFRESH
    }

    /**
     * The order here is not the tab order in Values: EXAMS has ordinal 1 but TAB_EXAMS is 2, and
     * RESULTS has ordinal 2 but TAB_RESULTS is 1, so an ordinal cannot stand in for a tab index.
     */
    enum class Navigation {
        HOME, EXAMS, RESULTS, UNITS, PROFILE
    }

    enum class UnitType {
        DRIVE_THROUGH, EXPO, ABU_DHABI, HOME_CARE, REGULAR;
    }

    enum class UnitSelectionMode {
        DETAILS, FAVORITE, EXAM
    }

    object Firebase {
        const val FIREBASE_EVENT_VALUE_LENGTH_LIMIT = 100

        const val EVENT_OPEN_EXAM_RESULT = "OpenExamResult"
        const val EVENT_OPEN_SCHEDULED_EXAM = "OpenScheduledExam"
        const val EVENT_SCHEDULE_EXAM = "ScheduleExam"
        const val EVENT_OPEN_PRIVACY_POLICY = "OpenPrivacyPolicy"
        const val EVENT_OPEN_TERMS_AND_CONDITIONS = "OpenTermsAndConditions"
        const val EVENT_OPEN_NOTIFICATIONS_SCREEN = "OpenNotificationsScreen"
        const val EVENT_SELECT_LOGIN = "SelectLogin"
        const val EVENT_SUBMIT_FEEDBACK = "SubmitFeedback"
        const val EVENT_CLOSE_FEEDBACK = "CloseFeedback"
        const val EVENT_RECEIVE_NEWS_OFFERS = "ReceiveNewsOffers"

        const val EVENT_VALUE_ERROR = "Error"
        const val EVENT_VALUE_SUCCESS = "Success"
        const val EVENT_VALUE_ON = "On"
        const val EVENT_VALUE_OFF = "Off"

        /**
         * Each category carries its analytics string in the category property, which differs in
         * form from the enum name, e.g. SCHEDULE_EXAM holds "ScheduleExam", so name and category
         * are not interchangeable.
         */
        enum class AnalyticsCategory(val category: String) {
            NAVIGATION("Navigation"),
            TUTORIAL("Tutorial"),
            AUTHENTICATION("Authentication"),
            SETTINGS("Settings"),
            FEEDBACK("Feedback"),
            HOMEPAGE("Homepage"),
            EXAM("Exam"),
            ARTICLES("Articles"),
            SCHEDULE_EXAM("ScheduleExam"),
            SUPPORT("Support"),
            LOCATION("Location")
        }
    }

    object Values {
        const val EXAM_DEFAULT_ICON_RESOURCE = "ic_doctor"
        const val EXAM_PRESCRIPTION_DEFAULT_ICON_RESOURCE = "ic_calendar"
        const val ANNOTATION_KEY_ERROR_CUSTOMER_SUPPORT =
            "annotation_key_error_customer_support"
        const val HOME_NUMBER_OF_ITEMS = 3
        const val SHARED_PREFS_NAME = "settings"
        const val DEFAULT_LANGUAGE = "en"

        const val DEFAULT_PIN_LENGTH = 4
        const val DEFAULT_OTP_CODE_LENGTH = 6

        const val GENDER_MALE = "M"
        const val GENDER_FEMALE = "F"

        /**
         * Contiguous indices 0 to 4, one per Navigation entry, though in a different order.
         */
        const val TAB_HOME = 0
        const val TAB_RESULTS = 1
        const val TAB_EXAMS = 2
        const val TAB_UNITS = 3
        const val TAB_PROFILE = 4
    }

    object DeepLinking {
        const val DEEP_LINK_SCHEMA_RECOVER_PIN = "recovery"
        const val DEEP_LINK_SCHEMA_REFRESH = "refresh"
        const val DEEP_LINK_SCHEMA_NOTIFICATIONS = "notifications"
    }

    object Notifications {
        /**
         * The channel and the group share the ID "1", and the group name reuses the channel name,
         * so changing the channel name also renames the group.
         */
        const val NOTIFICATION_GENERAL_CHANNEL_ID = "1"
        const val NOTIFICATION_GENERAL_CHANNEL_NAME = "General"
        const val NOTIFICATION_GENERAL_CHANNEL_DESCRIPTION = "General Medora notifications"
        const val NOTIFICATION_GENERAL_GROUP_CHANNEL_ID = "1"
        const val NOTIFICATION_GENERAL_GROUP_CHANNEL_NAME = NOTIFICATION_GENERAL_CHANNEL_NAME
    }

    object Network {
        const val URL_PRIVACY = "https://medora.example/data-protection"
        const val URL_TERMS = "https://medora.example/legal-terms"
        const val URL_ABOUT_UNILABS = "https://medora.example/our-company/about-medora"
        const val URL_7EGEND = "https://www.studio.example/"
    }

    object Map {
        /**
         * Camera zoom levels: min for an area around a place, max for a single unit.
         */
        const val MAP_DEFAULT_VALUE_MIN_ZOOM = 12.0F
        const val MAP_DEFAULT_VALUE_MAX_ZOOM = 15.0F
    }
}
