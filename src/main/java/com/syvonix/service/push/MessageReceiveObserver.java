/*
 * Callback that receives each push message delivered to an observer.
 */
package com.syvonix.service.push;

import com.syvonix.service.db.PushMessage;

public interface MessageReceiveObserver {
	public void messageReceived(PushMessage message);
}
