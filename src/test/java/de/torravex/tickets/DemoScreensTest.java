package de.torravex.tickets;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DemoScreensTest {
    @Test public void startShowsDemoList() throws Exception {
        String screen = Start.screen(Start.launch());
        assertTrue(screen, screen.contains("D-101 · Tür im Gruppenraum klemmt\nOffen · Haus Sonnenhügel"));
        assertTrue(screen, screen.contains("D-102 · Lampe im Flur\nErledigt"));
    }
}
