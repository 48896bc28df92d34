/*
 * Tests the events screen. A reload from its menu fetches demo's events, stores each one once,
 * posts one notification per new event and lists them newest first. A reopened screen lists the
 * stored events in that same order. ids() reads each adapter item's idevento and notifications()
 * counts posted notifications. Another test inserts events dated in both ISO and day-first formats
 * straight into the table to check the sort.
 */
package com.obtetia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obtetia.android.activities.EventosActivity;
import com.obtetia.android.database.AbstractTable;
import com.obtetia.android.entity.evento;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The events screen, its reload through TaskGetEventos and its order. */
public class EventosActivityTest extends AppTestBase {

    /** The stand-in's events of demo, newest first (today 00:45, 00:35, 00:30, then yesterday). */
    private static final List<String> NEWEST_FIRST = Arrays.asList("5006", "5004", "5002", "5003", "5001", "5005");

    /**
     * Reads items from the adapter rather than from drawn rows, so it works before any layout
     * pass.
     */
    private static List<String> ids(ListView list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            ids.add(((evento) list.getAdapter().getItem(i)).idevento);
        return ids;
    }

    private int notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size();
    }

    @Test
    public void reloadStoresNewEventsOnceNotifiesThemAndListsThemNewestFirst() throws Exception {
        logIn("demo", "demo123", false);
        EventosActivity a = Robolectric.buildActivity(EventosActivity.class).setup().get();
        ListView list = a.findViewById(R.id.listLiew);
        // A login stores no events, so the list starts empty.
        assertEquals(0, list.getAdapter().getCount());

        shadowOf(a).clickMenuItem(R.id.menu_reload);
        waitUntil(() -> list.getAdapter().getCount() > 0);
        assertEquals(NEWEST_FIRST, ids(list));
        assertEquals(6, notifications());
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.txtVeiculo)).getText().toString().contains("Caminhao Bau"));
        assertTrue(((TextView) row.findViewById(R.id.txtTipo)).getText().toString().contains("Excesso de velocidade"));

        // A second reload gets the same events again: none is stored or notified twice.
        ListAdapter first = list.getAdapter();
        shadowOf(a).clickMenuItem(R.id.menu_reload);
        // A reload replaces the adapter, so a new adapter object marks the second load as
        // finished.
        waitUntil(() -> list.getAdapter() != first);
        assertEquals(6, new AbstractTable(app).ListAll(new evento()).size());
        assertEquals(NEWEST_FIRST, ids(list));
        assertEquals(6, notifications());

        // Opened again, the screen lists the stored events in the same order (onCreate's own sort).
        EventosActivity again = Robolectric.buildActivity(EventosActivity.class).setup().get();
        assertEquals(NEWEST_FIRST, ids(again.findViewById(R.id.listLiew)));
    }

    @Test
    public void storedEventsInBothDateFormatsAreListedNewestFirst() throws Exception {
        // The dates mix yyyy-MM-dd HH:mm:ss with dd/MM/yyyy HH:mm:ss. Read as dates, 02/07/2024
        // 09:00 is latest, then 2024-07-01, 15/06/2024, 2024-05-01 and 10/04/2024, which gives ids
        // 5, 3, 2, 1, 4.
        String[][] stored = {{"1", "2024-05-01 10:00:00"}, {"2", "15/06/2024 10:00:00"}, {"3", "2024-07-01 10:00:00"},
                {"4", "10/04/2024 10:00:00"}, {"5", "02/07/2024 09:00:00"}};
        for (String[] s : stored) {
            evento e = new evento();
            e.idevento = s[0];
            e.data = s[1];
            new AbstractTable(app).Insert(e);
        }
        EventosActivity a = Robolectric.buildActivity(EventosActivity.class).setup().get();
        assertEquals(Arrays.asList("5", "3", "2", "1", "4"), ids(a.findViewById(R.id.listLiew)));
    }

    /** Scrolling back binds a row again: its speed (58 / 0.9) stays as shown the first time. */
    @Test
    public void aRowBoundAgainShowsTheSameSpeed() throws Exception {
        logIn("demo", "demo123", false);
        EventosActivity a = Robolectric.buildActivity(EventosActivity.class).setup().get();
        ListView list = a.findViewById(R.id.listLiew);
        shadowOf(a).clickMenuItem(R.id.menu_reload);
        waitUntil(() -> list.getAdapter().getCount() > 0);
        // The first getView result is passed back as convertView, so the outer call rebinds a
        // recycled row; 58 / 0.9 is 64.4, which is shown as 64.
        View row = list.getAdapter().getView(0, list.getAdapter().getView(0, null, list), list);
        assertEquals("Velocidade: 64KmH", ((TextView) row.findViewById(R.id.txtVelocidade)).getText().toString());
    }
}
