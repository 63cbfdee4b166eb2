/*
 * Subclass of SQLiteOpenHelper that defines the schema of three tables: CONTACT, CONTACT_GROUP and
 * MESSAGE_INFO. onCreate runs the SQL_CREATE statements in one transaction when the database file
 * is first created. onUpgrade drops all three tables and rebuilds them from SQL_UPGRADE, so any
 * version change discards every stored row. No table declares a primary key or unique constraint,
 * so repeated inserts add duplicate rows.
 */
package cn.ixmera.czbs.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quarivio.utility.Log;

public class DatabseHelper extends SQLiteOpenHelper {
	private Context mContext;
	private SQLiteDatabase.CursorFactory mCursorFactory;
	private String mDatabseeName;
	private int mVersion;
	/**
	 * Creation order does not matter because no table references another; CONTACT_GROUP.GROUP_ID
	 * is TEXT, which is why ContactGroupDao passes group ids as strings.
	 */
	private final String SQL_CREATE[] = {
			// 联系人
			"CREATE TABLE [CONTACT] ("
					+ "[LINK_MAN_ID] INTEGER NOT NULL, " 
					+ "[LINK_MAN_NAME] TEXT , " 
					// 联系人名称
					+ "[ORG_USER_PIC] TEXT, " 
					// 头像地址
					+ "[THUMB_AVATAR] TEXT, " 
					// 缩略头像地址
					+ "[LINK_MAN_TYPE] INTEGER, " + "[REMARKS] TEXT, " 
					// 备注
					+ "[PHONE] TEXT, " 
					// 默认联系电话
					+ "[DIAL_REQ] TEXT, " 
					// 拨号请求
					+ "[GROUP_ID] INTEGER NOT NULL, " + "[BELONG_USER_ID] INTEGER NOT NULL, " + "[TIMESTAMP] TIMESTAMP NOT NULL" + ");",
			// 联系人分组
			"CREATE TABLE [CONTACT_GROUP] ( "
					+ "[GROUP_ID] TEXT NOT NULL, " 
					+ "[GROUP_NAME] TEXT NOT NULL, "
					+ "[GROUP_TYPE] INTEGER NOT NULL, " 
					+ "[BELONG_USER_ID] INTEGER NOT NULL, " + "[TIMESTAMP] TIMESTAMP NOT NULL" + ");",
			// 消息信息
			"CREATE TABLE [MESSAGE_INFO] ("
					+ "[MSG_ID] TEXT, " 
					+ "[MSG_MODE] INTEGER NOT NULL, " 
					+ "[LINK_MAN_ID] INTEGER, "
					+ "[LINK_MAN_TYPE] INTEGER, " 
					+ "[ORG_USER_PIC] TEXT, "
					+ "[THUMB_AVATAR] TEXT, " 
					+ "[LINK_MAN_NAME] TEXT, " 
					+ "[CONTENT] TEXT, " 
					+ "[IS_GROUP_SEND] INTEGER, " 
					+ "[IMAGES] TEXT, "
					+ "[AUDIOS] TEXT, " 
					+ "[DATE_TIME] TIMESTAMP NOT NULL, " 
					+ "[SMS_UNSUCCESS_COUNT] INTEGER, " 
					+ "[SMS_SUCCESS_COUNT] INTEGER, " 
					+ "[MSG_UNREAD_COUNT] INTEGER, " 
					+ "[MSG_READ_COUNT] INTEGER, " 
					+ "[BELONG_USER_ID] INTEGER NOT NULL, " 
					+ "[TIMESTAMP] TIMESTAMP NOT NULL, "
					+ "[IS_REPORTED] INTEGER, " 
					+ "[IS_READED] INTEGER, " 
					+ "[IS_SENDED] INTEGER, " 
					+ "[GROUP_FLAG] TEXT" + ");", };
	/**
	 * The drops must run before the creates; IF EXISTS lets the drops succeed when a table is
	 * absent. The create statements repeat SQL_CREATE, so any schema change has to be made in both
	 * arrays.
	 */
	private final String SQL_UPGRADE[] = {
			// 联系人
			"DROP TABLE IF EXISTS [CONTACT];",
			
			// 联系人分组
			"DROP TABLE IF EXISTS [CONTACT_GROUP];",
			
			// 消息信息
			"DROP TABLE IF EXISTS [MESSAGE_INFO];",
			
			// 联系人
			"CREATE TABLE [CONTACT] ("
					+ "[LINK_MAN_ID] INTEGER NOT NULL, " 
					+ "[LINK_MAN_NAME] TEXT , " 
					// 联系人名称
					+ "[ORG_USER_PIC] TEXT, " 
					// 头像地址
					+ "[THUMB_AVATAR] TEXT, " 
					// 缩略头像地址
					+ "[LINK_MAN_TYPE] INTEGER, " + "[REMARKS] TEXT, " 
					// 备注
					+ "[PHONE] TEXT, " 
					// 默认联系电话
					+ "[DIAL_REQ] TEXT, " 
					// 拨号请求
					+ "[GROUP_ID] INTEGER NOT NULL, " + "[BELONG_USER_ID] INTEGER NOT NULL, " + "[TIMESTAMP] TIMESTAMP NOT NULL" + ");",
			// 联系人分组
			"CREATE TABLE [CONTACT_GROUP] ( "
					+ "[GROUP_ID] TEXT NOT NULL, " 
					+ "[GROUP_NAME] TEXT NOT NULL, "
					+ "[GROUP_TYPE] INTEGER NOT NULL, " 
					+ "[BELONG_USER_ID] INTEGER NOT NULL, " + "[TIMESTAMP] TIMESTAMP NOT NULL" + ");",
			// 消息信息
			"CREATE TABLE [MESSAGE_INFO] ("
					+ "[MSG_ID] TEXT, " 
					+ "[MSG_MODE] INTEGER NOT NULL, " 
					+ "[LINK_MAN_ID] INTEGER, "
					+ "[LINK_MAN_TYPE] INTEGER, " 
					+ "[ORG_USER_PIC] TEXT, "
					+ "[THUMB_AVATAR] TEXT, " 
					+ "[LINK_MAN_NAME] TEXT, " 
					+ "[CONTENT] TEXT, " 
					+ "[IS_GROUP_SEND] INTEGER, " 
					+ "[IMAGES] TEXT, "
					+ "[AUDIOS] TEXT, " 
					+ "[DATE_TIME] TIMESTAMP NOT NULL, " 
					+ "[SMS_UNSUCCESS_COUNT] INTEGER, " 
					+ "[SMS_SUCCESS_COUNT] INTEGER, " 
					+ "[MSG_UNREAD_COUNT] INTEGER, " 
					+ "[MSG_READ_COUNT] INTEGER, " 
					+ "[BELONG_USER_ID] INTEGER NOT NULL, " 
					+ "[TIMESTAMP] TIMESTAMP NOT NULL, "
					+ "[IS_REPORTED] INTEGER, " 
					+ "[IS_READED] INTEGER, " 
					+ "[IS_SENDED] INTEGER, " 
					+ "[GROUP_FLAG] TEXT" + ");" };

	public DatabseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		// The version passed to super is compared with the one stored in the file to choose
		// between onCreate and onUpgrade when a database is first requested.
		super(context, name, factory, version);
		mContext = context;
		mDatabseeName = name;
		mCursorFactory = factory;
		mVersion = version;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if (db == null)
			throw new NullPointerException();
		// If any statement throws SQLException, setTransactionSuccessful is skipped and
		// endTransaction rolls back the tables made so far; the error is logged, not rethrown.
		db.beginTransaction();
		try {
			// create tables
			for (String sql : SQL_CREATE) {
				db.execSQL(sql);
			}
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e("DatabaseCreater", "Datebase create error.");
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (db == null)
			throw new NullPointerException();
		// Runs as one transaction, so a failed statement rolls back the drops along with the
		// creates; the error is logged and not rethrown.
		db.beginTransaction();
		try {
			// drop and recreate tables
			for (String sql : SQL_UPGRADE) {
				db.execSQL(sql);
			}

			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e("DatabaseUpgrade", "Datebase upgrade error.");
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

}
