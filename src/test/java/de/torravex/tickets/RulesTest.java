/*
 * Checks rules without any screens by calling Demo.call directly with a staff flag, plus two of
 * Api's input checks. Each test gets a fresh Robolectric application and so a fresh vault.
 */
package de.torravex.tickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Vault vault = new Vault(RuntimeEnvironment.getApplication());

    @Test public void repeatedRequestIdCreatesOneTicket() throws Exception {
        JSONObject form = new JSONObject().put("request_id", "r1").put("subject", "S").put("message", "M").put("house", "Kita Regenbogen");
        JSONObject first = Demo.call(vault, false, "create", form);
        // A repeated request_id returns the same answer, and the list length shows that no second
        // ticket was added.
        assertEquals(first.toString(), Demo.call(vault, false, "create", form).toString());
        assertEquals(3, Demo.call(vault, false, "list", null).getJSONArray("tickets").length());
    }

    @Test public void notesOnlyForStaffAndStatusMapping() throws Exception {
        Demo.call(vault, true, "note", new JSONObject().put("ticket", "101").put("message", "intern"));
        // Staff see the note as a third message; the device view still shows two.
        assertEquals(3, Demo.call(vault, true, "ticket&id=101", null).getJSONArray("messages").length());
        assertEquals(2, Demo.call(vault, false, "ticket&id=101", null).getJSONArray("messages").length());
        Demo.call(vault, true, "status", new JSONObject().put("ticket", "101").put("state", "closed"));
        assertEquals("done", Demo.call(vault, false, "ticket&id=101", null).getString("status"));
        // Only "closed" maps to done; any other state value reopens the ticket.
        Demo.call(vault, true, "status", new JSONObject().put("ticket", "101").put("state", "irgendwas"));
        assertEquals("open", Demo.call(vault, false, "ticket&id=101", null).getString("status"));
    }

    @Test public void photoReferenceOutsideFileLinksRefused() {
        // The reference is refused with this message before any request is made.
        IOException e = assertThrows(IOException.class, () -> new Api(vault).photo("https://fremd.example/bild.jpg"));
        assertEquals("Ungültiger Fotoverweis.", e.getMessage());
    }

    @Test public void readAcceptsLimitAndRefusesMore() throws Exception {
        // The limit is inclusive: 5 bytes pass at limit 5, while 6 bytes fail.
        assertEquals(5, Api.read(new ByteArrayInputStream(new byte[5]), 5).length);
        assertTrue(assertThrows(IOException.class, () -> Api.read(new ByteArrayInputStream(new byte[6]), 5)).getMessage().contains("zu groß"));
    }
}
