package com.syvonix.service;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.syvonix.service.exceptions.MDesignServiceException;
import com.syvonix.utils.CTLog;

import java.lang.ref.WeakReference;

/**
 * This is the base for clients that talk to a service through Messengers. Requests go out through
 * mService, and replies come back to mMessenger and reach receiveMessage on the main thread.
 */
public abstract class ServiceClient
{
	
	protected Messenger mService;
	boolean mConnected;
	Messenger mMessenger;
	private Context mContext;
    private String mServiceName;
	private Class mServiceClass;
	
	public ServiceClient(Context context, String serviceName, Class serviceClass) {
		mContext = context;
		mServiceName = serviceName;
		mServiceClass = serviceClass;
		mMessenger = new Messenger(new IncomingHandler(this));
	}
	
	/**
	 * Is the service instantiated at least?
	 * @return True if running
	 */
	private boolean isServiceRunning() {
	    // Integer.MAX_VALUE means no limit on the list size. Every running service is checked by
	    // class name against mServiceName.
	    ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		for( ActivityManager.RunningServiceInfo service: manager.getRunningServices(Integer.MAX_VALUE) )
			if( mServiceName.equals(service.service.getClassName()) )
				return true;
		return false;
	}
	
	/** Called by handler to trigger the processing of a message locally (called because handler has a reference to the calling client)
	 * 
	 * @param msg Message to be processed
	 */
	final void receiveMessageHere(Message msg)
	{
		receiveMessage(msg);
	}
	
	/** Implement this to decide how to deal with received messages from the service.
	 * @param msg
	 */
	protected abstract void receiveMessage(Message msg);
	
	/** Make sure that the client is connected to a service, connecting first if the service isn't running
	 * 
	 * @throws MDesignServiceException
	 */
	protected void checkConnected() throws MDesignServiceException {
		// This succeeds only once the bind has completed and mService is set. A call made right
		// after the first connect will still throw.
		if( !isServiceRunning() ) connect();
		if( mService==null ) throw new MDesignServiceException("Unable to connect to service");
	}
	
	/**
	 * Starts and connects to the service.
	 * @throws MDesignServiceException 
	 */
	public void connect() throws MDesignServiceException {
		// Starting the service before binding means it keeps running after this client unbinds.
		if (!isServiceRunning()) {
			Intent service = new Intent(mContext, mServiceClass);
			mContext.startService(service);
		}
		
		// This is checked again because binding is only attempted on a running service.
		if (!isServiceRunning()) {
			CTLog.getInstance().log("shell", 40000, "Failed to start service");
			throw new MDesignServiceException("Unable to start/connect to mDesign service");
		}
		
		Intent service = new Intent(mContext, mServiceClass);
		// bindService returns at once. mService stays null until onServiceConnected runs on the
		// main thread.
		mContext.bindService(service, mConnection, Context.BIND_AUTO_CREATE);
	}

	/** Make a message of the given type
	 * 
	 * @param msgType Type of message to create
	 * @return Created message
	 */
	protected Message createMessage(int msgType) {
		Message msg = Message.obtain(null, msgType);
		// replyTo is how the service knows which client messenger to answer.
		msg.replyTo = mMessenger;
		return msg;
	}
	
	/**
	 * Unbinds your client from the service, if the service is running.
	 */
	public void disconnect() {
		if (isServiceRunning())
			mContext.unbindService(mConnection);
		mService = null;
		mConnected = false;
	}
	
	public boolean isConnected() { return mConnected; }
	
	/**
	 * Connection to the service; registers this client once connected
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Registering at once gives the service this client's replyTo. The service's
			// MSG_REGISTER_CLIENT reply is what triggers connectedToService.
			mService = new Messenger(service);
			mConnected = true;
			try {
				Message msg = Message.obtain(null, ServiceCalls.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);
				
			} catch (RemoteException e) {
			}
		}

		// Called on unexpected disconnect only.
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
			mConnected = false;
		}
	};
	
	/** Handles responses from the service as messages
	 */
	public static class IncomingHandler extends Handler {
		/**
		 * The reference is weak so that the handler, held by mMessenger, does not keep the client
		 * alive.
		 */
		private WeakReference mClient;

		public IncomingHandler(ServiceClient c) {
			// The main looper runs replies and observer callbacks on the UI thread, whatever
			// thread created the client.
			super(Looper.getMainLooper());
			mClient = new WeakReference(c);
		}
		
		@Override
	    public void handleMessage(Message msg) {
			ServiceClient client = (ServiceClient)mClient.get();
			// A reply that arrives after the client is gone is dropped.
			if (client != null)
				client.receiveMessageHere(msg);
		}
		
	}

}
