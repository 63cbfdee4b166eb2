/*
 * Reads and writes the MESSAGE_INFO table for the logged-in user, whose id is read once in the
 * constructor and bound into every statement as BELONG_USER_ID. Inserts flatten a MessageInfo
 * through row, with images and audios as JSON and received rows marked unread and unreported,
 * while pack rebuilds objects from query rows. Every write goes through execute, which runs all
 * its rows in one transaction, so a batch is stored completely or not at all, and in the second
 * case the method returns false. Queries return empty lists, zero or null when nothing matches.
 */
package cn.ixmera.czbs.dao;

import android.database.Cursor;

import cn.ixmera.czbs.bean.MessageCount;
import cn.ixmera.czbs.bean.MessageInfo;
import cn.ixmera.czbs.config.ApplicationCache;
import cn.ixmera.czbs.config.ApplicationConfig;
import cn.ixmera.czbs.config.TypeConfig;
import cn.ixmera.czbs.database.DatabaseProvider;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quarivio.utility.TimeUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the MESSAGE_INFO table, limited to the user id captured in the constructor.
 * MSG_MODE 0 rows are messages of a conversation with LINK_MAN_ID (IS_SENDED 1 for own replies),
 * MSG_MODE 1 rows are own group sends with their counts. IMAGES and AUDIOS hold JSON text.
 */
public class MessageInfoDao {
	/**
	 * The twenty placeholders are filled in row's order; the last five are BELONG_USER_ID,
	 * TIMESTAMP (time of insertion, unlike DATE_TIME), IS_REPORTED, IS_READED and IS_SENDED.
	 */
	private final String SQL_INSERT = "INSERT INTO [MESSAGE_INFO]([MSG_ID],[MSG_MODE],[LINK_MAN_ID],[LINK_MAN_TYPE],[ORG_USER_PIC],[THUMB_AVATAR],[LINK_MAN_NAME],[CONTENT],[IMAGES],[AUDIOS],[DATE_TIME],[SMS_UNSUCCESS_COUNT],[SMS_SUCCESS_COUNT],[MSG_UNREAD_COUNT],[MSG_READ_COUNT],[BELONG_USER_ID],[TIMESTAMP],[IS_REPORTED],[IS_READED],[IS_SENDED]) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ;";
	/**
	 * Every query selects these same names, so pack finds each column it reads; BELONG_USER_ID,
	 * TIMESTAMP, IS_REPORTED and IS_READED are not read back.
	 */
	private final String COLUMNS = "[MSG_ID],[MSG_MODE],[LINK_MAN_ID],[LINK_MAN_TYPE],[ORG_USER_PIC],[THUMB_AVATAR],[LINK_MAN_NAME],[CONTENT],[IMAGES],[AUDIOS],[DATE_TIME],[SMS_UNSUCCESS_COUNT],[SMS_SUCCESS_COUNT],[MSG_UNREAD_COUNT],[MSG_READ_COUNT],[IS_SENDED]";
	// Each conversation's latest row with its unread count, and every group send; newest first.
	private final String SQL_FIND_MESSAGE_GROUP = "SELECT " + COLUMNS + ",(SELECT COUNT(*) FROM [MESSAGE_INFO] U WHERE U.[BELONG_USER_ID]=M.[BELONG_USER_ID] AND U.[MSG_MODE]=0 AND U.[LINK_MAN_ID]=M.[LINK_MAN_ID] AND U.[IS_READED]=0) AS [UNREAD_COUNT],M.ROWID AS [ROW_ID] FROM [MESSAGE_INFO] M"
			+ " WHERE M.[BELONG_USER_ID]=? AND M.[MSG_MODE]=0 AND M.ROWID=(SELECT L.ROWID FROM [MESSAGE_INFO] L WHERE L.[BELONG_USER_ID]=M.[BELONG_USER_ID] AND L.[MSG_MODE]=0 AND L.[LINK_MAN_ID]=M.[LINK_MAN_ID] ORDER BY L.[DATE_TIME] DESC,L.ROWID DESC LIMIT 1)"
			+ " UNION ALL SELECT " + COLUMNS + ",0 AS [UNREAD_COUNT],ROWID AS [ROW_ID] FROM [MESSAGE_INFO] WHERE [BELONG_USER_ID]=? AND [MSG_MODE]=1"
			+ " ORDER BY [DATE_TIME] DESC,[ROW_ID] DESC LIMIT ? OFFSET ? ;";
	/**
	 * Group sends are looked up by id and mode, so a conversation message with the same MSG_ID
	 * never matches.
	 */
	private final String SQL_FIND_GROUP_MESSAGE_BY_ID = "SELECT " + COLUMNS + " FROM [MESSAGE_INFO] WHERE [MSG_ID]=? AND [MSG_MODE]=1 AND [BELONG_USER_ID]=? ;";
	/**
	 * DATE_TIME sorts as text, and ROWID breaks ties so messages with the same time keep their
	 * insertion order.
	 */
	private final String SQL_FIND_DIALOG = "SELECT " + COLUMNS + " FROM [MESSAGE_INFO] WHERE [LINK_MAN_ID]=? AND [MSG_MODE]=0 AND [BELONG_USER_ID]=? ORDER BY [DATE_TIME] ASC,ROWID ASC ;";
	/**
	 * Own replies are stored with IS_READED 1, so only received messages are counted.
	 */
	private final String SQL_FIND_UNREAD_COUNT = "SELECT COUNT(*) FROM [MESSAGE_INFO] WHERE [MSG_MODE]=0 AND [IS_READED]=0 AND [BELONG_USER_ID]=? ;";
	private final String SQL_FIND_UNREAD_MSG_ID = "SELECT [MSG_ID] FROM [MESSAGE_INFO] WHERE [LINK_MAN_ID]=? AND [MSG_MODE]=0 AND [IS_READED]=0 AND [BELONG_USER_ID]=? ;";
	/**
	 * Marks the whole conversation, replies included; running it again changes nothing.
	 */
	private final String SQL_SET_READED = "UPDATE [MESSAGE_INFO] SET [IS_READED]=1 WHERE [LINK_MAN_ID]=? AND [MSG_MODE]=0 AND [BELONG_USER_ID]=? ;";
	private final String SQL_SET_REPORTED = "UPDATE [MESSAGE_INFO] SET [IS_REPORTED]=1 WHERE [MSG_ID]=? AND [MSG_MODE]=0 AND [BELONG_USER_ID]=? ;";
	/**
	 * Parameter order matches the array built in updateCount: four counts, then MSG_ID, then the
	 * user id.
	 */
	private final String SQL_UPDATE_COUNT = "UPDATE [MESSAGE_INFO] SET [SMS_UNSUCCESS_COUNT]=?,[SMS_SUCCESS_COUNT]=?,[MSG_UNREAD_COUNT]=?,[MSG_READ_COUNT]=? WHERE [MSG_ID]=? AND [MSG_MODE]=1 AND [BELONG_USER_ID]=? ;";
	/**
	 * Removes both received messages and own replies of the conversation.
	 */
	private final String SQL_DELETE_DIALOG = "DELETE FROM [MESSAGE_INFO] WHERE [LINK_MAN_ID]=? AND [MSG_MODE]=0 AND [BELONG_USER_ID]=? ;";
	private final String SQL_DELETE_GROUP_MESSAGE = "DELETE FROM [MESSAGE_INFO] WHERE [MSG_ID]=? AND [MSG_MODE]=1 AND [BELONG_USER_ID]=? ;";
	private DatabaseProvider mDatabaseProvider;
	/**
	 * Captured once; a DAO made before the login user changes keeps working on the earlier user's
	 * rows.
	 */
	private int userId;
	private Gson mGson = new Gson();

	public MessageInfoDao(DatabaseProvider databaseProvider) {
		mDatabaseProvider = databaseProvider;
		// A logged-in user must exist when the DAO is built.
		userId = ApplicationCache.getLoginUser(mDatabaseProvider.getContext()).getUserId();
	}

	/**
	 * Received messages, stored unread and not yet reported.
	 */
	public boolean insert(List<MessageInfo> list) {
		// msgMode is forced to 0 whatever the item carries, and every row starts unread,
		// unreported and not own. An empty list runs no statement and returns true.
		Object[][] rows = new Object[list.size()][];
		for (int i = 0; i < rows.length; i++)
			rows[i] = row(list.get(i), 0, 0, 0);
		return execute(SQL_INSERT, rows);
	}

	/**
	 * An own send (a group send with msgMode 1) with its counts.
	 */
	public boolean insert(MessageInfo item, int msgMode) {
		// Own sends are stored read, reported and own, so they never count as unread; msgMode
		// chooses between a conversation reply and a group send.
		return execute(SQL_INSERT, row(item, msgMode, 1, 1));
	}

	/**
	 * An own reply in the conversation with the item's link man; its dateTime must be set.
	 */
	public boolean insertSendMessage(MessageInfo item) {
		return insert(item, TypeConfig.MESSAGE_MODE_UNGROUP);
	}

	/**
	 * The last five values trace as userId, now, 0, 0, 0 for a received message and userId, now,
	 * 1, 1, 1 for an own send, since IS_REPORTED takes the isSended value. Null image or audio
	 * lists and a null messageCount become NULL columns.
	 */
	private Object[] row(MessageInfo item, int msgMode, int isReaded, int isSended) {
		MessageCount count = item.getMessageCount();
		return new Object[] {
				item.getMsgId(),
				msgMode,
				item.getLinkManId(),
				item.getLinkMandType(),
				item.getOrgUserPic(),
				item.getThumbAvatar(),
				item.getLinkManName(),
				item.getContent(),
				item.getImages() == null ? null : mGson.toJson(item.getImages()),
				item.getAudios() == null ? null : mGson.toJson(item.getAudios()),
				item.getDateTime(),
				count == null ? null : count.getSmsUnSuccessCount(),
				count == null ? null : count.getSmsSuccessCount(),
				count == null ? null : count.getMsgUnReadCount(),
				count == null ? null : count.getMsgReadCount(),
				userId,
				TimeUtility.getNow(TimeUtility.TIME_STYLE_DATE_TIME_1),
				isSended,
				isReaded,
				isSended };
	}

	/**
	 * Runs the statement once for each row of arguments, all in one transaction.
	 */
	private boolean execute(String sql, Object[]... rows) {
		// Passing one Object[] makes a single row; an Object[][] is taken as the rows themselves.
		boolean success = false;
		mDatabaseProvider.beginTransaction();
		try {
			for (Object[] args : rows)
				mDatabaseProvider.execSQL(sql, args);
			// Reached only when every statement ran; otherwise endTransaction rolls the batch
			// back, the exception is printed and false is returned.
			mDatabaseProvider.setTransactionSuccessful();
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mDatabaseProvider.endTransaction();
		}
		return success;
	}

	/**
	 * One page of the message list from the given row offset.
	 */
	public List<MessageInfo> findMessageGroup(int offset) {
		List<MessageInfo> list = new ArrayList<MessageInfo>();
		// Bind order: the user id once for each half of the UNION ALL, then page size and offset.
		// The offset counts rows already loaded: with a page size of 20, the second page starts at
		// offset 20.
		Cursor cursor = mDatabaseProvider.rawQuery(SQL_FIND_MESSAGE_GROUP, userId + "", userId + "", ApplicationConfig.MESSAGE_PAGE_NUMBER + "", offset + "");
		while (cursor.moveToNext()) {
			list.add(pack(cursor));
		}
		cursor.close();
		return list;
	}

	/**
	 * Null when no group send has the id.
	 */
	public MessageInfo findGroupMessageById(String msgId) {
		MessageInfo item = null;
		Cursor cursor = mDatabaseProvider.rawQuery(SQL_FIND_GROUP_MESSAGE_BY_ID, msgId, userId + "");
		// Only the first row is used.
		if (cursor.moveToNext())
			item = pack(cursor);
		cursor.close();
		return item;
	}

	/**
	 * The whole conversation with the link man, oldest first.
	 */
	public List<MessageInfo> findDialogByLinkManId(String linkManId) {
		List<MessageInfo> list = new ArrayList<MessageInfo>();
		// linkManId arrives as text and is bound as a String argument.
		Cursor cursor = mDatabaseProvider.rawQuery(SQL_FIND_DIALOG, linkManId, userId + "");
		while (cursor.moveToNext()) {
			list.add(pack(cursor));
		}
		cursor.close();
		return list;
	}

	/**
	 * Unread received messages of all conversations.
	 */
	public int findUnreadCount() {
		int count = 0;
		Cursor cursor = mDatabaseProvider.rawQuery(SQL_FIND_UNREAD_COUNT, userId + "");
		if (cursor.moveToNext())
			count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	/**
	 * Ids of the still unread received messages in one conversation; call it before
	 * setReadedByLinkManId, after which this list is empty.
	 */
	public List<String> findUnReadMsgId(int linkManId) {
		List<String> list = new ArrayList<String>();
		Cursor cursor = mDatabaseProvider.rawQuery(SQL_FIND_UNREAD_MSG_ID, linkManId + "", userId + "");
		while (cursor.moveToNext()) {
			list.add(cursor.getString(0));
		}
		cursor.close();
		return list;
	}

	public boolean setReadedByLinkManId(int linkManId) {
		// Returns true even when no row matched.
		return execute(SQL_SET_READED, new Object[] { linkManId, userId });
	}

	/**
	 * Marks received messages as acknowledged to the server.
	 */
	public boolean setReported(List<String> msgIds) {
		// One UPDATE per id in a single transaction; ids of group sends are not touched, since the
		// statement requires MSG_MODE 0.
		Object[][] rows = new Object[msgIds.size()][];
		for (int i = 0; i < rows.length; i++)
			rows[i] = new Object[] { msgIds.get(i), userId };
		return execute(SQL_SET_REPORTED, rows);
	}

	/**
	 * Sets the current counts of own group sends.
	 */
	public boolean updateCount(List<MessageCount> counts) {
		Object[][] rows = new Object[counts.size()][];
		for (int i = 0; i < rows.length; i++) {
			MessageCount count = counts.get(i);
			// Ids without a matching group send update nothing, and the batch still succeeds.
			rows[i] = new Object[] { count.getSmsUnSuccessCount(), count.getSmsSuccessCount(), count.getMsgUnReadCount(), count.getMsgReadCount(), count.getMsgId(), userId };
		}
		return execute(SQL_UPDATE_COUNT, rows);
	}

	public boolean deleteDialogByLinkManId(int linkManId) {
		// Returns true even when the conversation had no rows.
		return execute(SQL_DELETE_DIALOG, new Object[] { linkManId, userId });
	}

	/**
	 * Deletes the own group send with the id.
	 */
	public boolean deleteMessageByMsgId(String msgId) {
		return execute(SQL_DELETE_GROUP_MESSAGE, new Object[] { msgId, userId });
	}

	/**
	 * Builds a message from the row; images and audios are empty lists when none are stored.
	 * UNREAD_COUNT is read only where the query selects it.
	 */
	public MessageInfo pack(Cursor cursor) {
		MessageInfo item = new MessageInfo();
		// Column indexes are looked up by name, so the column order of the query does not matter.
		item.setMsgId(cursor.getString(cursor.getColumnIndex("MSG_ID")));
		item.setMsgMode(cursor.getInt(cursor.getColumnIndex("MSG_MODE")));
		item.setLinkManId(cursor.getInt(cursor.getColumnIndex("LINK_MAN_ID")));
		item.setLinkManType(cursor.getInt(cursor.getColumnIndex("LINK_MAN_TYPE")));
		item.setOrgUserPic(cursor.getString(cursor.getColumnIndex("ORG_USER_PIC")));
		item.setThumbAvatar(cursor.getString(cursor.getColumnIndex("THUMB_AVATAR")));
		item.setLinkManName(cursor.getString(cursor.getColumnIndex("LINK_MAN_NAME")));
		item.setContent(cursor.getString(cursor.getColumnIndex("CONTENT")));
		// Gson returns null for a NULL column, which the next line turns into an empty list.
		List<MessageInfo.Image> images = mGson.fromJson(cursor.getString(cursor.getColumnIndex("IMAGES")), new TypeToken<List<MessageInfo.Image>>() {
		}.getType());
		item.setImages(images == null ? new ArrayList<MessageInfo.Image>() : images);
		List<MessageInfo.Audio> audios = mGson.fromJson(cursor.getString(cursor.getColumnIndex("AUDIOS")), new TypeToken<List<MessageInfo.Audio>>() {
		}.getType());
		item.setAudios(audios == null ? new ArrayList<MessageInfo.Audio>() : audios);
		item.setDateTime(cursor.getString(cursor.getColumnIndex("DATE_TIME")));
		// A MessageCount is attached to every row, conversation rows included, with the counts
		// read as stored.
		MessageCount count = new MessageCount();
		count.setMsgId(item.getMsgId());
		count.setSmsUnSuccessCount(cursor.getInt(cursor.getColumnIndex("SMS_UNSUCCESS_COUNT")));
		count.setSmsSuccessCount(cursor.getInt(cursor.getColumnIndex("SMS_SUCCESS_COUNT")));
		count.setMsgUnReadCount(cursor.getInt(cursor.getColumnIndex("MSG_UNREAD_COUNT")));
		count.setMsgReadCount(cursor.getInt(cursor.getColumnIndex("MSG_READ_COUNT")));
		item.setMessageCount(count);
		item.setIsSended(cursor.getInt(cursor.getColumnIndex("IS_SENDED")));
		// getColumnIndex gives -1 when the query lacks the column; only findMessageGroup selects
		// UNREAD_COUNT, so items from the other queries keep the default 0.
		if (cursor.getColumnIndex("UNREAD_COUNT") >= 0)
			item.setUnreadCount(cursor.getInt(cursor.getColumnIndex("UNREAD_COUNT")));
		return item;
	}

}
