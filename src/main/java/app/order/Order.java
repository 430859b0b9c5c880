/*
 * Holds one order: its ids, status, shipping and billing addresses, cart items, optional tax,
 * shipping cost and string attributes, and a timestamp set when it is built. Every field is final
 * except items and timestamp, which setters can replace. DeviceRegistration wraps an Order.
 */
package app.order;

import app.cart.CartItem;
import app.util.ContactValidator;

import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

/**
 * Order record. The ids, status, both addresses and items are required, while tax, shippingCost
 * and attributes may be null.
 */
public final class Order {
   private final Address billingAddress;
   private final String customerId;
   /**
    * Not final, so setItems can replace the list. The constructor stores the caller's list
    * reference as passed, so later changes to that list show through getItems.
    */
   private List<CartItem> items;
   private final String orderId;
   private final Map<String, String> attributes;
   /**
    * Filled at construction from ContactValidator's timestamp, not from an argument; setTimestamp
    * can later replace it with any non-null string.
    */
   private String timestamp;
   private final Address shippingAddress;
   private final Double shippingCost;
   private final String status;
   private final String storeId;
   private final Double tax;

   /**
    * Arguments run orderId, status, storeId, customerId, shipping then billing address, items,
    * tax, shippingCost, attributes, unlike the field order. Both addresses share a type, so
    * swapping them still compiles.
    */
   public Order(String orderId, String status, String storeId, String customerId, Address shippingAddress, Address billingAddress, List<CartItem> items, Double tax, Double shippingCost, Map<String, String> attributes) {
      Intrinsics.checkNotNullParameter(orderId, "orderId");
      Intrinsics.checkNotNullParameter(status, "status");
      Intrinsics.checkNotNullParameter(storeId, "storeId");
      Intrinsics.checkNotNullParameter(customerId, "customerId");
      Intrinsics.checkNotNullParameter(shippingAddress, "shippingAddress");
      Intrinsics.checkNotNullParameter(billingAddress, "billingAddress");
      Intrinsics.checkNotNullParameter(items, "items");
      this.orderId = orderId;
      this.status = status;
      this.storeId = storeId;
      this.customerId = customerId;
      this.shippingAddress = shippingAddress;
      this.billingAddress = billingAddress;
      this.items = items;
      this.tax = tax;
      this.shippingCost = shippingCost;
      this.attributes = attributes;

      timestamp = ContactValidator.Companion.getTimestamp();
   }

   public final Address getBillingAddress() {
      return this.billingAddress;
   }

   public final String getCustomerId() {
      return this.customerId;
   }

   public final List<CartItem> getItems() {
      return this.items;
   }

   public final String getOrderId() {
      return this.orderId;
   }

   public final Map<String, String> getAttributes() {
      return this.attributes;
   }

   public final String getTimestamp() {
      return this.timestamp;
   }

   public final Address getShippingAddress() {
      return this.shippingAddress;
   }

   public final Double getShippingCost() {
      return this.shippingCost;
   }

   public final String getStatus() {
      return this.status;
   }

   public final String getStoreId() {
      return this.storeId;
   }

   public final Double getTax() {
      return this.tax;
   }

   /**
    * Rejects null with an exception naming the parameter <set-?>; an empty list is accepted.
    */
   public final void setItems(List<CartItem> items) {
      Intrinsics.checkNotNullParameter(items, "<set-?>");
      this.items = items;
   }

   public final void setTimestamp(String timestamp) {
      Intrinsics.checkNotNullParameter(timestamp, "timestamp");
      this.timestamp = timestamp;
   }
}
