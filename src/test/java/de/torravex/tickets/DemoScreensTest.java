/*
 * Robolectric tests that drive MainActivity in demo mode through Start's helpers. Start launches
 * the activity, taps or types by visible label, then reads back the screen text. Each test runs
 * the steps in order and checks the printed screen, and in one case the vault. Photo picking is
 * simulated by registering bytes under a content URI and returning it as the picker's result.
 */
package de.torravex.tickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DemoScreensTest {
    /**
     * Applies the steps in order, each followed by settle, then returns the whole screen as text.
     */
    private static String run(Activity activity, String... steps) throws Exception {
        for (String step : steps) Start.act(activity, step);
        return Start.screen(activity);
    }

    /** Picks a photo as the system picker would hand it back. */
    static void pick(Activity activity, byte[] bytes) throws Exception {
        Uri uri = Uri.parse("content://bilder/1");
        // Any stream the activity opens for this URI now yields these bytes.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        Start.act(activity, "Foto auswählen");
        // The next started activity is the ACTION_GET_CONTENT picker; answering it with RESULT_OK
        // reaches onActivityResult.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test public void startShowsDemoList() throws Exception {
        String screen = Start.screen(Start.launch());
        assertTrue(screen, screen.contains("D-101 · Tür im Gruppenraum klemmt\nOffen · Haus Sonnenhügel"));
        assertTrue(screen, screen.contains("D-102 · Lampe im Flur\nErledigt"));
    }

    @Test public void openTicketShowsItAndAcknowledgesReplies() throws Exception {
        String screen = run(Start.launch(), "D-101");
        assertTrue(screen, screen.contains("Nummer: D-101\nStatus: Offen\nHaus: Haus Sonnenhügel\nBereich: Hausmeister\nGemeldet von: Lena Beispiel"));
        assertTrue(screen, screen.contains("Danke für die Meldung. Ich kümmere mich darum."));
        // Opening the ticket stores 2 for ticket 101 under the vault's "replies" object.
        assertEquals(2, ((TicketApp) RuntimeEnvironment.getApplication()).vault.object("replies").getInt("101"));
    }

    @Test public void createTicketShowsItInList() throws Exception {
        String screen = run(Start.launch(), "Neue Meldung", "Betreff=Heizung kalt", "Nachricht=Raum 2", "Ihr Name=Anna", "Meldung senden");
        assertTrue(screen, screen.contains("D-105 · Heizung kalt"));
    }

    @Test public void replyWithPhotoShowsAndOpensPhoto() throws Exception {
        Activity activity = Start.launch();
        // The photo is picked only after the ticket screen exists, because building it runs
        // photoPicker, which resets photo.
        run(activity, "D-102", "Antwort oder Notiz=Wieder defekt");
        pick(activity, new byte[] {1, 2, 3});
        // "Foto öffnen" taps the first button whose text starts with it.
        String screen = run(activity, "Antwort senden", "Foto öffnen");
        assertTrue(screen, screen.contains("Lena Beispiel · ") && screen.contains("\nWieder defekt\n"));
        assertNotNull(image(activity.getWindow().getDecorView()));
    }

    private static ImageView image(View view) {
        if (view instanceof ImageView) return (ImageView) view;
        // Depth-first search that returns the first ImageView found anywhere under the window.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { ImageView found = image(((ViewGroup) view).getChildAt(i)); if (found != null) return found; }
        return null;
    }

    @Test public void staffLoginAndLogout() throws Exception {
        Activity activity = Start.launch();
        // In demo mode these credentials log in as "Test-Bearbeiter".
        assertTrue(run(activity, "Anmelden", "Benutzername=anna", "Passwort=geheim", "Anmelden").contains("Angemeldet als Test-Bearbeiter"));
        assertFalse(run(activity, "Abmelden").contains("Angemeldet"));
    }

    @Test public void staffNoteAndStatus() throws Exception {
        Activity activity = Start.launch();
        run(activity, "Anmelden", "Benutzername=anna", "Passwort=geheim", "Anmelden", "D-101", "Antwort oder Notiz=Firma rufen", "Als interne Notiz speichern");
        // Closing sets the status to done, so the same button now reads "Wieder öffnen".
        String screen = run(activity, "Meldung schließen");
        assertTrue(screen, screen.contains("Interne Notiz\nFirma rufen") && screen.contains("Status: Erledigt") && screen.contains("Wieder öffnen"));
    }
}
