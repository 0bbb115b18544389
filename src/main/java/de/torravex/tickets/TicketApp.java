/*
 * The Application: creates the Vault that every screen, job and receiver of the app shares.
 */
package de.torravex.tickets;

import android.app.Application;

public class TicketApp extends Application {
    public Vault vault;

    @Override public void onCreate() { super.onCreate(); vault = new Vault(this); }
}
