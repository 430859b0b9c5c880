/*
 * Value pair for a logout: app id and optional primary key.
 */
package app.sdk.model.contactlogout

data class ContactLogout(val appId: String, val primaryKey: String?)
