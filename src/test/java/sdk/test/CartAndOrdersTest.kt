/*
 * Drives the cart and order queues end to end against the test server. Work that has no JWT or
 * logged-in contact is stored in SQL tables, and a successful contact upsert flushes it. Failed
 * sends keep it, and the SyncState and SyncFlags guards let only one flush of each kind run at a
 * time. Helpers read back the stored rows and the posted JSON, and each test waits with waitFor
 * and settle for both guards to clear before it asserts.
 */
package sdk.test

import android.os.Looper
import app.cart.CartItem
import app.cart.CartRequest
import app.cart.sync.ContactCartSaver
import app.core.Analytics
import app.order.Address
import app.order.DeviceRegistration
import app.order.Order
import app.quadedex.QuadeDexUploader
import app.security.SdkSecurity
import app.storage.db.SyncFlags
import app.storage.db.SyncState
import dao.contactorder.ContactOrderDao
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import storage.prefs.PreferenceKey

@RunWith(RobolectricTestRunner::class)
class CartAndOrdersTest : SdkTestBase() {
    /**
     * True when neither the cart flush nor the orders send holds its in-flight flag.
     */
    private val idle get() = !SyncState.syncInProgress.get() && !SyncFlags.instance.sendingFlag.get()

    /**
     * A fixed item whose description, salePrice and properties are null, so the JSON check can
     * show that such fields are dropped.
     */
    private fun item(id: String) = CartItem(
        id, "name-$id", "sku-$id", "shoes", "https://shop.example/$id", null, 2, 9.5, null,
        mapOf("color" to "red"), listOf("https://shop.example/$id.png"), null,
    )

    /**
     * Two different addresses and a default tax of 7.5; passing tax = null builds an order without
     * tax.
     */
    private fun order(id: String, vararg items: String, tax: Double? = 7.5) = Order(
        id, "paid", "store-1", "customer-1", Address("Ann", "1 Main St", "Springfield", "IL", "62701", "US"),
        Address("Bob", "2 Elm St", "Shelbyville", "IL", "62565", "US"), items.map { item(it) }, tax, 4.25,
        mapOf("gift" to "yes"),
    )

    private fun storedCart() = rows("SELECT PRODUCT_ID FROM contactcartitems").map { it.first }

    /**
     * getAllQuadeDex answers asynchronously, so the result is polled until set. Each order becomes
     * its id joined to its item ids, for example o1[i1, i2].
     */
    private fun storedOrders(): List<String> {
        var got: List<DeviceRegistration>? = null
        ContactOrderDao().getAllQuadeDex { got = it }
        waitFor("stored orders") { got != null }
        return got!!.map { it.order.orderId + it.order.items.map { i -> i.productId } }
    }

    private fun storedOrderIds() = rows("SELECT ORDER_ID FROM contactcartorder").map { it.first }

    /**
     * Asks for a JWT and waits until the answer is stored.
     */
    private fun jwt() {
        SdkSecurity.getInstance().requestJwt()
        waitFor("jwt") { prefs.getString(PreferenceKey.JWT_TOKEN).isNotEmpty() }
    }

    /** The contact is sent; once the server takes it the device is logged in and stored work goes. */
    private fun takeContact() {
        // Built from the stored primary key, push token and notification status.
        Analytics().upsertContact(Analytics().getUpsertContactRequest())
        waitFor("logged in") { loggedIn() }
        // A successful upsert starts the cart, orders and events flushes; waiting here keeps their
        // requests out of the next assertions.
        waitFor("flushes done") { idle }
    }

    private fun startWithContact() {
        startSdk()
        jwt()
        takeContact()
    }

    /** The first send to [path] fails as the contact is taken: what was stored is kept. */
    private fun firstSendFailsAndKeeps(path: String, kept: List<String>, stored: () -> List<String>) {
        server.failNext(path, 500)
        takeContact()
        // Waits for the failed request itself, then settle lets the failure handling finish before
        // the stored rows are read.
        waitFor("failed send") { requests(path).size == 1 }
        settle()
        assertEquals(kept, stored())
    }

    /** Null fields are left out; what was stored comes back the same. */
    private fun assertItemP1(sent: JSONObject) {
        // The timestamp differs on each run, so it is only matched against the UTC pattern and
        // removed before the exact comparison.
        assertTrue((sent.remove("timestamp") as String).matches(Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ")))
        // productID is the wire name of productId.
        assertEquals(
            JSONObject("""{"productID":"p1","name":"name-p1","sku":"sku-p1","category":"shoes",
                "url":"https://shop.example/p1","qty":2,"itemPrice":9.5,"attr":{"color":"red"},
                "images":["https://shop.example/p1.png"]}""").toString(), sent.toString(),
        )
    }

    @Test
    fun cartIsPostedForALoggedInContact() {
        // The device now has a JWT and a contact the server has taken, so the cart goes straight
        // to contactcart.
        startWithContact()
        val deviceId = prefs.getString(PreferenceKey.DEVICE_ID)
        // Sent directly, so the request's own primary key, pk-1, is the one posted.
        ContactCartSaver().upsertContactCart(CartRequest(deviceId, "pk-1", listOf(item("p1"))), null)
        waitFor("cart") { sentCarts().isNotEmpty() }
        val cart = sentCarts().single()
        assertEquals(deviceId, cart.getString("deviceId"))
        assertEquals("pk-1", cart.getString("primaryKey"))
        assertItemP1(cart.getJSONArray("cartitems").getJSONObject(0))
        // Once the send settles, no row is left in the stored cart table.
        settle()
        assertEquals(emptyList<String>(), storedCart())
    }

    @Test
    fun storedCartGoesWhenJwtAndContactArrive() {
        startSdk()
        // No JWT: the cart waits and asks for one.
        ContactCartSaver().upsertContactCart(CartRequest("", "", listOf(item("p1"))), null)
        waitFor("jwt asked for by the cart") { prefs.getString(PreferenceKey.JWT_TOKEN).isNotEmpty() }
        waitFor("cart kept") { storedCart() == listOf("p1") }
        takeContact()
        waitFor("stored cart sent") { sentCarts().isNotEmpty() }
        val cart = sentCarts().single()
        // The stored cart had an empty device id; the posted one carries the device's stored id.
        assertEquals(prefs.getString(PreferenceKey.DEVICE_ID), cart.getString("deviceId"))
        assertItemP1(cart.getJSONArray("cartitems").getJSONObject(0))
        waitFor("cart cleared") { storedCart().isEmpty() }
        // An expired JWT: the cart is kept and a new JWT asked for, with which the cart goes.
        server.revokeTokens()
        ContactCartSaver().upsertContactCart(CartRequest("", "", listOf(item("p2"))), null)
        // Two posts in all: the stored cart, then p2, which got through only with a fresh JWT.
        waitFor("cart sent with a new JWT") { sentCarts().size == 2 }
        assertEquals("p2", sentCarts()[1].getJSONArray("cartitems").getJSONObject(0)["productID"])
    }

    @Test
    fun cartQueueRules() {
        startSdk()
        jwt()
        val saver = ContactCartSaver()
        // With a JWT but no contact the cart is kept, and a flush sends nothing.
        saver.upsertContactCart(CartRequest("old-device", "old-pk", listOf(item("a1"), item("a2"))), null)
        waitFor("first cart stored") { storedCart() == listOf("a1", "a2") }
        saver.flushPendingCart()
        waitFor("flush done") { idle }
        // No contactcart request shows that the flush stopped before reaching the network.
        assertEquals(0, requests("contactcart").size)
        // The newest cart replaces the stored one; an emptied cart is kept as its placeholder row.
        saver.upsertContactCart(CartRequest("old-device", "old-pk", emptyList()), null)
        waitFor("placeholder stored") { storedCart() == listOf("cordial_empty_cart_item") }
        // A failed flush keeps the cart.
        firstSendFailsAndKeeps("contactcart", listOf("cordial_empty_cart_item"), ::storedCart)
        // One flush at a time, with the device id and primary key of now; success clears the cart.
        prefs.put(PreferenceKey.PRIMARY_KEY, "pk-2")
        saver.flushPendingCart()
        // The second call finds the first flush in flight and returns without sending.
        saver.flushPendingCart()
        waitFor("cart sent") { sentCarts().isNotEmpty() && idle }
        // Two requests in all: the failed one from earlier and one success from the two calls
        // here.
        assertEquals(2, requests("contactcart").size)
        val cart = sentCarts().single()
        assertEquals(prefs.getString(PreferenceKey.DEVICE_ID), cart.getString("deviceId"))
        // The stored cart had old-device and old-pk, so these fields are read when the flush runs.
        assertEquals("pk-2", cart.getString("primaryKey"))
        // The placeholder row goes out as an empty cartitems array.
        assertEquals(0, cart.getJSONArray("cartitems").length())
        waitFor("cart cleared") { storedCart().isEmpty() }
    }

    @Test
    fun ordersArePostedForALoggedInContact() {
        startWithContact()
        val deviceId = prefs.getString(PreferenceKey.DEVICE_ID)
        // The primary key passed is empty, and the posted order has no primaryKey field at all.
        QuadeDexUploader().sendQuadeDex(listOf(DeviceRegistration(deviceId, "", "mc-1", "tap-1", order("o1", "i1"))), null)
        waitFor("order") { sentOrders().isNotEmpty() }
        val sent = sentOrders().single()
        assertEquals(deviceId, sent.getString("deviceId"))
        assertTrue(!sent.has("primaryKey"))
        assertEquals("mc-1", sent.getString("mcID"))
        assertEquals("tap-1", sent.getString("mcTapTime"))
        val o = sent.getJSONObject("order")
        // Checks one field from each part of the order, including both address cities and a
        // property.
        assertEquals(
            listOf("o1", "paid", "store-1", "customer-1", "Springfield", "Shelbyville", "i1", 7.5, 4.25, "yes"),
            listOf(o["orderID"], o["status"], o["storeID"], o["customerID"], o.getJSONObject("shippingAddress")["city"],
                o.getJSONObject("billingAddress")["city"], o.getJSONArray("items").getJSONObject(0)["productID"],
                o["tax"], o["shippingAndHandling"], o.getJSONObject("properties")["gift"]),
        )
        assertEquals(emptyList<String>(), storedOrders())
    }

    @Test
    fun ordersMadeOfflineGoWhenTheNetworkReturns() {
        startWithContact()
        // Offline, the upload stores the orders instead of posting them.
        goOffline()
        // o2 has no tax, so the resend has to carry a tax-less order just as a direct send does.
        val registrations = listOf(order("o1", "i1", "i2"), order("o2", "i3", tax = null))
            .map { DeviceRegistration("old-device", "", "mc-1", "tap-1", it) }
        QuadeDexUploader().sendQuadeDex(registrations, null)
        waitFor("orders stored") { storedOrders().sorted() == listOf("o1[i1, i2]", "o2[i3]") }
        goOnline()
        waitFor("orders sent") { sentOrders().size == 2 }
        // Joined back whole: as the same orders sent directly, but with the device id of now.
        assertTrue(sentOrders().all { it["deviceId"] == prefs.getString(PreferenceKey.DEVICE_ID) })
        // Each resent order is copied with its deviceId set back to old-device, so it can be
        // compared with a direct send of the same registrations.
        val resent = sentOrders().map { JSONObject(it.toString()).put("deviceId", "old-device").toString() }.sorted()
        QuadeDexUploader().sendQuadeDex(registrations, null)
        waitFor("direct send") { sentOrders().size == 4 }
        // Equal strings show that items, missing tax and all other fields come through storage
        // unchanged.
        assertEquals(sentOrders().drop(2).map { it.toString() }.sorted(), resent)
        waitFor("orders cleared") { storedOrders().isEmpty() }
    }

    @Test
    fun ordersStoredWhileTheStoredOnesAreResentStay() {
        startWithContact()
        goOffline()
        val uploader = QuadeDexUploader()
        uploader.sendQuadeDex(listOf(DeviceRegistration("d", "", null, null, order("o1", "i1"))), null)
        waitFor("o1 stored") { storedOrderIds() == listOf("o1") }
        goOnline(tell = false)
        settle()
        // Starts the resend of o1, while the main looper is held back by the runMain = false waits
        // below.
        uploader.sendCachedQuadeDex()
        // The main thread runs only the hand-over of the stored orders; the server's answer then waits.
        waitFor("stored orders read", runMain = false) { !shadowOf(Looper.getMainLooper()).isIdle }
        shadowOf(Looper.getMainLooper()).runOneTask()
        waitFor("resend taken", runMain = false) { sentOrders().isNotEmpty() }
        goOffline()
        // o2 is stored while o1's resend is still unanswered.
        uploader.sendQuadeDex(listOf(DeviceRegistration("d", "", null, null, order("o2", "i2"))), null)
        waitFor("o2 stored", runMain = false) { storedOrderIds() == listOf("o1", "o2") }
        // Now the main looper runs, the resend's success is handled and the flag clears.
        waitFor("resend done") { idle }
        settle()
        // Only o1, the order that was resent, is cleared; o2, stored in the meantime, stays for a
        // later send.
        assertEquals(listOf("o2"), storedOrderIds())
    }

    @Test
    fun orderQueueRules() {
        startSdk()
        val uploader = QuadeDexUploader()
        // No JWT: the orders are stored and a JWT is asked for.
        uploader.sendQuadeDex(listOf(DeviceRegistration("d", "", null, null, order("o1", "i1"))), null)
        // The JWT appears because the orders asked for it.
        waitFor("jwt asked for by the orders") { prefs.getString(PreferenceKey.JWT_TOKEN).isNotEmpty() }
        waitFor("order kept") { storedOrders() == listOf("o1[i1]") }
        // A failed send keeps them.
        firstSendFailsAndKeeps("contactorders", listOf("o1[i1]"), ::storedOrders)
        // One send at a time; success clears them.
        uploader.sendCachedQuadeDex()
        // The second call overlaps the first and is dropped by the in-flight flag.
        uploader.sendCachedQuadeDex()
        waitFor("orders sent") { sentOrders().isNotEmpty() && idle }
        // Two contactorders requests in all: the failed one and one success.
        assertEquals(2, requests("contactorders").size)
        waitFor("orders cleared") { storedOrders().isEmpty() }
    }
}
