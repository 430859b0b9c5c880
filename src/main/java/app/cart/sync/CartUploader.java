/*
 * Serializes a cart request into a JSON array and sends it as a POST to the URL from
 * EndpointBuilder, through a RequestSender that the dependency configuration's factory creates
 * once per uploader. postContactCart wraps the single request in a one-element list, toJsonArray
 * turns each request into an object holding deviceId, an optional primaryKey and a cartitems
 * array, and the nested CartJsonMapper, reached through the shared companion instance, turns each
 * CartItem into an object that leaves out null optional fields. The server's answer goes to the
 * supplied ResponseCallback, while any exception raised while building the JSON is rethrown
 * unchanged.
 */
package app.cart.sync;

import app.sdk.core.EndpointBuilder;
import app.core.HttpMethod;
import app.core.ResponseCallback;
import app.dependency.DependencyConfiguration;
import app.cart.CartItem;
import app.cart.CartRequest;
import app.network.request.ApiRequest;
import app.network.request.RequestSender;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles uploading cart data to the server
 */
public final class CartUploader {

    private final RequestSender httpClient;

    public CartUploader() {
        this.httpClient = DependencyConfiguration.Companion.getInstance().getRequestSenderFactory()
            .invoke();
    }

    public void postContactCart(
        CartRequest upsertContactCartRequest,
        ResponseCallback onResponseListener
    ) {
        Intrinsics.checkNotNullParameter(upsertContactCartRequest, "upsertContactCartRequest");
        Intrinsics.checkNotNullParameter(onResponseListener, "onResponseListener");
        
        // The body is always a JSON array, even though only one request is ever sent from here.
        List<CartRequest> cartRequestList = CollectionsKt.listOf(upsertContactCartRequest);
        String body = toJsonArray(cartRequestList);
        
        // The URL is built again on every call, with no arguments taken from the request.
        String url = new EndpointBuilder().buildUrl();
        this.httpClient.send(new ApiRequest(body, url, HttpMethod.POST), onResponseListener);
    }

    private String toJsonArray(List<CartRequest> requestList) {
        try {
            JSONArray resultArray = new JSONArray();
            for (CartRequest cartRequest : requestList) {
                JSONObject jsonRequest = new JSONObject();
                JSONArray cartItemList = new JSONArray();
                jsonRequest.put("deviceId", cartRequest.getDeviceId());
                // An empty primary key drops the field entirely, so a request with device id "d1",
                // primary key "" and no items becomes [{"deviceId":"d1","cartitems":[]}].
                if (cartRequest.getPrimaryKey().length() > 0) {
                    jsonRequest.put("primaryKey", cartRequest.getPrimaryKey());
                }
                for (CartItem item : cartRequest.getItems()) {
                    // Each item goes through the shared companion mapper, and a JSONException
                    // raised there falls into the catch below.
                    cartItemList.put(companion.toJson(item));
                }
                jsonRequest.put("cartitems", cartItemList);
                resultArray.put(jsonRequest);
            }
            return resultArray.toString();
        } catch (Throwable thrown) {
            // Catching Throwable and passing it to rethrow lets a checked JSONException escape
            // without being declared, and the throw keyword satisfies the compiler that this
            // branch never returns.
            throw rethrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as it is, never
        // wrapped, and the declared RuntimeException return is never produced.
        throw (T) thrown;
    }

    /**
     * The private constructor means the static companion field is the only instance.
     */
    public static final class CartJsonMapper {
        private CartJsonMapper() { }

        public final JSONObject toJson(CartItem cartItem) throws JSONException {
            Intrinsics.checkNotNullParameter(cartItem, "cartItem");
            JSONObject json = new JSONObject();
            json.put("productID", cartItem.getProductId());
            json.put("name", cartItem.getName());
            json.put("sku", cartItem.getSku());
            
            String category = cartItem.getCategory();
            // Category, url and description are optional and are written only when they are not
            // null.
            if (category != null) json.put("category", category);
            
            if (cartItem.getUrl() != null) {
                json.put("url", cartItem.getUrl());
            }
            
            String description = cartItem.getDescription();
            if (description != null) json.put("description", description);
            
            Number quantity = cartItem.getQty();
            // Quantity is truncated with intValue, so 2.7 is sent as 2, while both prices keep
            // their fraction as doubles.
            if (quantity != null) json.put("qty", quantity.intValue());
            
            Number itemPrice = cartItem.getItemPrice();
            if (itemPrice != null) json.put("itemPrice", itemPrice.doubleValue());
            
            Number salePrice = cartItem.getSalePrice();
            if (salePrice != null) json.put("salePrice", salePrice.doubleValue());
            
            // Timestamp is written unconditionally, unlike the optional fields around it.
            json.put("timestamp", cartItem.getTimestamp());
            
            // Attributes, images and properties are each copied entry by entry into a new nested
            // JSON object or array, and only when the source collection is present.
            Map<String, String> attrs = cartItem.getAttr();
            if (attrs != null) {
                JSONObject attr = new JSONObject();
                for (Map.Entry<String, String> entry : attrs.entrySet()) {
                    attr.put(entry.getKey(), entry.getValue());
                }
                json.put("attr", attr);
            }
            
            List<String> images = cartItem.getImages();
            if (images != null) {
                JSONArray imageArray = new JSONArray();
                for (String image : images) {
                    imageArray.put(image);
                }
                json.put("images", imageArray);
            }
            
            Map<String, String> properties = cartItem.getProperties();
            if (properties != null) {
                JSONObject props = new JSONObject();
                for (Map.Entry<String, String> prop : properties.entrySet()) {
                    props.put(prop.getKey(), prop.getValue());
                }
                json.put("properties", props);
            }
            
            return json;
        }
    }

    public static final CartJsonMapper companion = new CartJsonMapper();
}
