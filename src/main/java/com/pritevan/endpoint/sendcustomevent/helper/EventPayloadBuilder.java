/*
 * Builds cached event records from the current analytics data and serializes a list of them into
 * the JSON array body of a bulk upload. It writes one object per event in list order, which the
 * server's error keys refer to by index. Optional fields are left out rather than written as null.
 */
package com.pritevan.endpoint.sendcustomevent.helper;

import app.events.CachedEvent;
import app.core.Analytics;
import app.util.ContactValidator;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventPayloadBuilder {

    private final Analytics analytics = new Analytics();

    public final CachedEvent createEventRequest(
          String eventName,
          Map<String, String> properties,
          String mcId
    ) {
        // Argument order is device ID, primary key, timestamp, name, longitude, latitude,
        // properties, mcId; the timestamp is fixed here at creation, not when the event is sent.
        return new CachedEvent(
           analytics.getDeviceId(),
           analytics.getPrimaryKey(),

           ContactValidator.Companion.getTimestamp(),
             eventName,
           analytics.getLongitude(),
           analytics.getLatitude(),
           properties,
             mcId);
    }

    public final String serializeEvents(List<CachedEvent> customEventRequests) {
        try {
        JSONObject jsonObject;
       JSONArray jsonArray = new JSONArray();
        for(CachedEvent r : customEventRequests) {
            jsonObject = new JSONObject();
            jsonObject.put("deviceId", r.getDeviceId());

            // An empty primary key leaves the field out entirely.
            if (r.getPrimaryKey().length() > 0) jsonObject.put("primaryKey", r.getPrimaryKey());
            jsonObject.put("timestamp", r.getTimestamp());

            jsonObject.put("event", r.getEventName());

            if (r.getLongitude() != null) {
                jsonObject.put("lon", r.getLongitude().doubleValue());
            }

            if (r.getLatitude() != null) {
                jsonObject.put("lat", r.getLatitude().doubleValue());
            }

            Map<String, String> eventProperties = r.getProperties();

            if (eventProperties != null) {
                JSONObject subObject = new JSONObject();
                // Property values are written as strings; JSONObject.put with a null value removes
                // the key, so null-valued properties are dropped.
                for (Map.Entry<String, String> entry : eventProperties.entrySet()) {
                    subObject.put(entry.getKey(), entry.getValue());
                }
                jsonObject.put("properties", subObject);
            }

            if (r.getMcId() != null) {
                jsonObject.put("mcID", r.getMcId());
            }
            jsonArray.put(jsonObject);
        }
        return jsonArray.toString();
        } catch (JSONException e) {
            // The JSONException is rethrown unchanged but unchecked, so callers such as
            // EventUploader need no catch.
            throw EventPayloadBuilder.<RuntimeException>rethrowUnchecked(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
