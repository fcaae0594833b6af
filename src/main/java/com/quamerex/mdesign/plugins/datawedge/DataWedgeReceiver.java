/*
 * Receives one scan broadcast per onReceive and forwards its source, data and label type to the
 * page as a JSON object, keeping the callback open for further scans. setPluginContext must be
 * called before registration; DataWedge.listenForResult does so. Receivers built with
 * stopListening true remove themselves from the plugin on their first broadcast.
 */
package com.quamerex.mdesign.plugins.datawedge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvonix.utils.CTLog;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class DataWedgeReceiver extends BroadcastReceiver {
    static final String SOURCE_TAG = "com.motorolasolutions.emdk.datawedge.source";
    static final String DATA_STRING_TAG = "com.motorolasolutions.emdk.datawedge.data_string";
    static final String LABEL_TYPE_TAG = "com.motorolasolutions.emdk.datawedge.label_type";

    private CallbackContext callbackContext;
    private boolean stopListening;
    private DataWedge wedge;

    public DataWedgeReceiver(DataWedge wedge, boolean stopListening) {
        this.wedge = wedge;
        this.stopListening = stopListening;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored without sending a result.
        if(intent.getAction().equals("com.quamerex.mdesign.plugins.datawedge.receive") == false) {
            return;
        }

        try {
            String sourceID = intent.getStringExtra(SOURCE_TAG);
            String scannedData = intent.getStringExtra(DATA_STRING_TAG);
            String labelType = intent.getStringExtra(LABEL_TYPE_TAG);

            if(stopListening) {
                // Unregistering happens before the result is sent, so a one-shot receiver reports
                // at most this scan.
                wedge.unregisterReceiver(this);
            }

            // A missing extra comes back null, and org.json drops a key put with a null value, so
            // that key is absent.
            JSONObject json = new JSONObject();
            json.put("source", sourceID);
            json.put("data", scannedData);
            json.put("type", labelType);

            PluginResult result = new PluginResult(PluginResult.Status.OK, json);
            // The callback stays open even in one-shot mode; further results could still be sent
            // to it.
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        }
        catch (Exception e) {
            CTLog.getInstance().log("shell", 40000, "Failed to datawedge scan: " + e.toString());
            // An error result ends the callback on the page side.
            callbackContext.error("Failed to scan");
        }
    }

    public void setPluginContext(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }
}
