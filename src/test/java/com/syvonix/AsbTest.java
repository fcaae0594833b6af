/*
 * Runs the asb push system against the test server's queues. It is configured by a comma-separated
 * string naming the system, the base URL, a key name and a key. One test checks that a sent
 * message comes back through the channel's subscription into the inbox. The other checks that a
 * send signed with a key the server does not hold is refused without retry and still leaves the
 * outbox.
 */
package com.syvonix;

import static org.junit.Assert.assertEquals;

import com.syvonix.service.db.NotificationsDB;
import com.syvonix.service.db.PushMessage;
import com.syvonix.service.push.PushEngine;
import com.syvonix.service.push.PushSystem;
import com.syvonix.service.push.PushSystemInterface;
import com.syvonix.stubs.AndroidHost;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The asb push system against the server's Service-Bus style queues. */
public class AsbTest extends HostBase {

	@Before
	public void signingKey() {
		// The server checks signatures against this key, so configuring "key" signs correctly and
		// "wrong" does not.
		server.setAsbKey("key");
	}

	@After
	public void stopPush() {
		// The engine is process-wide, so it is stopped after each test to keep its push system
		// from running on into the next one.
		PushEngine.get().stop(false);
	}

	@Test
	public void sentMessageComesBackToTheChannelsSubscriber() throws Exception {
		AndroidHost.startService(app);
		PushSystem.reconfigure("asb," + server.getBaseUrl() + "/asb,keyName,key");
		PushEngine.get().addChannel("chan");
		// The send follows only once the server lists a subscription for the channel.
		waitFor("the subscription", () -> !server.getAsbSubscriptions("chan").isEmpty());
		PushMessage sent = PushMessage.createNewPushMessage("chan", "sub", "hello");
		PushEngine.get().sendPushMessage(sent);
		waitFor("the message in the inbox", () -> !NotificationsDB.get().getInboxMessages("chan", "sub", false).isEmpty());
		List<PushMessage> inbox = NotificationsDB.get().getInboxMessages("chan", "sub", false);
		assertEquals(sent.getId(), inbox.get(0).getId());
		assertEquals("hello", inbox.get(0).getContent());
		assertEquals("asb", inbox.get(0).getProvider());
	}

	@Test
	public void wronglySignedSendIsRefusedAndNotRetried() throws Exception {
		AndroidHost.startService(app);
		PushSystem.reconfigure("asb," + server.getBaseUrl() + "/asb,keyName,wrong");
		PushMessage pm = PushMessage.createNewPushMessage("chan", "sub", "hello");
		assertEquals(PushSystemInterface.SendResult.FailedDoNotRetry, PushSystem.get().sendMessage(pm).get());
		// Sent through the engine, the same refusal must drop the message from the outbox instead
		// of keeping it for another try.
		PushEngine.get().sendPushMessage(pm);
		waitFor("the outbox to empty", () -> NotificationsDB.get().getOutboxMessages().isEmpty());
	}
}
