package sdk.test

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import storage.dao.customevent.CustomEventDao
import storage.prefs.AndroidContext
import storage.prefs.PreferenceKey

@RunWith(RobolectricTestRunner::class)
class SdkStartTest : SdkTestBase() {

    @Test
    fun initializeStoresDeviceIdAndCachesInstallEvent() {
        startSdk()
        val deviceId = AndroidContext(app).getString(PreferenceKey.DEVICE_ID)
        assertTrue(deviceId.isNotEmpty())
        var names: List<String>? = null
        waitFor("cached events") {
            CustomEventDao().getAllEvents { events -> names = events.map { it.eventName } }
            names != null
        }
        assertEquals(listOf("crdl_app_install"), names)
    }
}
