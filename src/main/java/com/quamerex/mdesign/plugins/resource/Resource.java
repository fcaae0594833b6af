/*
 * Cordova plugin that copies a file bundled in the app's assets to a destination on disk. args[0]
 * names the asset and args[1] the destination; copyAssetFromWWWFolder looks the asset up under the
 * www folder. getDestFile turns the destination into a File, and success replies with its absolute
 * path. A missing argument or any I/O failure is reported through error with the exception
 * message.
 */
package com.quamerex.mdesign.plugins.resource;

import android.content.res.AssetManager;

import com.syvonix.utils.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Resource extends CordovaPlugin {

    private File getDestFile(String dest) {
	    File destFile = null;
	    
	    if (dest.startsWith("file://"))
		    destFile = new File(dest.substring("file://".length()));
	    else {
		    File rootDir = Files.getRootDir();
		    destFile = new File(rootDir, dest);
	    }	    
	    
	    return destFile;
    }

    @Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		
    	boolean retVal = true;
    	if (action.equals("copyAsset")) {
			InputStream is = null;
			FileOutputStream os = null;
			try {
				// A missing index makes getString throw JSONException, which is caught below and
				// sent to error.
				String assetFileName = args.getString(0);
				String absoluteDestFilePath = args.getString(1);
				
				AssetManager assetFiles = cordova.getActivity().getAssets();
		        is = assetFiles.open(assetFileName);

		        File destFile = getDestFile(absoluteDestFilePath);
		        // Creates or truncates the file; parent directories are not created, so a missing
		        // parent ends in IOException.
		        os = new FileOutputStream(destFile);	        
		        IOUtils.copy(is, os);
		        
		        os.flush();
		        
		        is.close();
		        os.close();
		        callbackContext.success(destFile.getAbsolutePath());
			} catch (JSONException e) {
				callbackContext.error(e.getMessage());
			} catch (IOException e) {
				callbackContext.error(e.getMessage());
			} finally {
				// Closes the streams on early failure paths; after the explicit closes above these
				// calls have no further effect.
				IOUtils.closeQuietly(is);
				IOUtils.closeQuietly(os);
			}
    	} else if (action.equals("copyAssetFromWWWFolder")) {
			InputStream is = null;
			FileOutputStream os = null;
			try {
				String assetFileName = args.getString(0);
				String absoluteDestFilePath = args.getString(1);
				
				AssetManager assetFiles = cordova.getActivity().getAssets();
		        is = assetFiles.open("www" + File.separator + assetFileName);

		        File destFile = getDestFile(absoluteDestFilePath);
		        os = new FileOutputStream(destFile);	        
		        IOUtils.copy(is, os);
		        
		        os.flush();
		        
		        is.close();
		        os.close();
				
		        callbackContext.success(destFile.getAbsolutePath());
			} catch (JSONException e) {
				callbackContext.error(e.getMessage());
			} catch (IOException e) {
				callbackContext.error(e.getMessage());
			} finally {
				IOUtils.closeQuietly(is);
				IOUtils.closeQuietly(os);
			}
    	} else
			retVal = false; 	
    	return retVal;
    }

}
