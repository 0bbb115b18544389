/*
 * Integration tests that talk HTTPS to the local ticket server, both directly through Api and
 * through the screens. Device calls and staff calls share one vault, so one Api can create a
 * ticket while another, logged in as staff, replies, notes or closes it. Later tests run one
 * ReplyJob pass by hand and inspect the notifications it posts and the tap intents they carry. The
 * last test follows JobScheduler through the switch, connect and boot broadcasts.
 */
package de.torravex.tickets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs against stubs/TicketServer.java, which .ci/run starts. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    /**
     * The port comes from the stub.port property and defaults to 8443. The base path matches the
     * server's /kita/ root.
     */
    static final String SERVER = "https://localhost:" + System.getProperty("stub.port", "8443") + "/kita/";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same vault that activities built in these tests use, so Api instances made here share
     * server and token with the screens.
     */
    private final Vault vault = ((TicketApp) app).vault;

    static JSONObject create(Api api, byte[] photo) throws Exception {
        // A fresh request id per call gives a new ticket each time. The house must be one the
        // server knows, and topic "2" files it under "Technik".
        return api.call("create", new JSONObject().put("request_id", UUID.randomUUID().toString()).put("house", "Kita Regenbogen").put("topic", "2").put("subject", "Drucker").put("message", "Papierstau").put("name", "Lena"), photo);
    }

    @Test public void connectScreenAcceptsServerAndShowsPolicyMessage() throws Exception {
        Activity activity = Start.launch();
        Start.act(activity, "Server verbinden");
        Start.act(activity, "Serveradresse=http://localhost/");
        Start.act(activity, "Verbinden");
        // An http address is refused, and its message appears at the top of the screen.
        assertTrue(Start.screen(activity).startsWith("Bitte eine gültige HTTPS-Adresse"));
        Start.act(activity, "Serveradresse=" + SERVER);
        Start.act(activity, "Verbinden");
        assertTrue(Start.screen(activity), Start.screen(activity).startsWith("Meldungen (" + SERVER + ")"));
        // The device token is 64 characters, the length the server's register action demands as
        // hex.
        assertEquals(64, vault.get("token").length());
    }

    @Test public void deviceRoundTrip() throws Exception {
        Api api = new Api(vault);
        api.connect(SERVER);
        // The photo bytes include 0, CR and LF, so the round trip shows the multipart upload keeps
        // raw bytes.
        int id = create(api, new byte[] {7, 0, 13, 10}).getInt("id");
        api.call("reply", new JSONObject().put("ticket", id).put("message", "Noch da"), null);
        JSONObject ticket = api.call("ticket&id=" + id, null, null);
        JSONArray messages = ticket.getJSONArray("messages");
        assertEquals("Technik", ticket.getString("department"));
        // Message 0 is the one from create; message 1 is the reply.
        assertEquals("Noch da", messages.getJSONObject(1).getString("text"));
        assertArrayEquals(new byte[] {7, 0, 13, 10}, api.photo(messages.getJSONObject(0).getJSONArray("attachments").getJSONObject(0).getString("url")));
    }

    @Test public void staffRoundTripAndRedirectAccount() throws Exception {
        Api device = new Api(vault);
        device.connect(SERVER);
        int id = create(device, null).getInt("id");
        Api api = new Api(vault);
        // A separate Api on the same vault logs in as staff. The account marked as redirect fails
        // with a message and leaves staff false.
        IOException redirect = assertThrows(IOException.class, () -> api.login("neu", "start"));
        assertTrue(redirect.getMessage().contains("zusätzliche Bestätigung"));
        assertFalse(api.staff);
        assertEquals("Anna Beispiel", api.login("anna", "geheim").getJSONObject("user").getString("name"));
        api.call("note", new JSONObject().put("ticket", id).put("message", "intern"), null);
        api.call("status", new JSONObject().put("ticket", id).put("state", "closed"), null);
        JSONObject ticket = api.call("ticket&id=" + id, null, null);
        assertEquals("done", ticket.getString("status"));
        assertEquals("N", ticket.getJSONArray("messages").getJSONObject(1).getString("type"));
        // The device view shows only the create message, because the note is hidden from devices.
        assertEquals(1, device.call("ticket&id=" + id, null, null).getJSONArray("messages").length());
        api.logout();
        assertFalse(api.staff);
    }

    @Test public void serverErrorsReachTheCaller() throws Exception {
        Api api = new Api(vault);
        // Paths outside /kita/ answer with a redirect, which connect reports as an error
        // mentioning "umgeleitet".
        assertTrue(assertThrows(IOException.class, () -> api.connect(SERVER.replace("/kita/", "/alt/"))).getMessage().contains("umgeleitet"));
        // An HTML 404 page yields the generic message carrying the HTTP status.
        assertEquals("Die Ticketverwaltung antwortet nicht wie erwartet (HTTP 404).", assertThrows(IOException.class, () -> api.connect(SERVER + "unter/")).getMessage());
        api.connect(SERVER);
        // A JSON error keeps its status and the server's own message.
        Api.HttpError error = assertThrows(Api.HttpError.class, () -> api.call("ticket&id=1", null, null));
        assertEquals(404, error.status);
        assertEquals("Diese Meldung wurde nicht gefunden.", error.getMessage());
    }

    /** One run of the periodic check, waited for until its thread reports completion. */
    private void check() throws Exception {
        ReplyJob job = Robolectric.setupService(ReplyJob.class);
        // A null JobParameters is passed, since nothing in this test needs them.
        job.onStartJob(null);
        while (!shadowOf(job).getIsJobFinished()) Thread.sleep(20);
    }

    @Test public void staffReplyNotifiesOnceAndTheTapOpensTheTicket() throws Exception {
        Api device = new Api(vault), staff = new Api(vault);
        device.connect(SERVER);
        int id = create(device, null).getInt("id");
        staff.login("anna", "geheim");
        staff.call("reply", new JSONObject().put("ticket", id).put("message", "Techniker kommt"), null);
        vault.enable("notifications", true);
        // Granted so the job may post; without it nothing is posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        check();
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("antworten", posted.get(0).getChannelId());
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        // The saved tap intent opens MainActivity on the replied ticket.
        Activity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        Start.settle();
        assertTrue(Start.screen(opened), Start.screen(opened).contains("Techniker kommt"));
        // A newer reply, opened in the running app before the next check, raises nothing.
        staff.call("reply", new JSONObject().put("ticket", id).put("message", "Erledigt am Montag"), null);
        // Clearing first makes the final count show only what the second check posts.
        manager.cancelAll();
        // Delivering the tap to a running activity goes through onNewIntent, which opens and so
        // acknowledges the newer reply.
        Robolectric.buildActivity(MainActivity.class).setup().newIntent(tap);
        Start.settle();
        check();
        assertEquals(0, shadowOf(manager).size());
    }

    @Test public void switchConnectAndBootScheduleTheCheckOnlyWithServerAndSwitchOn() throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        Activity activity = Start.launch();
        Start.act(activity, "Benachrichtigungen");
        assertTrue(vault.enabled("notifications"));
        // Turning the switch on asks for the notification permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Job 23101 is not scheduled while no server is connected.
        assertNull(scheduler.getPendingJob(23101));
        Start.act(activity, "Server verbinden");
        Start.act(activity, "Serveradresse=" + SERVER);
        Start.act(activity, "Verbinden");
        // The periodic check runs every 15 × 60 × 1000 = 900,000 ms.
        assertEquals(15 * 60 * 1000, scheduler.getPendingJob(23101).getIntervalMillis());
        // Cancelling first proves that the boot broadcast alone schedules the job again.
        scheduler.cancelAll();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to its receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(15 * 60 * 1000, scheduler.getPendingJob(23101).getIntervalMillis());
        Start.act(activity, "Benachrichtigungen");
        // Switching off cancels the job, and the next boot broadcast leaves it unscheduled.
        assertNull(scheduler.getPendingJob(23101));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(scheduler.getPendingJob(23101));
    }
}
