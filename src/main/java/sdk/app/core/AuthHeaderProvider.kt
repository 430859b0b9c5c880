package sdk.app.core

import app.core.CordialApi

/** URL of the contact orders endpoint. */
class AuthHeaderProvider {
    fun getUrl() = CordialApi.init().baseUrl + "contactorders"
}
