/*
 * Holds the message codes used as Message.what and the string keys used in Message bundles between
 * NotificationsClient and the service. NotificationsClient sends each request with a code and
 * reads the reply by switching on the same code, so a code names both a request and its reply.
 * Both sides must agree on these values, because only the integer and the key strings cross the
 * connection.
 */
package com.syvonix.service;

public class ServiceCalls {

	// Possible calls client can make on the service.
	public static final int MSG_REGISTER_CLIENT = 0;
	/**
	 * The codes are compile-time constants used as switch case labels in
	 * NotificationsClient.receiveMessage, so two equal codes would stop that class from compiling.
	 */
	public static final int MSG_UNREGISTER_CLIENT = 1;
	public static final int MSG_ADD_CHANNEL = 2;
	public static final int MSG_REMOVE_CHANNEL = 3;
	public static final int MSG_RECEIVE_NOTIFICATION = 4;
	public static final int MSG_LIST_CHANNELS = 5;
	public static final int MSG_SEND_MESSAGE = 6;
	public static final int MSG_DELETE_MESSAGE = 7;

	public static final int MSG_CANCEL_RECEIVE_NOTIFICATION = 8;
	public static final int MSG_CANCEL_ALL_RECEIVE_NOTIFICATIONS = 9;
	public static final int MSG_GET_MESSAGES = 10;
	public static final int MSG_ERROR = 11;
	public static final int MSG_ACK_MSG_RECEIPT = 12;

	public static final int MSG_RECEIVE_STORE_CHANGE = 13;
	public static final int MSG_GET_UNREAD_MESSAGES = 14;
	public static final int MSG_CANCEL_MESSAGE_STORE_NOTIFICATIONS = 15;

	public static final int MSG_CONFIGURE = 16;
	public static final int MSG_RECEIVE_OUTBOX_CHANGE = 17;
	public static final int MSG_CANCEL_RECEIVE_OUTBOX_CHANGE = 18;

	public static final int MSG_APP_CACHE_STATE_CHANGE = 19;
	public static final int MSG_APP_CACHE_SWAP = 20;
	public static final int MSG_APP_CACHE_START = 21;

	public static final int MSG_UI_AVAILABLITY = 22;
	
	// a list of the names of things the service might need (e.g. channel name, message content)
	// These are generally used as keys to pass data back and forth through a bundle in a message
	public static final String CHANNEL = "channel";
	public static final String SUBCHANNEL = "subchannel";
	public static final String CHANNEL_LIST = "channel_list";

	/**
	 * Most requests carry this key, and replies carry it back so each observer callback can name
	 * the request it answers.
	 */
	public static final String CALLBACK_ID = "callbackid";
	public static final String CALLBACK_TO_CANCEL = "callback_to_cancel";
	public static final String MESSAGE_PARCEL = "message_parcel";
	public static final String MESSAGE_PARCEL_LIST = "message_parcel_list";
	public static final String ID = "id";
	public static final String ERROR_MESSAGE = "error_message";
	public static final String MESSAGE_CHANGE_TYPE = "message_change_type";

	public static final String RECEIVER_ID = "receiver_id";
	public static final String CONFIG_STRING = "config_string";

	public static final String APPCACHE_STATE = "appcache_state";
	public static final String APPCACHE_DETAIL = "appcache_detail";
	public static final String APPCACHE_STARTED = "appcache_started";
	public static final String FORCE = "force";

	public static final String UI_AVAILABLE = "ui_available";
	
	public static final String CONTAINS_MESSAGE_PARCEL = "contains_message_parcel";

	public static final String DATE = "date";
	public static final String EXPIRY = "expiry";
	public static final String CONTENT = "content";

}
