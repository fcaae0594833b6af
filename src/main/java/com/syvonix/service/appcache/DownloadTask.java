/*
 * Downloads one resolved URI into the pending subfolder of the shared cache folder, placing the
 * file under the URI's path, and returns a Boolean so it can run as a Callable. call first uses
 * canonical paths to check that the target stays under pending, then creates parent directories,
 * sends a GET and writes the body only on status 200. Failures are logged and return false rather
 * than throwing.
 */
package com.syvonix.service.appcache;

import com.syvonix.utils.CTLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadTask implements Callable {

    private URI resolved;
    private HttpClient httpClient;
    private String cacheFolder;

    public DownloadTask(URI resolved) {
        this.resolved = resolved;
        this.httpClient = new DefaultHttpClient();
        // Copied at construction, so later changes to AppCache.cacheFolder do not redirect this
        // task.
        this.cacheFolder = AppCache.cacheFolder;
    }

    @Override
    public Boolean call() {
        File base = new File(cacheFolder + File.separator + "pending");
        File file = new File(cacheFolder + File.separator + "pending" + this.resolved.getPath());
        HttpGet get = new HttpGet();
        try {
            // A path with .. segments can canonicalize to a location outside pending, and this
            // check stops such a file from being written elsewhere.
            if (!isInside(base, file)) {
                CTLog.getInstance().log("shell", 40000, "Failed: " + resolved.toString() + " outside cache folder");
                return false;
            }
            // If mkdirs fails, opening the output stream throws an IOException, which the catch
            // below turns into false.
            new File(file.getParent()).mkdirs();
            get.setURI(this.resolved);
            CTLog.getInstance().log("shell", 20000, "Downloading: " + resolved.toString());
            HttpResponse response = httpClient.execute(get);
            if (response.getStatusLine().getStatusCode() == 200) {
                CTLog.getInstance().log("shell", 20000, "Finished: " + resolved.toString());
                InputStream is = response.getEntity().getContent();
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    IOUtils.copy(is, fos);
                } finally {
                    fos.close();
                    // Consuming the entity here finishes the response even when the copy throws.
                    response.getEntity().consumeContent();
                    is.close();
                }
                return true;
            } else {
                CTLog.getInstance().log("shell", 40000, "Failed: " + resolved.toString() + " " + response.getStatusLine().getStatusCode());
                response.getEntity().consumeContent();
                return false;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            CTLog.getInstance().log("shell", 40000, "Failed: " + resolved.toString() + " " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            CTLog.getInstance().log("shell", 40000, "Failed: " + resolved.toString() + " " + e.getMessage());
        }
        return false;
    }

    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator stops a sibling such as pending2 from passing a prefix test
        // against pending.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }
}
