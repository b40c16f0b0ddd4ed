package com.dg.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dg.BackendTest;
import com.dg.models.GCMDataBean;
import com.dg.utils.CoreGsonUtils;
import com.dg.utils.CoreStateStorage;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GCMComponentTest extends BackendTest {

    private String check(long userId) throws InterruptedException {
        LinkedBlockingQueue<String> result = new LinkedBlockingQueue<>();
        new GCMComponent(app, "4711", userId).check(result::add);
        return result.poll(10, TimeUnit.SECONDS);
    }

    private GCMDataBean stored() {
        return CoreGsonUtils.fromJson(CoreStateStorage.getValue(app, "GCM_DATA_BEAN"), GCMDataBean.class);
    }

    @Test
    public void registersOnceAndSendsAgainForAnotherUser() throws Exception {
        installPlayServices();
        assertFalse(new GCMComponent(app, "4711", 1001).isInitialised());
        assertEquals(GCMConstant.KEY_CODE_SUCCESS, check(1001));
        String regId = stored().getRegistrationId();
        assertEquals(regId, backend.registrations.get(1001L));
        assertEquals(1001, stored().getUserId());
        assertTrue(new GCMComponent(app, "4711", 1001).isInitialised());

        assertEquals(GCMConstant.KEY_CODE_ALREADYREG, check(1001));
        assertFalse(new GCMComponent(app, "4711", 1002).isInitialised());
        assertEquals(GCMConstant.KEY_CODE_SUCCESS, check(1002));
        assertEquals(regId, backend.registrations.get(1002L));
        assertEquals(1002, stored().getUserId());
    }

    @Test
    public void failuresAreReportedAndNothingIsStored() throws Exception {
        assertEquals(GCMConstant.KEY_CODE_PLAYSERVICEERROR, check(1001));
        installPlayServices();
        assertEquals(GCMConstant.KEY_CODE_ERROR, check(99));
        backend.stop();
        assertEquals(GCMConstant.KEY_CODE_CONNECTSERVERERROR, check(1001));
        assertNull(stored());
    }
}
