package com.obtetia.android;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.obtetia.android.Alarms.AlarmReceiver;
import com.obtetia.android.activities.MapsActivity;
import com.obtetia.android.database.AbstractTable;
import com.obtetia.android.entity.eventosUsuario;
import com.obtetia.android.entity.login;
import com.obtetia.android.entity.veiculos;
import com.obtetia.android.interfaces.OnLoadTask;
import com.obtetia.android.tasks.TaskCheckBlock;
import com.obtetia.android.tasks.TaskCheckInternet;
import com.obtetia.android.tasks.TaskLogin;
import com.obtetia.android.util.Functions;
import com.obtetia.android.util.Preferences;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Login screen. It checks connectivity, then whether the user is blocked, then logs in. On success
 * it rebuilds the local tables from the vehicle list in the reply and opens MapsActivity.
 */
public class ActivityLogin extends AppCompatActivity {


    /**
     * Static, so the last connectivity result is shared by every instance of this activity. It is
     * read again when the login reply arrives.
     */
    static boolean connected = false;
    CheckBox ckSalvarSenha;
    TextInputLayout tilUsuario, tilSenha, tilKey;
    EditText txtUsuario, txtSenha, txtKey;
    boolean bloqueado;
    SweetAlertDialog pDialog;
    Preferences pref;
    private TaskCanceler taskCanceler;
    private Handler handler = new Handler();
    TaskCheckInternet tci;
    TaskCheckBlock tcb;
    TaskLogin tlogin;
    Button btAcessar;
    private CoordinatorLayout coordinatorLayout;
    login login;
    String key;


    String senha;
    String usuario;

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    public static final int PERMISSIONS = 4423;
    static final String className = "LoginActivity";
    Snackbar snackbar = null;
    boolean salvarSenha;

    /**
     * Back is swallowed, so the back button cannot leave the login screen.
     */
    @Override
    public void onBackPressed() {

    }


    /**
     * Auto-login happens only with all five permissions granted, bloqueado false and salvarSenha
     * true. Otherwise the form stays up, and missing permissions trigger the system request
     * instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        pref = new Preferences(this);

        salvarSenha = pref.getBoolean("salvarSenha");
        bloqueado = pref.getBoolean("bloqueado");
        LoadLayout();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission
                (this, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager
                .PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest
                .permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {
            if (!bloqueado) {
                if(salvarSenha){
                    Intent j = new Intent(this, MapsActivity.class);
                    startActivity(j);
                    finish();
                }

            }

        } else {
            RequestPermissions();
        }
    }

    public void Acessar(View v) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission
                (this, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager
                .PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest
                .permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {

            // usuario and senha are captured once per tap and passed to the later stages.
            usuario = txtUsuario.getEditableText().toString();
            senha = txtSenha.getEditableText().toString();
            key = txtKey.getEditableText().toString();

            // Validation runs before anything is sent. validatePassword rejects a password that is
            // blank after trimming.
            if (validateUser() && validatePassword()) {

                // showing the progress dialog
                pDialog = new SweetAlertDialog(ActivityLogin.this, SweetAlertDialog
                        .PROGRESS_TYPE);
                pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                pDialog.setTitleText(getResources().getString(R.string.loading));
                // Not cancelable, so the dialog is closed only by the result handlers below or by
                // TaskCanceler after 90 seconds.
                pDialog.setCancelable(false);
                pDialog.show();

                // checking for internet connectivity
                tci = new TaskCheckInternet(ActivityLogin.this);
                taskCanceler = new TaskCanceler(tci);
                // Each network stage gets a 90-second watchdog (90 * 1000 ms). If the stage is
                // still running by then, TaskCanceler cancels it and shows a timeout alert.
                handler.postDelayed(taskCanceler, 90 * 1000);
                tci.setListener(new OnLoadTask() {
                    @Override
                    public void Loaded(Object result) {
                        connected = (boolean) result;

                        // Remove the watchdog of the stage that just reported before taskCanceler
                        // is pointed at the next task. After the reassignment, the old Runnable
                        // can no longer be removed.
                        if (taskCanceler != null && handler != null)
                            handler.removeCallbacks(taskCanceler);
                        if (connected) {
                            // Checking for blocked or unblocked user

                            tcb = new TaskCheckBlock(ActivityLogin.this, usuario, senha);
                            taskCanceler = new TaskCanceler(tcb);
                            handler.postDelayed(taskCanceler, 90 * 1000);
                            tcb.setListener(new OnLoadTask() {
                                @Override
                                public void Loaded(Object result) {


                                    String rsJSON = String.valueOf(result);


                                    if (taskCanceler != null && handler != null)
                                        handler.removeCallbacks(taskCanceler);

                                    Log.e(className, rsJSON);
                                    try {



                                        // getString throws JSONException when "bloqueado" is
                                        // absent. That goes to the catch below, and the login goes
                                        // no further.
                                        String resultBloqueado = new JSONObject(rsJSON).getString
                                                ("bloqueado");
                                        boolean blocked = false;
                                        // Only "1" blocks. "0" and any other value leave blocked
                                        // false.
                                        if (resultBloqueado != null) {
                                            if (resultBloqueado.equalsIgnoreCase("0"))
                                                blocked = false;
                                            else if (resultBloqueado.equalsIgnoreCase("1"))
                                                blocked = true;
                                        }




                                        if (blocked) {
                                            pDialog.dismissWithAnimation();
                                            new SweetAlertDialog(ActivityLogin.this, SweetAlertDialog
                                                    .WARNING_TYPE).setTitleText("Atenção")
                                                    .setContentText("Seu acesso ao aplicativo " +
                                                            "está bloqueado.")
                                                    .setConfirmText("Ok.")
                                                    .show();
                                        } else {

                                            if (pref == null)
                                                pref = new Preferences(ActivityLogin.this);
                                            // Only the unblocked state is written here. A blocked
                                            // reply shows the alert but leaves the saved flag
                                            // unchanged, and that flag gates the auto-login in
                                            // onCreate.
                                            pref.setBoolean("bloqueado", blocked);

                                            // se não estiver bloqueado, seguir entrando aqui

                                            login.usuario = usuario;
                                            // usuario and senha are the values captured at tap
                                            // time, but the key is read from its field again at
                                            // this point.
                                            login.senha = senha;
                                            login.key = txtKey.getEditableText().toString();
                                            // The login row is stored before TaskLogin starts.
                                            // From here on, login refers to the object Insert
                                            // returned.
                                            login = (com.obtetia.android.entity.login) new AbstractTable
                                                    (ActivityLogin.this).Insert(login);


                                            tlogin = new TaskLogin(ActivityLogin.this, login);
                                            taskCanceler = new TaskCanceler(tlogin);
                                            handler.postDelayed(taskCanceler, 90 * 1000);
                                            tlogin.setListener(new OnLoadTask() {
                                                @Override
                                                public void Loaded(Object result) {


                                                    if (taskCanceler != null && handler != null)
                                                        handler.removeCallbacks(taskCanceler);
                                                    try {
                                                        if (pref == null)
                                                            pref = new Preferences
                                                                    (ActivityLogin.this);
                                                        // The red snackbar is built up front and shown by
                                                        // both failure branches below.
                                                        snackbar = Snackbar.make
                                                                (coordinatorLayout, "Usuário e" +
                                                                                " senha inválidos. " +
                                                                                "Tente novamente.",
                                                                        Snackbar.LENGTH_LONG);

                                                        View snackBarView = snackbar.getView();
                                                        snackBarView.setBackgroundColor
                                                                (ContextCompat.getColor(
                                                                ActivityLogin
                                                                        .this, R
                                                                        .color.red));
                                                        String res = ((String) result);
                                                        // The dialog is closed as soon as the login reply
                                                        // arrives, whatever the outcome.
                                                        pDialog.cancel();
                                                        if (connected) {
                                                            // A null reply and any reply without "veiculo" are
                                                            // both treated as wrong credentials. A reply
                                                            // containing "veiculo" counts as success and is
                                                            // parsed as the vehicle XML.
                                                            if (res == null) {
                                                                snackbar.show();
                                                            } else if (res.contains("veiculo")) {

                                                                // Every table is emptied first, which also removes
                                                                // the login row inserted above. That is why the
                                                                // login is re-inserted next, unless a row with the
                                                                // same usuario is already present.
                                                                AbstractTable abstractTable = new
                                                                        AbstractTable
                                                                        (ActivityLogin.this);
                                                                abstractTable
                                                                        .DropAllRowsFromTablesInDatabase();

                                                                //************** save login data
                                                                boolean hasLogin =
                                                                        new AbstractTable
                                                                                (ActivityLogin
                                                                                        .this)
                                                                                .
                                                                                        HasId(new
                                                                                                        com
                                                                                                        .obtetia
                                                                                                        .android.entity.login(),
                                                                                                "usuario", login
                                                                                                        .usuario);
                                                                if (!hasLogin)
                                                                    new AbstractTable(
                                                                            ActivityLogin
                                                                                    .this).Insert
                                                                            (login);
                                                                //*********** end login data
                                                                try {

                                                                    // Vehicles are cleared again on their own. A failure
                                                                    // here is only logged, so Load still runs.
                                                                    new AbstractTable(
                                                                            ActivityLogin
                                                                                    .this)
                                                                            .DeleteAll(new veiculos());
                                                                } catch (Exception ex) {
                                                                    App.makeLog(ex, className,
                                                                            "Loaded", "Loaded");
                                                                }
                                                                // Load runs after the clearing, so its lookup by
                                                                // placa only finds vehicles inserted earlier in this
                                                                // same reply.
                                                                Load(res);
                                                                // save a user event

                                                                eventosUsuario eventosUsuario = new
                                                                        eventosUsuario();
                                                                eventosUsuario.nome = "Novo login " +
                                                                        "com usuário: " + login
                                                                        .usuario;
                                                                eventosUsuario.quando = Functions
                                                                        .getDatetime();
                                                                eventosUsuario.uuid =
                                                                        Functions
                                                                                .UUIDRandon();
                                                                eventosUsuario.idAparelho = pref
                                                                        .getString
                                                                                ("idAparelho");
                                                                eventosUsuario.idUsuario = pref
                                                                        .getString("idUsuario");
                                                                eventosUsuario = (eventosUsuario)
                                                                        new AbstractTable
                                                                                (ActivityLogin.this)
                                                                                .Insert(eventosUsuario);

                                                                // salvarSenha is only ever set to true here. Leaving
                                                                // the box unticked does not clear a value saved by
                                                                // an earlier login.
                                                                if (ckSalvarSenha.isChecked()) {
                                                                    pref.setBoolean("salvarSenha",
                                                                            true);
                                                                }
                                                                pref.setString("currentUser",
                                                                        login.usuario);
                                                                pref.setBoolean("atualizarTokenPush",
                                                                        true);
                                                                // Transfer to main activity
                                                                Intent j = new Intent
                                                                        (ActivityLogin.this,
                                                                                MapsActivity
                                                                                        .class);
                                                                startActivity(j);
                                                                finish();
                                                            } else {
                                                                snackbar.show();
                                                            }
                                                        } else {
                                                            new SweetAlertDialog(ActivityLogin
                                                                    .this,
                                                                    SweetAlertDialog.
                                                                            WARNING_TYPE)
                                                                    .setTitleText
                                                                            ("atenção")
                                                                    .setContentText("Não há " +
                                                                            "nenhuma " +
                                                                            "conexão com internet disponível")
                                                                    .show();
                                                        }
                                                    } catch (Exception ex) {
                                                        App.makeLog(ex, "className",
                                                                "setListener->Loaded", "Loaded");
                                                    }
                                                }
                                            });
                                            tlogin.executeOnExecutor(AsyncTask
                                                    .THREAD_POOL_EXECUTOR);
                                        }


                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        pDialog.dismissWithAnimation();
                                    }

                                }
                            });
                            // The block check runs on the serial executor, while the connectivity
                            // check and the login run on the thread pool. The three stages still
                            // run strictly one after another, because each one is started from the
                            // previous one's listener.
                            tcb.executeOnExecutor(AsyncTask
                                    .SERIAL_EXECUTOR);
                        } else {
                            pDialog.dismissWithAnimation();
                            new SweetAlertDialog(ActivityLogin.this, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText("Atenção")
                                    .setContentText("Não há nenhuma conexão com a internet " +
                                            "disponível.")
                                    .setConfirmText("Ok")
                                    .show();
                        }
                    }
                });
                tci.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            // Without all permissions, no request is sent. Confirming the alert asks for the
            // permissions again.
            new SweetAlertDialog(ActivityLogin.this, SweetAlertDialog
                    .WARNING_TYPE).setTitleText("Atenção")
                    .setContentText("Olá, falta algumas permissões ao aplicativo. Vá " +
                            "em configurações, encontre o aplicativo e atualize-as.")
                    .setConfirmText("Ok")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            // Asks again only on Android 6.0 and above; on older versions this
                            // does nothing.
                            RequestPermissions();
                        }
                    })
                    .show();
        }
    }

    private void LoadLayout() {
        coordinatorLayout =
                findViewById(R.id.coordinatorLayout);

        txtUsuario = findViewById(R.id.txtUsuario);
        txtSenha = findViewById(R.id.txtSenha);
        txtKey = findViewById(R.id.txtKey);
        tilUsuario = findViewById(R.id.tilUsuario);
        tilSenha = findViewById(R.id.tilSenha);
        tilKey = findViewById(R.id.tilKey);
        txtUsuario.addTextChangedListener(new ActivityLogin.MyTextWatcher(txtUsuario));
        txtSenha.addTextChangedListener(new ActivityLogin.MyTextWatcher(txtSenha));
        txtKey.addTextChangedListener(new ActivityLogin.MyTextWatcher(txtKey));
        btAcessar = findViewById(R.id.btAcessar);

        ckSalvarSenha = findViewById(R.id.ckSalvarSenha);
        pref = new Preferences(this);
        login = new com.obtetia.android.entity.login();


        Intent alarmIntent = new Intent(this, AlarmReceiver.class);
        // Request code 0 with the same intent and flags 0 yields the same PendingIntent each time
        // this runs.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // 60 * 3000 = 180000 ms, so the alarm repeats about every 3 minutes.
        int interval = 60 * 3000;

        // Inexact and repeating, starting now, with RTC_WAKEUP so it can wake the device.
        // Scheduling again with the same PendingIntent replaces the earlier alarm, so each
        // onCreate resets the schedule instead of adding a second one.
        manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval, pendingIntent);


    }

    private void RequestPermissions() {
        // Below Android 6.0, permissions are granted at install time, so nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission
                            .WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                            != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission
                            .READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest
                            .permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest
                    .permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {

                // READ_EXTERNAL_STORAGE is requested as well, although the checks in onCreate,
                // Acessar and onRequestPermissionsResult look only at the other five.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.ACCESS_NETWORK_STATE,
                                Manifest.permission.INTERNET,
                        },
                        PERMISSIONS);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSIONS: {

                // The current permission state is read again instead of grantResults. Permissions
                // that were granted before this request therefore also count.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission
                        (this, Manifest.permission.READ_PHONE_STATE) == PackageManager
                        .PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager
                        .PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager
                        .PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                        Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {
                    // Goes straight to MapsActivity when a previous login saved salvarSenha.
                    boolean salvarSenha = pref.getBoolean("salvarSenha");
                    if (salvarSenha) {
                        Intent j = new Intent(ActivityLogin.this, MapsActivity.class);
                        startActivity(j);
                        finish();
                    }

                }
            }
        }
    }

    private static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Re-validates a field on every edit, so its error clears as soon as the field is filled. The
     * key field has no case below, so it is never validated here.
     */
    private class MyTextWatcher implements TextWatcher {

        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.txtUsuario:
                    validateUser();
                    break;
                case R.id.txtSenha:
                    validatePassword();
                    break;
            }
        }
    }

    public class TaskCanceler implements Runnable {
        private AsyncTask task;

        public TaskCanceler(AsyncTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            // Only a task still RUNNING is cancelled. A task that already finished, or has not
            // started yet, is left alone and no alert is shown.
            if (task.getStatus() == AsyncTask.Status.RUNNING) {
                // Passing true lets the cancel interrupt the task's worker thread.
                task.cancel(true);
                // The progress dialog cannot be cancelled by the user, so this is one of the paths
                // that closes it.
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismissWithAnimation();
                }
                new SweetAlertDialog(ActivityLogin.this, SweetAlertDialog
                        .ERROR_TYPE).setTitleText("Oops...").setContentText(
                        "A conexão excedeu o limite de 90 segundos, verifique a qualidade do sinal e tendec novamente!")
                        .show();
            }
        }
    }

    private void requestFocus(View view) {
        // The keyboard is forced visible only if the view actually took focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * An empty user name (after trimming) puts an error on its field and moves focus there.
     */
    private boolean validateUser() {
        boolean result = false;
        try {
            String usuario = txtUsuario.getEditableText().toString().trim();
            if (usuario.isEmpty()) {
                tilUsuario.setErrorEnabled(true);
                tilUsuario.setError(getString(R.string.error_usuario));
                requestFocus(tilUsuario);
            } else {
                tilUsuario.setErrorEnabled(false);
                result = true;
            }
        } catch (Exception ex) {
            App.makeLog(ex, "className", "validateEmail", "validateEmail");
        }
        return result;
    }

    /**
     * Returns false and focuses the password field when it is empty after trimming.
     */
    private boolean validatePassword() {
        if (txtSenha.getEditableText().toString().trim().isEmpty()) {
            tilSenha.setErrorEnabled(true);
            tilSenha.setError(getString(R.string.error_password));
            requestFocus(txtSenha);
            return false;
        } else {
            tilSenha.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Parses the vehicle XML and stores one veiculos row per child element of the root whose name
     * contains "veiculo".
     */
    void Load(String xmlResponse) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db;


            db = dbf.newDocumentBuilder();

            // Any parse failure, including a reply that carries a DOCTYPE, reaches the outer catch
            // and is only logged. In that case no vehicle is stored and loadedPositions is not
            // set.
            Document dom = loadXMLFromString(xmlResponse);
            Element docEle = dom.getDocumentElement();
            Element el;
            NodeList nl = docEle.getChildNodes();
            // loadedPositions is set whenever the root has at least one child node, even if none
            // of them is a vehicle.
            if (nl != null && nl.getLength() > 0) {
                for (int i = 0; i < nl.getLength(); i++) {
                    try {
                        // Text and whitespace nodes between elements are skipped.
                        if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                            el = (Element) nl.item(i);
                            // This uses contains, not equals, so any element name with "veiculo"
                            // in it qualifies.
                            if (el.getNodeName().contains("veiculo")) {
                                {


                                    // Each field is read in its own try. A missing tag makes
                                    // item(0) null and the call throw, which leaves only that
                                    // field unset instead of dropping the whole vehicle.
                                    // getElementsByTagName searches all descendants, and the first
                                    // match wins.
                                    veiculos veiculo = new veiculos();
                                    try {
                                        veiculo.codveic = el.getElementsByTagName("codveic").item
                                                (0).getTextContent();
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "Loaded", "Loaded");
                                    }
                                    try {
                                        veiculo.placa = el.getElementsByTagName("placa").item
                                                (0).getTextContent();
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "Loaded", "Loaded");
                                    }
                                    try {
                                        veiculo.data = el.getElementsByTagName("data").item(0)
                                                .getTextContent();
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "Loaded", "Loaded");
                                    }
                                    try {
                                        veiculo.ignicao = el.getElementsByTagName("ignicao").item
                                                (0).getTextContent();
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "Loaded", "Loaded");
                                    }
                                    try {
                                        veiculo.odometro = el.getElementsByTagName("odometro")
                                                .item(0).getTextContent();
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "Loaded", "Loaded");
                                    }
                                    try {
                                        veiculo.horimetro = el.getElementsByTagName("horimetro")
                                                .item(0).getTextContent();
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "Loaded", "Loaded");
                                    }
                                    try {
                                        veiculo.velocidade = el.getElementsByTagName("velocidade")
                                                .item(0).getTextContent();
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "Loaded", "Loaded");
                                    }
                                    try {
                                        veiculo.s1 = el.getElementsByTagName("s1")
                                                .item(0).getTextContent();
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "Loaded", "Loaded");
                                    }
                                    try {
                                        veiculo.s2 = el.getElementsByTagName("s2")
                                                .item(0).getTextContent();
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "Loaded", "Loaded");
                                    }
                                    try {
                                        veiculo.tensao = el.getElementsByTagName("tensao")
                                                .item(0).getTextContent();
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "Loaded", "Loaded");
                                    }
                                    try {
                                        veiculo.latitude = el.getElementsByTagName("latitude")
                                                .item(0).getTextContent();
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "Loaded", "Loaded");
                                    }
                                    try {
                                        veiculo.longitude = el.getElementsByTagName("longitude")
                                                .item(0).getTextContent();
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "Loaded", "Loaded");
                                    }
                                    try {
                                        veiculo.endereco = el.getElementsByTagName("endereco")
                                                .item(0).getTextContent();
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "Loaded", "Loaded");
                                    }
                                    try {
                                        veiculo.tipoveic = el.getElementsByTagName("tipoveic")
                                                .item(0).getTextContent();
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "Loaded", "Loaded");
                                    }
                                    try {
                                        veiculo.rotulo = el.getElementsByTagName("rotulo")
                                                .item(0).getTextContent();
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "Loaded", "Loaded");
                                    }
                                    try {
                                        veiculo.rpm = el.getElementsByTagName("rpm")
                                                .item(0).getTextContent();
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "Loaded", "Loaded");
                                    }


                                    // Checks if vehicle already exists in the database
                                    com.obtetia.android.entity.veiculos vDatabase = (com
                                            .obtetia.android.entity.veiculos) new AbstractTable
                                            (ActivityLogin.this)
                                            .get
                                                    (new veiculos(), "placa",
                                                            veiculo.placa);
                                    // Matched by placa: a plate not yet stored is inserted, and a
                                    // known one is updated.
                                    if (vDatabase == null)
                                        veiculo = (com.obtetia.android.entity.veiculos) new
                                                AbstractTable
                                                (ActivityLogin.this)
                                                .Insert(veiculo);
                                    else {
                                        // reuse destacado and internal id
                                        veiculo.internal_id = vDatabase.internal_id;
                                        veiculo.destacado = vDatabase.destacado;
                                        veiculo = (com.obtetia.android.entity.veiculos) new
                                                AbstractTable
                                                (ActivityLogin.this)
                                                .Update(veiculo);
                                    }

                                }
                            }
                        }
                    } catch (Exception ex) {
                        // A failure on one element is logged, and the loop continues with the next
                        // element.
                        App.makeLog(ex, className, "Loaded", "Loaded");
                    }
                }
                if (pref == null)
                    pref = new Preferences(ActivityLogin.this);
                // Set only after the whole list has been walked.
                pref.setBoolean("loadedPositions", true);
            }
        } catch (Exception ex) {
            App.makeLog(ex, className, "Load", "Load");
        }
    }

    public Document loadXMLFromString(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // keep external entities out of the server response
        try {
            // With this feature on, any DOCTYPE makes parse throw, and Load catches that.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // A parser without that feature falls back to not expanding entity references, and a
            // DOCTYPE is then accepted.
            factory.setExpandEntityReferences(false);
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        InputSource is = new InputSource(new StringReader(xml));
        return builder.parse(is);
    }
}
