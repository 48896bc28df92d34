/*
 * Tests the vehicle command screen, where each of four buttons sends a command, shows a
 * SweetAlertDialog with the reply and records a user event. Each test logs in, selects a plate,
 * opens the screen, and taps buttons by their position inside the first child of the content view.
 * The tests then wait for a new SweetAlertDialog before reading it. events() reads back the stored
 * event names that the assertions match.
 */
package com.obtetia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.ViewGroup;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.obtetia.android.activities.ComandosActivity;
import com.obtetia.android.database.AbstractTable;
import com.obtetia.android.entity.comandos;
import com.obtetia.android.entity.eventosUsuario;
import com.obtetia.android.entity.login;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The four command buttons, through TaskComando and the stand-in's comandos.php. */
public class ComandosActivityTest extends AppTestBase {

    /** Logs in through the login screen, then selects a stored vehicle as MapsActivity does. */
    private ComandosActivity openFor(String user, String password, String placa) throws Exception {
        logIn(user, password, false);
        select(placa);
        return Robolectric.buildActivity(ComandosActivity.class).setup().get();
    }

    /** Taps the button-th button and waits for the dialog the reply opens. */
    private SweetAlertDialog tap(ComandosActivity screen, int button) throws Exception {
        // The dialog that was latest before the tap is kept so the wait ignores it; from the
        // second tap on, the previous success dialog is still the latest.
        Dialog before = ShadowDialog.getLatestDialog();
        ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(button).performClick();
        // A progress dialog shown while sending is not a SweetAlertDialog, so it does not end the
        // wait.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog && ShadowDialog.getLatestDialog() != before);
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Collects the nome of every stored user event, in the order the table lists them.
     */
    private List<String> events() {
        List<String> names = new ArrayList<>();
        for (Object e : new AbstractTable(app).ListAll(new eventosUsuario())) names.add(((eventosUsuario) e).nome);
        return names;
    }

    @Test
    public void eachButtonSendsItsCommandAndConfirmingStoresTheEvent() throws Exception {
        ComandosActivity screen = openFor("demo", "demo123", "ABC1D23");
        assertEquals("Comandos para: (ABC1D23)", screen.getTitle().toString());
        // Indexed by button position: buttons 0 to 3 send these four output commands in this
        // order.
        String[] events = {"ATIVAR SAIDA 1", "DESATIVAR SAIDA 1", "ATIVAR SAIDA 2", "DESATIVAR SAIDA 2"};
        for (int i = 0; i < 4; i++) {
            SweetAlertDialog ok = tap(screen, i);
            assertEquals(SweetAlertDialog.SUCCESS_TYPE, ok.getAlerType());
            assertEquals("Comando enviado para o veículo: ABC1D23 | Carro Diretoria", ok.getContentText());
            // Confirming the success dialog is what leads to the event asserted on the next line.
            ok.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
            assertTrue(events().contains("Comando para " + events[i] + " enviado COM sucesso."));
            // The stored command went to historicoComandos.php and was deleted on its sucesso=sim.
            assertEquals(0, new AbstractTable(app).ListAll(new comandos()).size());
        }
    }

    @Test
    public void aUserOverTheCommandLimitGetsTheLimitDialogAndTheFailureEvent() throws Exception {
        // The account limitado with vehicle LIM2B22 is over its limit; button 3 is the DESATIVAR
        // SAIDA 2 command.
        ComandosActivity screen = openFor("limitado", "limit123", "LIM2B22");
        SweetAlertDialog limit = tap(screen, 3);
        assertEquals(SweetAlertDialog.ERROR_TYPE, limit.getAlerType());
        assertEquals("O comando não foi enviado pois este usuário atingiu a conta de envio . Tente novamente mais tarde.",
                limit.getContentText());
        assertTrue(events().contains("Comando para DESATIVAR SAIDA 2 enviado SEM sucesso."));
    }

    @Test
    public void withoutAStoredLoginAnOutput2ButtonSendsLikeAnOutput1OneInsteadOfCrashing() throws Exception {
        logIn("demo", "demo123", false);
        select("ABC1D23");
        // Deleting the login row after the vehicle is selected leaves the screen with no stored
        // credentials; button 2 is the first output-2 button.
        new AbstractTable(app).DeleteAll(new login());
        ComandosActivity screen = Robolectric.buildActivity(ComandosActivity.class).setup().get();
        ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2).performClick();
        Dialog sending = ShadowDialog.getLatestDialog();
        assertTrue(sending instanceof ProgressDialog);
        // The wait ends when the progress dialog closes; after that, no stored event may name
        // SAIDA 2.
        waitUntil(() -> !sending.isShowing());
        assertTrue(events().stream().noneMatch(e -> e.contains("SAIDA 2")));
    }
}
