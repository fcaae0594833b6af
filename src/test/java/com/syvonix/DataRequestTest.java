/*
 * Checks the DataRequest push system. A message on a channel is posted to the test server with the
 * username and password stored in Prefs. The answer is stored in the inbox on the same channel and
 * subchannel, carrying a reqId equal to the request's id. send queues a request through the engine
 * and polls answer until that reply appears. The tests cover the login cookie kept in the app's
 * files, error answers for bad or expired requests, outbox retention while the server is down, and
 * data URLs turned into file references.
 */
package com.syvonix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvonix.service.db.NotificationsDB;
import com.syvonix.service.db.PushMessage;
import com.syvonix.service.push.PushEngine;
import com.syvonix.service.push.PushSystem;
import com.syvonix.service.push.PushSystemInterface.SendResult;
import com.syvonix.service.push.datarequest.DataRequest;
import com.syvonix.utils.Files;
import com.syvonix.utils.Prefs;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** The DataRequest push system against the server stand-in's data-upload URL. */
public class DataRequestTest extends HostBase {

	@Before
	public void configure() throws Exception {
		Prefs.setUsername("alice");
		Prefs.setPassword("secret");
		// Runs before each test, after the credentials are already stored in Prefs.
		PushSystem.reconfigure("DataRequest,x");
	}

	/** The answer to pm in the inbox, on pm's channel and subchannel; null while there is none. */
	private static JSONObject answer(PushMessage pm) throws Exception {
		for (PushMessage m : NotificationsDB.get().getInboxMessages(pm.getChannel(), pm.getSubchannel(), false)) {
			JSONObject content = new JSONObject(m.getContent());
			if (pm.getId().equals(content.optString("reqId"))) {
				return content;
			}
		}
		return null;
	}

	private static JSONObject send(String content, long expiry) throws Exception {
		PushMessage pm = PushMessage.createNewPushMessage("req", "sub", content);
		// Tests pass 0 for ordinary requests and a time already past to get an expired answer.
		pm.setExpiry(expiry);
		PushEngine.get().sendPushMessage(pm);
		waitFor("the answer", () -> answer(pm) != null);
		return answer(pm);
	}

	@Test
	public void answerComesBackOnTheSameChannelAfterOneAuthenticatedResend() throws Exception {
		// A successful answer carries empty error fields, result true, and the request's own data
		// echoed under response.data.
		JSONObject answer = send("{\"a\":1}", 0);
		assertEquals("", answer.getString("errorType"));
		assertEquals("", answer.getString("errorMessage"));
		assertTrue(answer.getJSONObject("response").getBoolean("result"));
		assertEquals(1, answer.getJSONObject("response").getJSONObject("data").getInt("a"));
		waitFor("an empty outbox", () -> NotificationsDB.get().getOutboxMessages().isEmpty());

		// A new process rides on the stored cookie, so the stored password is no longer needed.
		assertTrue(new File(app.getFilesDir(), "coooooookies.ser").exists());
		Prefs.setPassword("wrong");
		// A new DataRequest plays a fresh process; the engine is set as its observer so that its
		// answers still reach the inbox.
		DataRequest fresh = new DataRequest();
		fresh.setObserver(PushEngine.get());
		PushMessage pm = PushMessage.createNewPushMessage("req", "sub", "{\"b\":2}");
		assertEquals(SendResult.Success, fresh.sendMessage(pm).get(20, TimeUnit.SECONDS));
		assertEquals(2, answer(pm).getJSONObject("response").getJSONObject("data").getInt("b"));

		// Without the cookie, a wrong password is resent once and then answered with an error.
		assertTrue(new File(app.getFilesDir(), "coooooookies.ser").delete());
		fresh = new DataRequest();
		fresh.setObserver(PushEngine.get());
		pm = PushMessage.createNewPushMessage("req", "sub", "{\"c\":3}");
		assertEquals(SendResult.FailedDoNotRetry, fresh.sendMessage(pm).get(20, TimeUnit.SECONDS));
		assertEquals("other", answer(pm).getString("errorType"));
		assertFalse(answer(pm).getJSONObject("response").getBoolean("result"));
	}

	@Test
	public void badAndExpiredRequestsAreAnsweredWithErrors() throws Exception {
		// A JSON array is not taken as a request body, so the answer carries errorType other and
		// result false.
		JSONObject bad = send("[1]", 0);
		assertEquals("other", bad.getString("errorType"));
		assertFalse(bad.getJSONObject("response").getBoolean("result"));
		// The expiry is one second in the past, which gives errorType expired.
		JSONObject expired = send("{\"a\":1}", System.currentTimeMillis() - 1000);
		assertEquals("expired", expired.getString("errorType"));
		// On the ignoreResponse channel, even a bad request stores no answer. The outbox emptying
		// shows the request was handled before the inbox is checked.
		PushEngine.get().sendPushMessage(PushMessage.createNewPushMessage("ignoreResponse", "sub", "[1]"));
		waitFor("an empty outbox", () -> NotificationsDB.get().getOutboxMessages().isEmpty());
		assertTrue(NotificationsDB.get().getInboxMessages("ignoreResponse", "", false).isEmpty());

		// Server down: a message waits in the outbox for a retry, with an expiry or without one.
		server.stop();
		PushMessage later = PushMessage.createNewPushMessage("req", "sub", "{}");
		later.setExpiry(System.currentTimeMillis() + 60000);
		PushEngine.get().sendPushMessage(later);
		PushMessage never = PushMessage.createNewPushMessage("req", "sub", "{}");
		// Sent straight through the push system and not through the engine; the Failed result
		// marks it as one to try again.
		assertEquals(SendResult.Failed, PushSystem.get().sendMessage(never).get(20, TimeUnit.SECONDS));
		assertNull(answer(never));
		assertNull(answer(later));
		// The message with a future expiry is still waiting as the first outbox entry.
		assertEquals(later.getId(), NotificationsDB.get().getOutboxMessages().get(0).getId());
	}

	@Test
	public void dataUrlInAnAnswerBecomesAFileRefThatIsResolvedOnSend() throws Exception {
		// Arbitrary bytes, including 0 and 0xff, are encoded as base64 inside a data URL.
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, (byte) 0xff, (byte) 0xd8 };
		String url = "data:image/png;base64," + Base64.encodeBase64String(png);
		String ref = send("{\"img\":\"" + url + "\"}", 0).getJSONObject("response").getJSONObject("data").getString("img");
		assertTrue(ref, ref.startsWith("fileref:"));
		// The text after the 8-character prefix "fileref:" is a file name in the attachments
		// directory.
		File file = new File(Files.getAttachmentsDir(), ref.substring(8));
		assertArrayEquals(png, FileUtils.readFileToByteArray(file));

		// Sent back, the reference goes out as the data URL, which the server echoes into a new file.
		String again = send("{\"img\":\"" + ref + "\"}", 0).getJSONObject("response").getJSONObject("data").getString("img");
		assertTrue(again, again.startsWith("fileref:") && !again.equals(ref));
		assertArrayEquals(png, FileUtils.readFileToByteArray(new File(Files.getAttachmentsDir(), again.substring(8))));
	}
}
