/*
 * Checks that a first start stores a non-empty device id and, once background work runs, caches
 * exactly one event, the install event.
 */
package sdk.test

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import storage.prefs.PreferenceKey

@RunWith(RobolectricTestRunner::class)
class SdkStartTest : SdkTestBase() {

    @Test
    fun initializeStoresDeviceIdAndCachesInstallEvent() {
        startSdk()
        assertTrue(prefs.getString(PreferenceKey.DEVICE_ID).isNotEmpty())
        waitFor("the install event cached") { cached() == listOf("crdl_app_install") }
    }
}
