/*
 * Tests the latest-positions screen. Rows are built from a selected vehicle's newest positions,
 * with speed, odometer and other readings converted for display and the row coloured by ignition.
 * A day chosen in the calendar replaces the list, positions that arrive as JSON are listed too,
 * and rows are bound again into recycled views. Each test opens the screen through open and reads
 * rows by calling the adapter's getView directly, as ListView would while scrolling.
 */
package com.obtetia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obtetia.android.activities.UltimasPosicoesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** The latest positions list (posicoes_geral.php) and a chosen day (relatorio_posicoes.php). */
public class UltimasPosicoesActivityTest extends AppTestBase {

    /** Logs in through the login screen, selects the vehicle as MapsActivity does and opens the screen. */
    private UltimasPosicoesActivity open(String placa) throws Exception {
        logIn("demo", "demo123", false);
        select(placa);
        UltimasPosicoesActivity screen = Robolectric.buildActivity(UltimasPosicoesActivity.class).setup().get();
        // Waiting until the list has an adapter keeps a test from reading rows before the screen
        // has set one.
        waitUntil(() -> list(screen).getAdapter() != null);
        return screen;
    }

    private static ListView list(UltimasPosicoesActivity screen) {
        return screen.findViewById(R.id.listLiew);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Builds the date text a row shows for yesterday at the given hour, as dd/MM/yyyy followed by
     * the time, using the default clock and time zone.
     */
    private static String yesterday(String hour) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        return new SimpleDateFormat("dd/MM/yyyy").format(day.getTime()) + " " + hour;
    }

    @Test
    public void listsTheLatestPositionsWithConvertedReadings() throws Exception {
        UltimasPosicoesActivity screen = open("ABC1D23");
        assertEquals("Carro Diretoria", screen.getTitle().toString());
        ListAdapter adapter = list(screen).getAdapter();
        // Six rows for ABC1D23; indices 1 and 2 below are the second and third rows in list order.
        assertEquals(6, adapter.getCount());

        // Position 1002: 38 (speed as received) / 0.9, odometer 1498200 / 980.
        View row = adapter.getView(1, null, list(screen));
        assertEquals("Data: " + yesterday("08:30"), text(row, R.id.txtData));
        // 38 / 0.9 = 42.2, shown as 42.
        assertEquals("Velocidade: 42KmH", text(row, R.id.txtVelocidade));
        // 1498200 / 980 = 1528.77, shown to one decimal as 1528.8.
        assertEquals("Odômetro: 1528.8KM", text(row, R.id.txtOdometro));
        assertEquals("Voltagem: 12.6", text(row, R.id.txVoltagem));
        assertEquals("Endereço: Av. Bernardino de Campos, 300 - Paraiso, Sao Paulo - SP", text(row, R.id.txtEndereco));
        // The RPM text is expected in the view with id txtHorimetro.
        assertEquals("RPM: 2100", text(row, R.id.txtHorimetro));
        // Green for this row; the next check shows position 1003, whose ignition is off, in red.
        assertEquals(ContextCompat.getColor(app, R.color.md_green_100),
                ((ColorDrawable) row.findViewById(R.id.lLayout).getBackground()).getColor());
        // Position 1003 has the ignition off.
        assertEquals(ContextCompat.getColor(app, R.color.md_red_100),
                ((ColorDrawable) adapter.getView(2, null, list(screen)).findViewById(R.id.lLayout).getBackground()).getColor());
    }

    @Test
    public void theCalendarListsTheChosenDay() throws Exception {
        UltimasPosicoesActivity screen = open("ABC1D23");
        shadowOf(screen).clickMenuItem(R.id.menu_calendar);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Yesterday has three positions, fewer than the six latest, so waiting on this count shows
        // the list was replaced rather than added to.
        waitUntil(() -> list(screen).getAdapter().getCount() == 3);
        assertEquals(String.format("ABC1D23 | %02d/%d/%d", day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH) + 1,
                day.get(Calendar.YEAR)), screen.getTitle().toString());
        View first = list(screen).getAdapter().getView(0, null, list(screen));
        assertEquals("Data: " + yesterday("08:00"), text(first, R.id.txtData));
        // 1520.4 km matches an odometer of 1489992 divided by 980, the same conversion as in the
        // latest list.
        assertEquals("Odômetro: 1520.4KM", text(first, R.id.txtOdometro));
    }

    @Test
    public void latestPositionsAnsweredInJsonAreListedToo() throws Exception {
        UltimasPosicoesActivity screen = open("CAM7F89");
        // CAM7F89's latest positions arrive as JSON; four rows and the last row's address show
        // that format is parsed into the same list.
        assertEquals(4, list(screen).getAdapter().getCount());
        assertEquals("Endereço: R. Joao Teodoro, 500 - Bras, Sao Paulo - SP",
                text(list(screen).getAdapter().getView(3, null, list(screen)), R.id.txtEndereco));
    }

    /** Scrolling binds rows again, into their own or another row's recycled view. */
    @Test
    public void rowsBoundAgainShowOnlyTheirOwnReadings() throws Exception {
        UltimasPosicoesActivity screen = open("MOT4E56");
        ListAdapter adapter = list(screen).getAdapter();

        // Position 2004: 27 / 0.9 and a temperature reading, bound twice.
        View row = adapter.getView(3, adapter.getView(3, null, list(screen)), list(screen));
        // Position 3 is built into a fresh view, then bound again into that same view passed back
        // as convertView, as a scrolled ListView would do.
        assertEquals("Velocidade: 30KmH", text(row, R.id.txtVelocidade));
        // Only the prefix is checked, which leaves the temperature's formatting open.
        assertTrue(text(row, R.id.txtTemp1).startsWith("Temp1: 4"));
        // Position 2005 has neither a speed nor a temperature; it is bound twice into that view.
        row = adapter.getView(4, adapter.getView(4, row, list(screen)), list(screen));
        // Position 4 was bound into the view last showing position 3, then into its own result. An
        // empty temperature and a bare Velocidade label show nothing from 2004 is left over.
        assertEquals("", text(row, R.id.txtTemp1));
        assertEquals("Velocidade: ", text(row, R.id.txtVelocidade));
    }
}
