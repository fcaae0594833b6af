package com.syvonix.service.push;

import android.webkit.MimeTypeMap;

import com.syvonix.utils.CTLog;
import com.syvonix.utils.Files;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Swaps data URLs in JSON message content for references to files in the attachments folder
 * ("fileref:<name>"), and references for data URLs of the file content.
 */
public class FileRefHandler {
	private static final String FILEREF = "fileref:";
	private static final Pattern DATA_URL = Pattern.compile("^data:([^;,]*);base64,(.*)$", Pattern.DOTALL);

	private interface Swap {
		String swap(String value) throws IOException;
	}

	/**
	 * Replaces each string value of the JSON for which swap gives a non-null result. Content that
	 * is not a JSON object or array raises JSONException.
	 */
	private static String walk(String json, Swap swap) throws JSONException, IOException {
		Object root = new JSONTokener(json).nextValue();
		if (!(root instanceof JSONObject) && !(root instanceof JSONArray)) {
			throw new JSONException("Content is not a JSON object or array");
		}
		return walkValue(root, swap).toString();
	}

	private static Object walkValue(Object value, Swap swap) throws JSONException, IOException {
		if (value instanceof String) {
			String swapped = swap.swap((String) value);
			return swapped != null ? swapped : value;
		}
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			for (Iterator<String> keys = object.keys(); keys.hasNext();) {
				String key = keys.next();
				object.put(key, walkValue(object.get(key), swap));
			}
		} else if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			for (int i = 0; i < array.length(); i++) {
				array.put(i, walkValue(array.get(i), swap));
			}
		}
		return value;
	}

	/**
	 * Moves every data URL string value into a new file in the attachments folder, leaving
	 * "fileref:<name>" in its place. Content that is not JSON is returned unchanged.
	 */
	public String createFileRefs(String json) {
		try {
			return walk(json, new Swap() {
				public String swap(String value) throws IOException {
					Matcher m = DATA_URL.matcher(value);
					if (!m.matches()) {
						return null;
					}
					// The extension keeps the data's type for the way back.
					String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(m.group(1));
					String name = UUID.randomUUID().toString() + (extension != null ? "." + extension : "");
					FileUtils.writeByteArrayToFile(new File(Files.getAttachmentsDir(), name), Base64.decodeBase64(m.group(2)));
					return FILEREF + name;
				}
			});
		} catch (JSONException e) {
			return json;
		} catch (IOException e) {
			CTLog.getInstance().log("shell", 40000, "Failed to store attachment: " + e.getMessage());
			return json;
		}
	}

	/**
	 * Replaces every "fileref:<name>" string value by a data URL of that attachments file.
	 */
	public String resolveFileRefs(String json) throws JSONException, IOException {
		return walk(json, new Swap() {
			public String swap(String value) throws IOException {
				if (!value.startsWith(FILEREF)) {
					return null;
				}
				File dir = Files.getAttachmentsDir();
				File file = new File(dir, value.substring(FILEREF.length()));
				if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
					throw new IOException("File reference outside the attachments folder: " + value);
				}
				byte[] data = FileUtils.readFileToByteArray(file);
				String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FilenameUtils.getExtension(file.getName()));
				return "data:" + (mime != null ? mime : "application/octet-stream") + ";base64," + Base64.encodeBase64String(data);
			}
		});
	}
}
