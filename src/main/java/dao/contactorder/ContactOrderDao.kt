/*
 * Keeps orders with their cart items on the device in two tables: one row per order in
 * contactcartorder and one row per item in contactordercartitems, linked by ORDER_ID. insert
 * writes an order row and then one item row for each item. getAllQuadeDex joins the tables back,
 * rebuilds DeviceRegistration objects and hands the list to a callback on the main thread. delete
 * removes chosen orders and clear removes everything, and each method passes its work to
 * doAsyncDbCall and does nothing when dbHelper is null. getAllQuadeDex never returns an order
 * stored with no items, because its inner join needs at least one matching item row.
 */
package dao.contactorder

import android.content.ContentValues
import app.order.Address
import app.order.DeviceRegistration
import app.order.Order
import storage.db.dao.BaseDao
import app.storage.contactcart.ContactCartDao
import app.util.AttributeJsonCodec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * getAllQuadeDex calls withContext inside the block it gives to doAsyncDbCall, so that block runs
 * as a suspending block.
 */
class ContactOrderDao : BaseDao() {

    /**
     * Empties both tables, since a null where clause makes SQLite delete every row. Unlike delete,
     * it does not limit itself to orders a caller has already read.
     */
    fun clear() {
        doAsyncDbCall {
            dbHelper?.apply {
                writableDatabase.delete("contactcartorder", null, null)
                writableDatabase.delete("contactordercartitems", null, null)
            }
        }
    }

    /**
     * Deletes only the given orders and their items, by ORDER_ID, so orders stored meanwhile stay.
     */
    fun delete(quadeDex: List<DeviceRegistration>) {
        doAsyncDbCall {
            dbHelper?.apply {
                // An empty list deletes nothing. A registration listed twice finds no rows the
                // second time and so removes nothing more.
                for (deviceRegistration in quadeDex) {
                    // The id is bound to the ? placeholder rather than pasted into the SQL. The
                    // same array serves both deletes, so an order row and its item rows are
                    // removed together.
                    val orderId = arrayOf(deviceRegistration.order.orderId)
                    writableDatabase.delete("contactcartorder", "ORDER_ID = ?", orderId)
                    writableDatabase.delete("contactordercartitems", "ORDER_ID = ?", orderId)
                }
            }
        }
    }

    /**
     * The listener gets the list on the main thread. The list is empty when there are no joined
     * rows, and the listener is never called when dbHelper is null.
     */
    fun getAllQuadeDex(onCachedQuadeDexListener: (List<DeviceRegistration>) -> Unit) {
        doAsyncDbCall {
            dbHelper?.apply {
                // Select All Query
                val selectQuery = ("SELECT " +
                        "contactcartorder._id, " +
                        "MC_ID, " +
                        "MC_TAP_TIME," +
                        "contactcartorder.ORDER_ID, " +
                        "STATUS, " +
                        "STORE_ID," +
                        "CUSTOMER_ID, " +
                        "PURCHASE_DATE, " +
                        "SHIPPING_NAME," +
                        "SHIPPING_ADDRESS, " +
                        "SHIPPING_CITY, " +
                        "SHIPPING_STATE," +
                        "SHIPPING_POSTAL_CODE, " +
                        "SHIPPING_COUNTRY, " +
                        "BILLING_NAME," +
                        "BILLING_ADDRESS, " +
                        "BILLING_CITY, " +
                        "BILLING_STATE," +
                        "BILLING_POSTAL_CODE, " +
                        "BILLING_COUNTRY, " +
                        "TAX," +
                        "SHIPPING_AND_HANDLING, " +
                        "contactcartorder.PROPERTIES as orderProperties, " +
                        "PRODUCT_ID," +
                        "NAME, " +
                        "SKU, " +
                        "CATEGORY," +
                        "URL, " +
                        "DESCRIPTION, " +
                        "QTY," +
                        "ITEM_PRICE, " +
                        "SALE_PRICE, " +
                        "TIMESTAMP," +
                        "ATTR, " +
                        "IMAGES, " +
                        "contactordercartitems.PROPERTIES," +
                        "contactordercartitems.ORDER_ID FROM contactcartorder " +
                        "INNER JOIN contactordercartitems ON " +
                        "contactcartorder.ORDER_ID = " +
                        "contactordercartitems.ORDER_ID ORDER BY " +
                        "contactcartorder._id ASC")
                // The inner join yields one row per item and repeats the order columns on each.
                // The order's PROPERTIES is aliased as orderProperties so it stays apart from the
                // item column of the same name.
                val db = readableDatabase
                val cursor = db.rawQuery(selectQuery, null)
                // looping through all rows and adding to list
                val quadeDex = mutableListOf<DeviceRegistration>()
                // When the join is empty, moveToFirst is false and the listener still receives an
                // empty list.
                if (cursor.moveToFirst()) {
                    val indexOrderMcId = cursor.getColumnIndex("MC_ID")
                    val indexOrderMcTapTime = cursor.getColumnIndex("MC_TAP_TIME")
                    // The result has two ORDER_ID columns. The join condition makes them equal on
                    // every row, so whichever one this index finds reads the same id.
                    val indexOrderId = cursor.getColumnIndex("ORDER_ID")
                    val indexOrderStatus = cursor.getColumnIndex("STATUS")
                    val indexStoreId = cursor.getColumnIndex("STORE_ID")
                    val indexCustomerId = cursor.getColumnIndex("CUSTOMER_ID")
                    val indexOrderDate = cursor.getColumnIndex("PURCHASE_DATE")

                    val indexShippingAddressName = cursor.getColumnIndex("SHIPPING_NAME")
                    val indexShippingAddressAdd = cursor.getColumnIndex("SHIPPING_ADDRESS")
                    val indexShippingAddressCity = cursor.getColumnIndex("SHIPPING_CITY")
                    val indexShippingAddressState = cursor.getColumnIndex("SHIPPING_STATE")
                    val indexShippingAddressZip = cursor.getColumnIndex("SHIPPING_POSTAL_CODE")
                    val indexShippingAddressCountry = cursor.getColumnIndex("SHIPPING_COUNTRY")

                    val indexBillingAddressName = cursor.getColumnIndex("BILLING_NAME")
                    val indexBillingAddressAdd = cursor.getColumnIndex("BILLING_ADDRESS")
                    val indexBillingAddressCity = cursor.getColumnIndex("BILLING_CITY")
                    val indexBillingAddressState = cursor.getColumnIndex("BILLING_STATE")
                    val indexBillingAddressZip = cursor.getColumnIndex("BILLING_POSTAL_CODE")
                    val indexBillingAddressCountry = cursor.getColumnIndex("BILLING_COUNTRY")

                    val indexTax = cursor.getColumnIndex("TAX")
                    val indexShippingCost =
                        cursor.getColumnIndex("SHIPPING_AND_HANDLING")
                    // This reads the aliased order properties, not the items' PROPERTIES column.
                    val indexProperties = cursor.getColumnIndex("orderProperties")

                    // Rows are sorted by contactcartorder._id, so all joined rows of one order row
                    // arrive next to each other. Their order is the last entry added to
                    // quadeDex.
                    do {
                        // The flag is overwritten on each pass, so after the loop it holds only
                        // the result for the last entry in quadeDex, which the sort makes the
                        // order of the current row. Any matching entry gets the row's item
                        // appended.
                        var isOrderFound = false
                        for (deviceRegistration in quadeDex) {
                            val order = deviceRegistration.order
                            if (order.orderId == cursor.getString(indexOrderId)) {
                                // items is copied into a mutable list, the new item is appended
                                // and the list is assigned back, so this works even when items
                                // holds a read-only list.
                                val orderItems = order.items.toMutableList()
                                orderItems.add(ContactCartDao.cursorToCartItem(cursor))
                                order.items = orderItems
                                isOrderFound = true
                            } else {
                                isOrderFound = false
                            }
                        }

                        // The first row of each order builds the Order and its first item from the
                        // same row, and later rows with that id only add items. Example: an order
                        // with items A and B gives two joined rows; the first creates the order
                        // with [A] and the second appends B.
                        if (!isOrderFound) {
                            // TAX and SHIPPING_AND_HANDLING are read as text and then parsed. A
                            // NULL column gives null, a stored 2.5 comes back as "2.5" and then
                            // 2.5, and non-numeric text also gives null.
                            val order = Order(
                                cursor.getString(indexOrderId),
                                cursor.getString(indexOrderStatus),
                                cursor.getString(indexStoreId),
                                cursor.getString(indexCustomerId),
                                Address(
                                    cursor.getString(indexShippingAddressName),
                                    cursor.getString(indexShippingAddressAdd),
                                    cursor.getString(indexShippingAddressCity),
                                    cursor.getString(indexShippingAddressState),
                                    cursor.getString(indexShippingAddressZip),
                                    cursor.getString(indexShippingAddressCountry)
                                ),
                                Address(
                                    cursor.getString(indexBillingAddressName),
                                    cursor.getString(indexBillingAddressAdd),
                                    cursor.getString(indexBillingAddressCity),
                                    cursor.getString(indexBillingAddressState),
                                    cursor.getString(indexBillingAddressZip),
                                    cursor.getString(indexBillingAddressCountry)
                                ),
                                mutableListOf(ContactCartDao.cursorToCartItem(cursor)),
                                cursor.getString(indexTax)?.toDoubleOrNull(),
                                cursor.getString(indexShippingCost)?.toDoubleOrNull(),
                                AttributeJsonCodec.parseStringMap(cursor.getString(indexProperties))
                            )
                            // PURCHASE_DATE is set after construction, matching insert, which
                            // writes order.timestamp to that column.
                            order.timestamp = cursor.getString(indexOrderDate)
                            // insert stores mcId in MC_ID and mcTapTime in MC_TAP_TIME.
                            // Those values fill the third and fourth arguments here.
                            val contactOrderRequest = DeviceRegistration(
                                "",
                                "",
                                cursor.getString(indexOrderMcId),
                                cursor.getString(indexOrderMcTapTime),
                                order
                            )
                            // Only new orders are appended, so quadeDex ends in _id order. The
                            // first two constructor arguments are empty strings and are not read
                            // from any column.
                            quadeDex.add(contactOrderRequest)
                        }
                    } while (cursor.moveToNext())
                }
                // return orders list
                withContext(Dispatchers.Main) {
                    // The block waits here until the listener has returned on the main thread.
                    onCachedQuadeDexListener.invoke(quadeDex)
                }
                // The cursor is closed only after the listener returns. Everything it needs has
                // already been copied into quadeDex.
                cursor.close()
            }
        }
    }

    /**
     * Writes one order row and then one item row for each element of order.items. With no items
     * only the order row is written, and getAllQuadeDex will not return that order.
     */
    fun insert(contactOrderRequest: DeviceRegistration) {
        doAsyncDbCall {
            dbHelper?.apply {
                val order = contactOrderRequest.order
                val values = ContentValues()
                // A null mcId or mcTapTime leaves its column out of the row.
                contactOrderRequest.mcId?.let { values.put("MC_ID", it) }
                contactOrderRequest.mcTapTime?.let { values.put("MC_TAP_TIME", it) }
                values.put("ORDER_ID", order.orderId)
                values.put("STATUS", order.status)
                values.put("STORE_ID", order.storeId)
                values.put("CUSTOMER_ID", order.customerId)
                values.put("PURCHASE_DATE", order.timestamp)
                values.put("SHIPPING_NAME", order.shippingAddress.name)
                values.put("SHIPPING_ADDRESS", order.shippingAddress.address)
                values.put("SHIPPING_CITY", order.shippingAddress.city)
                values.put("SHIPPING_STATE", order.shippingAddress.state)
                values.put("SHIPPING_POSTAL_CODE", order.shippingAddress.postalCode)
                values.put("SHIPPING_COUNTRY", order.shippingAddress.country)
                values.put("BILLING_NAME", order.billingAddress.name)
                values.put("BILLING_ADDRESS", order.billingAddress.address)
                values.put("BILLING_CITY", order.billingAddress.city)
                values.put("BILLING_STATE", order.billingAddress.state)
                values.put("BILLING_POSTAL_CODE", order.billingAddress.postalCode)
                values.put("BILLING_COUNTRY", order.billingAddress.country)

                // A null tax or shipping cost leaves its column out of the row. getAllQuadeDex
                // reads a NULL column back as null.
                order.tax?.let { values.put("TAX", it) }
                order.shippingCost?.let { values.put("SHIPPING_AND_HANDLING", it) }
                // Attributes are stored as a JSON object string. getAllQuadeDex reads them
                // back with AttributeJsonCodec.parseStringMap.
                order.attributes?.let { values.put("PROPERTIES", JSONObject(it).toString()) }
                // Inserting Row
                writableDatabase.insert("contactcartorder", null, values)

                for (item in order.items) {
                    // Each item's own columns come from ContactCartDao, the same class
                    // getAllQuadeDex uses to read items back from the joined rows.
                    val cart = ContactCartDao.toContentValues(item)
                    // ORDER_ID is set from the order so the join in getAllQuadeDex matches
                    // these items to their order row.
                    cart.put("ORDER_ID", order.orderId)
                    // Inserting Row
                    writableDatabase.insert("contactordercartitems", null, cart)
                }
            }
        }
    }
}
