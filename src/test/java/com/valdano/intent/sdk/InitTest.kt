/*
 * Checks that one init call stores the merchant id under its object-factory key, along with the
 * SANDBOX environment and the simulator flag passed as the fifth argument. Each value is read back
 * through the SDK's internal accessors.
 */
package com.valdano.intent.sdk

import org.robolectric.RuntimeEnvironment
import com.valdano.intent.sdk.api.PhonePe
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.core.PhonePeInternal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitTest {

    @Test
    fun initStoresTheMerchantValues() {
        assertTrue(PhonePe.init(RuntimeEnvironment.getApplication(), "MID1", "flow-1", PhonePeEnvironment.SANDBOX, true, null))
        val objectFactory = PhonePeInternal.getObjectFactory()
        assertEquals("MID1", objectFactory.get<String>("com.valdano.android.sdk.MerchantId"))
        assertEquals(PhonePeEnvironment.SANDBOX, PhonePeInternal.getPhonePeEnvironment(objectFactory))
        // Reflects the true given to init.
        assertTrue(PhonePeInternal.isSimulator(objectFactory))
    }
}
