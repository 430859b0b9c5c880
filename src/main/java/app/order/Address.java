/*
 * An immutable postal address, used for an order's shipping and billing addresses; it holds six
 * strings and checks nothing beyond rejecting null.
 */
package app.order;

import kotlin.jvm.internal.Intrinsics;

public final class Address {
   private final String address;
   private final String city;
   private final String country;
   private final String name;
   private final String postalCode;
   private final String state;

   /**
    * All six parts are required, but empty strings pass. Arguments run name, address, city, state,
    * postalCode, country, which differs from the field order, so positional calls must follow this
    * signature.
    */
   public Address(String name, String address, String city, String state, String postalCode, String country) {
      Intrinsics.checkNotNullParameter(name, "name");
      Intrinsics.checkNotNullParameter(address, "address");
      Intrinsics.checkNotNullParameter(city, "city");
      Intrinsics.checkNotNullParameter(state, "state");
      Intrinsics.checkNotNullParameter(postalCode, "postalCode");
      Intrinsics.checkNotNullParameter(country, "country");
      this.name = name;
      this.address = address;
      this.city = city;
      this.state = state;
      this.postalCode = postalCode;
      this.country = country;
   }

   public final String getAddress() {
      return this.address;
   }

   public final String getCity() {
      return this.city;
   }

   public final String getCountry() {
      return this.country;
   }

   public final String getName() {
      return this.name;
   }

   public final String getPostalCode() {
      return this.postalCode;
   }

   public final String getState() {
      return this.state;
   }
}
