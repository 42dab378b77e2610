/*
 * Wraps one boolean, pinDefined, with no other fields.
 */
package uae.unilabs.data.model

data class PinDefinedModel(
    val pinDefined: Boolean
)
