/*
 * Builds the two server addresses the player uses from string resources, and holds the intent
 * action names and notification id shared by the service and its callers.
 */
package com.calteto.ktstcentro.Conf;

import android.content.Context;

import com.calteto.ktstcentro.R;

public class Constants {
    /**
     * Appends the query to the api_domain resource; sID goes through %s, so 3 becomes sid=3 and
     * the port is passed as text.
     */
    public static String GetShoutcastInfo(Context context,String Server,String Port,int sID) {
        return String.format(context.getString(R.string.api_domain) + "/radio/api/?server=%s&port=%s&sid=%s",Server,Port,sID);
    }

    public static String SHOUTCAST_URL(Context context){
        return "http://"+ context.getString(R.string.radio_server) + ":" + context.getString(R.string.radio_port);
    }

    public interface ACTION {
         String STARTFOREGROUND_ACTION = "com.nkdroid.alertdialog.action.startforeground";
         String STOPFOREGROUND_ACTION = "com.nkdroid.alertdialog.action.stopforeground";
         String STOPFOREGROUND_PLAYER = "com.nkdroid.alertdialog.action.stopforegroundplayer";

    }

    public interface NOTIFICATION_ID {
         int FOREGROUND_SERVICE = 1;

    }

}
