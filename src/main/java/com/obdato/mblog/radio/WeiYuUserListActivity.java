/*
 * Shows a paged list of users loaded from one of three sources, chosen by the "_type" intent
 * extra: recommended users, a keyword search, or a search by the filters in the launching intent.
 * onCreate sets the title and starts the first background task. Each task requests page
 * `mUserAdapter.page` with 20 rows and passes its result and error string id to disposeResult on
 * the UI thread. disposeResult appends the rows to the adapter, updates the empty view or shows a
 * toast, and then either removes the footer row or hides part of it. A click on the footer loads
 * the next page while hasMore allows it, a click on a user opens RadioUserMainActivity, and
 * onDestroy cancels running tasks and clears the shared ImageManager drawable cache.
 */
package com.obdato.mblog.radio;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.entity.UserItem;
import com.obdato.mblog.info.entity.UserList;
import com.obdato.mblog.square.entity.BloggerList;
import com.obdato.mblog.utils.ImageManager;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.util.List;

import org.apache.http.ParseException;

/**
 * Holds the load mode, one task reference per mode, and the footer and empty views that
 * disposeResult updates after each page.
 */
public class WeiYuUserListActivity extends ListActivity {
    public static final String REQUEST_TYPE = "_type";
    public static final String REQUEST_SEARCH = "search";
    public static final String REQUEST_SEARCH_CONDITION = "condition";
    /**
     * Values for the REQUEST_TYPE extra. A missing extra falls back to TYPE_RECOMMEND, and a value
     * outside these three matches no case in onCreate, so nothing is loaded.
     */
    public static final int TYPE_RECOMMEND = 520;
    public static final int TYPE_SEARCH = 521;
    public static final int TYPE_SEARCH_BY_CONDITON = 522;

    private ViewGroup mEmptyView;
    private ViewGroup mFooterView;
    private ListView mListView;
    private TextView mTitle;

    private UserAdapter mUserAdapter;

    private GetRecommendUserTask mGetRecommendUserTask;
    private SearchUserTask mSearchUserTask;
    private SearchUserByConditionTask mSearchUserByConditionTask;

    /**
     * Set once in onCreate. A footer click uses it again to pick which task loads the next page.
     */
    private int mType;
    /**
     * Set only in TYPE_SEARCH mode. It is the query used for every page after the first.
     */
    private String mSearchWords;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_list_layout);

        setupViews();

        Intent i = getIntent();
        mType = i.getIntExtra(REQUEST_TYPE, TYPE_RECOMMEND);
        switch (mType) {
            case TYPE_RECOMMEND:
                mTitle.setText(R.string.recommended_users);
                // The task is kept so that onRecommend will not start a second one while this one
                // is pending or running, and so onDestroy can cancel it.
                mGetRecommendUserTask = (GetRecommendUserTask) new GetRecommendUserTask().execute();
                break;

            case TYPE_SEARCH:
                String words = i.getStringExtra(REQUEST_SEARCH);
                // A null extra becomes an empty string here. With an empty string, later pages
                // make SearchUserTask return null without a request, and disposeResult reports
                // that as load_data_error.
                mSearchWords = words != null ? words : "";

                mTitle.setText(getString(R.string.search_second_titile, words));
                mSearchUserTask = (SearchUserTask) new SearchUserTask().execute(words);
                break;
            case TYPE_SEARCH_BY_CONDITON:
                mTitle.setText(R.string.search_by_dondition);
                mSearchUserByConditionTask = (SearchUserByConditionTask) new SearchUserByConditionTask()
                        .execute();
                break;
        }
        MobclickAgent.onError(this);
    }

    private void setupViews() {
        mListView = (ListView) findViewById(android.R.id.list);
        mTitle = (TextView) findViewById(R.id.title);
        mEmptyView = (ViewGroup) findViewById(android.R.id.empty);
        // The footer is added before setAdapter, which older Android versions require. Adding it
        // also makes the ListView wrap the adapter in a HeaderViewListAdapter, and onListItemClick
        // casts to that wrapper.
        generateFooterView();
        mListView.setEmptyView(mEmptyView);
        mUserAdapter = new UserAdapter(this);
        mListView.setAdapter(mUserAdapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The wrapper's count includes the footer, so the user count is getCount() minus
        // getFootersCount().
        HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) l.getAdapter();
        UserAdapter adapter = (UserAdapter) headerAdapter.getWrappedAdapter();
        // A click on the footer row loads the next page
        if (position == headerAdapter.getCount() - headerAdapter.getFootersCount()) {
            // A footer click with nothing left to load is ignored. A click while a task is still
            // pending or running is dropped by the on* methods' status checks.
            if (adapter.hasMore()) {
                switch (mType) {
                    case TYPE_RECOMMEND:
                        onRecommend();
                        break;
                    case TYPE_SEARCH:
                        onSearchUser();
                        break;
                    case TYPE_SEARCH_BY_CONDITON:
                        onSearchByCondition();
                        break;
                }
            }
        } else {
            // No header views are added, so a list position is also the index into the adapter's
            // user list. For example, with 20 users the count is 21 with one footer, and position
            // 20 is the footer.
            UserItem ui = (UserItem) adapter.getItem(position);
            if (null != ui) {
                Intent i = new Intent(this, RadioUserMainActivity.class);
                i.putExtra("user_info_obdato", ui.getMimier());
                i.putExtra("user_info_name", ui.getName());
                startActivity(i);
            }
        }
    }

    private void generateFooterView() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        mFooterView = (ViewGroup) inflater.inflate(R.layout.list_more_footer, null);
        mListView.addFooterView(mFooterView);
    }

    public void back(View v) {
        if (v.getId() == R.id.back) {
            finish();
        }
    }

    /**
     * Accumulates users across pages and tracks paging. `page` is the next page to request,
     * starting at 1, and `totalPage` is derived from the server's total in each setData.
     */
    class UserAdapter extends BaseAdapter {
        Context mContext;
        List<UserItem> mUserList;
        ImageManager mImageManager;
        // ImageManager holds its observers weakly, so the adapter keeps this one.
        DataSetObserver mObserver;

        /**
         * Read by the tasks on the worker thread and incremented by setData on the UI thread. It
         * advances even when a page comes back empty.
         */
        int page = 1;
        int totalPage;

        public UserAdapter(Context c) {
            this.mContext = c;
            mImageManager = ImageManager.getInstance();
            // Starts from an empty drawable cache; onDestroy clears it again.
            mImageManager.clearDrawableCache();
            // Any change ImageManager reports triggers notifyDataSetChanged. Visible rows then
            // re-run getView and call loadDrawable again.
            mImageManager.addObserver(mObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }
            });
        }

        /**
         * Appends one recommendation or search page. The first non-null list becomes mUserList and
         * later pages are added to it. A null first page leaves mUserList null, so the next
         * non-null page is adopted instead.
         */
        public void setData(BloggerList datas) {
            List<UserItem> list = datas.getBloggers();
            // An empty page shows a toast but still falls through, so the page count and totals
            // are updated as usual.
            if (list == null || list.isEmpty()) {
                Toast.makeText(mContext, R.string.no_data_find, Toast.LENGTH_SHORT).show();
            }

            if (mUserList == null) {
                mUserList = list;
            } else if (list != null) {
                mUserList.addAll(list);
            }

            int total = datas.getTotal();
            // This is a ceiling division by the page size of 20. A total of 45 gives 2 plus 1 for
            // the remainder, so 3 pages; a total of 40 gives 2, and a total of 0 gives 0.
            int tPage = total / 20;
            if ((total % 20) != 0) {
                tPage += 1;
            }

            this.totalPage = tPage;
            page = page + 1;

            notifyDataSetChanged();
        }

        /**
         * The same paging as the BloggerList overload, applied to condition-search results through
         * getFriendInfos and getFriendTotal.
         */
        public void setData(UserList datas) {
            List<UserItem> list = datas.getFriendInfos();
            if (list == null || list.isEmpty()) {
                Toast.makeText(mContext, R.string.no_data_find, Toast.LENGTH_SHORT).show();
            }

            if (mUserList == null) {
                mUserList = list;
            } else if (list != null) {
                mUserList.addAll(list);
            }

            int total = datas.getFriendTotal();
            int tPage = total / 20;
            if ((total % 20) != 0) {
                tPage += 1;
            }

            this.totalPage = tPage;
            page = page + 1;

            notifyDataSetChanged();
        }

        /**
         * Before any result arrives, page is 1, so this returns true and the first load can
         * happen. With a total of 0, the first load leaves page 2 and totalPage 0, so this returns
         * false.
         */
        public boolean hasMore() {
            // With total 45, the first load sets page 2 and totalPage 3, so this is true. After
            // the third load it is false.
            return page == 1 || page <= totalPage;
        }

        public int getCount() {
            return mUserList == null ? 0 : mUserList.size();
        }

        public Object getItem(int position) {
            return mUserList == null ? null : mUserList.get(position);
        }

        /**
         * All rows report id 0. Click handling uses only the position.
         */
        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // A recycled convertView is reused, and only its image and two text fields are
                // reset for the new user.
                view = LayoutInflater.from(mContext).inflate(R.layout.square_user_list_item, null);
            }

            UserItem user = mUserList.get(position);
            ImageView iv = (ImageView) view.findViewById(R.id.head_portrait);
            String url = user.getHead();
            if (TextUtils.isEmpty(url)) {
                iv.setImageResource(R.drawable.default_head_small);
            } else {
                // A null drawable shows the default head until a later redraw calls loadDrawable
                // again.
                Drawable draw = mImageManager.loadDrawable(url, true, false);
                if (draw != null) {
                    iv.setImageDrawable(draw);
                } else {
                    iv.setImageResource(R.drawable.default_head_small);
                }
            }

            TextView name = (TextView) view.findViewById(R.id.nicknameTxt);
            name.setText(user.getName());

            TextView last = (TextView) view.findViewById(R.id.lastBlogTxt);
            last.setText(user.getNewDynamic());

            return view;
        }
    }

    /**
     * Handles a BloggerList result on the UI thread. `err` is a string resource id, and 0 means no
     * error was caught.
     */
    private void disposeResult(BloggerList blog, int err) {
        if (blog != null && err == 0) {
            mUserAdapter.setData(blog);
            // A total of 0 replaces the empty view's message (child 1) with no_data_find and hides
            // child 0.
            if (blog.getTotal() == 0) {
                ((TextView) mEmptyView.getChildAt(1)).setText(R.string.no_data_find);
                mEmptyView.getChildAt(0).setVisibility(View.GONE);
            }
        } else if (err != 0) {
            // The empty view is on screen only while the adapter has no rows. A first-page failure
            // is written into it; a later failure, with rows already shown, uses a toast.
            if (mEmptyView.getVisibility() == View.VISIBLE) {
                ((TextView) mEmptyView.getChildAt(1)).setText(err);
                mEmptyView.getChildAt(0).setVisibility(View.GONE);
            } else {
                Toast.makeText(getApplicationContext(), err, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.load_data_error, Toast.LENGTH_SHORT)
                    .show();
        }

        // Once hasMore is false the footer is removed for good. Otherwise the footer's child 1,
        // which each task's onPreExecute made visible, is hidden again.
        if (!mUserAdapter.hasMore()) {
            mListView.removeFooterView(mFooterView);
        } else {
            mFooterView.getChildAt(1).setVisibility(View.GONE);
        }
    }

    /**
     * The UserList counterpart of the method above, used by the condition search; it checks
     * getFriendTotal for the empty case.
     */
    private void disposeResult(UserList blog, int err) {
        if (blog != null && err == 0) {
            mUserAdapter.setData(blog);
            if (blog.getFriendTotal() == 0) {
                ((TextView) mEmptyView.getChildAt(1)).setText(R.string.no_data_find);
                mEmptyView.getChildAt(0).setVisibility(View.GONE);
            }
        } else if (err != 0) {
            if (mEmptyView.getVisibility() == View.VISIBLE) {
                ((TextView) mEmptyView.getChildAt(1)).setText(err);
                mEmptyView.getChildAt(0).setVisibility(View.GONE);
            } else {
                Toast.makeText(getApplicationContext(), err, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.load_data_error, Toast.LENGTH_SHORT)
                    .show();
        }

        if (!mUserAdapter.hasMore()) {
            mListView.removeFooterView(mFooterView);
        } else {
            mFooterView.getChildAt(1).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Running tasks are cancelled before the views go away. A cancelled AsyncTask skips
        // onPostExecute, so disposeResult does not run after destroy.
        onCancelSearch();
        onCancelRecommend();
        onCancelSearchCondition();
        ImageManager.getInstance().clearDrawableCache();
        super.onDestroy();
    }

    private void onCancelSearch() {
        // Only a task in the RUNNING state is cancelled and cleared. A PENDING task is left as it
        // is.
        if (null != mSearchUserTask && mSearchUserTask.getStatus() == AsyncTask.Status.RUNNING) {
            mSearchUserTask.cancel(true);
            mSearchUserTask = null;
        }
    }

    private void onSearchUser() {
        // An AsyncTask instance can execute only once, so each page needs a new instance. Nothing
        // is started while the previous task is pending or running.
        if (mSearchUserTask == null || mSearchUserTask.getStatus() == AsyncTask.Status.FINISHED) {
            mSearchUserTask = (SearchUserTask) new SearchUserTask().execute(mSearchWords);
        }
    }

    private class SearchUserTask extends AsyncTask<String, Void, BloggerList> {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the worker's writes
         * visible to onPostExecute. It stays 0 when the request succeeds.
         */
        int errArg;

        @Override
        protected void onPreExecute() {
            ((TextView) mFooterView.getChildAt(0)).setText(R.string.get_more);
            // While a page loads, the footer shows the get_more text and its child 1 is made
            // visible. disposeResult hides child 1 again.
            mFooterView.getChildAt(1).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected BloggerList doInBackground(String... params) {
            String word = params[0];
            BloggerList blog = null;
            // An empty query makes no request and returns null.
            if ("".equals(word)) {
                return blog;
            }

            UserAdapter adapter = mUserAdapter;
            try {
                // The page size of 20 must match the divisor in UserAdapter.setData, or hasMore
                // will miscount pages.
                blog = ObdatoFactory.createUserInfoCenter().searchUser(word, adapter.page, 20);
            } catch (ParseException e) {
                errArg = R.string.request_parse_error;
            } catch (IOException e) {
                errArg = R.string.request_timeout_error;
            } catch (HttpResponseException e) {
                errArg = R.string.request_server_error;
            }

            // On a caught failure this is still null and errArg holds the matching message id.
            // Exceptions other than these three are not caught.
            return blog;
        }

        @Override
        protected void onPostExecute(BloggerList result) {
            disposeResult(result, errArg);
        }
    }

    private void onRecommend() {
        // As with search, a new task starts only if none exists or the last one has finished.
        if (mGetRecommendUserTask == null
                || mGetRecommendUserTask.getStatus() == AsyncTask.Status.FINISHED) {
            mGetRecommendUserTask = (GetRecommendUserTask) new GetRecommendUserTask().execute();
        }
    }

    private void onCancelRecommend() {
        if (null != mGetRecommendUserTask
                && mGetRecommendUserTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetRecommendUserTask.cancel(true);
            mGetRecommendUserTask = null;
        }
    }

    private class GetRecommendUserTask extends AsyncTask<Void, Void, BloggerList> {
        int errArg;

        @Override
        protected BloggerList doInBackground(Void... params) {
            BloggerList blog = null;

            UserAdapter adapter = mUserAdapter;
            try {
                // The request has no query; only the adapter's next page number and the page size
                // of 20 are sent.
                blog = ObdatoFactory.createUserInfoCenter().getRecommendListen(adapter.page, 20);
            } catch (ParseException e) {
                errArg = R.string.request_parse_error;
                e.printStackTrace();
            } catch (IOException e) {
                errArg = R.string.request_timeout_error;
                e.printStackTrace();
            } catch (HttpResponseException e) {
                errArg = R.string.request_server_error;
                e.printStackTrace();
            }

            return blog;
        }

        @Override
        protected void onPreExecute() {
            ((TextView) mFooterView.getChildAt(0)).setText(R.string.get_more);
            mFooterView.getChildAt(1).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(BloggerList result) {
            disposeResult(result, errArg);
        }
    }

    private void onSearchByCondition() {
        if (mSearchUserByConditionTask == null
                || mSearchUserByConditionTask.getStatus() == AsyncTask.Status.FINISHED) {
            mSearchUserByConditionTask = (SearchUserByConditionTask) new SearchUserByConditionTask()
                    .execute();
        }
    }

    private void onCancelSearchCondition() {
        if (null != mSearchUserByConditionTask
                && mSearchUserByConditionTask.getStatus() == AsyncTask.Status.RUNNING) {
            mSearchUserByConditionTask.cancel(true);
            mSearchUserByConditionTask = null;
        }
    }

    /**
     * Returns a UserList rather than a BloggerList, so onPostExecute uses the UserList overload of
     * disposeResult.
     */
    private class SearchUserByConditionTask extends AsyncTask<Void, Void, UserList> {
        /**
         * Set on the worker thread when the request fails. It stays 0 when the request succeeds.
         */
        int errArg;

        @Override
        protected UserList doInBackground(Void... params) {
            UserList blog = null;
            UserAdapter adapter = mUserAdapter;
            // The page number is read once, before the request, from the adapter shared with the
            // UI thread.
            int page = adapter.page;
            try {
                // The filters are read from the launching intent on every page, so each page uses
                // the same conditions. A missing extra is passed as null.
                Intent i = getIntent();
                String sex = i.getStringExtra("SEX");
                String age = i.getStringExtra("AGE");
                String province = i.getStringExtra("PROVINCE");
                String city = i.getStringExtra("ADDRESS");
                String school = i.getStringExtra("SCHOOL");
                String interest = i.getStringExtra("INTEREST");
                String country = i.getStringExtra("COUNTRY");
                // Sends the value of UserInfoManager.getMimier(), the seven filters, the page
                // number and the page size of 20.
                blog = ObdatoFactory.createCircleCenter().SearchUserByConditions(UserInfoManager.getMimier(), sex, age,
                        province, city, school, interest, country, page, 20);
            } catch (ParseException e) {
                errArg = R.string.request_parse_error;
                e.printStackTrace();
            } catch (IOException e) {
                errArg = R.string.request_timeout_error;
                e.printStackTrace();
            } catch (HttpResponseException e) {
                errArg = R.string.request_server_error;
                e.printStackTrace();
            }
            return blog;
        }

        @Override
        protected void onPostExecute(UserList result) {
            disposeResult(result, errArg);
            super.onPostExecute(result);
        }
    }
}
