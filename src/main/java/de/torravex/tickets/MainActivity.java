/*
 * The app's screens, built in code: connect, ticket list with the reply notification switch, ticket
 * detail with reply, note and status, new ticket, staff login and photos. All screens share one Api;
 * its work runs on WORKER, one background thread, so calls keep their order, and every error shows
 * its message on the screen.
 */
package de.torravex.tickets;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * One background thread for all server and demo work, so calls run in the order they were
     * sent. It is static, so every MainActivity instance shares it, and Start.settle waits on it
     * by submitting an empty task.
     */
    static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private TicketApp app;
    /**
     * Built in onCreate from the shared vault, so each activity instance has its own Api.
     */
    private Api api;
    private LinearLayout root;
    /**
     * Set only after a login succeeds. It is shown only while api.staff is true.
     */
    private String staffName = "";
    /** The photo picked for the form on screen; sent with its create or reply. */
    private byte[] photo;
    /**
     * Created by photoPicker on each form that has one; onActivityResult writes the picked size
     * into it.
     */
    private TextView photoLabel;

    /**
     * Like a Consumer that may throw; async turns anything it throws into an on-screen error.
     */
    interface Step<T> { void run(T result) throws Exception; }

    /**
     * Every screen reuses one vertical LinearLayout inside a ScrollView: clear empties it and the
     * helpers append to it.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        app = (TicketApp) getApplication();
        api = new Api(app.vault);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 24, 24, 24);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        // A notification's tap starts the app with the ticket it tells of.
        int ticket = getIntent().getIntExtra("ticket", 0);
        // A missing extra reads as 0, so a plain launch opens the list.
        if (ticket > 0) showTicket(ticket); else showList();
    }

    /** singleTop: a notification's tap while the app runs arrives here instead of in onCreate. */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        int ticket = intent.getIntExtra("ticket", 0);
        // Without a ticket id the current screen stays as it is.
        if (ticket > 0) showTicket(ticket);
    }

    /** Runs work off the main thread and hands its answer, or its error's message, back to it. */
    private <T> void async(Callable<T> work, Step<T> done) {
        WORKER.execute(() -> {
            // Both the result and any failure go back to the main thread, because views may only
            // be touched there. An exception thrown by done is caught on the main thread and shown
            // too.
            try { T result = work.call(); runOnUiThread(() -> { try { done.run(result); } catch (Exception e) { error(e); } }); }
            catch (Exception e) { runOnUiThread(() -> error(e)); }
        });
    }

    private void error(Exception e) {
        // Exceptions without a message fall back to toString, which shows at least the class name.
        TextView view = text(e.getMessage() != null ? e.getMessage() : e.toString());
        view.setTextColor(Color.rgb(183, 28, 28));
        // Index 0 puts the message above the title. The next clear removes it.
        root.addView(view, 0);
    }

    /**
     * Unlike button and field, text does not add its view to root; the caller places it.
     */
    private TextView text(String value) { TextView view = new TextView(this); view.setText(value); view.setPadding(0, 8, 0, 8); return view; }

    /**
     * Adds the button to root at creation, so the order of calls is the order on screen.
     */
    private Button button(String label, View.OnClickListener click) { Button button = new Button(this); button.setText(label); button.setOnClickListener(click); root.addView(button); return button; }

    private EditText field(String hint) { EditText field = new EditText(this); field.setHint(hint); root.addView(field); return field; }

    private Spinner spinner(String label, List<String> items) {
        root.addView(text(label));
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, items));
        root.addView(spinner);
        return spinner;
    }

    private void clear(String title) {
        root.removeAllViews();
        TextView head = text(title);
        head.setTextSize(20);
        root.addView(head);
    }

    private void showList() {
        // The title shows the stored server address unless Api reports demo mode.
        clear(api.demo() ? "Meldungen (Demo-Modus)" : "Meldungen (" + app.vault.get("server") + ")");
        if (api.staff) root.addView(text("Angemeldet als " + staffName));
        button("Neue Meldung", v -> showCreate());
        // After logout, showList runs again and rebuilds the screen from the new api.staff.
        if (api.staff) button("Abmelden", v -> async(() -> { api.logout(); return null; }, r -> showList()));
        else button("Anmelden", v -> showLogin());
        button("Server verbinden", v -> showConnect());
        Switch notify = new Switch(this);
        notify.setText("Benachrichtigungen bei Antworten");
        // The switch starts from the vault; an unset key reads as off.
        notify.setChecked(app.vault.enabled("notifications"));
        notify.setOnCheckedChangeListener((view, on) -> {
            app.vault.enable("notifications", on);
            // Without the permission ReplyJob posts nothing, so it is asked for when turned on.
            if (on && Build.VERSION.SDK_INT >= 33) requestPermissions(new String[] {android.Manifest.permission.POST_NOTIFICATIONS}, 2);
            // Called for both states. ServerTest shows that the job is pending only with a server
            // set and the switch on, so switching off cancels it.
            ReplyJob.schedule(this);
        });
        root.addView(notify);
        // The list loads after the buttons and switch are built, so its rows are appended below
        // them.
        async(() -> api.call("list", null, null), result -> {
            JSONArray tickets = result.getJSONArray("tickets");
            if (tickets.length() == 0) root.addView(text("Keine Meldungen."));
            for (int i = 0; i < tickets.length(); i++) {
                JSONObject t = tickets.getJSONObject(i);
                // For example: "D-101 · Tür im Gruppenraum klemmt\nOffen · Haus Sonnenhügel · "
                // followed by the update time.
                TextView row = text(t.getString("number") + " · " + t.getString("subject") + "\n" + status(t.getString("status")) + " · " + t.getString("house") + " · " + t.getString("updated"));
                // Each row captures its own id for its click listener.
                int id = t.getInt("id");
                row.setOnClickListener(v -> showTicket(id));
                root.addView(row);
            }
        });
    }

    /** Opening a ticket acknowledges its replies, so ReplyJob raises no notification for them again. */
    private void showTicket(int id) {
        // Acknowledging runs on the worker before the screen is drawn, so a check queued after
        // this call sees the ticket as read.
        async(() -> { JSONObject t = api.call("ticket&id=" + id, null, null); ReplyJob.acknowledge(app.vault, t); return t; }, t -> {
            clear(t.getString("subject"));
            root.addView(text("Nummer: " + t.getString("number") + "\nStatus: " + status(t.getString("status")) + "\nHaus: " + t.getString("house") + "\nBereich: " + t.getString("department") + "\nGemeldet von: " + t.getString("reporter")));
            JSONArray messages = t.getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject m = messages.getJSONObject(i);
                // Type "N" marks an internal note; other types show author and date only.
                root.addView(text(m.getString("author") + " · " + m.getString("date") + (m.getString("type").equals("N") ? " · Interne Notiz" : "") + "\n" + m.getString("text")));
                JSONArray attachments = m.getJSONArray("attachments");
                for (int j = 0; j < attachments.length(); j++) {
                    JSONObject a = attachments.getJSONObject(j);
                    // optBoolean gives false when "image" is absent, so such attachments show as
                    // their name only.
                    if (!a.optBoolean("image")) { root.addView(text("Anhang: " + a.getString("name"))); continue; }
                    String url = a.getString("url");
                    // The listener is set afterwards because it needs the button itself to place
                    // the image directly below it. Each tap fetches the photo again and inserts
                    // another image.
                    Button open = button("Foto öffnen: " + a.getString("name"), null);
                    open.setOnClickListener(v -> async(() -> api.photo(url), bytes -> {
                        ImageView image = new ImageView(this);
                        image.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                        image.setAdjustViewBounds(true);
                        root.addView(image, root.indexOfChild(open) + 1);
                    }));
                }
            }
            // Missing flags read as false and hide the matching controls.
            boolean canReply = t.optBoolean("canReply"), canNote = t.optBoolean("canNote");
            if (canReply || canNote) {
                EditText input = field("Antwort oder Notiz");
                // photoPicker resets photo to null. The reply sends the field's value at the
                // moment of the tap, while notes never carry a photo.
                if (canReply) { photoPicker(); button("Antwort senden", v -> send(id, "reply", input, photo)); }
                if (canNote) button("Als interne Notiz speichern", v -> send(id, "note", input, null));
            }
            if (t.optBoolean("canStatus")) {
                // The button toggles: "done" requests "open", and every other status requests
                // "closed".
                String state = t.getString("status").equals("done") ? "open" : "closed";
                // After the change the ticket reloads, which also redraws the button with its new
                // label.
                button(state.equals("open") ? "Wieder öffnen" : "Meldung schließen", v -> async(() -> api.call("status", new JSONObject(Map.of("ticket", id, "state", state)), null), r -> showTicket(id)));
            }
            button("Zurück zur Liste", v -> showList());
        });
    }

    private void send(int id, String action, EditText input, byte[] picked) {
        // The message text is read at tap time, on the main thread.
        JSONObject data = new JSONObject(Map.of("ticket", id, "message", input.getText().toString()));
        async(() -> api.call(action, data, picked), r -> showTicket(id));
    }

    private void showCreate() {
        // The form waits for the session because the house and topic choices come from it.
        async(() -> api.call("session", null, null), session -> {
            clear("Neue Meldung");
            List<String> houses = new ArrayList<>(), topics = new ArrayList<>();
            for (int i = 0; i < session.getJSONArray("houses").length(); i++) houses.add(session.getJSONArray("houses").getString(i));
            JSONArray topicList = session.getJSONArray("topics");
            for (int i = 0; i < topicList.length(); i++) topics.add(topicList.getJSONObject(i).getString("name"));
            Spinner house = spinner("Haus", houses), topic = spinner("Thema", topics);
            EditText subject = field("Betreff"), message = field("Nachricht"), name = field("Ihr Name");
            photoPicker();
            // One request id per form: a resend after an error or a lost answer creates no second ticket.
            String request = UUID.randomUUID().toString();
            button("Meldung senden", v -> {
                // The topic spinner was filled from topicList in the same order, so its position
                // indexes the matching topic object, whose "id" is sent.
                JSONObject data = new JSONObject(Map.of("request_id", request, "house", house.getSelectedItem(), "topic", topicList.optJSONObject(topic.getSelectedItemPosition()).opt("id"),
                        "subject", subject.getText().toString(), "message", message.getText().toString(), "name", name.getText().toString()));
                // Copies the photo at tap time on the main thread; the worker sends this array.
                byte[] picked = photo;
                // The create call carries the same request id on every tap of this form.
                async(() -> api.call("create", data, picked), r -> showList());
            });
            button("Abbrechen", v -> showList());
        });
    }

    /** Api.connect checks the address with ConnectionPolicy first, so its message shows here too. */
    private void showConnect() {
        clear("Ticket-Server verbinden");
        EditText address = field("Serveradresse");
        // Prefilled with the stored address; it stays empty when none is stored.
        address.setText(app.vault.get("server"));
        button("Verbinden", v -> {
            String typed = address.getText().toString();
            // After a successful connect the job is scheduled again, since a server now exists.
            async(() -> api.connect(typed), session -> { ReplyJob.schedule(this); showList(); });
        });
        button("Zurück", v -> showList());
    }

    private void showLogin() {
        clear("Anmeldung für Mitarbeitende");
        EditText user = field("Benutzername"), password = field("Passwort");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        button("Anmelden", v -> {
            String u = user.getText().toString(), p = password.getText().toString();
            // optString gives "" when the session's user has no name.
            async(() -> api.login(u, p), session -> { staffName = session.getJSONObject("user").optString("name"); showList(); });
        });
        button("Zurück", v -> showList());
    }

    private void photoPicker() {
        // Resetting here keeps a photo picked for an earlier form from being sent with this one.
        photo = null;
        photoLabel = text("Kein Foto ausgewählt");
        root.addView(photoLabel);
        // onActivityResult does not check request code 1; it takes any OK result that has data as
        // the photo.
        button("Foto auswählen", v -> startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1));
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        // A cancelled picker or a result without a URI leaves photo unchanged.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        try {
            // The cap is 9 × 1024 × 1024 = 9,437,184 bytes. RulesTest shows that read accepts
            // exactly the limit and throws a "zu groß" error for more. On failure, photo keeps its
            // earlier value.
            photo = Api.read(getContentResolver().openInputStream(data.getData()), 9 * 1024 * 1024);
            // The size is rounded up to whole KB: 1,500 bytes gives (1500 + 1023) / 1024 = 2, and
            // 3 bytes give 1.
            photoLabel.setText("Foto ausgewählt (" + (photo.length + 1023) / 1024 + " KB)");
        } catch (Exception e) { error(e); }
    }

    /**
     * Any status other than "done" shows as open.
     */
    private static String status(String value) { return value.equals("done") ? "Erledigt" : "Offen"; }
}
