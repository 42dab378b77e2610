/*
 * Wraps a list of country models as one event value, compared by its list.
 */
package uae.unilabs.data.local.rx.events

import uae.unilabs.data.model.CountryModel

data class CountriesEvent(val countries: List<CountryModel>)
