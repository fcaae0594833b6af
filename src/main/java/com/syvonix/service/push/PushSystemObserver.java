package com.syvonix.service.push;

import com.syvonix.service.db.PushMessage;

public interface PushSystemObserver {
	public void messageReceived(PushMessage pm);
	public void connectionStateChange(PushSystem.State newState);
}
