/*
 * Fetches the recorded positions of one vehicle for the user stored as current, off the main
 * thread, and hands the resulting list to a listener. A non-null date selects a report endpoint
 * whose JSON answer is parsed by the inner ParsePositions class. A null date queries a general
 * endpoint whose answer is parsed as JSON when it holds a non-empty first entry, and otherwise
 * walked as an XML document. When requested, each position's address is then replaced by a
 * reverse-geocoded one. The listener should be set before the task completes, because it is read
 * only in onPostExecute.
 */
package com.obtetia.android.tasks;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;

import com.obtetia.android.App;
import com.obtetia.android.database.AbstractTable;
import com.obtetia.android.entity.login;
import com.obtetia.android.entity.posicao;
import com.obtetia.android.entity.veiculos;
import com.obtetia.android.interfaces.OnLoadTask;
import com.obtetia.android.util.Functions;
import com.obtetia.android.util.JsonHttp;
import com.obtetia.android.util.Preferences;

import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Progress is never published, and the Object result is always the List<posicao> built in
 * doInBackground, possibly empty.
 */
public class TaskGetPositions extends AsyncTask<Void, Object, Object> {

    Context context;
    OnLoadTask mListener;
    veiculos veiculo;
    String date;
    /**
     * Pattern with at most one fraction digit and no forced decimals: 12.34 formats as "12.3" and
     * 12.0 as "12".
     */
    final DecimalFormat f = new DecimalFormat("0.#");
    /**
     * When true, doInBackground reverse-geocodes every parsed position after the download, still
     * on the background thread.
     */
    boolean checkAddress = false;

    /**
     * Tag passed to App.makeLog, so log entries from this task can be grouped together.
     */
    private static final String className = "TaskGetPositions";

    public TaskGetPositions(Context ctx, veiculos veiculo, String date, boolean checkAddress) {
        this.context = ctx;
        this.veiculo = veiculo;
        this.date = date;
        this.checkAddress = checkAddress;
    }

    /**
     * Only onPostExecute reads the listener, so setting it after execute still works provided the
     * task has not yet finished.
     */
    public void setListener(OnLoadTask listener) {
        this.mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Runs on the worker thread: looks up stored credentials, builds one request, parses the
     * answer into positions, optionally geocodes them, and returns the list.
     */
    @Override
    protected Object doInBackground(Void... params) {
        // The list starts empty, so every early exit and every swallowed error still returns a
        // list rather than null.
        List<posicao> posicoes = new ArrayList<posicao>();
        String result = null;

        // Only the general-endpoint branch sets this flag; the dated branch never reaches the XML
        // walk.
        boolean searchtop50 = false;

        try {
            Preferences pref = new Preferences(context);
            String user = pref.getString("currentUser");

            // The credentials row is found by matching the "usuario" column against the saved
            // current user name; without a match the task returns an empty list before any network
            // call.
            login login = (login) new AbstractTable(context).get(new login(), "usuario", user);

            if (login == null)
                return posicoes;

            Uri.Builder builder = new Uri.Builder();

            // A dated request sends the user name as is, while the undated one below sends its MD5
            // hash; both send the password hashed and the vehicle's plate as "ic".
            if (date != null) {
                builder.scheme("http")
                        .authority("powertelemetria.com.br/light")
                        .appendPath("relatorio_posicoes.php")
                        .appendQueryParameter("s", login.usuario)
                        .appendQueryParameter("d", Functions.md5(login.senha))
                        .appendQueryParameter("y", login.key)
                        .appendQueryParameter("ic", veiculo.placa)
                        .appendQueryParameter("t", "j")
                        .appendQueryParameter("dt", date);

                // Undoes the %40 and %2F escapes the builder produced, so @ and / appear literally
                // in the requested URL.
                result = JsonHttp.Execute(builder.build().toString().replace("%40", "@").replace("%2F", "/"));
                // A null answer leaves the list empty; otherwise only what ParsingJSON manages to
                // read is kept.
                if (result != null)
                    posicoes = new ParsePositions(result).ParsingJSON();
            } else {
                builder.scheme("http")
                        .authority("ap1.stc.srv.br/ws")
                        .appendPath("posicoes_geral.php")
                        .appendQueryParameter("s", Functions.md5(login.usuario))
                        .appendQueryParameter("d", Functions.md5(login.senha))
                        .appendQueryParameter("y", login.key)
                        .appendQueryParameter("ic", veiculo.placa)
                        .appendQueryParameter("temp", "true");

                // Same escaping rule as the dated request.
                result = JsonHttp.Execute(builder.build().toString().replace("%40", "@").replace("%2F", "/"));

                // Every case below, except a JSON answer with a non-empty "posicoes"."0" entry,
                // ends up in the XML walk.
                if (result == null) {
                    searchtop50 = true;
                } else if (result.contains("acesso") && result.contains("atingido") && result.contains("novamente") && result.contains("minuto")) {
                    searchtop50 = true;
                } else if (result.contains("xml") && result.contains("posicao") && result.contains("codveic")) {
                    searchtop50 = true;
                } else {
                    // Anything that is not a usable JSON answer falls back to the XML parsing
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        JSONObject jsonObjfr = jsonObj.getJSONObject("posicoes");

                        // Probes the entry under key "0"; getJSONObject throws when the key is
                        // absent, which lands in the catch below and selects the XML walk.
                        JSONObject jsonObjPosic = jsonObjfr.getJSONObject("" + 0);

                        // An empty first entry also counts as unusable, so only a populated one
                        // sends the whole answer through ParsingJSON.
                        if (jsonObjPosic == null)
                            searchtop50 = true;
                        else if (jsonObjPosic.length() < 1)
                            searchtop50 = true;
                        else
                            posicoes = new ParsePositions(result).ParsingJSON();
                    } catch (Exception ex) {
                        searchtop50 = true;
                    }
                }
            }

            if (searchtop50)
            {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();

                // Parses the raw answer; the factory and builder created just above are not used
                // for this.
                Document doc = loadXMLFromString(result);
                org.w3c.dom.Node rootNode = doc.getDocumentElement();
                NodeList nl = rootNode.getChildNodes();
                // Only direct children of the root element are examined, so positions nested
                // deeper are not found.
                if (nl != null && nl.getLength() > 0)
                {
                    // Each child has its own try, so a failure in one element drops only that
                    // element and the loop continues.
                    for (int i = 0; i < nl.getLength(); i++) {
                        try {
                            if (nl.item(i).getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
                            {
                                Element el = (Element) nl.item(i);

                                // A substring match, so any element whose name contains "posicao"
                                // is accepted.
                                if (el.getNodeName().contains("posicao"))
                                {
                                    posicao p = new posicao();

                                    try {
                                        // getElementsByTagName searches all descendants and
                                        // item(0) takes the first match; when the tag is missing,
                                        // item(0) is null, the call throws, and only this field
                                        // stays unset after the error is logged.
                                        p.codveic = el.getElementsByTagName("codveic").item(0).getTextContent();
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "doInBackground", "doInBackground");
                                    }

                                    try {
                                        p.nsu_posic = el.getElementsByTagName("nsu_posic").item(0).getTextContent();
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "doInBackground", "doInBackground");
                                    }

                                    try {
                                        p.placa = el.getElementsByTagName("placa").item(0).getTextContent();
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "doInBackground", "doInBackground");
                                    }

                                    try {
                                        p.data = el.getElementsByTagName("data").item(0).getTextContent();
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "doInBackground", "doInBackground");
                                    }

                                    try {
                                        p.ignicao = el.getElementsByTagName("ignicao").item(0).getTextContent();
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "doInBackground", "doInBackground");
                                    }

                                    try {
                                        p.odometro = el.getElementsByTagName("odometro").item(0).getTextContent();
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "doInBackground", "doInBackground");
                                    }

                                    try {
                                        p.horimetro = el.getElementsByTagName("horimetro").item(0).getTextContent();
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "doInBackground", "doInBackground");
                                    }

                                    try {
                                        p.velocidade = el.getElementsByTagName("velocidade").item(0).getTextContent();
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "doInBackground", "doInBackground");
                                    }

                                    try {
                                        p.s1 = el.getElementsByTagName("s1").item(0).getTextContent();
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "doInBackground", "doInBackground");
                                    }

                                    try {
                                        p.s2 = el.getElementsByTagName("s2").item(0).getTextContent();
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "doInBackground", "doInBackground");
                                    }

                                    try {
                                        p.tensao = el.getElementsByTagName("tensao").item(0).getTextContent();
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "doInBackground", "doInBackground");
                                    }

                                    try {
                                        p.latitude = el.getElementsByTagName("latitude").item(0).getTextContent();
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "doInBackground", "doInBackground");
                                    }

                                    try {
                                        p.longitude = el.getElementsByTagName("longitude").item(0).getTextContent();
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "doInBackground", "doInBackground");
                                    }

                                    try {
                                        p.endereco = el.getElementsByTagName("endereco").item(0).getTextContent();
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "doInBackground", "doInBackground");
                                    }

                                    try {
                                        p.tipoveic = el.getElementsByTagName("tipoveic").item(0).getTextContent();
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "doInBackground", "doInBackground");
                                    }

                                    try {
                                        p.curso = el.getElementsByTagName("curso").item(0).getTextContent();
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "doInBackground", "doInBackground");
                                    }

                                    try {
                                        p.id_disp = el.getElementsByTagName("id_disp").item(0).getTextContent();
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "doInBackground", "doInBackground");
                                    }

                                    try {
                                        p.rpm = el.getElementsByTagName("rpm").item(0).getTextContent();
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "doInBackground", "doInBackground");
                                    }

                                    try {
                                        p.temp1 = el.getElementsByTagName("temp1").item(0).getTextContent();
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "doInBackground", "doInBackground");
                                    }

                                    try {
                                        p.temp2 = el.getElementsByTagName("temp2").item(0).getTextContent();
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "doInBackground", "doInBackground");
                                    }

                                    try {
                                        p.temp3 = el.getElementsByTagName("temp3").item(0).getTextContent();
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "doInBackground", "doInBackground");
                                    }

                                    try {
                                        p.bateriabackup = el.getElementsByTagName("bateriabackup").item(0).getTextContent();
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "doInBackground", "doInBackground");
                                    }

                                    try {
                                        // A non-numeric horimetro or odometro only produces a log
                                        // entry; the position is still kept.
                                        double f = Double.parseDouble(p.horimetro);
                                        double g = Double.parseDouble(p.odometro);

                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "doInBackground", "doInBackground");
                                    }

                                    try {
                                        // Rewrites a yyyy-MM-dd HH:mm:ss timestamp as dd/MM/yyyy
                                        // HH:mm, dropping the seconds; if parsing fails, p.data
                                        // keeps the server's text.
                                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        Date d = format.parse(p.data);

                                        SimpleDateFormat format2 = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                                        p.data = format2.format(d);
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "doInBackground", "doInBackground");
                                    }

                                    try {
                                        posicoes.add(p);
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "doInBackground", "doInBackground");
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            App.makeLog(ex, className, "doInBackground", "doInBackground");
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any failure outside the per-element handlers stops the download or parsing, but the
            // positions gathered so far are still returned and still geocoded.
            App.makeLog(e, className, "doInBackground", "doInBackground");
        }

        // Walks the list in order; the first position that cannot be geocoded ends the walk, so it
        // and all later positions keep the server's address.
        if (checkAddress)
            for (int i=0; i < posicoes.size(); i++) {
                posicao pos = posicoes.get(i);
                String address = CheckAddress(context, pos);
                if (address == null)
                    return posicoes;
                // A result of four characters or fewer is ignored; for example, "Rua" (length 3)
                // would leave the server's address in place.
                if (address.length() > 4)
                    posicoes.get(i).endereco = address;
            }

        return posicoes;
    }

    /**
     * Turns a JSON answer shaped as "posicoes" → "0", "1", … → "posicao" into posicao objects,
     * reading sixteen fields per entry.
     */
    class ParsePositions {

        private int status = 0;
        private String response;

        JSONArray positions = null;
        /**
         * Accumulates across calls on the same instance and is returned directly, not copied.
         */
        List<posicao> posicoes;

        private static final String TAG_CODVEIC = "codveic";
        private static final String TAG_PLATE = "placa";
        private static final String TAG_DATA = "data";
        private static final String TAG_IGN = "ignicao";
        private static final String TAG_ODOMETER = "odometro";
        private static final String TAG_HMETER = "horimetro";
        private static final String TAG_SPEED = "velocidade";
        private static final String TAG_OUTPUT1 = "s1";
        private static final String TAG_OUTPUT2 = "s2";
        private static final String TAG_VOLT = "tensao";
        private static final String TAG_LAT = "latitude";
        private static final String TAG_LONG = "longitude";
        private static final String TAG_ADDRESS = "endereco";
        private static final String TAG_TYPE = "tipoveic";
        private static final String TAG_DIRECTION = "curso";
        private static final String TAG_ID_DISP = "id_disp";
        private static final String TAG_POSITION = "posicao";

        public ParsePositions(String response) {
            this.response = response;
            posicoes = new ArrayList<posicao>();
        }

        public List<posicao> ParsingJSON() {

            try {
                // The positions object is treated as an array keyed by consecutive number strings,
                // so its key count sets the loop bound.
                JSONObject jsonObj = new JSONObject(response).getJSONObject("posicoes");

                for (int i=0; i<jsonObj.length(); i++) {
                    // Keys are read as "0", "1", … up to length-1; a gap in the numbering, or an
                    // entry without "posicao", throws and ends the loop.
                    JSONObject jsonPosition = jsonObj.getJSONObject(i + "").getJSONObject(TAG_POSITION);

                    posicao p = new posicao();
                    // getString throws when a key is missing, so one missing field abandons that
                    // entry and every entry after it.
                    p.codveic = jsonPosition.getString(TAG_CODVEIC);
                    p.placa = jsonPosition.getString(TAG_PLATE);
                    p.data = jsonPosition.getString(TAG_DATA);
                    p.ignicao = jsonPosition.getString(TAG_IGN);
                    p.odometro = jsonPosition.getString(TAG_ODOMETER);
                    p.horimetro = jsonPosition.getString(TAG_HMETER);
                    p.velocidade = jsonPosition.getString(TAG_SPEED);
                    p.s1 = jsonPosition.getString(TAG_OUTPUT1);
                    p.s2 = jsonPosition.getString(TAG_OUTPUT2);
                    p.tensao = jsonPosition.getString(TAG_VOLT);
                    p.latitude = jsonPosition.getString(TAG_LAT);
                    p.longitude = jsonPosition.getString(TAG_LONG);
                    p.endereco = jsonPosition.getString(TAG_ADDRESS);
                    p.tipoveic = jsonPosition.getString(TAG_TYPE);
                    p.curso = jsonPosition.getString(TAG_DIRECTION);
                    p.id_disp = jsonPosition.getString(TAG_ID_DISP);

                    // Fields such as rpm, the temperatures and bateriabackup are not read here and
                    // stay unset, and the date is not reformatted, unlike in the XML walk.
                    posicoes.add(p);
                }

            } catch (JSONException e) {
                // Entries parsed before the exception remain in the returned list.
                e.printStackTrace();
            }

            return posicoes;
        }
    }

    /**
     * Returns the first address line of the single nearest geocoder match, or null when pos is
     * null, the coordinates are not numeric, the lookup throws, or no match exists (get(0) on an
     * empty list throws).
     */
    String CheckAddress(Context ctx, posicao pos) {
        String addr = null;

        if (pos != null) {
            try {
                double lat = Double.parseDouble(pos.latitude);
                double lon = Double.parseDouble(pos.longitude);

                Geocoder geocoder = null;
                List<Address> addresses;
                // Uses the device's default locale, so the address is worded in the user's
                // language.
                geocoder = new Geocoder(ctx, Locale.getDefault());

                // Asks for at most one result; this call blocks, which is acceptable only because
                // it runs on the worker thread.
                addresses = geocoder.getFromLocation(lat, lon, 1);

                addr = addresses.get(0).getAddressLine(0);
                String city = addresses.get(0).getLocality();
                String state = addresses.get(0).getAdminArea();
                String country = addresses.get(0).getCountryName();
                String postalCode = addresses.get(0).getPostalCode();
                String knownName = addresses.get(0).getFeatureName();

            } catch (Exception e) {
                addr = null;
            }
        }

        return addr;
    }

    /**
     * Builds a DOM Document from an in-memory string; parse errors propagate to the caller.
     */
    public Document loadXMLFromString(String xml) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // Makes the parser reject any document that declares a DOCTYPE; if the parser does not
            // support this setting, the error is swallowed and parsing proceeds without it.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Exception ignored) {
            // parser does not support this feature
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        InputSource is = new InputSource(new StringReader(xml));
        return builder.parse(is);
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        try {
            if (mListener != null)
                mListener.Loaded(o);
        } catch (Exception ex) {
            App.makeLog(ex, className, "OnPostExecute", "erro generico");
        }
    }
}
