/*
 * Holds one contact's identity and consent state: a required primary key, plus optional
 * attributes, token and subscription status, and a device id and opt status that must be set
 * before they are read. The five-argument constructor first chains to the two-argument one. It
 * then sets deviceId to an empty string and stores the checked status, so both getters return
 * values for objects built that way. The one-argument constructor leaves both unset.
 */
package app.consent;

import app.consent.attributes.Attribute;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class ContactProfile {
   private String primaryKey;
   public String deviceId;
   private Map<String, ? extends Attribute> attributes;
   private SubscriptionStatus subscriptionStatus;
   public OptStatus status;
   private String token;

   public final Map<String, Attribute> getAttributes() {
      // The cast widens the stored wildcard map type to Map<String, Attribute>. The same map
      // object is returned, or null when none was given.
      return (Map)this.attributes;
   }

   public final String getDeviceId() {
      String deviceId = this.deviceId;
      if (deviceId == null) {
         Intrinsics.throwUninitializedPropertyAccessException("deviceId");
      }

      return deviceId;
   }

   public final void setDeviceId(String deviceId) {
      Intrinsics.checkNotNullParameter(deviceId, "<set-?>");
      this.deviceId = deviceId;
   }

   public final String getPrimaryKey() {
      return this.primaryKey;
   }

   public final OptStatus getStatus() {
      OptStatus status = this.status;
      if (status == null) {
         Intrinsics.throwUninitializedPropertyAccessException("status");
      }

      return status;
   }

   public final void setStatus(OptStatus status) {
      Intrinsics.checkNotNullParameter(status, "<set-?>");
      this.status = status;
   }

   public final SubscriptionStatus getSubscriptionStatus() {
      return this.subscriptionStatus;
   }

   public final String getToken() {
      return this.token;
   }

   public final void setToken(String token) {
      this.token = token;
   }

   /**
    * Leaves attributes, deviceId, status, subscriptionStatus and token unset. getDeviceId
    * and getStatus throw until their setters run.
    */
   public ContactProfile(String primaryKey) {
      this(primaryKey, null);
   }

   public ContactProfile(String primaryKey, String token, SubscriptionStatus subscriptionStatus, OptStatus status, Map<String, ? extends Attribute> attributes) {
      this(primaryKey, attributes);
      Intrinsics.checkNotNullParameter(status, "status");
      // deviceId starts as an empty string rather than unset, so getDeviceId returns it instead of
      // throwing.
      this.setDeviceId("");
      this.token = token;
      this.subscriptionStatus = subscriptionStatus;
      this.setStatus(status);
   }

   public ContactProfile(String primaryKey, Map<String, ? extends Attribute> attributes) {
      Intrinsics.checkNotNullParameter(primaryKey, "primaryKey");
      this.primaryKey = primaryKey;
      this.attributes = attributes;
   }
}
