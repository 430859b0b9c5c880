package sdk.test

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import storage.db.CordialSdkDbHelper
import storage.prefs.AndroidContext
import storage.prefs.PreferenceKey

@RunWith(RobolectricTestRunner::class)
class SdkStartTest : SdkTestBase() {

    @Test
    fun initializeStoresDeviceIdAndCachesInstallEvent() {
        startSdk()
        assertTrue(AndroidContext(app).getString(PreferenceKey.DEVICE_ID).isNotEmpty())
        waitFor("the install event cached") {
            CordialSdkDbHelper.getInstance(app).readableDatabase.rawQuery("SELECT EVENT_NAME FROM events", null)
                .use { it.moveToFirst() && it.getString(0) == "crdl_app_install" && it.count == 1 }
        }
    }
}
