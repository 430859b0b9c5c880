/*
 * Gives empty start and end handlers, leaving onAnimationRepeat for each implementer to write.
 */
package com.pritevan.inappmessaging.banner;

import android.view.animation.Animation;

public interface AnimationCallbacks extends Animation.AnimationListener {
    @Override
    default void onAnimationStart(Animation animation) {
    }

    @Override
    default void onAnimationEnd(Animation animation) {
    }
}
