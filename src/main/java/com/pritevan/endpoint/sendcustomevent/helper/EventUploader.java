/*
 * Serializes the events into one JSON array and posts it to the URL from UrlProvider through the
 * configured request sender. The outcome goes to the given ResponseCallback, which for
 * CustomEventSender is a BulkUploadListener.
 */
package com.pritevan.endpoint.sendcustomevent.helper;

import app.events.CachedEvent;
import app.core.HttpMethod;
import app.core.ResponseCallback;
import app.sdk.core.UrlProvider;
import app.dependency.DependencyConfiguration;
import app.network.request.ApiRequest;

import java.util.List;

public final class EventUploader {

    /**
     * Sends the custom events in one POST request
     */
    public final void postEvents(List<CachedEvent> customEventRequests,
                                 ResponseCallback onResponseListener) {
        String payload = new EventPayloadBuilder().serializeEvents(customEventRequests);
        String url = new UrlProvider().getUrl();

        ApiRequest networkRequest = new ApiRequest(payload, url, HttpMethod.POST);
        DependencyConfiguration.Companion.getInstance().getRequestSenderFactory().invoke().send(networkRequest, onResponseListener);
    }
}
