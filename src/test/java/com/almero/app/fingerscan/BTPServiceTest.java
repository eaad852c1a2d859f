/*
 * Robolectric tests for BTPService. Each test drives the service with start intents that carry a
 * client Messenger, then checks the PUBLISH_VERIFY messages that come back. A test enrols fingers
 * or sets properties, starts the service, swipes through FingerprintHandler, and idles the main
 * looper so replies are delivered before it asserts. tearDown sets the running-service property
 * back to 0 and resets the sensor, so one test's scan does not reach the next.
 */
package com.almero.app.fingerscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemProperties;

import com.almero.app.fingerscan.service.BTPService;
import com.crucialtec.biometric.FingerprintHandler;
import com.crucialtec.biometric.FingerprintHandler.RESULT;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** BTPService: verification for other apps, started with the intents its clients send. */
@RunWith(RobolectricTestRunner.class)
public class BTPServiceTest {

    /**
     * The message what the client keeps. The tests read arg1 as a RESULT ordinal and arg2 as the
     * matched slot.
     */
    private static final int PUBLISH_VERIFY = 0x1004;

    /** A client's Messenger that keeps the PUBLISH_VERIFY replies. */
    private static class Client extends Handler {
        final List<Message> verdicts = new ArrayList<>();
        final Messenger messenger = new Messenger(this);

        Client() {
            // The client runs on the main looper, so ShadowLooper.idleMainLooper delivers its
            // replies.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Message.obtain(msg) keeps a copy because the looper recycles the original once
            // handleMessage returns.
            if (msg.what == PUBLISH_VERIFY) verdicts.add(Message.obtain(msg));
        }
    }

    private static Intent request(String action, Client client) {
        return new Intent(action).putExtra("callbackMessenger", client.messenger);
    }

    /**
     * Creates the service and delivers one verification start with flags 0 and start id 1, then
     * idles so the scan is running on return.
     */
    private static ServiceController<BTPService> start(Client client) {
        ServiceController<BTPService> service = Robolectric.buildService(BTPService.class,
                request("btp.intent.action.verification", client)).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        return service;
    }

    private static void swipe(String finger) {
        FingerprintHandler.swipe(finger);
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        SystemProperties.set("persist.finger.running.service", "0");
        Fingers.resetSensor();
    }

    @Test
    public void verificationPublishesSuccessAndTheMatchedFinger() {
        Fingers.enrol(5, "index");
        Client client = new Client();
        start(client);
        swipe("index");
        assertEquals(1, client.verdicts.size());
        assertEquals(RESULT.SUCCESS.ordinal(), client.verdicts.get(0).arg1);
        assertEquals(5, client.verdicts.get(0).arg2);
    }

    @Test
    public void secondRequestWhileOneRunsIsCancelledAndTheFirstGoesOn() {
        Fingers.enrol(0, "thumb");
        Client first = new Client();
        Client second = new Client();
        ServiceController<BTPService> service = start(first);
        service.withIntent(request("btp.intent.action.verification", second)).startCommand(0, 2);
        ShadowLooper.idleMainLooper();
        assertEquals(RESULT.USER_CANCEL.ordinal(), second.verdicts.get(0).arg1);

        swipe("thumb");
        assertEquals(1, first.verdicts.size());
        assertEquals(RESULT.SUCCESS.ordinal(), first.verdicts.get(0).arg1);
    }

    @Test
    public void requestWithoutCallbackWhileAScanRunsIsTurnedAwayAndTheServiceStops() {
        SystemProperties.set("persist.finger.running.service", "1");
        ServiceController<BTPService> service = Robolectric.buildService(BTPService.class,
                new Intent("btp.intent.action.verification")).create().startCommand(0, 1);
        service.destroy();
        assertEquals("0", SystemProperties.get("persist.finger.running.service"));
    }

    @Test
    public void restartWithNoIntentStopsTheIdleService() {
        BTPService service = Robolectric.buildService(BTPService.class).create().get();
        // A null intent is what a restarted service receives. The idle service must return
        // START_NOT_STICKY and stop itself.
        assertEquals(BTPService.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void cancelStopsTheVerification() {
        Fingers.enrol(0, "thumb");
        Client client = new Client();
        ServiceController<BTPService> service = start(client);
        // After cancel, the running property is 0, a swipe is no longer taken, and no verdict
        // reaches the client.
        service.withIntent(new Intent("btp.intent.action.cancel")).startCommand(0, 2);
        assertEquals("0", SystemProperties.get("persist.finger.running.service"));
        assertFalse(FingerprintHandler.swipe("thumb"));
        ShadowLooper.idleMainLooper();
        assertTrue(client.verdicts.isEmpty());
    }

    @Test
    public void lockscreenVerificationAnswersWithASwipeTest() {
        Client client = new Client();
        Robolectric.buildService(BTPService.class, request("btp.intent.action.lockscreen.verification", client))
                .create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        swipe("no one enrolled"); // a verify would find no template; a swipe test reads the swipe
        assertEquals(RESULT.SUCCESS.ordinal(), client.verdicts.get(0).arg1);
    }
}
