/*
 * Checks that DeviceInfo returns null for the device id and the subscriber id when the manifest
 * permission is granted but the TelephonyManager shadow refuses phone-state reads. Neither getter
 * may throw in that case.
 */
package com.torrobex.sdk.util;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void idsThePlatformRefusesDespiteThePhonePermissionAreNull() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // from API 29 on, only privileged apps may read them
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        assertNull(DeviceInfo.getDeviceId(app));
        assertNull(DeviceInfo.getSubscriberId(app));
    }
}
