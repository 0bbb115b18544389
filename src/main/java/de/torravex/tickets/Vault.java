/*
 * The app's one store of settings and data: strings, JSON objects and switches in private
 * SharedPreferences, shared by the screens, Api, Demo and ReplyJob.
 */
package de.torravex.tickets;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public final class Vault {
    private final SharedPreferences prefs;

    public Vault(Context context) { prefs = context.getSharedPreferences("vault", Context.MODE_PRIVATE); }

    /** An unset key reads as "", which Api takes as demo mode or no token. */
    public String get(String key) { return prefs.getString(key, ""); }
    public JSONObject object(String key) throws JSONException { return new JSONObject(prefs.getString(key, "{}")); }
    public void put(String key, JSONObject value) { prefs.edit().putString(key, value.toString()).apply(); }
    public void setConnection(String server, String token) { prefs.edit().putString("server", server).putString("token", token).apply(); }
    public boolean enabled(String key) { return prefs.getBoolean(key, false); }
    public void enable(String key, boolean on) { prefs.edit().putBoolean(key, on).apply(); }
}
