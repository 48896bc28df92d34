/*
 * Sends the user name and password to the checkBlock action of usuarios.php on a background
 * thread. It hands the raw response text, or null on failure, to the OnLoadTask listener on the UI
 * thread. The listener has to be set before the task finishes, otherwise the answer is discarded.
 */
package com.obtetia.android.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.obtetia.android.App;
import com.obtetia.android.interfaces.OnLoadTask;
import com.obtetia.android.util.JsonHttp;

public class TaskCheckBlock extends AsyncTask{
    private static String className = "TaskCheckInternet";
    OnLoadTask loaded;
    Context context;
    String usuario;
    String senha;


    String result;


    public TaskCheckBlock(Context c, String usuario, String senha){
        this.context = c;
        this.usuario = usuario;
        this.senha = senha;
    }

    public void setListener(OnLoadTask listener){
        this.loaded=listener;
    }


    @Override
    protected Object doInBackground(Object[] params) {
        try{
            Uri.Builder builder = new Uri.Builder();
            String link;
            builder.scheme("http").authority("backend-one.example/sis/api").appendPath("usuarios.php")
                    .appendQueryParameter("usuario", usuario)
                    .appendQueryParameter("senha", senha)
                    .appendQueryParameter("a", "checkBlock");

            link = builder.build().toString();
            // Uri.Builder percent-encodes query values, so these lines restore '@' and '/' and
            // drop encoded spaces: 'a b@c' goes from a%20b%40c to ab@c.
            link = link.replace("%40", "@");
            link = link.replace("%2F", "/");
            link = link.replace("%20", "");
            result = JsonHttp.Execute(link);

        }catch (Exception e){
            e.printStackTrace();
        }
        // Stays null when building the link or JsonHttp.Execute throws, because the exception is
        // only printed.
        return this.result;
    }

    @Override
    protected void onPostExecute(Object result){
        super.onPostExecute(result);
        try{
            if(this.loaded != null){
                this.loaded.Loaded(result);
            }
        }catch (Exception e){
            App.makeLog(e, className, "onPostExecute","onPostExecute");
        }
    }
}
