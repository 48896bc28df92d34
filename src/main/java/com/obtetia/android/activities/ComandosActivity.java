/*
 * Sends output commands to the vehicle held by App.getVeiculo(). A button handler stores the
 * command name in comando and calls Send, which starts a TaskComando with the stored login row,
 * the vehicle and that command; the task's result comes back to a Loaded listener. Loaded shows a
 * success dialog when the reply contains "<status>1</status>", and an error dialog when the reply
 * reports the access limit. Any other reply is read as XML and its codveic is copied into the
 * vehicle. Success and limit outcomes are recorded as eventosUsuario rows through MakeEvento. A
 * local "BLOCK" broadcast, listened for between onResume and onPause, sends the user to
 * ActivityLogin.
 */
package com.obtetia.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.obtetia.android.ActivityLogin;
import com.obtetia.android.App;
import com.obtetia.android.R;
import com.obtetia.android.database.AbstractTable;
import com.obtetia.android.entity.eventosUsuario;
import com.obtetia.android.entity.login;
import com.obtetia.android.entity.veiculos;
import com.obtetia.android.interfaces.OnLoadTask;
import com.obtetia.android.tasks.TaskComando;
import com.obtetia.android.util.Functions;
import com.obtetia.android.util.Preferences;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ComandosActivity extends AppCompatActivity {

    /**
     * Shared with other screens through App. When it is null, Send starts nothing.
     */
    veiculos veiculo;
    /**
     * The last command name set by a handler; Send and each new Loaded read it.
     */
    String comando;
    String currentUser;
    /**
     * The row whose usuario equals currentUser, or null when none is stored.
     */
    login login;
    /**
     * Replaced on each Send; an earlier task keeps running with its own listener.
     */
    TaskComando tc;
    MyReceiver mReceiver;
    Preferences pref;

    boolean saida1Modificada = false;
    boolean saida2Modificada = false;
    /**
     * s1 and s2 are set to true at the end of onCreate, whether or not it threw.
     */
    boolean s1 = false, s2 = false;

    private static final String className = "ComandosActivity";

    /**
     * Each handler sets comando before calling Send, because the task and the result listener
     * take this field when Send creates them. Output 1 handlers pass true and output 2 handlers
     * pass false.
     */
    public void DesativarS1(View v ){
        comando = "Disable1";

        Send(true);
    }

    public void AtivarS1(View v ){
        comando = "Enable1";
        Send(true);
    }
    public void AtivarS2(View v ){
        comando = "Enable2";
        Send(false);
    }
    public void DesativarS2(View v ){
        comando = "Disable2";
        Send(false);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_comandos);

            pref = new Preferences(this);
            currentUser = pref.getString("currentUser");

            // With no user, ActivityLogin is started and finish is requested. The rest of onCreate
            // still runs, because finish does not return early.
            if (currentUser == null) {
                startActivity(new Intent(ComandosActivity.this, ActivityLogin.class));
                ComandosActivity.this.finish();
            } else {
                login = (login) new AbstractTable(this).get(new login(), "usuario", currentUser);
            }

            // The title shows the plate; without a vehicle the default title stays.
            veiculo = App.getVeiculo();
            if (veiculo != null) {
                setTitle("Comandos para: (" + veiculo.placa + ")");
            }
        }catch (Exception e){
            App.makeLog(e, className, "onCreate", "onCreate");
        }finally {
            // The finally block runs even when onCreate threw part way through.
            s1 = true;
            s2 = true;

        }


    }

    /**
     * The parameter shadows the field s1. Both branches start the same TaskComando with the
     * current comando, and nothing is sent when veiculo is null. Without a stored login row the
     * task gets a null login and sends nothing.
     */
    private void Send(boolean s1){

        if(s1){
            if (veiculo != null) {
                tc = new TaskComando(ComandosActivity.this, login, veiculo, comando);
                tc.setListener(new Loaded());
                // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool is
                // named so that commands can overlap. Older versions only have execute.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    tc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    tc.execute();
            }
        }else{

            if (veiculo != null) {
                // A missing login row yields a null password here instead of throwing.
                String lSenha = login != null ? login.senha : null;

                String senha = Functions.md5(lSenha);
                tc = new TaskComando(ComandosActivity.this, login, veiculo, comando);
                tc.setListener(new Loaded());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    tc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    tc.execute();
            }


        }
    }

    /**
     * One instance is made per Send, so each reply is matched with the command that produced it.
     */
    class Loaded implements OnLoadTask {
        // The command this listener was created for; a later tap replaces the activity's field.
        final String comando = ComandosActivity.this.comando;

        public Document loadXMLFromString(String xml) throws Exception {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Refuse DTDs where the parser supports it, so no external entities get resolved
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(xml));
            // Malformed text throws here. The caller turns that into the error dialog.
            return builder.parse(is);
        }

        @Override
        public void Loaded(Object data) {


            try {
                // Data that is not a String throws here. The outer catch only logs it, and no
                // dialog appears.
                String result = (String) data;
                // A null result shows nothing and records no event.
                if (result != null) {

                    // The reply is lowercased first, so "<STATUS>1</STATUS>" also counts. The tag
                    // must match exactly, though: "<status> 1</status>" does not.
                    if (result.toLowerCase().contains("<status>1</status>")) {
                        new SweetAlertDialog(ComandosActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                .setTitleText("Sucesso")
                                .setContentText("Comando enviado para o veículo: " + veiculo.placa + " | "+veiculo.rotulo)
                                .setConfirmText("Voltar")
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.dismissWithAnimation();

                                        // The success event is written only when the user confirms
                                        // the dialog, and only for the four known names, compared
                                        // without case.
                                        if(comando != null) {
                                            if (comando.equalsIgnoreCase("Disable1")) {
                                               MakeEvento("Comando para DESATIVAR SAIDA 1 enviado COM sucesso.");
                                            } else if (comando.equalsIgnoreCase("Enable1")) {
                                                MakeEvento("Comando para ATIVAR SAIDA 1 enviado COM sucesso.");
                                            } else if (comando.equalsIgnoreCase("Disable2")) {
                                                MakeEvento("Comando para DESATIVAR SAIDA 2 enviado COM sucesso.");
                                            } else if (comando.equalsIgnoreCase("Enable2")) {
                                                MakeEvento("Comando para ATIVAR SAIDA 2 enviado COM sucesso.");
                                            }
                                        }
                                    }
                                })
                                .show();
                    } else if (result.toLowerCase().contains("limite de acesso atingido")) {

                        // Reached when the lowercased reply contains "limite de acesso atingido",
                        // and only if it had no success status.
                        new SweetAlertDialog(ComandosActivity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("Atenção")
                                .setContentText("O comando não foi enviado pois este usuário atingiu a conta de envio . Tente novamente mais tarde.")
                                .show();
                        // Unlike success, the failure event is written at once, without waiting
                        // for the dialog.
                        if(comando != null) {
                            if (comando.equalsIgnoreCase("Disable1")) {
                                MakeEvento("Comando para DESATIVAR SAIDA 1 enviado SEM sucesso.");
                            } else if (comando.equalsIgnoreCase("Enable1")) {
                                MakeEvento("Comando para ATIVAR SAIDA 1 enviado SEM sucesso.");
                            } else if (comando.equalsIgnoreCase("Disable2")) {
                                MakeEvento("Comando para DESATIVAR SAIDA 2 enviado SEM sucesso.");
                            } else if (comando.equalsIgnoreCase("Enable2")) {
                                MakeEvento("Comando para ATIVAR SAIDA 2 enviado SEM sucesso.");
                            }
                        }

                    } else {
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db;
                        try {
                            db = dbf.newDocumentBuilder();


                            // Replies that are neither success nor limit are parsed as XML,
                            // looking for vehicle data.
                            Document dom = loadXMLFromString(result);

                            Element docEle = dom.getDocumentElement();
                            NodeList nl = docEle.getChildNodes();
                            // Only the direct children of the root are walked. Each child element
                            // whose name contains "comando" overwrites codveic, so the last one
                            // wins. For example, two <comando> children with codveic 10 and then
                            // 20 leave veiculo.codveic as "20".
                            for (int i = 0; i < nl.getLength(); i++) {
                                try {

                                    if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                                        Element el = (Element) nl.item(i);

                                        if (el.getNodeName().contains("comando")) {

                                            try {
                                                // A child without codveic gives a null item, and the
                                                // call on it throws. That is only logged, and the
                                                // loop goes on to the next child.
                                                veiculo.codveic = el.getElementsByTagName("codveic").item(0).getTextContent();

                                            } catch (Exception e) {
                                                App.makeLog(e, className, "Loaded->Loaded", "Loaded->Loaded");
                                            }
                                        }
                                    }

                                } catch (Exception e) {
                                    // A failure outside the codveic read shows the error dialog
                                    // and stops the walk. Values copied from earlier children
                                    // remain.
                                    App.makeLog(e, className, "Loaded->Loaded", "Loaded->Loaded");



                                    new SweetAlertDialog(ComandosActivity.this, SweetAlertDialog.ERROR_TYPE)
                                            .setTitleText("Não foi possível enviar o comando para o veículo: " + veiculo.placa + " | " + veiculo.rotulo + ". Tente novamente mais tarde.")
                                            .show();


                                    return;
                                }
                            }

                        } catch (Exception e) {
                            // A reply that cannot be parsed ends up here and shows the error
                            // dialog. No event is recorded.
                            App.makeLog(e, className, "Loaded->Loaded", "Loaded->Loaded");
                            new SweetAlertDialog(ComandosActivity.this, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText("Não foi possível enviar o comando para o veículo: " + veiculo.placa + " | " + veiculo.rotulo + ". Tente novamente mais tarde.")
                                    .show();
                        }
                    }
                }
            } catch (Exception e) {
                // Failures while building the success or limit dialogs are only logged.
                App.makeLog(e, className, "Loaded->Loaded", "Loaded->Loaded");
            }
        }
    }


    /**
     * Inserts one eventosUsuario row per call, with a random uuid, the current time, and
     * idAparelho and idUsuario from preferences. pref is null here only when onCreate threw before
     * assigning it.
     */
    void MakeEvento(String evento){

        if (pref == null)
            pref = new Preferences(ComandosActivity.this);

        eventosUsuario eu = new eventosUsuario();
        eu.nome = evento;
        eu.quando = Functions.getDatetime();
        eu.uuid = Functions.UUIDRandon();
        eu.idAparelho = pref.getString("idAparelho");
        eu.idUsuario = pref.getString("idUsuario");
        new AbstractTable(ComandosActivity.this).Insert(eu);
    }

    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Any "BLOCK" broadcast replaces this screen with the login screen.
            if (intent.getAction().equals("BLOCK")) {
                startActivity(new Intent(ComandosActivity.this, ActivityLogin.class));
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (mReceiver != null) {
                // Undoes the registration made in onResume.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
            }
        } catch (Exception e) {
            App.makeLog(e, className, "onPause", "onPause");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            mReceiver = new MyReceiver();
            // Registered with the local broadcast manager only, so only broadcasts sent inside
            // this app arrive.
            LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("BLOCK"));
        } catch (Exception e) {
            App.makeLog(e, className, "onResume", "onResume");
        }
    }
}
