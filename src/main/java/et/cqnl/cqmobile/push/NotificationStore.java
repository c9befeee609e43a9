/*
 * Singleton SQLite helper that keeps a log of notifications in the notification table. logMessage
 * inserts rows, getLatestNotifications reads the unhandled ones, markAllNotificationsAsHandled
 * flags them, and Purge deletes rows older than thirty days. Each method opens the database itself
 * and closes it in its finally block, and exceptions are logged rather than thrown.
 */
package et.cqnl.cqmobile.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import et.cqnl.cqmobile.util.RuntimeController;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class NotificationStore extends SQLiteOpenHelper {

	private static final String TAG = "NotificationStore";

	private static String DATABASE_NAME = "notification_log";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases.
	 */
	private static int DATABASE_VERSION = 7;
	/**
	 * deliverTime and handled are filled by their column defaults, so logMessage does not set
	 * them.
	 */
	private static String TABLE_LOGGING_CREATE = "CREATE TABLE notification ( logId INTEGER PRIMARY KEY AUTOINCREMENT, deliverTime TIMESTAMP DEFAULT CURRENT_TIMESTAMP, messageId Text, message Text, sound Text, minimumVolume Int, handled int DEFAULT 0, priority int, type Text);";
	protected Context context;

	public static NotificationStore getInstance() {
	    if(instance == null)
	       instance = new NotificationStore();
	    
	    return instance;
	}
	
	private static volatile NotificationStore instance = null;
	
	private NotificationStore() {
		super(RuntimeController.getInstance().getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL(TABLE_LOGGING_CREATE);
	}

	/**
	 * Below version 6 the old table is named logging; from 6 on it is notification. Either way the
	 * stored rows are dropped and the table is recreated empty. Example: upgrading from 5 to 7
	 * drops logging.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		if (oldVersion < 6)
			db.execSQL("DROP TABLE logging;");
		else
			db.execSQL("DROP TABLE notification;");

		onCreate(db);
	}


	public void logMessage(Notification notification) {

		SQLiteDatabase db = getWritableDatabase();

		try {
			ContentValues values = new ContentValues();
			values.put("message", notification.getMessage());
			values.put("messageId", notification.getMessageId());
			values.put("sound", notification.getSound());
			values.put("minimumVolume", notification.getMinimumVolume());			
			values.put("priority", notification.getPriority());
			// Stores the enum constant's name, such as "high".
			values.put("type", notification.getType().toString());

			// SQLiteDatabase.insert returns -1 on failure instead of throwing; the result is not
			// checked.
			db.insert("notification", null, values);
		}
		catch (Exception ex) {
			RuntimeController.getInstance().errorLog("CQMobile Notification", "Exception occured while creating notification log", ex);
		}
		finally {
			db.close();
		}
	}
	

	public List<Notification> getLatestNotifications()
	{
		List<Notification> notifications = new ArrayList<Notification>();
		// Orders rows by priority, newest first within a priority, and leaves out system push
		// messages.
		String query = String.format("SELECT messageId, message, type, sound, handled FROM notification WHERE handled = 0 and message != '%s' ORDER BY priority DESC, deliverTime DESC;", NotificationConstant.SYSTEM_PUSH_CONTENT);
		
		Cursor cursor = null;
		
		SQLiteDatabase db = getReadableDatabase();
		try {
			cursor = db.rawQuery(query, null);
		
			if(cursor.moveToFirst()) {
				do {
					String messageId = cursor.getString(0);
					String message = cursor.getString(1);
					String type = cursor.getString(2);
					String sound = cursor.getString(3);
	
					Notification notification = new Notification(messageId, type, sound, message);
					// The query keeps only rows with handled = 0, so this is always false here.
					notification.setHandled(cursor.getInt(4) > 0);
					
					notifications.add(notification);
				} while(cursor.moveToNext());
			}
			else {
				RuntimeController.getInstance().debugLog(TAG, "No notifications found");
			}
		}
		catch(Exception e) {
			RuntimeController.getInstance().errorLog("CQMobile Notification", "Exception occured while getting latest notification log", e);
		}
		finally {
			if(cursor != null) cursor.close();
			
			db.close();
		}
		
		return notifications;
	}
	

	/**
	 * Sets handled to 1 on every unhandled row.
	 */
	public void markAllNotificationsAsHandled() {

		SQLiteDatabase db = getWritableDatabase();

		try {
			db.compileStatement("update notification set handled = 1 where handled = 0;");

			db.execSQL("update notification set handled = 1 where handled = 0;");
		}
		catch(Exception e) {
			RuntimeController.getInstance().errorLog(TAG, "CQMobile purge error", e);
		}
		finally {
			db.close();
		}
	}


	public void Purge() {

		// deliverTime holds SQLite's CURRENT_TIMESTAMP: UTC, as yyyy-MM-dd HH:mm:ss.
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Thirty days is 2,592,000,000 ms, which is larger than the int maximum of 2,147,483,647,
		// so the long literal 30L keeps the product from overflowing.
		Date daysagoDate = new Date(System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000);

		SQLiteDatabase db = getWritableDatabase();

		try {
			SQLiteStatement deleteStatement = db.compileStatement("DELETE FROM notification WHERE deliverTime < ?;");
			// The fixed-width format lists fields from most to least significant, so comparing the
			// strings gives the same order as comparing the times.
			deleteStatement.bindString(1, sdf.format(daysagoDate));

			deleteStatement.executeUpdateDelete();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			Log.e("CQMobile purge error", ex.getMessage());
		}
		finally {
			db.close();
		}
	}
}
