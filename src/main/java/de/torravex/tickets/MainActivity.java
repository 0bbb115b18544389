/*
 * The app's one screen, built in code: the ticket list. All screens share one Api; its work runs
 * on WORKER, one background thread, so calls keep their order, and every error shows its message.
 */
package de.torravex.tickets;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private TicketApp app;
    private Api api;
    private LinearLayout root;

    interface Step { void run(JSONObject result) throws Exception; }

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
        showList();
    }

    /** Runs work off the main thread and hands its answer, or its error's message, back to it. */
    private void async(Callable<JSONObject> work, Step done) {
        WORKER.execute(() -> {
            try { JSONObject result = work.call(); runOnUiThread(() -> { try { done.run(result); } catch (Exception e) { error(e); } }); }
            catch (Exception e) { runOnUiThread(() -> error(e)); }
        });
    }

    private void error(Exception e) {
        TextView view = text(e.getMessage() != null ? e.getMessage() : e.toString());
        view.setTextColor(Color.rgb(183, 28, 28));
        root.addView(view, 0);
    }

    private TextView text(String value) { TextView view = new TextView(this); view.setText(value); view.setPadding(0, 8, 0, 8); return view; }

    private void clear(String title) {
        root.removeAllViews();
        TextView head = text(title);
        head.setTextSize(20);
        root.addView(head);
    }

    private void showList() {
        clear(api.demo() ? "Meldungen (Demo-Modus)" : "Meldungen");
        async(() -> api.call("list", null, null), result -> {
            JSONArray tickets = result.getJSONArray("tickets");
            if (tickets.length() == 0) root.addView(text("Keine Meldungen."));
            for (int i = 0; i < tickets.length(); i++) {
                JSONObject t = tickets.getJSONObject(i);
                root.addView(text(t.getString("number") + " · " + t.getString("subject") + "\n" + status(t.getString("status")) + " · " + t.getString("house") + " · " + t.getString("updated")));
            }
        });
    }

    private static String status(String value) { return value.equals("done") ? "Erledigt" : "Offen"; }
}
