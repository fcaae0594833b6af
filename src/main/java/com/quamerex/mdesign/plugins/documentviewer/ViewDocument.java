/*
 * Opens documents in an external viewer for two Cordova actions. "viewDocumentDirect" takes a path
 * relative to the attachments directory, refuses any path that resolves outside it, and launches
 * an ACTION_VIEW intent on a file URI. "viewDocument" takes a base64 data URL, decodes it, writes
 * the bytes to a private file named after the MIME type's extension and shares it through a
 * FileProvider content URI. Both fill in a missing MIME type by sniffing content, first with
 * URLConnection and then with grahamsRecogniser. An app and activity given together pin the intent
 * to that component.
 */
package com.quamerex.mdesign.plugins.documentviewer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.syvonix.utils.CTLog;
import com.syvonix.utils.Files;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewDocument extends CordovaPlugin {	
		
	/**
	 * Reads the whole file into memory and then delegates to the byte-array overload, so a large
	 * file costs its full size in heap.
	 */
	private String grahamsRecogniser(File file) throws IOException {
		InputStream bufferedStream = new BufferedInputStream(new FileInputStream(file));
		byte[] dataToCheck = IOUtils.toByteArray(bufferedStream);
		bufferedStream.close();
		return grahamsRecogniser(dataToCheck);		
	}
	
	// Recognises PDF and JPEG (JFIF / Exif) data from its leading magic bytes
	private String grahamsRecogniser(byte[] dataToCheck) {
		// Each length guard keeps every index read in range: more than 3 bytes covers indices 0 to
		// 3, and more than 10 covers indices up to 10. Because the branches form an else-if chain,
		// data whose first four bytes match one JPEG prefix but whose bytes 6 to 10 don't match
		// returns null without trying the other branch.
		if (dataToCheck.length > 3 && dataToCheck[0] == 0x25 && dataToCheck[1] == 0x50 && dataToCheck[2] == 0x44 && dataToCheck[3] == 0x46) {
			return "application/pdf";
		}
		else if (dataToCheck.length > 10 && dataToCheck[0] == (byte) 0xFF && dataToCheck[1] == (byte) 0xD8 && dataToCheck[2] == (byte) 0xFF && dataToCheck[3] == (byte) 0xE0) {
			if (dataToCheck[6] == 0x4A && dataToCheck[7] == 0x46 && dataToCheck[8] == 0x49 && dataToCheck[9] == 0x46 && dataToCheck[10] == 0x00) {
				return "image/jpeg";
			}
		}
		else if (dataToCheck.length > 10 && dataToCheck[0] == (byte) 0xFF && dataToCheck[1] == (byte) 0xD8 && dataToCheck[2] == (byte) 0xFF && dataToCheck[3] == (byte) 0xE1) {
			if (dataToCheck[6] == 0x45 && dataToCheck[7] == 0x78 && dataToCheck[8] == 0x69 && dataToCheck[9] == 0x66 && dataToCheck[10] == 0x00) {
				return "image/jpeg";
			}
		}
		return null;	
	}

	/**
	 * Compares canonical paths, so ".", ".." and symbolic links are resolved before the check. A
	 * separator is appended to the base so that a sibling such as /data/att2 doesn't pass as
	 * inside /data/att by plain prefix. The base itself also fails, since "/data/att" doesn't
	 * start with "/data/att/". A null base is treated as the current working directory.
	 */
	private static boolean isInsideDirectory(File base, File file) throws IOException {
		String basePath = (base != null ? base : new File("")).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}

	public boolean execute(String action, JSONArray args, CallbackContext callback)  {

		if (action.equals("viewDocumentDirect")) {
			try {
				args.getString(0);
				// Index 1 is a path relative to the attachments directory; index 2 is an optional
				// object with "app", "activity" and "mime" keys, each defaulting to the empty
				// string.
				String path = args.getString(1);
				JSONObject options = args.optJSONObject(2);
				
				String app = "";
				String activity = "";
				String mime = "";

				if (options != null) {
					app = options.optString("app", "");
					activity = options.optString("activity", "");
					mime = options.optString("mime", "");					
				}
				// The literal text "null" is treated the same as an absent value, leaving the
				// empty string that the later length checks test for.
				if (app.equals("null")) app = "";
				if (activity.equals("null")) activity = "";
				if (mime.equals("null")) mime = "";
								
												
				File attachmentsPath = Files.getAttachmentsDir();
				File attachmentsFile = new File(attachmentsPath, path);
				// A path such as "../other" resolves outside the directory and is rejected before
				// any file is opened or handed to another app.
				if (!isInsideDirectory(attachmentsPath, attachmentsFile)) {
					throw new ViewDocumentException("Document path is outside the attachments folder");
				}
				
				if (mime == null || mime.length() == 0) {					
	    			// guessContentTypeFromStream needs a stream that supports mark and reset,
	    			// which BufferedInputStream provides, and it only inspects the leading bytes.
	    			// A missing file throws FileNotFoundException here.
	    			InputStream bufferedStream = new BufferedInputStream(new FileInputStream(attachmentsFile));
	    			mime = URLConnection.guessContentTypeFromStream(bufferedStream);
	    			bufferedStream.close();
				}
				if (mime == null || mime.length() == 0) {
					mime = grahamsRecogniser(attachmentsFile);
				}

    			// With no type known, launching is still allowed when an explicit component is
    			// named, and the intent then carries a null type.
    			if (mime == null) {
					if (app.length() == 0 || activity.length() == 0) {
						throw new ViewDocumentException("Can't find extension for mime type");
					}
				}
				
				Intent newIntent = new Intent(android.content.Intent.ACTION_VIEW);				
    						
				// Uri.fromFile gives a file URI, unlike the FileProvider content URI used by
				// viewDocument below.
				newIntent.setDataAndType(Uri.fromFile(attachmentsFile), mime);				
				newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		
				if (app.length() > 0 && activity.length() > 0) {
					newIntent.setClassName(app, activity);
				}
	    		
	    		try {
	    			cordova.getActivity().startActivity(newIntent);
	    			callback.success();
	    			return true;
	    		} catch (ActivityNotFoundException e) {
	    			// A missing handler is logged and reported as an error, and control then
	    			// reaches the return true after the catch blocks.
	    			String message = "No handler for this type of file: " + mime;
	    			CTLog.getInstance().log("shell", 0, message);
	    			callback.error(message);
	    		}
			}
			catch (JSONException e) {
				e.printStackTrace();
				callback.error(e.getMessage());
			}
        	 catch (FileNotFoundException e) {
     			e.printStackTrace();
     			callback.error(e.getMessage());
			}
        	 catch (IOException e) {
     			e.printStackTrace();
     			callback.error(e.getMessage());
			}
        	 catch (ViewDocumentException e) {
     			e.printStackTrace();
     			callback.error(e.getMessage());
			}
			// Returning true tells Cordova the action was recognised; the outcome has already gone
			// through the callback.
			return true;
		}
		if (action.equals("viewDocument")) {

	         try {
	        	 // Index 0 is a data URL; indices 1 to 3 are an optional app, activity and MIME
	        	 // override.
	        	 final String base64Data = args.getString(0);
	        	 String app = args.optString(1);
	        	 String activity = args.optString(2);
	        	 String mime = args.optString(3);
	        	 if (app.equals("null")) app = "";
	        	 if (activity.equals("null")) activity = "";
	        	 if (mime.equals("null")) mime = "";
	        	
	        	 // Splitting on ':', ';' or ',' with a limit of 4 keeps the payload whole. For
	        	 // example, "data:image/png;base64,<payload>" gives data, image/png, base64 and
	        	 // <payload>. A URL with fewer separators yields fewer than 4 parts and is
	        	 // rejected.
	        	 final String splitData[] = base64Data.split("[\\:\\;\\,]", 4);
	        	 if (splitData.length < 4) // Have we matched all the parts in the regex, splitting on :;,?
	        		 throw new ViewDocumentException("Data URL not parseable");
	        	 
	        	 final String scheme 	= splitData[0];
	        	 // A non-empty MIME argument overrides the type named in the URL.
	        	 final String fileType 	= (mime.length() == 0) ? splitData[1] : mime;
	        	 final String encoding 	= splitData[2];
	        	 final String data 		= splitData[3];
	        	 
	        	 // If it doesn't look like a Data URL, then we can't handle it
	        	 if (!scheme.equals("data")) {
	        		 throw new ViewDocumentException("Data URL not parseable");
	        	 }
	
	        	 // Only base64 encoded data is supported
	        	 if (!encoding.equals("base64")) {
	        		 throw new ViewDocumentException("Data URL encoding not recognised");
	        	 }
	
	        	 // Map image/pjpeg to image/jpeg
	        	 final String fileTypeFixed = (fileType.equalsIgnoreCase("image/pjpeg")) ? "image/jpeg" : fileType;
	        	 
	        	// Decode the string
	        	 CTLog.getInstance().log("shell", 0, "Starting Base64 decode");
	        	 byte[] decodedData = Base64.decode(data, Base64.DEFAULT);
	        	 CTLog.getInstance().log("shell", 0, "Finished Base64 decode");
	        	 
	        	 // Only interrogate the data for the mime type if the given one has no known extension
	        	 mime = (MimeTypeMap.getSingleton().getExtensionFromMimeType(fileTypeFixed) != null) ? fileTypeFixed : null;
	        	 if (mime == null) {
		        	 // ByteArrayInputStream supports mark, so the stream guess works directly on
		        	 // the decoded bytes.
		        	 ByteArrayInputStream buff = new ByteArrayInputStream(decodedData);
		        	 mime = URLConnection.guessContentTypeFromStream(buff);
		        	 buff.close();
		        	 if (mime == null) {
		        		 mime = grahamsRecogniser(decodedData);
		        	 }
		        	 if (mime == null) {
		        		 throw new ViewDocumentException("Can't find extension for mime type");		
					}
				}
	        	String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
	        	
	        	String filename = "File." + extension;
	        	// openFileOutput with MODE_PRIVATE writes into the app's private files directory
	        	// and overwrites any earlier document with the same extension; getFileStreamPath
	        	// returns that same file.
	        	FileOutputStream fos = cordova.getActivity().openFileOutput(filename, Context.MODE_PRIVATE);	        	
	        	File file = cordova.getActivity().getFileStreamPath(filename);
	        	fos.write(decodedData);
		        fos.close();
		        CTLog.getInstance().log("shell", 0, "Finished writing to file");
		        Intent newIntent = new Intent(android.content.Intent.ACTION_VIEW);				
		        
	        	// The authority is the package name plus ".documents" and must match a
	        	// FileProvider declared for the app. Otherwise getUriForFile throws
	        	// IllegalArgumentException, which the catch-all below turns into an error
	        	// callback.
	        	newIntent.setDataAndType(FileProvider.getUriForFile(cordova.getActivity(), cordova.getActivity().getPackageName() + ".documents", file), mime);
	        	if (app.length() > 0 && activity.length() > 0) {
	        		newIntent.setClassName(app, activity);
	        	}
	        	// READ_URI_PERMISSION lets the receiving app open the content URI of this private
	        	// file.
	        	newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		        	
	        	try {
	        		cordova.getActivity().startActivity(newIntent);		        		
	        	} catch (ActivityNotFoundException e) {
	        		// A toast must be shown on the UI thread, so the message is posted there.
	        		cordova.getActivity().runOnUiThread(new Runnable() {
	        			public void run() {
	        				Toast.makeText(cordova.getActivity(), "No handler for this type of file.", 4000).show();
	        			}
	        		});
	        		CTLog.getInstance().log("shell", 0, "No handler for this type of file: " + mime);
	        	}
		        
		        CTLog.getInstance().log("shell", 0, "Completed launching activity");
		        
				// A missing handler shows up only in the toast and the log; the callback still
				// receives success.
				callback.success();
				return true;
	        
	         }
	         catch (Exception e) {
	        	 // Every failure, including JSONException, IOException and ViewDocumentException,
	        	 // is reported with its message.
	        	 callback.error(e.getMessage());
	        	 return true;
			}
		}
		// Returning false for an unknown action lets Cordova report it as invalid.
		return false;
	}
}
