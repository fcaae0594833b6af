/*
 * Bridges the page to a DataWedge barcode scanner through broadcasts. "scan" sends a soft-trigger
 * toggle; "listen" and "scanAndListen" register a DataWedgeReceiver for the plugin's receive
 * action and answer NO_RESULT with keepCallback, so each scan can be delivered later on the same
 * callback. Receivers are tracked in a list: a one-shot receiver removes itself through
 * unregisterReceiver, while cancelListen and onDestroy remove all of them. loadDataWedgeProfile
 * separately copies a bundled profile asset into the DataWedge autoimport directory once per
 * install.
 */
package com.quamerex.mdesign.plugins.datawedge;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;

import com.syvonix.utils.CTLog;
import com.syvonix.utils.Prefs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class DataWedge extends CordovaPlugin {
    /**
     * Holds every receiver registered with the activity; all access is synchronized on this
     * plugin.
     */
    private List receivers = new ArrayList();

    private void activeScan() {
        Intent i = new Intent();
        i.setAction("com.motorolasolutions.emdk.datawedge.api.ACTION_SOFTSCANTRIGGER");
        // TOGGLE_SCANNING flips the trigger state, so a second "scan" while scanning is active
        // stops it.
        i.putExtra("com.motorolasolutions.emdk.datawedge.api.EXTRA_PARAMETER", "TOGGLE_SCANNING");
        cordova.getActivity().sendBroadcast(i);
    }

    /**
     * With stopAfterResult true the receiver unregisters itself after its first broadcast; the
     * callback is attached before registration so no broadcast reaches a receiver without one.
     */
    private synchronized void listenForResult(CallbackContext callbackContext, boolean stopAfterResult) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.quamerex.mdesign.plugins.datawedge.receive");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        DataWedgeReceiver receiver = new DataWedgeReceiver(this, stopAfterResult);
        receiver.setPluginContext(callbackContext);
        cordova.getActivity().registerReceiver(receiver, filter);
        receivers.add(receiver);
    }

    public static boolean loadDataWedgeProfile(Context context) {
        // The wedgeConfig flag is set only after a successful move, so failed attempts are retried
        // on later calls.
        if(Prefs.get().getBoolean("wedgeConfig", false)) {
            return false;
        }

        File file = new File("enterprise/device/settings/datawedge/autoimport");

        // Without the autoimport directory the profile is not copied and the flag stays unset.
        if(file.exists() == false) {
            CTLog.getInstance().log("secure", 20000, "EMDK Data wedge not found");
            return false;
        }

        //Can't control where file are stored on apps on device
        //So create a file in the assets folder, and read it into a stream
        //flushed to a temporary file then use Commons I/O to move it to
        //wedge import directory.
        InputStream inputStream = null;
        FileOutputStream out = null;
        try {
            inputStream = context.getAssets().open("datawedge.db", AssetManager.ACCESS_STREAMING);
            // The asset is streamed into a cache-directory temp file first, and that file is then
            // moved into the autoimport directory.
            File temp =  File.createTempFile("datawedge.db", null, context.getCacheDir());
            temp.setWritable(true, false);
            temp.setReadable(true);
            temp.setExecutable(true);

            out = new FileOutputStream(temp);
            int size = IOUtils.copy(inputStream, out);

            out.close();
            inputStream.close();

            System.out.println(size);

            File wedgeFile = new File("enterprise/device/settings/datawedge/autoimport/datawedge.db");

            FileUtils.moveFile(temp, wedgeFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            CTLog.getInstance().log("secure", 20000, "Failed to copy wedge profile: " + e.getMessage());
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            CTLog.getInstance().log("secure", 20000, "Failed to copy wedge profile: " + e.getMessage());
            return false;
        } finally {
            // These run after the explicit closes as well, and also close the streams when an
            // exception skips them.
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(out);
        }

        Prefs.get().edit().putBoolean("wedgeConfig", true).commit();

        return true;
    }

    @Override
    public void onDestroy() {
        unregisterReceivers();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        boolean actionResult = true;

        if (action.equals("scan")) {
            activeScan();
            callbackContext.success();
        }
        else if (action.equals("listen")) {
            listenForResult(callbackContext, false);
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        }
        else if (action.equals("scanAndListen")) {
            // The receiver is registered before the trigger broadcast is sent, so a fast scan
            // result is not missed.
            listenForResult(callbackContext, true);
            activeScan();
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        }
        else if (action.equals("cancelListen")) {
            // Removes the receivers of all earlier listen calls; this call's own callback gets no
            // result.
            unregisterReceivers();
        }
        else {
            actionResult = false;
        }

        return actionResult;
    }

    public synchronized void unregisterReceiver(DataWedgeReceiver receiver) {
        receivers.remove(receiver);
   		cordova.getActivity().unregisterReceiver(receiver);
    }

    private synchronized void unregisterReceivers() {
        for(Object obj : receivers) {
            DataWedgeReceiver receiver = (DataWedgeReceiver) obj;
            cordova.getActivity().unregisterReceiver(receiver);
        }

        // The list is replaced with a new one after iterating, not modified during the loop.
        receivers = new ArrayList();
    }
}
