/*
 * Holds what is needed to show one fetched in-app message: its HTML, its message and display
 * types, four margins, and its expiry and timestamp. InAppMessageFetcher builds it from the server
 * response plus the queued properties. InAppMessageHandler then either shows it or stores it.
 * Being Serializable lets the whole object be written out.
 */
package app.inapp;

import com.pritevan.inappmessaging.DisplayType;
import com.pritevan.inappmessaging.MessageType;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

/**
 * Immutable record of one fetched in-app message. mcId, html, type and displayType are checked
 * non-null at construction, while expirationTime may be null.
 */
public final class InAppMessageData implements Serializable {
   private final String mcId;
   private final String html;
   private final MessageType type;
   private final DisplayType displayType;
   private final int marginTop;
   private final int marginLeft;
   private final int marginBottom;
   private final int marginRight;
   private final String expirationTime;
   private final long timestamp;

   /**
    * The first argument is spelled mcID but fills mcId. The margins are taken as given, with no
    * range check; the fetcher derives them from the message type, for example 5, 5, 80, 5 (top,
    * left, bottom, right) for a top banner. expirationTime is stored even when null, and timestamp
    * is copied from the queued properties.
    */
   public InAppMessageData(String mcID, String html, MessageType type, DisplayType displayType, int marginTop, int marginLeft, int marginBottom, int marginRight, String expirationTime, long timestamp) {
      Intrinsics.checkNotNullParameter(mcID, "mcID");
      Intrinsics.checkNotNullParameter(html, "html");
      Intrinsics.checkNotNullParameter(type, "type");
      Intrinsics.checkNotNullParameter(displayType, "displayType");
      this.mcId = mcID;
      this.html = html;
      this.type = type;
      this.displayType = displayType;
      this.marginTop = marginTop;
      this.marginLeft = marginLeft;
      this.marginBottom = marginBottom;
      this.marginRight = marginRight;
      this.expirationTime = expirationTime;
      this.timestamp = timestamp;
   }

   public final int getMarginBottom() {
      return this.marginBottom;
   }

   public final DisplayType getDisplayType() {
      return this.displayType;
   }

   public final int getMarginRight() {
      return this.marginRight;
   }

   public final String getExpirationTime() {
      return this.expirationTime;
   }

   public final String getHtml() {
      return this.html;
   }

   public final String getMcId() {
      return this.mcId;
   }

   public final int getMarginLeft() {
      return this.marginLeft;
   }

   public final long getTimestamp() {
      return this.timestamp;
   }

   public final int getMarginTop() {
      return this.marginTop;
   }

   public final MessageType getType() {
      return this.type;
   }
}
