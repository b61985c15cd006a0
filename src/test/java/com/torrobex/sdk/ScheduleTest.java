package com.torrobex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.torrobex.sdk.prefetch.AdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    @Test
    public void theArmedAlarmFetchesTheAdListAgain() throws Exception {
        Application app = StandIn.freshSdk();
        // Getting the instance is all it takes to start the first ad-list fetch.
        AdManager.getInstance(app);
        StandIn.await("the ad list", () -> StandIn.requested("/adlist/phone/north/35"));
        // After the clear, the second wait can only be satisfied by the fetch the alarm starts.
        StandIn.clearRequests();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        alarms.fireAlarm(alarm);
        StandIn.await("the ad list again", () -> StandIn.requested("/adlist/phone/north/35"));
        // The refetch asks only for the ad list and does not ask for the config again.
        assertFalse(StandIn.requested("/cdn/adcfg"));
    }
}
