/*
 * Streams a zip archive from a URI and extracts it into the app's private appcache directory in
 * the background. It returns false if the URI cannot become a URL or reading fails.
 */
package com.syvonix.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.syvonix.utils.ZipUtility;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;

public class ZipPackageDownloader extends AsyncTask<Void, Void, Boolean>
{
	private URI uri = null;
	private Context ctx = null;
	public ZipPackageDownloader(URI uri, Context ctx)

	{
		this.uri = uri;
		this.ctx = ctx;
	}
	
	@Override
	protected Boolean doInBackground(Void... params)
	{
		// getDir creates the directory when it does not exist yet.
		File appCache = ctx.getDir("appcache", Context.MODE_PRIVATE);
		
		try
		{
			ZipUtility.unzipStream(uri.toURL().openStream(), appCache);
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
			return false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

}
