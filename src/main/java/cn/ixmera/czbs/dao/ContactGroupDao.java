/*
 * Stores and reads contact groups in the CONTACT_GROUP table, scoped to the id of the user who was
 * logged in when the DAO was built. Each write starts a transaction on the shared
 * DatabaseProvider, runs its SQL, marks the transaction successful and ends it in a finally block,
 * so true is returned only when no exception escaped. Reads run rawQuery with string arguments and
 * turn each row into a ContactGroup through pack.
 */
package cn.ixmera.czbs.dao;

import android.database.Cursor;

import cn.ixmera.czbs.bean.ContactGroup;
import cn.ixmera.czbs.config.ApplicationCache;
import cn.ixmera.czbs.database.DatabaseProvider;

import com.quarivio.utility.TimeUtility;

import java.util.ArrayList;
import java.util.List;

public class ContactGroupDao {
	/**
	 * The five placeholders bind in column order; BELONG_USER_ID comes from userId and TIMESTAMP
	 * from the current time formatted by TimeUtility.
	 */
	private final String SQL_INSERT = "INSERT INTO [CONTACT_GROUP]([GROUP_ID],[GROUP_NAME],[GROUP_TYPE],[BELONG_USER_ID],[TIMESTAMP]) VALUES(?,?,?,?,?) ;";
	private final String SQL_CLEAR = "DELETE FROM [CONTACT_GROUP] WHERE [BELONG_USER_ID]=? ;";
	private final String SQL_FIND_ALL = "SELECT [GROUP_ID],[GROUP_NAME],[GROUP_TYPE] FROM [CONTACT_GROUP] WHERE [BELONG_USER_ID]=? ;";
	private final String SQL_FIND_BY_ID = "SELECT [GROUP_ID],[GROUP_NAME],[GROUP_TYPE] FROM [CONTACT_GROUP] WHERE [GROUP_ID]=? AND [BELONG_USER_ID]=? ;";
	private DatabaseProvider mDatabaseProvider;
	private int userId;
	
	public ContactGroupDao(DatabaseProvider databseProvider){
		mDatabaseProvider = databseProvider;
		// The user id is fixed here, so every query and write of this instance stays scoped to
		// that user even if the login changes later.
		userId = ApplicationCache.getLoginUser(mDatabaseProvider.getContext()).getUserId();
	}
	
	public boolean insert(ContactGroup contactGroup){
		boolean success = false;
		mDatabaseProvider.beginTransaction();
		try {
			mDatabaseProvider.execSQL(SQL_INSERT, contactGroup.getGroupId(), contactGroup.getGroupName(), contactGroup.getGroupType(), userId, TimeUtility.getNow(TimeUtility.TIME_STYLE_DATE_TIME_1));
			mDatabaseProvider.setTransactionSuccessful();
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			mDatabaseProvider.endTransaction();
		}
		return success;
	}
	
	/**
	 * All rows share one transaction: if any execSQL throws, setTransactionSuccessful is skipped
	 * and endTransaction rolls back every row, returning false; an empty list commits nothing and
	 * returns true.
	 */
	public boolean insert(List<ContactGroup> contactGroups){
		boolean success = false;
		mDatabaseProvider.beginTransaction();
		try {
			for(ContactGroup contactGroup : contactGroups)
				mDatabaseProvider.execSQL(SQL_INSERT, contactGroup.getGroupId(), contactGroup.getGroupName(), contactGroup.getGroupType(), userId, TimeUtility.getNow(TimeUtility.TIME_STYLE_DATE_TIME_1));
			mDatabaseProvider.setTransactionSuccessful();
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			mDatabaseProvider.endTransaction();
		}
		return success;
	}
	
	/**
	 * Removes only the current user's groups; other users' rows are untouched.
	 */
	public boolean clear(){
		boolean success = false;
		mDatabaseProvider.beginTransaction();
		try {
			mDatabaseProvider.execSQL(SQL_CLEAR, userId);
			mDatabaseProvider.setTransactionSuccessful();
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			mDatabaseProvider.endTransaction();
		}
		return success;
	}
	
	public List<ContactGroup> findAll(){
		List<ContactGroup> contactGroups = new ArrayList<ContactGroup>();
		Cursor cursor = mDatabaseProvider.rawQuery(SQL_FIND_ALL, userId + "");
		while(cursor.moveToNext()){
			contactGroups.add(pack(cursor));
		}
		cursor.close();
		return contactGroups;
	}
	
	public ContactGroup findById(int contactGroupId){
		ContactGroup contactGroup = null;
		// GROUP_ID is stored as TEXT, so the int id is sent as its decimal string, e.g. 12 becomes
		// "12"; null is returned when no row matches, and only the first match is used.
		Cursor cursor = mDatabaseProvider.rawQuery(SQL_FIND_BY_ID, contactGroupId + "", userId + "");
		if(cursor.moveToNext())
			contactGroup = pack(cursor);
		cursor.close();
		return contactGroup;
	}

	/**
	 * Returns null for a null cursor or one positioned before the first or after the last row;
	 * columns are read by name, so the query must select GROUP_ID, GROUP_NAME and GROUP_TYPE.
	 */
	public ContactGroup pack(Cursor cursor) {
		ContactGroup contactGroup;
		if (cursor != null && !cursor.isAfterLast() && !cursor.isBeforeFirst()) {
			contactGroup = new ContactGroup();
			contactGroup.setGroupId(cursor.getString(cursor.getColumnIndex("GROUP_ID")));
			contactGroup.setGroupName(cursor.getString(cursor.getColumnIndex("GROUP_NAME")));
			contactGroup.setGroupType(cursor.getInt(cursor.getColumnIndex("GROUP_TYPE")));
		} else {
			contactGroup = null;
		}
		return contactGroup;
	}
	

}
