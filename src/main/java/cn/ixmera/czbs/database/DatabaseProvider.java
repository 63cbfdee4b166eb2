/*
 * Wraps a DatabseHelper and keeps one SQLiteDatabase handle in db that every operation opens on
 * demand. Reads open a read-only handle when none is open; writes and transaction calls reopen a
 * writable one when the handle is null or closed, and plain writes also reopen when it is
 * read-only. The open methods close any existing handle before taking a new one, so db is replaced
 * rather than shared. A static lock token, independent of db and shared by all instances, lets
 * callers claim the database by passing an owner object to lock and releasing it with unlock.
 */
package cn.ixmera.czbs.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import cn.ixmera.czbs.config.ApplicationConfig;

import com.quarivio.utility.Log;

public class DatabaseProvider {
	/** DEBUG标记 */
	private final static String TAG = "DatabaseProvider";
	/** 同步锁 */
	private static Object mLock;
	/** 上下文环境 */
	private Context mContext;
	/** SQLite数据库 */
	private SQLiteDatabase db;
	/** Cursor Factory */
	private SQLiteDatabase.CursorFactory mCursorFactory;
	/** 数据库帮助类 */
	private DatabseHelper mDatabseHelper;

	/**
	 * 创建DatabaseProvider
	 * 
	 * @param context
	 *            上下文环境
	 */
	public DatabaseProvider(Context context) {
		// Name and version come from ApplicationConfig; the helper does not open the file until a
		// database is requested.
		mDatabseHelper = new DatabseHelper(context, ApplicationConfig.DATABSE_NAME, null, ApplicationConfig.DATABSE_VERSION);
		setContext(context);
	}

	public DatabaseProvider(Context context, SQLiteDatabase.CursorFactory factory) {
		mDatabseHelper = new DatabseHelper(context, ApplicationConfig.DATABSE_NAME, factory, ApplicationConfig.DATABSE_VERSION);
		setContext(context);
		setCursorFactory(factory);
	}

	/**
	 * 返回一个以只读形式打开的SQLiteDatabase
	 */
	public SQLiteDatabase getReadableDatabase() {
		// Returns the helper's database without storing it in db, so the open/close tracking here
		// is bypassed; a SQLiteException is logged and rethrown.
		SQLiteDatabase db;
		try {
			Log.d(TAG, "getReadableDatabase");
			db = mDatabseHelper.getReadableDatabase();
		} catch (SQLiteException se) {
			Log.e(TAG, "database cannot be opened!");
			se.printStackTrace();
			throw se;
		}
		return db;
	}

	/**
	 * 返回一个以读写形式打开的SQLiteDatabase
	 */
	public SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db;
		try {
			Log.d(TAG, "getWritableDatabase");
			db = mDatabseHelper.getWritableDatabase();
		} catch (SQLiteException se) {
			Log.e(TAG, "database cannot be opened!");
			se.printStackTrace();
			throw se;
		}
		return db;
	}

	/**
	 * 布尔值，打开数据库（只读）
	 */
	public boolean openReadableDatabase() {
		// Closes the current handle first, so if opening then fails db stays null and false is
		// returned.
		boolean success = false;
		try {
			Log.d(TAG, "openReadableDatabase");
			if (db != null)
				closeDatabase();
			db = mDatabseHelper.getReadableDatabase();
			success = true;
		} catch (SQLiteException se) {
			Log.e(TAG, "database cannot be opened!");
			se.printStackTrace();
		}
		return success;
	}

	/**
	 * 布尔值，打开数据库（写）
	 */
	public boolean openWritableDatabase() {
		// Same as openReadableDatabase but requests a writable handle.
		boolean success = false;
		try {
			Log.d(TAG, "openWritableDatabase");
			if (db != null)
				closeDatabase();
			db = mDatabseHelper.getWritableDatabase();
			success = true;
		} catch (SQLiteException se) {
			Log.e(TAG, "database cannot be opened!");
			se.printStackTrace();
		}
		return success;
	}

	/**
	 * 布尔值，关闭数据库
	 */
	public boolean closeDatabase() {
		// Returns false when nothing is open; clearing db makes the next operation reopen.
		Log.e(TAG, "close database");
		boolean success;
		if (db == null) {
			Log.e(TAG, "database is null!");
			success = false;
		} else {
			db.close();
			db = null;
			success = true;
		}
		return success;
	}

	/**
	 * 开始事务
	 */
	public void beginTransaction() {
		// A handle that is already open, even read-only, is reused; only a null or closed handle
		// triggers a writable open.
		Log.d(TAG, "beginTransaction");
		// 如果数据库没有打开则尝试打开可写数据库
		if (db == null || !db.isOpen()) {
			Log.e(TAG, "database is null or didn't open!");
			openWritableDatabase();
		}
		db.beginTransaction();
	}

	/**
	 * 设置事务被成功执行了
	 */
	public void setTransactionSuccessful() {
		// Changes are committed only when this is called before endTransaction on the same handle;
		// otherwise endTransaction rolls them back.
		Log.d(TAG, "setTransactionSuccessful");
		// 如果数据库没有打开则尝试打开可写数据库
		if (db == null || !db.isOpen()) {
			Log.e(TAG, "database is null or didn't open!");
			openWritableDatabase();
		}
		db.setTransactionSuccessful();
	}

	/**
	 * 结束事务
	 */
	public void endTransaction() {
		// Callers put this in a finally block, as ContactGroupDao does, so the transaction ends on
		// both success and failure.
		Log.d(TAG, "endTransaction");
		// 如果数据库没有打开则尝试打开可写数据库
		if (db == null || !db.isOpen()) {
			Log.e(TAG, "database is null or didn't open!");
			openWritableDatabase();
		}
		db.endTransaction();
	}

	/**
	 * cursor，运行提供的SQL select语句
	 */
	public Cursor rawQuery(String sql) {
		// Returns null when the query throws; the exception is logged, not rethrown.
		Cursor cursor = null;
		// 如果数据库没有打开则尝试打开只读数据库
		if (db == null || !db.isOpen()) {
			Log.e(TAG, "database is null or didn't open!");
			openReadableDatabase();
		}

		try {
			cursor = db.rawQuery(sql, null);
			Log.d(TAG, "query success!");
		} catch (Exception e) {
			Log.e(TAG, "query faild!");
			e.printStackTrace();
		}

		return cursor;
	}

	/**
	 * cursor，运行提供的SQL select语句
	 * 
	 * @param selectionArgs
	 *            [替换占位符的字符串]
	 */
	public Cursor rawQuery(String sql, String... selectionArgs) {
		// Each string in selectionArgs binds in order to a ? placeholder; a failed query yields
		// null.
		Cursor cursor = null;
		// 如果数据库没有打开则尝试打开只读数据库
		if (db == null || !db.isOpen()) {
			Log.e(TAG, "database is null or didn't open!");
			openReadableDatabase();
		}

		try {
			cursor = db.rawQuery(sql, selectionArgs);
			Log.d(TAG, "query success!");
		} catch (Exception e) {
			Log.e(TAG, "query faild!");
			e.printStackTrace();
		}

		return cursor;
	}

	/**
	 * SQLException is logged and rethrown so the caller's transaction can skip
	 * setTransactionSuccessful and roll back.
	 */
	public void execSQL(String sql, Object... bindArgs) {
		// 如果数据库没有打开则尝试打开可写的数据库
		if (db == null || db.isReadOnly() || !db.isOpen()) {
			Log.e(TAG, "database is null or is read only or didn't open!");
			openWritableDatabase();
		}

		try {
			db.execSQL(sql, bindArgs);
			Log.d(TAG, "execute success!");
		} catch (SQLException e) {
			Log.e(TAG, "execute error!");
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Variant without bind arguments; the whole statement must be literal SQL.
	 */
	public void execSQL(String sql) throws SQLException {
		// 如果数据库没有打开则尝试打开可写的数据库
		if (db == null || db.isReadOnly() || !db.isOpen()) {
			Log.e(TAG, "database is null or is read only or didn't open!");
			openWritableDatabase();
		}

		try {
			db.execSQL(sql);
			Log.d(TAG, "execute success!");
		} catch (SQLException e) {
			Log.e(TAG, "execute error!");
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Unlike rawQuery, exceptions from db.query are not caught here and reach the caller.
	 */
	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		// 如果数据库没有打开则尝试打开只读的数据库
		if (db == null || !db.isOpen()) {
			Log.e(TAG, "database is null or didn't open!");
			openReadableDatabase();
		}
		Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		Log.d(TAG, "query success!");
		return cursor;
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String limit) {
		return query(table, columns, selection, selectionArgs, groupBy, having, null, limit);
	}

	/**
	 * Shorter overloads fill the omitted clauses with null, e.g. query(table, limit) selects all
	 * columns of all rows up to limit.
	 */
	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String limit) {
		return query(table, columns, selection, selectionArgs, null, null, null, limit);
	}

	public Cursor query(String table, String[] columns, String limit) {
		return query(table, columns, null, null, null, null, null, limit);
	}

	public Cursor query(String table, String limit) {
		return query(table, null, null, null, null, null, null, limit);
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		// 如果数据库没有打开则尝试打开可写的数据库
		if (db == null || db.isReadOnly() || !db.isOpen()) {
			Log.e(TAG, "database is null or is read only or didn't open!");
			openWritableDatabase();
		}

		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
		long id = db.insert(table, nullColumnHack, values);
		Log.d(TAG, "insert success!");
		return id;
	}

	public long insert(String table, ContentValues values) {
		// 如果数据库没有打开则尝试打开可写的数据库
		if (db == null || db.isReadOnly() || !db.isOpen()) {
			Log.e(TAG, "database is null or is read only or didn't open!");
			openWritableDatabase();
		}

		long id = db.insert(table, null, values);
		Log.d(TAG, "insert success!");
		return id;
	}

	public long insert(String sql) {
		long id = -1;
		// 如果数据库没有打开则尝试打开可写的数据库
		if (db == null || db.isReadOnly() || !db.isOpen()) {
			Log.e(TAG, "database is null or is read only or didn't open!");
			openWritableDatabase();
		}

		try {
			// The statement is closed in the inner finally even when executeInsert throws; a
			// SQLException leaves id at -1.
			SQLiteStatement statement = db.compileStatement(sql);
			try {
				id = statement.executeInsert();
			} finally {
				statement.close();
			}
			Log.d(TAG, "insert success!");
		} catch (SQLException e) {
			Log.e(TAG, "insert error!");
			e.printStackTrace();
		}

		return id;
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		// 如果数据库没有打开则尝试打开可写的数据库
		if (db == null || db.isReadOnly() || !db.isOpen()) {
			Log.e(TAG, "database is null or is read only or didn't open!");
			openWritableDatabase();
		}

		// Returns the number of rows changed; whereArgs bind to ? in whereClause.
		int row = db.update(table, values, whereClause, whereArgs);
		Log.d(TAG, "update success!");
		return row;
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		// 如果数据库没有打开则尝试打开可写的数据库
		if (db == null || db.isReadOnly() || !db.isOpen()) {
			Log.e(TAG, "database is null or is read only or didn't open!");
			openWritableDatabase();
		}

		// Returns the number of rows removed.
		int row = db.delete(table, whereClause, whereArgs);
		Log.d(TAG, "delete success!");
		return row;
	}

	public boolean isLock() {
		Log.d(TAG, "database lock or not !");
		// Reports SQLite's own lock held by the calling thread, unrelated to mLock; false when no
		// handle is open.
		return db == null ? false : db.isDbLockedByCurrentThread();
	}

	/**
	 * Succeeds when unowned or already owned by an equal token; there is no count, so lock(a),
	 * lock(a), unlock(a) leaves it free, while lock(a) then lock(b) returns false for b.
	 */
	public static synchronized boolean lock(Object lock) {
		boolean lockSuccess;
		if (mLock != null && !mLock.equals(lock)) {
			Log.e(TAG, "lock error! database is lokded by" + lock + "!");
			lockSuccess = false;
		} else {
			Log.d(TAG, "database locked by " + lock + " !");

			mLock = lock;
			lockSuccess = true;
		}
		return lockSuccess;
	}

	/**
	 * Only a token equal to the owner clears it; unlocking when unowned returns false.
	 */
	public static synchronized boolean unlock(Object key) {
		boolean unlockSuccess;
		if (mLock != null && mLock.equals(key)) {
			Log.d(TAG, "database unlock by " + key + " !");

			mLock = null;
			unlockSuccess = true;
		} else {
			unlockSuccess = false;
		}
		return unlockSuccess;
	}

	public DatabseHelper getDatabaseHelper() {
		return mDatabseHelper;
	}

	/**
	 * ContactGroupDao uses this context to look up the login user.
	 */
	public Context getContext() {
		return mContext;
	}

	public void setContext(Context mContext) {
		this.mContext = mContext;
	}

	public SQLiteDatabase.CursorFactory getCursorFactory() {
		return mCursorFactory;
	}

	public void setCursorFactory(SQLiteDatabase.CursorFactory mCursorFactory) {
		this.mCursorFactory = mCursorFactory;
	}

}
