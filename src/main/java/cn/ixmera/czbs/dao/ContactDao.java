/*
 * Reads and writes rows of the CONTACT table for one user, whose id is taken from ApplicationCache
 * when the object is built. Every insert stamps that id and the current time, and every delete and
 * query filters on it, so each user's contacts stay separate. Writes run inside a DatabaseProvider
 * transaction and return false if an exception occurs before it is marked successful. Queries turn
 * each row into a Contact through pack.
 */
package cn.ixmera.czbs.dao;

import android.database.Cursor;

import cn.ixmera.czbs.bean.Contact;
import cn.ixmera.czbs.config.ApplicationCache;
import cn.ixmera.czbs.database.DatabaseProvider;

import com.quarivio.utility.TimeUtility;

import java.util.ArrayList;
import java.util.List;

public class ContactDao {

    private DatabaseProvider mDatabaseProvider;
    private int userId;

    public ContactDao(DatabaseProvider databaseProvider) {
        mDatabaseProvider = databaseProvider;
        // A user must be logged in when this is constructed, because getLoginUser returns null
        // otherwise and getUserId would then throw. The id is fixed here, so a later change of
        // login is not picked up by this instance.
        userId = ApplicationCache.getLoginUser(mDatabaseProvider.getContext()).getUserId();
    }

    /**
     * The eleven placeholders follow the column order. Each insert passes values in the same
     * order, ending with the owner id and a timestamp.
     */
    private final String SQL_INSERT = "INSERT INTO [CONTACT]([LINK_MAN_ID],[LINK_MAN_NAME],[ORG_USER_PIC],[THUMB_AVATAR],[LINK_MAN_TYPE],[REMARKS],[PHONE],[DIAL_REQ],[GROUP_ID],[BELONG_USER_ID],[TIMESTAMP]) VALUES(?,?,?,?,?,?,?,?,?,?,?) ;";

    public boolean insert(Contact item) {
        boolean result = false;

        // Each single insert gets its own transaction. For many rows, the list overloads put the
        // whole batch in one transaction.
        mDatabaseProvider.beginTransaction();
        try {
            mDatabaseProvider.execSQL(SQL_INSERT,
                    item.getLinkManId(),
                    item.getLinkManName(),
                    item.getOrgUserPic(),
                    item.getThumbAvatar(),
                    item.getLinkManType(),
                    item.getRemarks(),
                    item.getPhone(),
                    item.getDialReq(),
                    item.getGroupId(),
                    userId,
                    TimeUtility.getNow(TimeUtility.TIME_STYLE_DATE_TIME_1));
            mDatabaseProvider.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDatabaseProvider.endTransaction();
        }

        return result;
    }

    public boolean insert(List<Contact> list) {
        boolean result = false;

        // The whole list shares one transaction, so one failing row leaves the batch uncommitted
        // and returns false. An empty list commits nothing and returns true. A null list throws
        // inside the try and returns false.
        mDatabaseProvider.beginTransaction();
        try {
            for (Contact item : list) {
                mDatabaseProvider.execSQL(SQL_INSERT,
                        item.getLinkManId(),
                        item.getLinkManName(),
                        item.getOrgUserPic(),
                        item.getThumbAvatar(),
                        item.getLinkManType(),
                        item.getRemarks(),
                        item.getPhone(),
                        item.getDialReq(),
                        item.getGroupId(),
                        userId,
                        TimeUtility.getNow(TimeUtility.TIME_STYLE_DATE_TIME_1));
            }
            mDatabaseProvider.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDatabaseProvider.endTransaction();
        }

        return result;
    }

    /**
     * Same as the list insert, except that every row is stored under the given group id and each
     * item's own group id is ignored.
     */
    public boolean insert(List<Contact> list, String gourpId) {
        boolean result = false;

        mDatabaseProvider.beginTransaction();
        try {
            for (Contact item : list) {
                mDatabaseProvider.execSQL(SQL_INSERT,
                        item.getLinkManId(),
                        item.getLinkManName(),
                        item.getOrgUserPic(),
                        item.getThumbAvatar(),
                        item.getLinkManType(),
                        item.getRemarks(),
                        item.getPhone(),
                        item.getDialReq(),
                        gourpId,
                        userId,
                        TimeUtility.getNow(TimeUtility.TIME_STYLE_DATE_TIME_1));
            }
            mDatabaseProvider.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDatabaseProvider.endTransaction();
        }

        return result;
    }

    private final String SQL_CLEAR = "DELETE FROM [CONTACT] WHERE [BELONG_USER_ID]=? ;";

    public boolean clear() {
        boolean result = false;

        mDatabaseProvider.beginTransaction();
        try {
            // Only the current user's rows are deleted. Other users' contacts stay.
            mDatabaseProvider.execSQL(SQL_CLEAR, userId);
            mDatabaseProvider.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDatabaseProvider.endTransaction();
        }

        return result;
    }

    private final String SQL_CLEAR_BY_GROUP = "DELETE FROM [CONTACT] WHERE [GROUP_ID]=? AND [BELONG_USER_ID]=? ;";

    public boolean clear(String groupId) {
        boolean result = false;

        mDatabaseProvider.beginTransaction();
        try {
            // Deletes one group's rows, and only those belonging to the current user.
            mDatabaseProvider.execSQL(SQL_CLEAR_BY_GROUP, groupId, userId);
            mDatabaseProvider.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDatabaseProvider.endTransaction();
        }

        return result;
    }

    /**
     * Both LIKE patterns get the same keyword, so a row matches if either its name or its phone
     * contains it. Sorting happens in SQL on the stored name.
     */
    private final String SQL_FIND_ALL = "SELECT [LINK_MAN_ID],[LINK_MAN_NAME],[ORG_USER_PIC],[THUMB_AVATAR],[LINK_MAN_TYPE],[REMARKS],[PHONE],[DIAL_REQ],[GROUP_ID],[BELONG_USER_ID],[TIMESTAMP] FROM [CONTACT] WHERE ([LINK_MAN_NAME] LIKE ? OR [PHONE] LIKE ?) AND [BELONG_USER_ID]=? ORDER BY [LINK_MAN_NAME] ASC ;";

    public List<Contact> findAll() {
        // An empty keyword becomes the pattern %%. That matches any non-null value, so a row is
        // left out only when both its name and phone are NULL.
        return findAll("");
    }

    public List<Contact> findAll(String keyword) {
        // A null keyword is treated as empty, so it lists all of the user's contacts instead of
        // failing.
        keyword = (keyword == null) ? "" : keyword;

        List<Contact> list = new ArrayList<Contact>();
        // For keyword 13, both patterns are %13%, matching a phone such as 13800000000 or a name
        // containing 13. The user id is bound as text because every argument is passed as a
        // string.
        Cursor cursor = mDatabaseProvider.rawQuery(SQL_FIND_ALL, "%" + keyword + "%", "%" + keyword + "%", userId + "");
        while (cursor.moveToNext()) {
            Contact item = pack(cursor);
            list.add(item);
        }
        cursor.close();

        return list;
    }

    private final String SQL_FIND_BY_GROUP_ID = "SELECT [LINK_MAN_ID],[LINK_MAN_NAME],[ORG_USER_PIC],[THUMB_AVATAR],[LINK_MAN_TYPE],[REMARKS],[PHONE],[DIAL_REQ],[GROUP_ID],[BELONG_USER_ID],[TIMESTAMP] FROM [CONTACT] WHERE [GROUP_ID]=? AND ([LINK_MAN_NAME] LIKE ? OR [PHONE] LIKE ?) AND [BELONG_USER_ID]=? ;";

    public List<Contact> findByGroupId(String groupId) {
        // Passing null here is mapped to an empty keyword below, so all of the group's contacts
        // for this user are returned.
        return findByGroupId(groupId, null);
    }

    public List<Contact> findByGroupId(String groupId, String keyword) {
        keyword = (keyword == null) ? "" : keyword;

        List<Contact> list = new ArrayList<Contact>();
        // The arguments follow the placeholder order of the query: the group id, the name pattern,
        // the phone pattern, then the owner id.
        Cursor cursor = mDatabaseProvider.rawQuery(SQL_FIND_BY_GROUP_ID, groupId, "%" + keyword + "%", "%" + keyword + "%", userId + "");
        while (cursor.moveToNext()) {
            Contact item = pack(cursor);
            list.add(item);
        }
        cursor.close();

        return list;
    }

    private final String SQL_FIND_BY_ID = "SELECT [LINK_MAN_ID],[LINK_MAN_NAME],[ORG_USER_PIC],[THUMB_AVATAR],[LINK_MAN_TYPE],[REMARKS],[PHONE],[DIAL_REQ],[GROUP_ID],[BELONG_USER_ID],[TIMESTAMP] FROM [CONTACT] WHERE[LINK_MAN_ID]=? AND [BELONG_USER_ID]=? ;";

    public Contact findById(int id) {
        Contact item = null;
        // The id is bound as text, and only the first matching row is used. If nothing matches,
        // the result stays null.
        Cursor cursor = mDatabaseProvider.rawQuery(SQL_FIND_BY_ID, id + "", userId + "");
        if (cursor.moveToNext()) {
            item = pack(cursor);
        }
        cursor.close();

        return item;
    }

    /**
     * Columns are looked up by name, so the column order in the SELECT does not matter.
     * BELONG_USER_ID and TIMESTAMP are selected but not copied into the Contact.
     */
    public Contact pack(Cursor cursor) {
        Contact item = new Contact();
        item.setLinkManId(cursor.getInt(cursor.getColumnIndex("LINK_MAN_ID")));
        item.setLinkManName(cursor.getString(cursor.getColumnIndex("LINK_MAN_NAME")));
        // A null or empty stored name is replaced with a fixed placeholder label. This happens
        // after the SQL ORDER BY, so those rows sort by their empty stored value, not by the
        // label.
        if(item.getLinkManName() == null || item.getLinkManName().equals("")){
            item.setLinkManName("未知联系人");
        }
        item.setOrgUserPic(cursor.getString(cursor.getColumnIndex("ORG_USER_PIC")));
        item.setThumbAvatar(cursor.getString(cursor.getColumnIndex("THUMB_AVATAR")));
        item.setLinkManType(cursor.getInt(cursor.getColumnIndex("LINK_MAN_TYPE")));
        item.setRemarks(cursor.getString(cursor.getColumnIndex("REMARKS")));
        item.setPhone(cursor.getString(cursor.getColumnIndex("PHONE")));
        item.setDialReq(cursor.getString(cursor.getColumnIndex("DIAL_REQ")));
        item.setGroupId(cursor.getInt(cursor.getColumnIndex("GROUP_ID")));

        return item;
    }

}
