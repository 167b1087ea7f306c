/*
 * Reads Wi-Fi state through the application context's WifiManager: whether Wi-Fi is on, the
 * current IPv4 address as an int, and that address in dotted form.
 */
package com.altedor.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.util.Log;

public class WifiWrapper {

    private static final String TAG = "Main.Net";

    private static void log(String t){
        Log.d(TAG, t);
    }


    private ConnectivityManager connMan;
    private WifiManager wifiMan;

    public WifiWrapper(final Context ctx){
        final Context app = ctx.getApplicationContext();
        wifiMan = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        connMan = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public String getWifiIpAddressString(){
        return wifiIpAddressAsString(getWifiIpAddress());
    }

    public int getWifiIpAddress(){
        return wifiMan.getConnectionInfo().getIpAddress();
    }

    public boolean isWifiEnabled(){
        return wifiMan.isWifiEnabled();
    }

    public  boolean isWifiConnected() {
        // 0 means no address; an address whose last octet is 128 or more is a negative int.
        return getWifiIpAddress() != 0;
    }

    // the address int holds the octets lowest byte first
    private String wifiIpAddressAsString(int ip){
        // 0 gives "0".
        if(ip == 0){
            return "0";
        }

        String r = "";
        int count = 4;
        do{
            String pref = "";
            if(count < 4){
                pref = ".";
            }

            r = r + pref + (ip & 0xff);
            // The unsigned shift stops the sign bit from spreading, so a negative address still
            // shifts toward zero.
            ip = ip >>> 8;
            --count;

            if(count <= 0 && ip != 0){
                throw new IllegalArgumentException();
            }

            if(count <= 0){
                break;
            }

        }while(true);

        return r;
    }

}
