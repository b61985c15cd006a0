/*
 * Drives the activity lifecycle calls on AdManager. It checks that visibility follows the number
 * of resumed activities and that each foreground session serves the two feed profiles in
 * alternation, starting from 101. Each pause is followed by three seconds of main-looper time
 * before visibility is checked. A new session restarts the rotation no matter how often each
 * profile was served before.
 */
package com.torrobex.sdk.prefetch;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.torrobex.sdk.StandIn;
import com.torrobex.sdk.prefetch.SdkController.ContextState.Visibility;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void activitiesOpenAndCloseSessionsThatRotateTheProfilesAfresh() throws Exception {
        Application app = StandIn.freshSdk();
        final AdManager manager = AdManager.getInstance(app);
        final AdProfileLoader loader = manager.getProfileLoader();
        // Waits until two successive calls return different ids, which shows both feed profiles
        // are available to the loader.
        StandIn.await("both news profiles", () -> loader.getProfile("feed", 720, null) != null
                && loader.getProfile("feed", 720, null).getId() != loader.getProfile("feed", 720, null).getId());
        assertEquals(Visibility.BACKGROUND, manager.getContextState().getVisibility());

        manager.onActivityResume();
        // Two resumes act as two visible activities, so one pause later must leave the session
        // open.
        manager.onActivityResume();
        assertEquals(Visibility.FOREGROUND, manager.getContextState().getVisibility());
        assertEquals(101, loader.getProfile("feed", 720, null).getId());
        assertEquals(102, loader.getProfile("feed", 720, null).getId());
        // Within a session the two profiles alternate: 101, 102, 101.
        assertEquals(101, loader.getProfile("feed", 720, null).getId());

        // one activity goes, the other stays: the session goes on
        manager.onActivityPause();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(Visibility.FOREGROUND, manager.getContextState().getVisibility());
        // After the pause the rotation carries on from where it stood, so the next id is 102 and
        // not 101.
        assertEquals(102, loader.getProfile("feed", 720, null).getId());
        assertEquals(101, loader.getProfile("feed", 720, null).getId());

        manager.onActivityPause();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(Visibility.BACKGROUND, manager.getContextState().getVisibility());

        // the new session starts the rotation again, though 101 was served more
        manager.onActivityResume();
        assertEquals(101, loader.getProfile("feed", 720, null).getId());
    }
}
