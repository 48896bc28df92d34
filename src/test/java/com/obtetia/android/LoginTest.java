package com.obtetia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.obtetia.android.activities.MapsActivity;
import com.obtetia.android.database.AbstractTable;
import com.obtetia.android.entity.veiculos;
import com.obtetia.android.util.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LoginTest extends AppTestBase {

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

    @Test
    public void loginStoresVehiclesAndOpensMap() throws Exception {
        ActivityLogin a = open();
        type(a, "demo", "demo123", "1234");
        waitUntil(() -> shadowOf(a).getNextStartedActivity() != null || a.isFinishing());
        assertTrue(a.isFinishing());
        assertEquals(3, new AbstractTable(app).ListAll(new veiculos()).size());
        assertEquals("demo", new Preferences(app).getString("currentUser"));
    }
}
