package app.sdk.core

import app.core.CordialApi

/** URL of the contact cart endpoint. */
class EndpointBuilder {
    fun buildUrl() = CordialApi.init().baseUrl + "contactcart"
}

/** URL of the custom events endpoint. */
class UrlProvider {
    fun getUrl() = CordialApi.init().baseUrl + "events"
}
