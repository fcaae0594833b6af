/*
 * Holds one notification message and converts it between JSON (the JSON constructor and
 * getJSONObject), Parcel (CREATOR and writeToParcel) and the plain constructor that
 * NotificationsDB uses. Parcel writing and reading must keep the same field order. Both factory
 * methods give a new random UUID id and the current time as the date.
 */
package com.syvonix.service.db;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A notification message. Dates and expiry are milliseconds since the epoch; an expiry of 0 means
 * the message never expires.
 */
public class PushMessage implements Parcelable {
	private String id;
	private String channel;
	private String subchannel;
	private String content;
	private long date;
	private long expiry;
	private String notification;
	private String provider;

	public static final Parcelable.Creator<PushMessage> CREATOR = new Parcelable.Creator<PushMessage>() {
		@Override
		public PushMessage createFromParcel(Parcel in) {
			// Reads the fields in exactly the order writeToParcel writes them.
			return new PushMessage(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readLong(), in.readLong(), in.readString(), in.readString());
		}

		@Override
		public PushMessage[] newArray(int size) {
			return new PushMessage[size];
		}
	};

	/**
	 * Package-private: used by NotificationsDB and CREATOR, which supply every field themselves.
	 */
	PushMessage(String id, String channel, String subchannel, String content, long date, long expiry,
			String notification, String provider) {
		this.id = id;
		this.channel = channel;
		this.subchannel = subchannel;
		this.content = content;
		this.date = date;
		this.expiry = expiry;
		this.notification = notification;
		this.provider = provider;
	}

	/**
	 * Reads a full message, as written by getJSONObject. Only the channel is required.
	 */
	public PushMessage(JSONObject json) throws JSONException {
		// Missing fields get a new UUID, "" strings, the current time and expiry 0. A missing
		// channel throws JSONException, and a JSON null content becomes the text "null".
		this(json.optString("id", UUID.randomUUID().toString()), json.getString("channel"),
				json.optString("subchannel", ""), text(json.opt("content")),
				json.optLong("date", System.currentTimeMillis()), json.optLong("expiry", 0),
				json.optString("notification", ""), json.optString("provider", ""));
	}

	/**
	 * A new message from the web page: channel, subchannel, content (a string or any JSON value),
	 * optional expiry, notification and provider. It gets a new id and the current date.
	 */
	public static PushMessage createNewPushMessage(JSONObject json) throws JSONException {
		// Unlike the JSON constructor, subchannel and content are required here. An object or
		// array content is stored as its JSON text.
		return new PushMessage(UUID.randomUUID().toString(), json.getString("channel"),
				json.getString("subchannel"), text(json.get("content")), System.currentTimeMillis(),
				json.optLong("expiry", 0), json.optString("notification", ""), json.optString("provider", ""));
	}

	public static PushMessage createNewPushMessage(String channel, String subchannel, String content) {
		return new PushMessage(UUID.randomUUID().toString(), channel, subchannel, content,
				System.currentTimeMillis(), 0, "", "");
	}

	private static String text(Object value) {
		return value == null ? "" : value.toString();
	}

	public JSONObject getJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("channel", channel);
		json.put("subchannel", subchannel);
		json.put("content", content);
		json.put("date", date);
		json.put("expiry", expiry);
		json.put("notification", notification);
		json.put("provider", provider);
		return json;
	}

	public boolean expired() {
		// Expiry 0 never expires; expiry 5000 read at time 6000 counts as expired.
		return expiry > 0 && expiry < System.currentTimeMillis();
	}

	public String getId() {
		return id;
	}

	public String getChannel() {
		return channel;
	}

	public String getSubchannel() {
		return subchannel;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public long getExpiry() {
		return expiry;
	}

	public void setExpiry(long expiry) {
		this.expiry = expiry;
	}

	public String getNotification() {
		return notification;
	}

	public void setNotification(String notification) {
		this.notification = notification;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(channel);
		out.writeString(subchannel);
		out.writeString(content);
		out.writeLong(date);
		out.writeLong(expiry);
		out.writeString(notification);
		out.writeString(provider);
	}
}
