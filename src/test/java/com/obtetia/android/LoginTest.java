/*
 * Tests the login screen against server accounts such as demo and bloqueado. A good login stores
 * three vehicles, records the current user, finishes and starts MapsActivity. Refused, blocked,
 * empty-field and permission-less attempts stay on the screen and store no login. type() fills the
 * three fields and taps the access button, and open() grants permissions first. Further cases
 * cover the saved-password automatic login, a wrong attempt followed by a right one, and a block
 * check whose HTTP request fails.
 */
package com.obtetia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.obtetia.android.activities.MapsActivity;
import com.obtetia.android.database.AbstractTable;
import com.obtetia.android.entity.login;
import com.obtetia.android.entity.veiculos;
import com.obtetia.android.util.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Results are read from the latest SweetAlertDialog, the snackbar's text view, the started Intent
 * and the login and vehicle tables.
 */
public class LoginTest extends AppTestBase {

    /**
     * Permissions are granted before the activity is built, since without them a tap only shows
     * the permissions alert.
     */
    private ActivityLogin open() {
        grantPermissions();
        return Robolectric.buildActivity(ActivityLogin.class).setup().get();
    }

    private void type(ActivityLogin a, String user, String password, String key) {
        ((EditText) a.findViewById(R.id.txtUsuario)).setText(user);
        ((EditText) a.findViewById(R.id.txtSenha)).setText(password);
        ((EditText) a.findViewById(R.id.txtKey)).setText(key);
        a.findViewById(R.id.btAcessar).performClick();
    }

    /**
     * Returns null when the latest dialog is not a SweetAlertDialog, including when none was
     * shown, so waits can poll it.
     */
    private static String alertText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof SweetAlertDialog ? ((SweetAlertDialog) d).getContentText() : null;
    }

    /**
     * Null until a snackbar has been shown, which is what the wrong-password waits poll for.
     */
    private static TextView snackbar(ActivityLogin a) {
        return (TextView) a.findViewById(R.id.snackbar_text);
    }

    private int storedLogins() {
        return new AbstractTable(app).ListAll(new login()).size();
    }

    @Test
    public void loginStoresVehiclesAndOpensMap() throws Exception {
        ActivityLogin a = open();
        type(a, "demo", "demo123", "1234");
        // The wait ends on either signal; both are then asserted.
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null || a.isFinishing());
        assertTrue(a.isFinishing());
        assertEquals(MapsActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3, new AbstractTable(app).ListAll(new veiculos()).size());
        assertEquals("demo", new Preferences(app).getString("currentUser"));
    }

    @Test
    public void wrongPasswordShowsRedSnackbarAndStays() throws Exception {
        ActivityLogin a = open();
        type(a, "demo", "errada", "1234");
        waitUntil(() -> snackbar(a) != null);
        assertTrue(snackbar(a).getText().toString().startsWith("Usuário e senha inválidos"));
        // The text view sits two levels inside the snackbar layout whose background carries the
        // colour.
        View bar = (View) snackbar(a).getParent().getParent();
        assertEquals(ContextCompat.getColor(a, R.color.red), ((ColorDrawable) bar.getBackground()).getColor());
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(0, new AbstractTable(app).ListAll(new veiculos()).size());
    }

    /** The user field; the password field's own check is the second half. */
    @Test
    public void emptyUserOrPasswordPutsErrorOnTheFieldAndSendsNothing() throws Exception {
        ActivityLogin a = open();
        // A user made only of spaces counts as empty.
        type(a, "  ", "demo123", "1234");
        assertEquals(a.getString(R.string.error_usuario),
                String.valueOf(((TextInputLayout) a.findViewById(R.id.tilUsuario)).getError()));
        // No dialog at all means no request was started.
        assertNull(ShadowDialog.getLatestDialog());

        type(a, "demo", "", "1234");
        assertEquals(a.getString(R.string.error_password),
                String.valueOf(((TextInputLayout) a.findViewById(R.id.tilSenha)).getError()));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, storedLogins());
    }

    @Test
    public void blockedUserGetsWarningAndStays() throws Exception {
        ActivityLogin a = open();
        type(a, "bloqueado", "bloq123", "1234");
        waitUntil(() -> "Seu acesso ao aplicativo está bloqueado.".equals(alertText()));
        assertEquals(SweetAlertDialog.WARNING_TYPE,
                ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlerType());
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(0, storedLogins());
    }

    @Test
    public void withoutPermissionsAlertsAndSendsNothing() {
        // Built without grantPermissions, so the tap alerts at once and the assertion needs no
        // wait.
        ActivityLogin a = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        type(a, "demo", "demo123", "1234");
        assertTrue(alertText().startsWith("Olá, falta algumas permissões"));
        assertEquals(0, storedLogins());
    }

    @Test
    public void savedPasswordLogsInAutomaticallyOnNextStart() throws Exception {
        // With savePassword true, a new login screen finishes during setup and starts the map
        // without any typing.
        logIn("demo", "demo123", true);

        ActivityLogin again = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(MapsActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    /** On a new install the refused attempt's login row must not outlive the good one. */
    @Test
    public void wrongThenRightPasswordThenReloadUsesTheRightOne() throws Exception {
        ActivityLogin a = open();
        type(a, "demo", "errada", "1234");
        waitUntil(() -> snackbar(a) != null);
        type(a, "demo", "demo123", "1234");
        waitUntil(a::isFinishing);

        Intent toMap = shadowOf(a).getNextStartedActivity();
        // The map is built from the Intent the login screen sent. Its reload succeeds only if the
        // right credentials are in use, and exactly one login row must remain.
        MapsActivity map = Robolectric.buildActivity(MapsActivity.class, toMap).setup().get();
        shadowOf(map).clickMenuItem(R.id.menu_reload);
        waitUntil(() -> alertText() != null);
        assertEquals("Posições atualizadas com sucesso.", alertText());
        assertEquals(1, storedLogins());
    }

    /** The block check's request fails, so its reply is no JSON: the progress dialog must close. */
    @Test
    public void failedBlockCheckClosesTheProgressDialogAndStays() throws Exception {
        ActivityLogin a = open();
        // The old value is put back in finally, even if the wait fails, because system properties
        // outlive the test.
        String proxyPort = System.getProperty("http.proxyPort");
        try {
            // The connectivity check's plain socket still reaches the stand-in; HTTP requests fail.
            System.setProperty("http.proxyPort", "1");
            type(a, "demo", "demo123", "1234");
            // tcb is the activity's block-check task; waiting for FINISHED keeps the failing proxy
            // port set for the whole request.
            waitUntil(() -> a.tcb != null && a.tcb.getStatus() == AsyncTask.Status.FINISHED);
        } finally {
            System.setProperty("http.proxyPort", proxyPort);
        }
        // Once the task has ended, the progress dialog must close and the map must not open.
        waitUntil(() -> !a.pDialog.isShowing());
        assertFalse(a.isFinishing());
        assertEquals(0, storedLogins());
    }
}
