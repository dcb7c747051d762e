package at.lanrotia.tanapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import at.lanrotia.mobsig.library.PushActivity;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.StandInDevice;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.tanapp.firebase.MyFirebaseMessagingService;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SignatureServerStandIn;

/**
 * Push: messages and tokens arriving at the app's messaging service, and
 * PushActivity switching push on and off for a host app, on an app activated against the
 * signature server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private SignatureServerStandIn server;
    private MainActivity app;

    @Before
    public void setUp() {
        // activatedApp takes the server, so the server is started first.
        server = StandInDevice.setUp();
        app = StandInDevice.activatedApp(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A notification message as the messaging service receives it. */
    private static RemoteMessage message(String channel, String title, String body) {
        Bundle data = new Bundle();
        // RemoteMessage reads these gcm.n keys as the notification part; gcm.n.e set to 1 marks
        // the bundle as a notification message, and the channel id is what the service's handling
        // differs on in the test below.
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.android_channel_id", channel);
        data.putString("gcm.n.title", title);
        data.putString("gcm.n.body", body);
        return new RemoteMessage(data);
    }

    @Test
    public void messagesAndTokenReachTheApp() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

        // new signature: the pending signatures are loaded again, here the one waiting
        server.addPendingSignature("Vertrag 9");
        service.onMessageReceived(message("newSignatureChannelId", "Signatur", "Neue Signatur"));
        // The pending signature added just before is what turns the reload into the signing
        // screen.
        StandInDevice.waitForFragment(app, "SignFingerprintFragment");

        // any other channel: a notification that opens the app
        service.onMessageReceived(message("info", "Hinweis", "Wartung am Sonntag"));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Exactly one notification after two messages, so the new-signature message above posted
        // none.
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Wartung am Sonntag", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification's pending intent is unwrapped to check that tapping it starts
        // MainActivity.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        service.onNewToken("token-2");
        assertEquals("token-2", PreferenceData.getFirebaseId(context));
        assertTrue(PreferenceData.getFirebaseUpdateRequired(context));
    }

    private PushActivity push(Intent intent) {
        PushActivity push = Robolectric.buildActivity(PushActivity.class, intent).setup().get();
        // PushActivity finishes on its own once the server has answered; waiting for that makes
        // the result code and intent final before callers read them.
        StandInDevice.waitUntil("PushActivity finishing", push::isFinishing);
        return push;
    }

    @Test
    public void pushActivityEnablesAndDisablesPush() {
        String token = PreferenceData.getAppToken(context);
        PushActivity push = push(new Intent(context, PushActivity.class).putExtra("enablePush", false));
        assertEquals(ResultCode.OK, shadowOf(push).getResultCode());
        // Both the outer result code and the innerResultCode extra must be OK; 0 is only the
        // default used when the extra is missing.
        assertEquals(ResultCode.OK, shadowOf(push).getResultIntent().getIntExtra("innerResultCode", 0));
        assertFalse(server.pushActive(token));
        assertEquals(ResultCode.OK, shadowOf(push(new Intent(context, PushActivity.class).putExtra("enablePush", true))).getResultCode());
        assertTrue(server.pushActive(token));

        // refused by the server, and a call without the parameter
        server.answerError("enablepush", 1, null);
        assertEquals(ResultCode.GENERAL_ERROR, shadowOf(push(new Intent(context, PushActivity.class).putExtra("enablePush", false))).getResultCode());
        assertEquals(ResultCode.MISSING_PARAMETER, shadowOf(push(new Intent(context, PushActivity.class))).getResultCode());
    }
}
