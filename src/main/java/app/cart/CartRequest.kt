/*
 * A device's cart for one primary key; its items can be replaced.
 */
package app.cart

class CartRequest(val deviceId: String, val primaryKey: String, var items: List<CartItem>)
