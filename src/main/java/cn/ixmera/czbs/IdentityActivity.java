/*
 * Lists the cached user accounts so the user can pick one to sign in as. Choosing a row stores
 * that user as logged in, starts the message service and opens GrowthHelperActivity. The list
 * comes from the application cache, or after recreation from the saved state, which is also
 * written back to the cache. Back either just closes the screen or, when back2Login is true, sends
 * a logout request, clears the cached user and list, exits the app's activities and opens the
 * login screen. onResume and getCount take this back path when no list is cached.
 */
package cn.ixmera.czbs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixmera.czbs.bean.BaseRequest;
import cn.ixmera.czbs.bean.UserInfo;
import cn.ixmera.czbs.config.ApplicationCache;
import cn.ixmera.czbs.config.ApplicationConfig;
import cn.ixmera.czbs.config.CMDConfig;
import cn.ixmera.czbs.config.TypeConfig;
import cn.ixmera.czbs.net.AsyncFormExecutor;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.io.Serializable;
import java.util.List;

public class IdentityActivity extends Activity
{
    /**
     * Static and shared with GrowthHelperActivity, which clears it before opening this screen from
     * its web page; starts true.
     */
    public static boolean back2Login = true;

    /**
     * Key for the user list in the saved state.
     */
    private final String BUNDLE_USER_INFO_LIST = "UserInfoList";

    private List<UserInfo> mUserInfoList;
    private DisplayImageOptions mHeadOptions;
    private Gson gson = new Gson();

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_identity);
        // Update checks run on any network, not only wifi.
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.update(this);

        if (savedInstanceState != null)
        {
            // After recreation the saved list wins and is written back to the cache so both agree.
            mUserInfoList = (List<UserInfo>) savedInstanceState.get(BUNDLE_USER_INFO_LIST);
            ApplicationCache.setUserListCache(mUserInfoList, IdentityActivity.this);
        }
        else
            mUserInfoList = ApplicationCache.getUserListCache(IdentityActivity.this);
        
        ListView identityListView = (ListView) findViewById(R.id.identity_list);
        IdentityAdapter adapter = new IdentityAdapter(this);
        identityListView.setAdapter(adapter);
        identityListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The row position indexes mUserInfoList directly, matching getItem.
                login(mUserInfoList.get(position));
            }
        });
        
        // Rounded head pictures, cached in memory and on disk.
        mHeadOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc()
                .displayer(new RoundedBitmapDisplayer(getResources()
                        .getDimensionPixelSize(R.dimen.bitmap_rounded_size_normal))).build();
        ((CZBSApplication) getApplication()).addActivity(this);
    }

    /**
     * Finishing before starting the home screen drops this list from the back stack.
     */
    private void login(UserInfo user)
    {
        ApplicationCache.setLoginUser(IdentityActivity.this, user);
        finish();
        startService(new Intent(this, NewMessageUpdaterService.class));
        startActivity(new Intent(IdentityActivity.this, GrowthHelperActivity.class));
    }
    
    public void onClickBack(View view)
    {
        this.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // The cast requires the list object to be Serializable.
        outState.putSerializable(BUNDLE_USER_INFO_LIST, (Serializable) mUserInfoList);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed()
    {
        // finish() runs in both cases; with back2Login false, back only closes this screen. A screen
        // already finishing takes no second back (onResume and the adapter's counts both ask).
        if (isFinishing())
            return;
        finish();
        if (back2Login)
        {
            // The server logout carries the stored user's id and account type and is sent only
            // while someone is logged in.
            if (ApplicationCache.isLogined(IdentityActivity.this))
            {
                UserInfo user = ApplicationCache.getLoginUser(this);
                BaseRequest request = new BaseRequest();
                request.setCmd(CMDConfig.SYS_LOGOUT);
                request.setUserId(user.getUserId());
                request.setAccountType(user.getAccountType());
                AsyncFormExecutor.executePost(ApplicationConfig.URL_SYS, gson.toJson(request));
            }
            // Both cached values are cleared whether or not a logout request went out.
            ApplicationCache.setLoginUser(IdentityActivity.this, null);
            ApplicationCache.setUserListCache(null, IdentityActivity.this);
            ((CZBSApplication) getApplication()).exit();
            Intent intent = new Intent(IdentityActivity.this, LoginActivity.class);
            intent.putExtra(LoginActivity.NEED_AUTO_LOGIN, false);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume()
    {
        List<UserInfo> userList = ApplicationCache.getUserListCache(IdentityActivity.this);
        // With no cached list, back runs; when back2Login is true, that ends at the login screen.
        if(userList==null)
        {
            Toast.makeText(this, "请重新登陆", Toast.LENGTH_SHORT).show();
            onBackPressed();
        }
        super.onResume();
        MobclickAgent.onResume(IdentityActivity.this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(IdentityActivity.this);
    }

    private class IdentityAdapter extends BaseAdapter
    {
        private Context mContext;

        public IdentityAdapter(Context context)
        {
            mContext = context;
        }

        @Override
        public int getCount()
        {
            // A missing list closes the screen through onBackPressed, and the list shows empty
            // meanwhile.
            if(mUserInfoList == null)
            {
                IdentityActivity.this.onBackPressed();
                return 0;
            }
            else
                return mUserInfoList.size();
        }

        @Override
        public UserInfo getItem(int position)
        {
            return mUserInfoList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Ids are positions, since the list holds no other key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Rows are reused when the ListView passes one back.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_identity, null);
            }

            UserInfo user = mUserInfoList.get(position);
            ImageView headImageView = (ImageView) convertView.findViewById(R.id.identity_img);
            ImageLoader.getInstance().displayImage(user.getThumbAvatar(), headImageView, mHeadOptions, null);
                                                                           

            TextView nameTextView = (TextView) convertView.findViewById(R.id.identity_name);
            nameTextView.setText(user.getUserName());

            // Only the teacher and parents account types set the type label.
            switch (user.getAccountType())
            {
                case TypeConfig.ACCOUNT_TYPE_TEACHER:
                    TextView identityTextView = (TextView) convertView.findViewById(R.id.identity_type);
                    identityTextView.setText(R.string.teacher);
                    break;

                case TypeConfig.ACCOUNT_TYPE_PARENTS:
                    identityTextView = (TextView) convertView.findViewById(R.id.identity_type);
                    identityTextView.setText(R.string.parents);
                    break;
            }

            TextView schoolTextView = (TextView) convertView.findViewById(R.id.identity_school);
            schoolTextView.setText(user.getSchoolName());

            return convertView;
        }
    }
}
