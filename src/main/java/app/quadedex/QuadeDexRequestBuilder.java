/*
 * Turns a list of device registrations and their orders into one JSON array string. It POSTs that
 * string to the URL from AuthHeaderProvider, through a RequestSender taken from
 * DependencyConfiguration at construction. sendQuadeDex is the entry point: it builds the body
 * with buildQuadeDexJson, which calls buildAddressJson for both addresses and CartUploader's
 * toJson for each item. It then hands the request and callback to the sender. Any exception during
 * building escapes unwrapped through sneakyThrow, so in that case no request is sent.
 */
package app.quadedex;

import app.cart.CartItem;
import app.cart.sync.CartUploader;
import app.order.Address;
import app.order.DeviceRegistration;
import app.order.Order;
import sdk.app.core.AuthHeaderProvider;
import app.core.HttpMethod;
import app.core.ResponseCallback;
import app.dependency.DependencyConfiguration;
import app.network.request.ApiRequest;
import app.network.request.RequestSender;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class QuadeDexRequestBuilder {
    private final RequestSender httpClient;

    public QuadeDexRequestBuilder() {
        // The sender is created once per builder and reused for every send.
        this.httpClient = DependencyConfiguration.Companion.getInstance().getRequestSenderFactory().invoke();
    }

    private final JSONObject buildAddressJson(Address address) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("name", address.getName());
        result.put("address", address.getAddress());
        result.put("city", address.getCity());
        result.put("state", address.getState());
        result.put("postalCode", address.getPostalCode());
        result.put("country", address.getCountry());
        return result;
    }

    private final String buildQuadeDexJson(List<DeviceRegistration> quadeDexRequests) {
        try {
            JSONArray jsonArray = new JSONArray();
            Iterator<DeviceRegistration> iterator = quadeDexRequests.iterator();
            while (iterator.hasNext()) {
                DeviceRegistration contactOrderRequest = iterator.next();
                JSONObject result = new JSONObject();
                result.put("deviceId", contactOrderRequest.getDeviceId());
                // Only a non-empty primary key is written; an empty one leaves the key out
                // entirely.
                if (contactOrderRequest.getPrimaryKey().length() > 0) {
                    result.put("primaryKey", contactOrderRequest.getPrimaryKey());
                }
                String mcId = contactOrderRequest.getMcId();
                if (mcId != null) {
                    // The field goes out as "mcID", not "mcId". Null values are left out rather
                    // than sent as JSON null.
                    result.put("mcID", mcId);
                }
                String mcTapTime = contactOrderRequest.getMcTapTime();
                if (mcTapTime != null) {
                    result.put("mcTapTime", mcTapTime);
                }
                Order order = contactOrderRequest.getOrder();

                JSONObject orderJson = new JSONObject();
                orderJson.put("orderID", order.getOrderId());
                orderJson.put("status", order.getStatus());
                orderJson.put("storeID", order.getStoreId());
                orderJson.put("customerID", order.getCustomerId());
                // The order's timestamp is sent under the name purchaseDate.
                orderJson.put("purchaseDate", order.getTimestamp());
                // buildAddressJson reads fields from the address directly, so an order with no
                // shipping or billing address makes building fail.
                orderJson.put("shippingAddress", buildAddressJson(order.getShippingAddress()));
                orderJson.put("billingAddress", buildAddressJson(order.getBillingAddress()));
                JSONArray itemsJson = new JSONArray();
                for (CartItem cartItem : order.getItems()) {
                    itemsJson.put(CartUploader.companion.toJson(cartItem));
                }
                orderJson.put("items", itemsJson);
                Number tax = order.getTax();
                if (tax != null) {
                    // tax and shipping cost accept any Number but are written as doubles; for
                    // example, an Integer 5 becomes 5.0. Shipping cost goes under
                    // shippingAndHandling.
                    orderJson.put("tax", tax.doubleValue());
                }

                Number shippingCost = order.getShippingCost();
                if (shippingCost != null) {
                    orderJson.put("shippingAndHandling", shippingCost.doubleValue());
                }

                Map<String, String> properties = order.getAttributes();
                if (properties != null) {
                    JSONObject attributesJson = new JSONObject();
                    // Order attributes go out as a flat string map under "properties".
                    for (Map.Entry<String, String> t : properties.entrySet()) {
                        attributesJson.put(t.getKey(), t.getValue());
                    }
                    orderJson.put("properties", attributesJson);
                }

                result.put("order", orderJson);

                jsonArray.put(result);
            }

            // An empty input list yields the body "[]".
            return jsonArray.toString();
        } catch (Throwable e) {
            // Declared to return RuntimeException so the throw statement compiles; sneakyThrow
            // itself always throws, so nothing is returned.
            throw sneakyThrow(e);
        }
    }


    public final void sendQuadeDex(
            List<DeviceRegistration> quadeDexRequests,
            ResponseCallback onResponseListener
    ) {
        Intrinsics.checkNotNullParameter(quadeDexRequests, "quadeDexRequests");
        Intrinsics.checkNotNullParameter(onResponseListener, "onResponseListener");
        String body = buildQuadeDexJson(quadeDexRequests);
        String url = new AuthHeaderProvider().getUrl();
        ApiRequest request = new ApiRequest(body, url, HttpMethod.POST);
        httpClient.send(request, onResponseListener);
    }

    // Rethrows any throwable, checked ones included, without wrapping it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased at runtime, so the original throwable propagates as it
        // is.
        throw (T) thrown;
    }
}
