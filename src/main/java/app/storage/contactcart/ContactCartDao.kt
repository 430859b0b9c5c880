/*
 * Stores cart items in the "contactcartitems" SQLite table and reads them back, with every
 * database call wrapped in doAsyncDbCall from BaseDao. insert writes one row per item of a
 * CartRequest through toContentValues. getAllCartItems turns each cursor row into a CartItem
 * through cursorToCartItem and passes the list to its listener on the main dispatcher. The
 * companion mapper keeps column names matched between writing and reading, and stores attributes,
 * images and properties as JSON text.
 */
package app.storage.contactcart

import android.content.ContentValues
import android.database.Cursor
import app.cart.CartItem
import app.cart.CartRequest
import storage.db.dao.BaseDao
import app.util.AttributeJsonCodec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ContactCartDao : BaseDao() {

    /**
     * If items is empty the loop never runs and the callback is never invoked. Unlike the other
     * methods, the callback runs inside the async block without switching to Dispatchers.Main.
     */
    fun insert(contactCartRequest: CartRequest, callback: (() -> Unit)?){
        doAsyncDbCall {
            for (i in contactCartRequest.items.indices) {
                val item = contactCartRequest.items[i]
                // When getDbHelper() returns null this call is skipped, but the callback below
                // still fires for the last item.
                getDbHelper()?.writableDatabase?.insert(
                        "contactcartitems",
                        null,
                        toContentValues(item)
                )
                // the callback fires once, after the last item is inserted
                if (i == contactCartRequest.items.size - 1)
                    callback?.invoke()
            }
        }
    }

    fun getAllCartItems(onCachedCartItemsListener:((List<CartItem>)-> Unit)){
        doAsyncDbCall {
            getDbHelper()?.let {
                // With no selection or ordering, the query returns every row in whatever order the
                // database yields.
                val cursor = it.readableDatabase.query("contactcartitems", arrayOf("PRODUCT_ID","NAME","SKU","CATEGORY","URL","DESCRIPTION","QTY","ITEM_PRICE","SALE_PRICE","TIMESTAMP","ATTR","IMAGES","PROPERTIES"),null,null,null,null,null)
                val list = ArrayList<CartItem>()
                // On an empty table moveToFirst returns false, so the listener receives an empty
                // list.
                if (cursor.moveToFirst()) {
                    do {
                        list.add(cursorToCartItem(cursor))
                    } while (cursor.moveToNext())
                }
                // The cursor is closed only after the listener returns. If getDbHelper() returns
                // null, the listener is never called.
                withContext(Dispatchers.Main){
                    onCachedCartItemsListener.invoke(list)
                }
                cursor.close()
            }
        }
    }

    fun clearCart(){
        clearCartWithCallback(null)
    }

    fun clearCartWithCallback(callback: (() -> Unit)?){
        doAsyncDbCall {
            // A null where clause deletes every row in the table.
            getDbHelper()?.writableDatabase?.delete("contactcartitems",null,null)
            withContext(Dispatchers.Main){
                callback?.invoke()
            }
        }
    }

    companion object ContactCartMapper{
        /**
         * Null optional fields are left out, so those columns stay NULL and read back as null.
         */
        fun toContentValues(cartItem: CartItem):ContentValues{
            val values = ContentValues()
            values.put("PRODUCT_ID",cartItem.productId)
            values.put("NAME",cartItem.name)
            values.put("SKU",cartItem.sku)
            cartItem.category?.let {
                values.put("CATEGORY",it)
            }
            cartItem.url?.let {
                values.put("URL",it)
            }
            cartItem.description?.let {
                values.put("DESCRIPTION",it)
            }
            cartItem.qty?.let {
                values.put("QTY",it)
            }
            cartItem.itemPrice?.let {
                values.put("ITEM_PRICE",it)
            }
            cartItem.salePrice?.let {
                values.put("SALE_PRICE",it)
            }
            values.put("TIMESTAMP",cartItem.timestamp)

             cartItem.attr?.let {
                 // The map is stored as JSON object text, which cursorToCartItem reads back
                 // through AttributeJsonCodec.parseStringMap.
                 values.put("ATTR", JSONObject(it).toString())
            }
            cartItem.images?.let {
                // The list is wrapped under the key "IMAGES". For example, ["a.png"] is stored as
                // {"IMAGES":["a.png"]}, and cursorToCartItem passes the same key to parseArray.
                val jsonObject = JSONObject()
                jsonObject.put("IMAGES",JSONArray(it))
                values.put("IMAGES",jsonObject.toString())
            }
            cartItem.properties?.let {
                values.put("PROPERTIES",JSONObject(it).toString())
            }
            return values
        }

        fun cursorToCartItem(cursor: Cursor):CartItem{

            // When called from getAllCartItems, all thirteen columns are in the projection, so
            // every index lookup finds its column.
            val productIdIndex = cursor.getColumnIndex("PRODUCT_ID")
            val nameIndex = cursor.getColumnIndex("NAME")
            val skuIndex = cursor.getColumnIndex("SKU")
            val categoryIndex = cursor.getColumnIndex("CATEGORY")
            val urlIndex = cursor.getColumnIndex("URL")
            val descriptionIndex = cursor.getColumnIndex("DESCRIPTION")
            val qtyIndex = cursor.getColumnIndex("QTY")
            val itemPriceIndex = cursor.getColumnIndex("ITEM_PRICE")
            val salePriceIndex = cursor.getColumnIndex("SALE_PRICE")
            val timestampIndex = cursor.getColumnIndex("TIMESTAMP")
            val attrIndex = cursor.getColumnIndex("ATTR")
            val imagesIndex = cursor.getColumnIndex("IMAGES")
            val propertiesIndex = cursor.getColumnIndex("PROPERTIES")
            // Numeric columns are read as strings and converted, and a NULL column stays null
            // through ?., so QTY "3" becomes 3. The timestamp is not a constructor argument and is
            // set on the next line.
            val cartItem = CartItem(cursor.getString(productIdIndex), cursor.getString(nameIndex), cursor.getString(skuIndex), cursor.getString(categoryIndex), cursor.getString(urlIndex), cursor.getString(descriptionIndex), cursor.getString(qtyIndex)?.toInt(), cursor.getString(itemPriceIndex)?.toDouble(), cursor.getString(salePriceIndex)?.toDouble(), AttributeJsonCodec.parseStringMap(cursor.getString(attrIndex)), AttributeJsonCodec.parseArray(cursor.getString(imagesIndex), "IMAGES")?.map { it.toString() }, AttributeJsonCodec.parseStringMap(cursor.getString(propertiesIndex)))
            cartItem.timestamp = cursor.getString(timestampIndex)

            return cartItem
        }
    }
}
