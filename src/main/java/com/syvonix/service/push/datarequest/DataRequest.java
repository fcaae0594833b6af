/*
 * Sends push messages as JSON HTTP POSTs to an upload URL and turns each reply into a new push
 * message on the sender's channel and subchannel. sendMessage queues a task that checks expiry,
 * resolves file references, posts through the shared Apache client and passes the response to
 * handleResults. handleResults reads a 200 body through readResponse, or on a first 401 reposts
 * with Basic credentials through repostWithAuth. The attempts counter, the client with its cookie
 * store, and dataUploadURL are instance state shared by these steps, which works because the
 * executor runs one task at a time. Cookies are kept in a private file, written after an
 * authenticated post and read before every first post.
 */
package com.syvonix.service.push.datarequest;

import android.content.Context;

import com.syvonix.service.db.PushMessage;
import com.syvonix.service.push.FileRefHandler;
import com.syvonix.service.push.PushEngine;
import com.syvonix.service.push.PushSystem;
import com.syvonix.service.push.PushSystemInterface;
import com.syvonix.utils.CTLog;
import com.syvonix.utils.Prefs;
import com.syvonix.utils.SerializableCookie;
import com.syvonix.utils.Utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class DataRequest extends PushSystem
{
	/**
	 * Used as the errorType value in error envelopes built by sendErrorResponse.
	 */
	private static final String EXPIRED_TYPE  = "expired";
	private static final String OTHER_TYPE    = "other";
	/**
	 * A single worker thread runs submitted sends one after another, in submission order, so the
	 * shared fields below are never used by two sends at once.
	 */
	final ExecutorService service = Executors.newSingleThreadScheduledExecutor();
	String                dataUploadURL;
	/**
	 * One client is reused for every post, so its cookie store and timeout params carry over from
	 * one message to the next.
	 */
	DefaultHttpClient httpClient = new DefaultHttpClient();

	/**
	 * Reset to 0 when each send task starts and incremented once per response seen by
	 * handleResults, so a value of 1 allows exactly one authenticated repost.
	 */
	int            attempts; //To stop us trying to resend the message more than once.
	FileRefHandler mFileRefHandler = new FileRefHandler();

	/**
	 * Maps the HTTP status to a SendResult. Example: the first post gets 401, attempts becomes 1
	 * and repostWithAuth runs; if that repost also gets 401, attempts becomes 2 and the result is
	 * FailedDoNotRetry. Any unlisted status, such as 500, gives Failed, which leaves retrying to
	 * the caller.
	 */
	final PushSystemInterface.SendResult handleResults(final PushMessage message, HttpResponse response) throws IOException
	{
		CTLog.getInstance().log("notify-send", 20000, "Received 'Post' response: " + response.getStatusLine().toString());
		attempts++;

		switch (response.getStatusLine().getStatusCode())
		{
			case HttpStatus.SC_OK:
				return readResponse(message, response);

			case HttpStatus.SC_BAD_REQUEST:
				//400, Bad request.  Do not resend.
				CTLog.getInstance().log("notify-send", 40000, "Failed to do DataRequest: " + response.getStatusLine().toString());
				return PushSystemInterface.SendResult.FailedDoNotRetry;

			case HttpStatus.SC_UNAUTHORIZED:
				//401, need to resend with auth that's not stored...
				response.getEntity().consumeContent();

				if (attempts <= 1)
				{
					return repostWithAuth(message);
				}
				else
				{
					CTLog.getInstance().log("notify-send", 40000, "Failed to do DataRequest: " + response.getStatusLine().toString() + " (attempts: " + attempts + ")");
					return PushSystemInterface.SendResult.FailedDoNotRetry;
				}


			default:
				CTLog.getInstance().log("notify-send", 40000, "Failed to do DataRequest: " + response.getStatusLine().toString());
				return PushSystemInterface.SendResult.Failed;
		}
	}

	/**
	 * Reads an int count followed by that many SerializableCookie objects, the format storeCookies
	 * writes, and adds each to the client's cookie store. On the first run there is no file yet,
	 * so FileNotFoundException is caught. Any failure logs and returns, and cookies read before
	 * the failure stay in the store.
	 */
	final void loadCookies()
	{
		try
		{
			FileInputStream fis = PushEngine.get().getContext().openFileInput("coooooookies.ser");
			try
			{
				ObjectInputStream in = new ObjectInputStream(fis);
				int cookieCount = in.readInt();

				for (int i = 0; i < cookieCount; i++)
				{
					SerializableCookie c = (SerializableCookie) in.readObject();
					httpClient.getCookieStore().addCookie(c.getCookie());
				}

				in.close();
			}
			finally
			{
				fis.close();
			}
			// Returning here skips the failure log below.
			return;
		}
		catch (StreamCorruptedException e)
		{
			e.printStackTrace();
		}
		catch (OptionalDataException e)
		{
			e.printStackTrace();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		CTLog.getInstance().log("notify-send", 30000, "Failed to load cookies.  Maybe first time through");
		return;
	}

	/**
	 * Resends the same content to dataUploadURL with an Authorization header built from the stored
	 * username and password, then hands the new response back to handleResults.
	 */
	private PushSystemInterface.SendResult repostWithAuth(final PushMessage message) throws IOException
	{
		CTLog.getInstance().log("notify-send", 20000, "Re-sending datarequest with authentication: " + message.getId());

		String username = Prefs.getUsername();
		String password = Prefs.getPassword();
		StringBuffer authString = new StringBuffer();
		authString.append(username).append(":").append(password);
		// The header value is "Basic " plus Base64 of "username:password". getBytes() uses the
		// platform default charset.
		byte[] authEncBytes = Base64.encodeBase64(authString.toString().getBytes());
		authString = new StringBuffer("Basic ");
		authString.append(new String(authEncBytes));

		HttpPost postRequest = new HttpPost(dataUploadURL);
		postRequest.setHeader("Accept", "application/json");
		postRequest.setHeader("Content-type", "application/json");
		HttpResponse response;

		try
		{
			postRequest.setEntity(new StringEntity(message.getContent(), "UTF-8"));
			postRequest.setHeader("Authorization", authString.toString());

			response = httpClient.execute(postRequest);
		}

		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			return PushSystemInterface.SendResult.FailedDoNotRetry;
		}
		catch (ClientProtocolException e)
		{
			CTLog.getInstance().log("notify-send", 40000, "Failed to send authorized message: " + e.getMessage());
			e.printStackTrace();
			return PushSystemInterface.SendResult.FailedDoNotRetry;
		}
		catch (IOException e)
		{

			CTLog.getInstance().log("notify-send", 40000, "Failed to send authorized message: " + e.getMessage());
			e.printStackTrace();

			if (message.expired())
			{
				Date expiryDate = new Date(message.getExpiry());
				Date nowDate = new Date();
				sendErrorResponse(message, EXPIRED_TYPE, "Message " + message.getId() + " expired at " + expiryDate.toString() + ". Time now: " + nowDate.toString());
				CTLog.getInstance().log("notify-send", 10000, "Message has expired: " + message.getId());
				return PushSystemInterface.SendResult.FailedDoNotRetry;
			}

			// The exception leaves handleResults and reaches the IOException handler in
			// sendMessage's task, which returns Failed or takes its own expiry path.
			throw e;
		}

		// Cookies are saved only after an authenticated post completes, so cookies set during this
		// exchange are loaded before the next send.
		storeCookies();

		// attempts is already 1 here, so this call raises it to 2 and a second 401 cannot trigger
		// another repost.
		PushSystemInterface.SendResult result = handleResults(message, response);
		response.getEntity().consumeContent();

		return result;
	}

	/**
	 * Delivers a failure envelope to the observer on the request's channel and subchannel:
	 * response {result:false, data:""}, errorType, errorMessage and reqId set to the message id.
	 * Nothing is sent for the ignoreResponse channel, whatever its letter case.
	 */
	final void sendErrorResponse(final PushMessage message, final String type, final String msg)
	{
		if (!message.getChannel().equalsIgnoreCase("ignoreResponse"))
		{
			try
			{
				String responseChannel = message.getChannel();
				String responseSubChannel = message.getSubchannel();
				JSONObject errorResp = new JSONObject();
				JSONObject resp = new JSONObject();
				resp.put("result", false);
				resp.put("data", "");
				errorResp.put("response", resp);
				errorResp.put("errorType", type);
				errorResp.put("errorMessage", msg);
				errorResp.put("reqId", message.getId());

				PushMessage pushMsg = PushMessage.createNewPushMessage(responseChannel, responseSubChannel, errorResp.toString());
				observer.messageReceived(pushMsg);
			}
			catch (JSONException e)
			{
				CTLog.getInstance().log("notify-send", 40000, "Failed to create error response: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the count, then each cookie wrapped in SerializableCookie, in the order loadCookies
	 * reads them back. MODE_PRIVATE replaces any existing file, so the file holds only the current
	 * store.
	 */
	private void storeCookies()
	{
		List<Cookie> cookies = httpClient.getCookieStore().getCookies();

		try
		{
			FileOutputStream fos = PushEngine.get().getContext().openFileOutput("coooooookies.ser", Context.MODE_PRIVATE);
			ObjectOutputStream out = new ObjectOutputStream(fos);
			int cookieCount = cookies.size();
			out.writeInt(cookieCount);
			for (Cookie cookie : cookies)
			{
				out.writeObject(new SerializableCookie(cookie));
			}
			out.close();
			fos.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			CTLog.getInstance().log("notify-send", 30000, "Failed to store cookies: " + e.getMessage());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			CTLog.getInstance().log("notify-send", 30000, "Failed to store cookies: " + e.getMessage());
		}
	}

	@Override
	public void configure(String configuration)
	{
		CTLog.getInstance().log("notify-send", 20000, "Nothing to configure for DataRequest");
	}

	/**
	 * Opens a connection to urlName. When Prefs enables SSL, the connection is an
	 * HttpsURLConnection whose socket factory comes from a TLSv1.2 context, or from a generic TLS
	 * context if TLSv1.2 is unavailable.
	 */
	protected HttpURLConnection getConnection(final String urlName) throws IOException, KeyManagementException, NoSuchAlgorithmException
	{
		URL url = new URL(urlName);
		HttpURLConnection conn = null;

		if (Prefs.getUseSSL())
		{
			// Prefer TLSv1.2, fall back to whatever TLS the platform offers
			SSLContext sslContext;
			try
			{
				sslContext = SSLContext.getInstance("TLSv1.2");
			}
			catch (NoSuchAlgorithmException e)
			{
				sslContext = SSLContext.getInstance("TLS");
			}
			// Null arguments make the context use the default key managers, trust managers and
			// random source.
			sslContext.init(null, null, null);

			conn = (HttpsURLConnection) url.openConnection();
			((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
		}
		else
		{
			conn = (HttpURLConnection) url.openConnection();
		}

		return conn;
	}

	@Override
	public String getName()
	{
		return "DataRequest";
	}

	/**
	 * Wraps a 200 body in the same envelope shape sendErrorResponse uses, with empty error fields,
	 * and delivers it as a new push message. IOException gives Failed. A body that is not a JSON
	 * object gives FailedDoNotRetry.
	 */
	protected PushSystemInterface.SendResult readResponse(final PushMessage message, HttpResponse response)
	{
		HttpEntity entity = response.getEntity();

		try
		{
			if (!message.getChannel().equalsIgnoreCase("ignoreResponse"))
			{
				InputStream stream = entity.getContent();
				String result = IOUtils.toString(stream, "UTF-8");
				stream.close();

				String responseChannel = message.getChannel();
				String responseSubChannel = message.getSubchannel();
				JSONObject envelope = new JSONObject();
				// The body is parsed as a JSON object, so a JSON array or plain text ends in the
				// JSONException branch.
				envelope.put("response", new JSONObject(result));
				envelope.put("errorType", "");
				envelope.put("errorMessage", "");
				envelope.put("reqId", message.getId());

				PushMessage pushMsg = PushMessage.createNewPushMessage(responseChannel, responseSubChannel, envelope.toString());
				// Expiry is the current time in milliseconds plus a fixed offset.
				pushMsg.setExpiry(new Date().getTime() + 878883840L);
				// createFileRefs rewrites the envelope content before delivery, as the counterpart
				// of the resolveFileRefs step applied to outgoing content.
				pushMsg.setContent(mFileRefHandler.createFileRefs(pushMsg.getContent()));
				observer.messageReceived(pushMsg);
			}

			// For the ignoreResponse channel the body is only consumed and the result is still
			// Success.
			entity.consumeContent();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			CTLog.getInstance().log("notify-send", 40000, "Error handling DirectDataRead: " + e.getMessage());
			return PushSystemInterface.SendResult.Failed;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			CTLog.getInstance().log("notify-send", 40000, "Error handling DirectDataRead: " + e.getMessage());
			return PushSystemInterface.SendResult.FailedDoNotRetry;
		}

		return PushSystemInterface.SendResult.Success;
	}

	/**
	 * Returns a Future whose value is the SendResult from the task below.
	 */
	@Override
	public Future sendMessage(final PushMessage message)
	{
		CTLog.getInstance().log("notify-send", 20000, "About to send message using 'DataRequest'");

		return service.submit(new Callable()
		{
			@Override
			public PushSystemInterface.SendResult call()
			{
				// Resetting here gives each message its own single authenticated retry.
				attempts = 0;

				// Expired messages are rejected before file references are resolved or anything is
				// sent.
				if (message.expired())
				{
					sendErrorResponse(message, EXPIRED_TYPE, "Message " + message.getId() + " expired at " + new Date(message.getExpiry()).toString() + ". Time now: " + new Date().toString());
					CTLog.getInstance().log("notify-send", 10000, "Message has expired: " + message.getId());
					return PushSystemInterface.SendResult.FailedDoNotRetry;
				}

				try
				{
					// The message content is replaced in place with the resolved content, which is
					// then used as the body of both the first post and any authenticated repost.
					message.setContent(mFileRefHandler.resolveFileRefs(message.getContent()));
				}
				catch (JSONException e)
				{
					CTLog.getInstance().log("notify-send", 10000, "Error parsing content JSON in message: " + message.getId());
					return PushSystemInterface.SendResult.FailedDoNotRetry;
				}
				catch (IOException e)
				{
					CTLog.getInstance().log("notify-send", 10000, "Failed to read attachment file in message: " + message.getId());
					return PushSystemInterface.SendResult.FailedDoNotRetry;
				}

				// The URL is rebuilt for each send and stored in the field that repostWithAuth
				// also reads.
				dataUploadURL = Utils.constructDataUploadURL(PushEngine.get().getContext());
				HttpResponse response;
				// Stays FailedDoNotRetry unless a response reaches handleResults.
				PushSystemInterface.SendResult result = PushSystemInterface.SendResult.FailedDoNotRetry;

				if (observer != null)
				{
					observer.connectionStateChange(PushSystem.State.connecting);
				}

				try
				{
					HttpParams params = httpClient.getParams();
					// Connect timeout is 5000 ms and read timeout 60000 ms; both are set on the
					// shared client params and persist for later sends.
					HttpConnectionParams.setConnectionTimeout(params, 5000);
					HttpConnectionParams.setSoTimeout(params, 60000);

					// Cookies saved by an earlier authenticated post are added to the store, so
					// this first, unauthenticated post can carry them.
					loadCookies();

					HttpPost postRequest = new HttpPost(dataUploadURL);
					postRequest.setHeader("Accept", "application/json");
					postRequest.setHeader("Content-type", "application/json");
					postRequest.setEntity(new StringEntity(message.getContent(), "UTF-8"));
					response = httpClient.execute(postRequest);

					result = handleResults(message, response);
					response.getEntity().consumeContent();
				}
				catch (IOException e)
				{
					CTLog.getInstance().log("notify-send", 20000, "Failed to send DataRequest: " + e.getMessage());

					if (observer != null)
					{
						observer.connectionStateChange(PushSystem.State.idle);
					}

					if (message.expired())
					{
						sendErrorResponse(message, EXPIRED_TYPE, "Message " + message.getId() + " expired at " + new Date(message.getExpiry()).toString() + ". Time now: " + new Date().toString());
						CTLog.getInstance().log("notify-send", 10000, "Message has expired: " + message.getId());
						return PushSystemInterface.SendResult.FailedDoNotRetry;
					}

					return PushSystemInterface.SendResult.Failed;
				}

				if (observer != null)
				{
					observer.connectionStateChange(PushSystem.State.idle);
				}

				// Any FailedDoNotRetry result that reaches this point also sends an error envelope
				// of type "other" to the observer.
				if (result == PushSystemInterface.SendResult.FailedDoNotRetry)
				{
					sendErrorResponse(message, OTHER_TYPE, "Failed for some other reason");
				}

				return result;
			}
		});
	}

	/**
	 * Logs on every call, even when connected is false, and only asks PushEngine to send pending
	 * messages when connected is true.
	 */
	@Override
	public void setNetworkConnected(boolean connected)
	{
		CTLog.getInstance().log("notify-send", 20000, "DataRequest: Network connected");

		if (connected)
		{
			PushEngine.get().doSendMessages();
		}
	}

	/**
	 * No connection is held open between posts, so starting only reports the connected state to
	 * the observer.
	 */
	@Override
	public void start()
	{
		if (observer != null)
		{
			observer.connectionStateChange(PushSystem.State.connected);
		}
	}

	@Override
	public void stop()
	{
		CTLog.getInstance().log("notify-send", 20000, "Stopped 'Post' Notification service");

		if (observer != null)
		{
			observer.connectionStateChange(PushSystem.State.idle);
		}
	}

	@Override
	public void subscribeChannel(String channelName)
	{
		CTLog.getInstance().log("notify-send", 30000, "Can't subscribe to channels using 'DataRequest'");
	}

	@Override
	public void unsubscribeChannel(String channelName)
	{
		CTLog.getInstance().log("notify-send", 30000, "Can't unsubscribe to channels using 'DataRequest'");
	}
}
