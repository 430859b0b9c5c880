/*
 * One product line of a contact cart: identity fields are required, every detail may be null, and
 * timestamp is set when the item is built.
 */
package app.cart

import app.util.ContactValidator

class CartItem(
    val productId: String,
    val name: String,
    val sku: String,
    val category: String?,
    val url: String?,
    val description: String?,
    val qty: Int?,
    val itemPrice: Double?,
    val salePrice: Double?,
    val attr: Map<String, String>?,
    val images: List<String>?,
    val properties: Map<String, String>?,
) {
    /**
     * Taken in UTC at construction; being a var, it can be overwritten later.
     */
    var timestamp: String = ContactValidator.getTimestamp()
}
