/*
 * A function object run after the stored cart has been cleared: it inserts the held request into
 * the database and hands onComplete to that insert. An empty item list is first replaced by a
 * single placeholder item, so that an empty cart is still recorded.
 */
package app.cart.sync;

import app.cart.CartItem;
import app.cart.CartRequest;
import app.storage.contactcart.ContactCartDao;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.List;

/**
 * Stores the cart request, adding a placeholder item when the cart is empty
 */
final class PlaceholderCartSender extends Lambda<Unit> implements Function0<Unit> {

    final CartRequest request;
    final Function0<Unit> onComplete;

    PlaceholderCartSender(
        CartRequest request,
        Function0<Unit> onComplete
    ) {
        super(0);
        this.request = request;
        this.onComplete = onComplete;
    }

    @Override
    public Unit invoke() {
        insertCart();
        return Unit.INSTANCE;
    }

    public void insertCart() {
        // The placeholder's product id is the value flushPendingCart looks for to turn the list
        // back into an empty cart; setItems changes the request object passed in.
        if (request.getItems().isEmpty()) {
            CartItem cartItem = new CartItem(
                "cordial_empty_cart_item",
                "",
                "",
                null, null, null, 0, 0.0, 0.0, null, null, null
            );
            List<CartItem> itemList = CollectionsKt.listOf(cartItem);
            request.setItems(itemList);
        }
        new ContactCartDao().insert(request, onComplete);
    }
}
