/*
 * Stores notification messages in one SQLite file, notifications.db, opened lazily by db() with
 * PushEngine's context, so PushEngine must have its context before the first call. Inbox and
 * outbox share one column layout; channels, acks (receiver and message pairs) and seen (every id
 * received) are extra tables. Most public methods pass their work as an Op to run, which turns
 * SQLException into NotificationsDBException; getChannels and clear call db() directly.
 */
package com.syvonix.service.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syvonix.service.push.PushEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * The message store: inbox and outbox messages, subscribed channels, which receiver has
 * acknowledged which inbox message and the ids of every message received. A process-wide
 * singleton; the database is opened on first use with PushEngine's context.
 */
public class NotificationsDB {
	private static final NotificationsDB INSTANCE = new NotificationsDB();
	private static final String INBOX = "inbox";
	private static final String OUTBOX = "outbox";
	/**
	 * The order matches PushMessage's constructor, and query reads the columns by index in this
	 * order.
	 */
	private static final String[] COLUMNS = { "id", "channel", "subchannel", "content", "date", "expiry", "notification", "provider" };
	/**
	 * Set once by db() and then reused for every call.
	 */
	private SQLiteDatabase db;

	private interface Op<T> {
		T run(SQLiteDatabase db);
	}

	public static NotificationsDB get() {
		return INSTANCE;
	}

	/**
	 * Synchronized so that two threads making their first call open only one database.
	 */
	private synchronized SQLiteDatabase db() {
		if (db == null) {
			// getWritableDatabase runs onCreate only when the file does not exist yet.
			db = new SQLiteOpenHelper(PushEngine.get().getContext(), "notifications.db", null, 1) {
				@Override
				public void onCreate(SQLiteDatabase d) {
					for (String table : new String[] { INBOX, OUTBOX }) {
						d.execSQL("CREATE TABLE " + table + " (id TEXT PRIMARY KEY, channel TEXT, subchannel TEXT, content TEXT, "
								+ "date INTEGER, expiry INTEGER, notification TEXT, provider TEXT)");
					}
					d.execSQL("CREATE TABLE channels (name TEXT PRIMARY KEY)");
					d.execSQL("CREATE TABLE acks (receiver TEXT, message TEXT, PRIMARY KEY (receiver, message))");
					d.execSQL("CREATE TABLE seen (id TEXT PRIMARY KEY)");
				}

				@Override
				public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
				}
			}.getWritableDatabase();
		}
		return db;
	}

	/**
	 * Only SQLException is converted; any other runtime exception passes through unchanged.
	 */
	private <T> T run(Op<T> op) throws NotificationsDBException {
		try {
			return op.run(db());
		} catch (SQLException e) {
			throw new NotificationsDBException(e.getMessage());
		}
	}

	/**
	 * A where clause for channel and subchannel; "" or null matches any.
	 */
	private static String filter(String channel, String subchannel, List<String> args) {
		// "1 = 1" lets each condition start with AND. For example, channel "orders" with
		// subchannel "" gives "1 = 1 AND channel = ?" and args ["orders"].
		StringBuilder where = new StringBuilder("1 = 1");
		if (channel != null && !channel.isEmpty()) {
			where.append(" AND channel = ?");
			args.add(channel);
		}
		if (subchannel != null && !subchannel.isEmpty()) {
			where.append(" AND subchannel = ?");
			args.add(subchannel);
		}
		return where.toString();
	}

	private static List<PushMessage> query(SQLiteDatabase d, String table, String where, List<String> args, String order) {
		List<PushMessage> messages = new ArrayList<PushMessage>();
		Cursor c = d.query(table, COLUMNS, where, args.toArray(new String[0]), null, null, order);
		try {
			while (c.moveToNext()) {
				// getLong returns 0 for a NULL date or expiry.
				messages.add(new PushMessage(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
						c.getLong(4), c.getLong(5), c.getString(6), c.getString(7)));
			}
		} finally {
			c.close();
		}
		return messages;
	}

	private static List<String> args(String... values) {
		List<String> list = new ArrayList<String>();
		for (String v : values) {
			list.add(v);
		}
		return list;
	}

	private static void insert(SQLiteDatabase d, String table, PushMessage pm) {
		ContentValues v = new ContentValues();
		v.put("id", pm.getId());
		v.put("channel", pm.getChannel());
		v.put("subchannel", pm.getSubchannel());
		v.put("content", pm.getContent());
		v.put("date", pm.getDate());
		v.put("expiry", pm.getExpiry());
		v.put("notification", pm.getNotification());
		v.put("provider", pm.getProvider());
		// A duplicate id throws here, and run reports it as NotificationsDBException.
		d.insertOrThrow(table, null, v);
	}

	public List<PushMessage> getInboxMessages(String channel, String subchannel, final boolean newestFirst) throws NotificationsDBException {
		final List<String> args = new ArrayList<String>();
		final String where = filter(channel, subchannel, args);
		return run(new Op<List<PushMessage>>() {
			public List<PushMessage> run(SQLiteDatabase d) {
				return query(d, INBOX, where, args, newestFirst ? "date DESC" : "date ASC");
			}
		});
	}

	/**
	 * Inbox messages on the channel/subchannel that receiverId has not acknowledged.
	 */
	public List<PushMessage> getUndeliveredInboxMessages(String channel, String subchannel, String receiverId) throws NotificationsDBException {
		final List<String> args = new ArrayList<String>();
		final String where = filter(channel, subchannel, args) + " AND id NOT IN (SELECT message FROM acks WHERE receiver = ?)";
		// Added after the channel args to match the order of the placeholders; a null receiver is
		// compared as "".
		args.add(receiverId == null ? "" : receiverId);
		return run(new Op<List<PushMessage>>() {
			public List<PushMessage> run(SQLiteDatabase d) {
				return query(d, INBOX, where, args, "date ASC");
			}
		});
	}

	public PushMessage getInboxMessage(final String id) throws NotificationsDBException {
		List<PushMessage> found = run(new Op<List<PushMessage>>() {
			public List<PushMessage> run(SQLiteDatabase d) {
				return query(d, INBOX, "id = ?", args(id), null);
			}
		});
		// Null when no inbox row has that id.
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Stores the message unless the store has had one with its id before, deleted ones too; true
	 * when stored.
	 */
	public synchronized boolean addInboxMessage(final PushMessage pm) throws NotificationsDBException {
		return run(new Op<Boolean>() {
			public Boolean run(SQLiteDatabase d) {
				ContentValues v = new ContentValues();
				v.put("id", pm.getId());
				// CONFLICT_IGNORE returns -1 when the id is already in seen. Deletes never touch
				// seen, so a message removed earlier and received again is still refused.
				if (d.insertWithOnConflict("seen", null, v, SQLiteDatabase.CONFLICT_IGNORE) == -1) {
					return false;
				}
				insert(d, INBOX, pm);
				return true;
			}
		});
	}

	public void deleteInboxMessage(final String id) throws NotificationsDBException {
		run(new Op<Integer>() {
			public Integer run(SQLiteDatabase d) {
				d.delete(INBOX, "id = ?", new String[] { id });
				// The message's acks go with it, so none are left pointing at a missing message.
				return d.delete("acks", "message = ?", new String[] { id });
			}
		});
	}

	public void addOutboxMessage(final PushMessage pm) throws NotificationsDBException {
		run(new Op<Void>() {
			public Void run(SQLiteDatabase d) {
				insert(d, OUTBOX, pm);
				return null;
			}
		});
	}

	public List<PushMessage> getOutboxMessages() throws NotificationsDBException {
		return run(new Op<List<PushMessage>>() {
			public List<PushMessage> run(SQLiteDatabase d) {
				// A null where clause returns every outbox row, oldest first.
				return query(d, OUTBOX, null, args(), "date ASC");
			}
		});
	}

	public void deleteOutboxMessage(final String id) throws NotificationsDBException {
		run(new Op<Integer>() {
			public Integer run(SQLiteDatabase d) {
				return d.delete(OUTBOX, "id = ?", new String[] { id });
			}
		});
	}

	public void addChannel(final String channel) throws NotificationsDBException {
		run(new Op<Long>() {
			public Long run(SQLiteDatabase d) {
				ContentValues v = new ContentValues();
				v.put("name", channel);
				// A channel already present is ignored rather than raising an error.
				return d.insertWithOnConflict("channels", null, v, SQLiteDatabase.CONFLICT_IGNORE);
			}
		});
	}

	public void removeChannel(final String channel) throws NotificationsDBException {
		run(new Op<Integer>() {
			public Integer run(SQLiteDatabase d) {
				return d.delete("channels", "name = ?", new String[] { channel });
			}
		});
	}

	public List<String> getChannels() {
		List<String> channels = new ArrayList<String>();
		// Not wrapped in run, so a SQLException here is thrown unchanged; rows come back in rowid
		// order.
		Cursor c = db().query("channels", new String[] { "name" }, null, null, null, null, "rowid");
		try {
			while (c.moveToNext()) {
				channels.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return channels;
	}

	/**
	 * Records that the receiver has been given the message.
	 */
	public void ack(final String receiverId, final String messageId) throws NotificationsDBException {
		run(new Op<Long>() {
			public Long run(SQLiteDatabase d) {
				ContentValues v = new ContentValues();
				v.put("receiver", receiverId);
				v.put("message", messageId);
				// A repeated ack for the same pair is ignored.
				return d.insertWithOnConflict("acks", null, v, SQLiteDatabase.CONFLICT_IGNORE);
			}
		});
	}

	/**
	 * Deletes inbox and outbox messages whose expiry has passed, and the acks of gone messages.
	 */
	public void deleteExpiredMessages() throws NotificationsDBException {
		// Taken once, so both tables use the same cut-off. Expiry 0 is never deleted; expiry 1000
		// with now 2000 is.
		final String[] now = { String.valueOf(System.currentTimeMillis()) };
		run(new Op<Integer>() {
			public Integer run(SQLiteDatabase d) {
				d.delete(INBOX, "expiry > 0 AND expiry < ?", now);
				d.delete(OUTBOX, "expiry > 0 AND expiry < ?", now);
				// Also removes acks left by inbox rows deleted some other way.
				return d.delete("acks", "message NOT IN (SELECT id FROM inbox)", null);
			}
		});
	}

	/**
	 * Empties every table but the ids of the messages the store has had.
	 */
	public void clear() {
		SQLiteDatabase d = db();
		// seen is left out, so ids received before a clear are still refused by addInboxMessage.
		for (String table : new String[] { INBOX, OUTBOX, "channels", "acks" }) {
			d.delete(table, null, null);
		}
	}
}
