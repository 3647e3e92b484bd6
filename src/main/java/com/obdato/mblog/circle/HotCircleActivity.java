/*
 * Shows popular circles in a list that is loaded 20 at a time by a background task through the
 * circle service from ObdatoFactory. A footer row requests the next page, and isRefresh keeps a
 * new request from starting while one is running. After each successful load the page counter
 * moves on, and once the last page is reached the footer reports that everything is loaded and
 * stops taking clicks. Tapping a circle opens its details, with editing allowed when the current
 * user's mimier matches the circle's.
 */
package com.obdato.mblog.circle;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.circle.entity.Circle;
import com.obdato.mblog.circle.entity.CircleItem;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.ParseException;

public class HotCircleActivity extends ListActivity implements View.OnClickListener{
    public HotCircleAdapter adapter;
    public List<CircleItem> list;
    private View footerView;
    private ProgressBar footerProogressBar;
    private TextView footerText;
    /**
     * The next page to request. It starts at 1 and advances only after a successful load, so a
     * failed load retries the same page.
     */
    private int mCurrentPage = 1;
    /**
     * True from onPreExecute until doInBackground finishes; it is cleared on the background thread
     * before onPostExecute runs.
     */
    private boolean isRefresh = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.circle_hot);
        initComponent();
        loadData(mCurrentPage, 0);
    }
    
    private void initComponent(){
        Button button = (Button)findViewById(R.id.backBtn);
        button.setOnClickListener(this);
        // The adapter shares this same list object, so entries the task adds become visible after
        // notifyDataSetChanged.
        list = list == null ? new ArrayList<CircleItem>() : list;
        adapter = new HotCircleAdapter(list, this);
        // The footer is added before setAdapter, which older ListView versions require.
        generateFooterView();
        this.getListView().setAdapter(adapter);
        
        MobclickAgent.onError(this);
    }
    
    private void generateFooterView() {
        
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.list_more_footer, null);
        footerView = v.findViewById(R.id.more_layout);
        footerProogressBar = (ProgressBar) v.findViewById(R.id.footer_progress);
        footerText = (TextView) v.findViewById(R.id.footer_txt);
        footerView.setOnClickListener(this);
        getListView().addFooterView(footerView);
    }
    
    /**
     * 加载指定分页的圈子数据。
     */
    private void loadData(int mPage, int clear) {
        // A request made while a task is running is dropped. A clear value greater than 0 makes
        // the task replace the list instead of appending to it.
        if(!isRefresh) // 避免重复点击
            new HotCircleAsyncTask().execute(mPage, clear);
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The footer row's position equals the item count, so this check keeps footer taps from
        // opening a detail screen.
        if (position < adapter.getCount()) {
            Intent intent = new Intent(this, CircleDetailActivity.class);
            intent.putExtra("item", list.get(position));
            
            /* 增加一个标识，判断是否为群主，若是则能够编辑圈子信息 */
            if (list.get(position).getMimier() == UserInfoManager.getMimier()) {
                intent.putExtra("is_primary_or_not", "check_or_change");
            } else {
                intent.putExtra("is_primary_or_not", "check");
            }
            startActivity(intent);
            super.onListItemClick(l, v, position, id);
        }
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.backBtn: {
            finish();
        }
            break;
        case R.id.more_layout: {
            // mCurrentPage already points to the page after the last one loaded, so this requests
            // the next page and appends it.
            loadData(mCurrentPage, 0);
        }
            break;
        }
    }
    
    class HotCircleAdapter extends BaseAdapter {
        private List<CircleItem> circles;
        private Context context;
        
        public HotCircleAdapter(List<CircleItem> circles, Context context) {
            this.circles = circles;
            this.context = context;
        }

        @Override
        public int getCount() {
            return circles == null ? 0 : circles.size();
        }

        @Override
        public Object getItem(int position) {
            return circles == null ? null : (CircleItem)circles.get(position);
        }
        
        public CircleItem getCircleItem(int position) {
            return circles == null ? null : circles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row and its holder when one is given; otherwise it inflates a row and
         * stores a holder in its tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HotCircleHolder holder = null;
            if (convertView == null) {
                holder = new HotCircleHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.circle_hot_item,
                        null);
                holder.circleName = (TextView) convertView.findViewById(R.id.circle_name);
                holder.circleIntroduce = (TextView) convertView.findViewById(R.id.circle_introduce);
                convertView.setTag(holder);
            } else {
                holder = (HotCircleHolder) convertView.getTag();
            }
            
            // 为视图填充数据
            CircleItem item = circles.get(position);
            holder.circleName.setText(item.getName());
            holder.circleIntroduce.setText(item.getIntroduction());
            return convertView;
        }
    }
    
    /**
     * params[0] is the page number and params[1] is the clear flag. errArg holds the string
     * resource id of the error, or 0 when there was none.
     */
    class HotCircleAsyncTask extends AsyncTask<Integer, Void, Circle> {
        int errArg = 0;
        boolean isClear = false;
        
        @Override
        protected void onPostExecute(Circle result) {
            footerText.setText(R.string.more);
            footerProogressBar.setVisibility(View.GONE);

            if (errArg > 0) {
                // The error is shown from its string resource id; the list and the page counter
                // stay as they were.
                Toast.makeText(HotCircleActivity.this, errArg, Toast.LENGTH_SHORT).show();
            } else if (result != null && result.getCircles() != null) {
                /* 根据总数判断剩余加载数据，每页20条 */
                int remainder = result.getTotal() % 20;
                // Page count is total divided by 20, rounded up. Example: a total of 45 gives
                // quotient 2 and remainder 5, so 3 pages; a total of 40 gives 2 pages; a total of
                // 0 gives 0 pages.
                int quotient = result.getTotal() / 20;
                int totalPage = 0; /* 最大页数 */
                if (result.getTotal() > 0) {
                    totalPage = (remainder == 0) ? quotient : quotient + 1;
                }

                if(isClear) {
                    list.clear();
                }
                list.addAll(result.getCircles());
                adapter.notifyDataSetChanged();
                
                // 更新当前的分页
                int tempPage = mCurrentPage;
                // tempPage is the page that was just loaded. Example: with 3 pages, loading page 3
                // gives 3 >= 3, so the footer reports that everything is loaded and ignores
                // further taps; a total of 0 gives the same result after the first load.
                mCurrentPage++;
                if (tempPage >= totalPage) {
                    footerText.setText(R.string.load_all_completed);
                    footerView.setClickable(false);
                } else {
                    footerText.setText(R.string.more);
                }
            }
            super.onPostExecute(result);
        }

        /**
         * Shows the loading state in the footer and sets the guard before the background work
         * starts.
         */
        @Override
        protected void onPreExecute() {
            footerText.setText(R.string.waiting_text);
            footerProogressBar.setVisibility(View.VISIBLE);
            isRefresh = true;
            super.onPreExecute();
        }

        /**
         * Each request asks for 20 entries, which must match the divisor used in onPostExecute.
         * Any of the three caught errors leaves the result null and records a message id instead.
         */
        @Override
        protected Circle doInBackground(Integer... params) {
            int page = params[0];
            isClear = (params[1] > 0);
            Circle results = null;
            try {
                results = ObdatoFactory.createCircleCenter().searchHotCircle(UserInfoManager.getMimier(), page, 20);
                
            } catch (ParseException e) {
                errArg = R.string.request_parse_error;
            } catch (IOException e) {
                errArg = R.string.request_timeout_error;
            } catch (HttpResponseException e) {
                errArg = R.string.request_server_error;
            }
            isRefresh = false;
            return results;
        }
        
    }
    
    /**
     * Caches the two text views of each row so that recycled rows skip findViewById.
     */
    static class HotCircleHolder {
        private TextView circleName;
        private TextView circleIntroduce;
    }
}
