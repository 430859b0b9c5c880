/*
 * Names three display modes; InAppConfig starts with SHOW.
 */
package com.pritevan.inappmessaging;

public enum DisplayMode {
    SHOW,
    ACTIVITIES,
    DELAYED_SHOW
}
