/*
 * Pairs a user model with a RetrofitException; both fields are non-null and compared.
 */
package uae.unilabs.data.local.rx.events

import uae.unilabs.data.model.UserModel
import uae.unilabs.data.remote.network.RetrofitException

data class RegisterErrorEvent(val user: UserModel, val error: RetrofitException)
