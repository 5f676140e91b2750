/*
 * Checks how push messages become notifications and how token changes are handled. A GCM broadcast
 * has to start GCMIntentService. That service, like AppFirebaseMessagingService, posts one
 * notification that opens MainActivity with the message's page key. onNewToken stores each token
 * and reports only real changes to the backend. The helpers build a GCM intent, deliver it as an
 * ordered broadcast, and read back the single posted notification as "title | text | pagekey".
 */
package de.dravafen.lottoapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import backend.BackendServer;
import de.dravafen.lottoapp.MainActivity;
import de.dravafen.lottoapp.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private BackendServer server;
    private PropertyManager properties;
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        properties = TestSupport.reset();
        server = TestSupport.startBackend();
        app = (Application) TestSupport.context();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        TestSupport.stopBackend(server);
    }

    /**
     * Title and message are URL-encoded with "+" for spaces, and the assertions expect them
     * decoded; a null from leaves that extra out.
     */
    private Intent gcmMessage(String from) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        if (from != null) intent.putExtra("from", from);
        intent.putExtra("title", "Neuer+Jackpot");
        intent.putExtra("message", "Der+Jackpot+steht+bei+20+Mio.+%E2%82%AC");
        intent.putExtra("pagekey", "2");
        return intent;
    }

    /** GCM's ordered broadcast, to the receiver the manifest registers. */
    private void deliver(Intent message) {
        // sendOrderedBroadcast only queues the delivery; idling the main looper runs the receiver
        // before the test looks for a started service.
        app.sendOrderedBroadcast(message, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The only notification posted: its title, text and the page key its intent opens. */
    private String posted() {
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        // Exactly one notification must exist, so a test that posts twice cancels the first before
        // the second check.
        assertEquals(1, all.size());
        Notification notification = all.get(0);
        // The PendingIntent's saved intent shows which activity the notification opens and with
        // which extras.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " | " + opens.getStringExtra("pagekey");
    }

    @Test
    public void aGcmMessagePostsANotificationThatOpensItsPage() {
        deliver(gcmMessage("461318437286"));
        // The receiver passes the message on by starting GCMIntentService; Robolectric only
        // records the start, so the test builds the service and calls it itself.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());

        GCMIntentService handler = Robolectric.buildService(GCMIntentService.class, service).create().get();
        handler.onHandleIntent(service);
        assertEquals("Neuer Jackpot | Der Jackpot steht bei 20 Mio. € | 2", posted());

        deliver(gcmMessage("google.com/iid"));
        deliver(gcmMessage(null));
        // The first start was already taken by getNextStartedService, so null here means that
        // neither the google.com/iid message nor the one without a from started a service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aFirebaseMessagePostsTheSameAndHasADefaultTitle() {
        AppFirebaseMessagingService service = Robolectric.buildService(AppFirebaseMessagingService.class).create().get();
        Bundle data = new Bundle();
        data.putString("title", "Neuer+Jackpot");
        data.putString("message", "Der+Jackpot+steht+bei+20+Mio.+%E2%82%AC");
        data.putString("pagekey", "2");
        // A RemoteMessage built from a Bundle with the same fields as the GCM intent leads to the
        // same notification.
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals("Neuer Jackpot | Der Jackpot steht bei 20 Mio. € | 2", posted());

        // Cleared so that posted() again finds exactly one notification.
        notifications.cancelAll();
        data.remove("title");
        service.onMessageReceived(new RemoteMessage(data));
        // Without a title, the notification falls back to "Benachrichtigung".
        assertTrue(posted().startsWith("Benachrichtigung | "));
    }

    @Test
    public void aChangedTokenIsStoredAndSentAFirstOrSameOneOnlyStored() throws Exception {
        String gbn = "GBN.7.";
        properties.setProperty("internal/appdata", "user.federalstate.id", "7");
        // The update URL and credentials for state 7 that onNewToken sends with.
        properties.setProperty("base/connectionpool", gbn + "pn.updatetokenurl", server.address() + "/pn/updatetoken?gbn=7");
        properties.setProperty("base/connectionpool", gbn + "pn.pushusername", "pushapp7");
        properties.setProperty("base/connectionpool", gbn + "pn.pushpassword", "secret7");
        AppFirebaseMessagingService service = Robolectric.buildService(AppFirebaseMessagingService.class).create().get();

        // The first token has no predecessor, so it is only stored.
        service.onNewToken("token-1");
        assertEquals("token-1", properties.getProperty("internal/appdata", "gcm.registrationid"));
        // Repeating token-1 changes nothing; token-2 replaces it and is sent as a change.
        service.onNewToken("token-1");
        service.onNewToken("token-2");
        assertEquals("token-2", GCMManager.getInstance(app).getRegistrationId());
        TestSupport.idleUntil(() -> !server.tokenChanges().isEmpty());
        // The send runs in the background; after the first report arrives, the pause lets any
        // further send show up before the list is compared.
        Thread.sleep(300);
        assertEquals("[token-1 -> token-2]", server.tokenChanges().toString());
    }
}
