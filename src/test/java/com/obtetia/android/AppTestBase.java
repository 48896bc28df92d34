package com.obtetia.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.obtetia.android.database.AbstractTable;
import com.obtetia.android.entity.veiculos;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;

/**
 * Shared set-up of the tests: the backend stand-in of stubs/backend answers on 127.0.0.1:80
 * (started here when it is not running), each test gets a fresh database, and the permissions the
 * app asks for are granted as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    public static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET};

    protected Application app;

    @BeforeClass
    public static void startBackend() throws Exception {
        if (backendUp()) return;
        // Stopped when the test run ends; one that was already running is left alone.
        Process backend = new ProcessBuilder("java", "stubs/backend/BackendStandIn.java")
                .directory(new File(System.getProperty("user.dir")))
                .redirectErrorStream(true)
                .redirectOutput(new File("target/backend-stand-in.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(backend::destroy));
        for (int i = 0; i < 200 && !backendUp(); i++) Thread.sleep(100);
    }

    private static boolean backendUp() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 80), 300);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Before
    public void freshDatabase() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The database handles are static and outlive one test's application.
        Field f = Class.forName("com.obtetia.android.database.Sqlite").getDeclaredField("mDatabase");
        f.setAccessible(true);
        f.set(null, null);
        AbstractTable.database = null;
        new AbstractTable(app).getDB();
    }

    protected void grantPermissions() {
        shadowOf(app).grantPermissions(PERMISSIONS);
    }

    /** Runs the main looper until the condition holds: background tasks post their results there. */
    protected void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached in time");
    }

    /**
     * Logs in through the login screen as a user does (key 1234) and returns the intent of the
     * screen it opened.
     */
    protected Intent logIn(String user, String password, boolean savePassword) throws Exception {
        grantPermissions();
        ActivityLogin a = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((CheckBox) a.findViewById(R.id.ckSalvarSenha)).setChecked(savePassword);
        ((EditText) a.findViewById(R.id.txtUsuario)).setText(user);
        ((EditText) a.findViewById(R.id.txtSenha)).setText(password);
        ((EditText) a.findViewById(R.id.txtKey)).setText("1234");
        a.findViewById(R.id.btAcessar).performClick();
        waitUntil(a::isFinishing);
        return shadowOf(a).getNextStartedActivity();
    }

    /** Makes the stored vehicle with that plate the selected one, as the map does. */
    protected void select(String placa) {
        App.setVeiculo((veiculos) new AbstractTable(app).get(new veiculos(), "placa", placa));
    }

    /** The next started service of that class (earlier other ones are skipped), or null. */
    protected Intent startedService(Class<?> cls) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(cls.getName())) return i;
        return null;
    }

    /** Runs a started service as Android would, until it stops itself. */
    protected void run(Class<? extends Service> cls, Intent intent) throws Exception {
        if (intent == null) throw new AssertionError(cls.getSimpleName() + " not started");
        Service s = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
        waitUntil(() -> shadowOf(s).isStoppedBySelf());
    }
}
