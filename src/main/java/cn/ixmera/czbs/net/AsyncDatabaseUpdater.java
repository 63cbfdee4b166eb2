/*
 * Runs background jobs that pull address-book groups, contacts and messages from the server and
 * mirror them into the local database, reporting each outcome through an optional callback. Every
 * job goes to one single-thread executor, so jobs run one at a time in submission order, and a job
 * that chains another one queues it behind jobs already waiting. Each job builds a BaseRequest
 * from the logged-in user, posts it as JSON, parses the reply with Gson and writes only while
 * holding the provider's lock. init must run before any job that has a callback finishes, because
 * results are posted through the shared handler. After message changes, open screens are nudged
 * through their static handlers to refresh lists and the unread badge.
 */
package cn.ixmera.czbs.net;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.ixmera.czbs.InteractionActivity;
import cn.ixmera.czbs.InterlocutionActivity;
import cn.ixmera.czbs.MainActivity;
import cn.ixmera.czbs.bean.BaseRequest;
import cn.ixmera.czbs.bean.ContactGroup;
import cn.ixmera.czbs.bean.MessageInfo;
import cn.ixmera.czbs.bean.UserInfo;
import cn.ixmera.czbs.bean.response.BaseResponse;
import cn.ixmera.czbs.bean.response.ContactGroupResponse;
import cn.ixmera.czbs.bean.response.ContactListResponse;
import cn.ixmera.czbs.bean.response.NewMessageListResponse;
import cn.ixmera.czbs.config.ApplicationCache;
import cn.ixmera.czbs.config.CMDConfig;
import cn.ixmera.czbs.config.StateConfig;
import cn.ixmera.czbs.dao.ContactDao;
import cn.ixmera.czbs.dao.ContactGroupDao;
import cn.ixmera.czbs.dao.MessageInfoDao;
import cn.ixmera.czbs.database.DatabaseProvider;

import com.quarivio.utility.TimeUtility;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncDatabaseUpdater {

    /**
     * Set by init and shared by every job; callbacks run on this handler's looper thread, never on
     * the worker thread.
     */
    private static Handler mHandler;

    /**
     * A single worker means jobs never overlap, so two sync jobs from this class cannot interleave
     * their clear and insert steps; jobs are only submitted with execute, never scheduled with a
     * delay.
     */
    private final static ExecutorService pool = Executors.newSingleThreadScheduledExecutor();

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one, usually the main thread.
     */
    public static void init() {
        mHandler = new Handler();
    }

    /**
     * Lets callbacks be delivered on any looper thread instead of the caller's.
     */
    public static void init(Looper looper) {
        mHandler = new Handler(looper);
    }

    /**
     * Refreshes groups and then their contacts, with no one notified of the result.
     */
    public static void updateGroup(final DatabaseProvider dp) {
        updateGroup(dp, true, null);
    }

    public static void updateGroup(final DatabaseProvider dp, DatabaseUpadterCallback callback) {
        updateGroup(dp, true, callback);
    }

    /**
     * Passing false refreshes groups only and skips the contact step.
     */
    public static void updateGroup(final DatabaseProvider dp, boolean isContantUpdate) {
        updateGroup(dp, isContantUpdate, null);
    }

    /**
     * Fetches the group list and on success replaces every stored group; with isContantUpdate
     * false the callback reports success here, otherwise updateContact is chained with the fetched
     * groups and delivers the final result to the same callback.
     */
    public static void updateGroup(final DatabaseProvider dp, final boolean isContantUpdate, final DatabaseUpadterCallback callback) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                Gson gson = new Gson();
                // The four user fields identify the caller and are sent with every command in this
                // class.
                UserInfo user = ApplicationCache.getLoginUser(dp.getContext());
                BaseRequest request = new BaseRequest();
                request.setCmd(CMDConfig.ADDRESS_GROUP_LIST);
                request.setUserId(user.getUserId());
                request.setAreaAbb(user.getAreaAbb());
                request.setSchoolId(user.getSchoolId());
                request.setAccountType(user.getAccountType());


                String content = gson.toJson(request);
                String json = null;

                try {
                    json = Form.doPost("http://api.example/mobile/pull/combine/address",content);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A null reply, including one left null by an IOException, ends the job with a
                // generic fixed message and writes nothing.
                if (json==null){
                    runCallBack(callback,"未知错误...");
                }else {

                    ContactGroupResponse response = null;
                    try {
                        response = gson.fromJson(json, ContactGroupResponse.class);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }

                    // An unparseable reply or one with no state gets a fixed message; a
                    // non-success state passes the server's own resultMsg to the callback.
                    if (response == null || response.getResultState() == null) {
                        runCallBack(callback,"网络不够给力哦亲！");
                    } else if (response.getResultState() == StateConfig.RESPONSE_STATE_SUCCESS) {
                        ContactGroupDao dao = new ContactGroupDao(dp);
                        try {
                            // Polls every 10 ms until lock(this) returns true; the Runnable is the
                            // owner token, and the same object is handed to unlock afterwards.
                            while (!dp.lock(this)) {
                                Thread.sleep(10);
                            }
                            // Clearing before inserting drops groups that vanished on the server;
                            // both steps happen within the same lock hold.
                            dao.clear();
                            dao.insert(response.getGroupList());
                            dp.unlock(this);
                            if (!isContantUpdate) {
                                runCallBack(callback,null);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The chained contact job is a new task on the same single thread, so it
                        // starts only after this run returns.
                        dp.closeDatabase();
                        if (isContantUpdate) {
                            updateContact(dp, response.getGroupList(),callback);
                        }
                    }else {
                        runCallBack(callback, response.getResultMsg());
                    }
                }



            }
        });
    }
    public static void updateContact(final DatabaseProvider dp, List<ContactGroup> groupList){
        updateContact(dp,groupList,null);
    }
    /**
     * Sends one request per group and replaces that group's stored contacts; the first failed
     * group ends the job with the callback and closes the database, leaving groups already written
     * in place; an empty list sends nothing and reports success at once.
     */
    public static void updateContact(final DatabaseProvider dp, List<ContactGroup> groupList,final DatabaseUpadterCallback callback) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                Gson gson = new Gson();

                UserInfo user = ApplicationCache.getLoginUser(dp.getContext());
                // One DAO serves every group in the loop.
                ContactDao dao = new ContactDao(dp);
                BaseRequest request = new BaseRequest();
                request.setCmd(CMDConfig.ADDRESS_GROUP_CONTACT_LIST);
                request.setUserId(user.getUserId());
                request.setAreaAbb(user.getAreaAbb());
                request.setSchoolId(user.getSchoolId());
                request.setAccountType(user.getAccountType());


                String content = null;
                String json = null;
                ContactListResponse response = null;
                // The same request object is reused, so only group id and type change per
                // iteration and the body is re-serialized each time.
                for (ContactGroup group : groupList) {
                    request.setGroupId(group.getGroupId());
                    request.setGroupType(group.getGroupType());
                    content = gson.toJson(request);
                    // Reset each pass so a previous group's reply can't satisfy this group's
                    // checks.
                    json = null;
                    response = null;
                    try {
                        json = Form.doPost("http://api.example/mobile/pull/combine/address",content);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (json==null){
                        runCallBack(callback,"未知错误...");
                        dp.closeDatabase();
                        return;
                    }
                    try {
                        response = gson.fromJson(json, ContactListResponse.class);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }

                    if (response == null || response.getResultState() == null) {
                        runCallBack(callback,"网络不够给力哦亲！");
                        dp.closeDatabase();
                        return;
                    } else if (response.getResultState() == StateConfig.RESPONSE_STATE_SUCCESS){

                        try {
                            while (!dp.lock(this)) {
                                Thread.sleep(10);
                            }
                            // Scoped by group id: if group 3 returns two contacts, only group 3's
                            // old rows are deleted and those two inserted, and other groups stay
                            // untouched.
                            dao.clear(group.getGroupId());
                            dao.insert(response.getManList(), group.getGroupId());
                            dp.unlock(this);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }else {
                        runCallBack(callback,response.getResultMsg());
                        dp.closeDatabase();
                        return;
                    }
                }

                // Reached only when every group succeeded.
                runCallBack(callback, null);
                dp.closeDatabase();

            }
        });
    }


    public static void updateMessage(final DatabaseProvider dp) {
        updateMessage(dp, null);
    }

    /**
     * Fetches new messages stamped with the current time, stores them, refreshes the screens that
     * are open, then acknowledges receipt to the server.
     */
    public static void updateMessage(final DatabaseProvider dp, final DatabaseUpadterCallback callback) {
        pool.execute(new Runnable() {
            // Kept as a field of this Runnable rather than a local; it is set once per run and
            // cleared after the acknowledgement.
            NewMessageListResponse response = null;

            @Override
            public void run() {
                try {
                    // Delays each fetch 100 ms after it reaches the worker; an interruption only
                    // logs and continues.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Gson gson = new Gson();


                MessageInfoDao dao = new MessageInfoDao(dp);
                UserInfo user = ApplicationCache.getLoginUser(dp.getContext());
                BaseRequest request = new BaseRequest();
                request.setCmd(CMDConfig.JXHD_NEW_MESSAGE_LIST);
                request.setUserId(user.getUserId());
                request.setAreaAbb(user.getAreaAbb());
                request.setSchoolId(user.getSchoolId());
                // The update time is the current time formatted with TIME_STYLE_DATE_TIME_1.
                request.setUpdateTime(TimeUtility.getNow(TimeUtility.TIME_STYLE_DATE_TIME_1));
                request.setAccountType(user.getAccountType());

                String json = null;

                try {
                    json = Form.doPost("http://api.example/mobile/pull/combine/jxhd", gson.toJson(request));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (json==null){
                    runCallBack(callback,"未知错误...");
                }else {

                    try {
                        response = gson.fromJson(json, NewMessageListResponse.class);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                    // When the reply can't be parsed, the raw reply text is handed to the callback
                    // as the message, and the unread badge is still refreshed from local data.
                    if (response == null) {
                        runCallBack(callback, json);
                        if (MainActivity.handler!=null){
                            final Message message = MainActivity.handler.obtainMessage();
                            message.what = MainActivity.REFRESH_MESSAGE_COUNT;
                            message.obj = dao.findUnreadCount();
                            message.sendToTarget();
                        }
                    } else {


                        if (response.getResultState() == null) {
                            runCallBack(callback,"网络不够给力哦亲！");
                        } else if (response.getResultState() == StateConfig.RESPONSE_STATE_SUCCESS) {
                            // New items are inserted without clearing first, so stored messages
                            // accumulate; an empty or missing list only refreshes the badge.
                            if (response.getItems()!=null&&response.getItems().size()>0) {
                                try {
                                    while (!dp.lock(this)) {
                                        Thread.sleep(10);
                                    }
                                    dao.insert(response.getItems());
                                    dp.unlock(this);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }else {
                                if (MainActivity.handler!=null){
                                    final Message message = MainActivity.handler.obtainMessage();
                                    message.what = MainActivity.REFRESH_MESSAGE_COUNT;
                                    message.obj = dao.findUnreadCount();
                                    message.sendToTarget();
                                }
                            }

                            // Success is reported before the group-send stats, screen refreshes
                            // and acknowledgement, so a caller may hear success while those steps
                            // still run.
                            runCallBack(callback, null);
                            // Group-send stats update stored counts; then the interaction list is
                            // refreshed if the main screen is in front, and the badge is updated.
                            if (response.getGroupsendstat() != null && !response.getGroupsendstat().isEmpty()) {
                                try {
                                    while (!dp.lock(this)) {
                                        Thread.sleep(10);
                                    }
                                    dao.updateCount(response.getGroupsendstat());
                                    dp.unlock(this);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (InteractionActivity.mHandler != null && isTop(dp, MainActivity.class)) {
                                    InteractionActivity.mHandler.sendEmptyMessage(InteractionActivity.REFRESH_MESSAGE);
                                }
                                if (MainActivity.handler!=null){
                                    final Message message = MainActivity.handler.obtainMessage();
                                    message.what = MainActivity.REFRESH_MESSAGE_COUNT;
                                    message.obj = dao.findUnreadCount();
                                    message.sendToTarget();
                                }
                            }

                            // If the conversation screen is in front, each new item is posted to
                            // it separately, from the last index down to the first; otherwise,
                            // including when items is null, the interaction list refreshes when
                            // the main screen is in front.
                            if (response.getItems() != null && isTop(dp, InterlocutionActivity.class)) {
                                List<MessageInfo> msgList = response.getItems();
                                for (int i = msgList.size() - 1; i >= 0; i--) {
                                    final Message message = InterlocutionActivity.Handler.obtainMessage();
                                    message.what = 0x1001;
                                    message.obj = msgList.get(i);
                                    message.sendToTarget();
                                }
                            }else if (InteractionActivity.mHandler != null && isTop(dp, MainActivity.class)) {
                                InteractionActivity.mHandler.sendEmptyMessage(InteractionActivity.REFRESH_MESSAGE);
                            }

                            // 更新头部未读信息
                            if (MainActivity.handler != null) {

                                // Message.obtain with a handler targets it like obtainMessage;
                                // this badge refresh runs after every successful fetch.
                                final Message message = Message.obtain(MainActivity.handler);
                                message.what = MainActivity.REFRESH_MESSAGE_COUNT;

                                message.obj = dao.findUnreadCount();
                                message.sendToTarget();
                            }


                            // Acknowledges receipt by reusing the request with the received
                            // command, no update time, hasSend holding the delivered ids and an
                            // empty hasRead; the reply isn't inspected, and only an IOException
                            // skips setReported, leaving those messages unreported locally.
                            if (response.getItems() != null && !response.getItems().isEmpty()) {
                                request.setCmd(CMDConfig.JXHD_RECEIVED_MESSAGE);
                                request.setUpdateTime(null);
                                ArrayList<String> hasSend = new ArrayList<String>();
                                for (MessageInfo item : response.getItems()) {
                                    hasSend.add(item.getMsgId());
                                }
                                request.setHasSend(hasSend);
                                request.setHasRead(new ArrayList<String>());
                                try {
                                    Form.doPost("http://api.example/mobile/pull/combine/jxhd", gson.toJson(request));
                                    dao.setReported(hasSend);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    return;
                                }
                                response = null;
                            }
                        } else {
                            runCallBack(callback, response.getResultMsg());
                        }
                    }
                }
            }
        });
    }


    public static void updateReadState(final DatabaseProvider dp, final int linkManId) {
        updateReadState(dp, linkManId, null);
    }

    /**
     * Collects the contact's unread message ids, reports them as read and on success marks that
     * contact's messages read locally, then refreshes the interaction list and badge.
     */
    public static void updateReadState(final DatabaseProvider dp, final int linkManId, final DatabaseUpadterCallback callback) {
        pool.execute(new Runnable() {

            // Declared as BaseResponse though the reply is parsed as NewMessageListResponse; only
            // the state and message are used.
            BaseResponse response = null;

            @Override
            public void run() {
                Gson gson = new Gson();

                MessageInfoDao dao = new MessageInfoDao(dp);
                // Ids are read before the request, outside the lock.
                List<String> msgList = dao.findUnReadMsgId(linkManId);
                UserInfo user = ApplicationCache.getLoginUser(dp.getContext());
                BaseRequest request = new BaseRequest();
                request.setCmd(CMDConfig.JXHD_RECEIVED_MESSAGE);
                request.setUserId(user.getUserId());
                request.setAreaAbb(user.getAreaAbb());
                request.setSchoolId(user.getSchoolId());
                request.setAccountType(user.getAccountType());
                request.setHasRead(msgList);
                request.setHasSend(new ArrayList<String>());

                String json = null;
                try {
                    json = Form.doPost("http://api.example/mobile/pull/combine/jxhd", gson.toJson(request));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (json==null){
                    runCallBack(callback,"未知错误...");
                }else {

                    try {
                        response = gson.fromJson(json, NewMessageListResponse.class);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }

                    if (response == null || response.getResultState() == null) {
                        runCallBack(callback,"网络不够给力哦亲！");
                    } else if (response.getResultState() == StateConfig.RESPONSE_STATE_SUCCESS) {

                        // Here the sleep sits inside the loop, so an interruption is logged and
                        // the wait goes on until the lock is held.
                        while (!dp.lock(this)) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // Marks by linkManId, not by the ids sent, so messages for that contact
                        // stored after the ids were collected are marked too.
                        dao.setReadedByLinkManId(linkManId);
                        dp.unlock(this);
                        runCallBack(callback, null);
                        if (InteractionActivity.mHandler != null && isTop(dp, MainActivity.class)) {
                            InteractionActivity.mHandler.sendEmptyMessage(InteractionActivity.REFRESH_MESSAGE);
                        }
                        final Message message = Message.obtain(MainActivity.handler);
                        message.what = MainActivity.REFRESH_MESSAGE_COUNT;

                        message.obj = dao.findUnreadCount();
                        message.sendToTarget();

                    } else {
                        runCallBack(callback, response.getResultMsg());
                    }
                }
            }
        });
    }

    /**
     * Stores an outgoing message locally with no network call and no callback, queued behind any
     * pending sync jobs.
     */
    public static void insertSendedMessage(final DatabaseProvider dp, final MessageInfo msg) {
        pool.execute(new Runnable() {
            @Override
            public void run() {

                // Waits for the lock before creating the DAO; an interruption only logs and
                // retries.
                while (!dp.lock(this)) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                MessageInfoDao dao = new MessageInfoDao(dp);
                dao.insertSendMessage(msg);
                dp.unlock(this);

            }
        });
    }

    /** Whether the app's front task shows the given screen; none is in front when the app has no task. */
    private static boolean isTop(DatabaseProvider dp, Class<?> activity) {
        // getRunningTasks(1) asks for just the front task, and its top activity's class name is
        // compared as a string.
        List<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager) dp.getContext().getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
        return !tasks.isEmpty() && tasks.get(0).topActivity.getClassName().equals(activity.getName());
    }

    /**
     * A null callback makes this a no-op; otherwise onResult is posted to mHandler, with null
     * meaning success and any other value being an error text.
     */
    public static void runCallBack(final DatabaseUpadterCallback callback, final String message) {
        if (callback != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(message);
                }
            });
        }
    }


    /**
     * onResult receives null on success, otherwise a fixed error text, the server's resultMsg or,
     * from updateMessage, the raw unparseable reply.
     */
    public interface DatabaseUpadterCallback {
        void onResult(String message);
    }
}
