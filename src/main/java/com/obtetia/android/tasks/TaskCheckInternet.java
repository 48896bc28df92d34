package com.obtetia.android.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.obtetia.android.App;
import com.obtetia.android.interfaces.OnLoadTask;

import java.net.Socket;

public class TaskCheckInternet extends AsyncTask{
    private static String className = "TaskCheckInternet";
    OnLoadTask loaded;
    Context context;

    public TaskCheckInternet(Context c){
        this.context = c;
    }

    public void setListener(OnLoadTask listener){
        this.loaded=listener;
    }


    @Override
    protected Object doInBackground(Object[] params) {
        Boolean result = false;
        try{
            // This constructor resolves the host and connects with no explicit timeout, so an
            // unreachable network can block until the system connect timeout expires.
            Socket sock = new Socket( "www.google.com" , 80 );
            sock.close();
            result = true;
        }catch (Exception e){
            e.printStackTrace();
            result = false;
        }
        return result;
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
