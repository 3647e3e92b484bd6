/*
 * Shows the signed-in user's received comments in a pull-to-refresh list, fetched from the blog
 * center in pages of 20. loadMoreData runs the fetch through ThreadPoolUtil and reports back
 * through the handler field. That handler appends or replaces rows, advances currentPage, and sets
 * the footer to either a clickable "more" or an all-loaded state. The isRefresh flag keeps footer
 * taps from starting a second request while one is outstanding. The static notifyHandler, set
 * through setHandler, receives CommentAtMeActivity.NOTIFY_FINISH_LOAD whenever a load ends,
 * whether it succeeded or failed.
 */
package com.obdato.mblog.info;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.adpter.CommentAdapter;
import com.obdato.mblog.info.entity.CommentMeItem;
import com.obdato.mblog.info.entity.CommentMeList;
import com.obdato.mblog.radio.RadioBlogCommentsActivity;
import com.obdato.mblog.radio.RadioBlogDetailActivity;
import com.obdato.mblog.radio.RadioUserMainActivity;
import com.obdato.mblog.radio.util.RadioVoicePlayControler;
import com.obdato.mblog.utils.ThreadPoolUtil;
import com.obdato.mblog.utils.Util;
import com.obdato.mblog.widget.PullToRefreshListView;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.ParseException;

public class CommentListActivity extends ListActivity implements View.OnClickListener
{
	private static final int LOAD_DATA_COMPLETED=21000;
	private static final int SHOW_TOAST = 21001;
	private static final int MENU_REPLY = 21002;
	private static final int MENU_VIEW_PROFILE = 21003;
	private static final int MENU_VIEW_BLOG = 21004;
	
	private PullToRefreshListView commentListView;
	private TextView footerText;
	private ProgressBar footerProogressBar;
	private View footerView;
	private List<CommentMeItem> commentList;
	private CommentAdapter adapter;
	/**
	 * Static, so every instance shares it; it is set from outside through setHandler and may stay
	 * null, in which case the end of a load is simply not signalled.
	 */
	private static Handler notifyHandler;
	private RadioVoicePlayControler hPlayer;
	
	/**
	 * Next page to request, counting from 1; only the handler advances it after a successful load,
	 * and pull-to-refresh resets it to 1.
	 */
	private int currentPage=1;
	/**
	 * True while a fetch is in flight; loadMoreData sets it, and both the success path and the
	 * error path clear it.
	 */
	private boolean isRefresh=false;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_comment);
		initComponent();
		loadMoreData(currentPage,false);
		MobclickAgent.onError(this);
	}
	
	private void initComponent()
	{
		commentListView = (PullToRefreshListView)getListView();
		commentListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener(){
			@Override
			public void onRefresh()
			{
				// Pull-to-refresh restarts from page 1 and tells the handler to clear the existing
				// rows before adding the new page.
				currentPage=1;
				loadMoreData(currentPage,true);
			}
		});
		// Must run before the first loadMoreData call, which writes to the footer's label and
		// progress bar.
		generateFooterView();
		commentList = new ArrayList<CommentMeItem>();
		hPlayer = new RadioVoicePlayControler();
		// Player callbacks only move the adapter's play and download markers; -1 clears a marker,
		// and each change redraws the list.
		hPlayer.setPlayListener(new RadioVoicePlayControler.VoicePlayListener(){
			@Override
			public void onAllCompleted(int blogItemIndex) {
				adapter.setPlayPosition(-1);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onStartPlay(int blogItemIndex) {
			}

			@Override
			public void onStartDownload(int blogItemIndex) {
				adapter.setDownloadPosition(blogItemIndex);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onStartSpecified(int blogItemIndex) {
				adapter.setPlayPosition(blogItemIndex);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onDownloadFailed(int blogItemIndex) {

			}

			@Override
			public void onVoiceDownloaded(int blogItemIndex) {
				adapter.setDownloadPosition(-1);
				adapter.notifyDataSetChanged();
			}
		});
		adapter = new CommentAdapter(commentList,this);
		commentListView.setAdapter(adapter);
		registerForContextMenu(commentListView);
	}
	
	/**
	 * The parameter shadows the field of the same name, so the worker requests the page passed in,
	 * while the handler later increments the field itself.
	 */
	private void loadMoreData(final int currentPage,final boolean isClear)
	{
		isRefresh = true;
		footerText.setText(R.string.waiting_text);
		footerProogressBar.setVisibility(View.VISIBLE);
		ThreadPoolUtil.execute(new Runnable(){
			@Override
			public void run()
			{
				int errMsg = 0;
				try
				{
					// The page size of 20 here must match the 20 the handler divides by when
					// counting pages.
					CommentMeList comments  = ObdatoFactory.createBlogCenter().getCommentMeList(UserInfoManager.getName(),currentPage, 20);
					Message message = handler.obtainMessage(LOAD_DATA_COMPLETED, comments);
					// arg2 carries isClear to the handler: 1 means replace the list, 0 means
					// append.
					message.arg2=isClear?1:0;
					handler.sendMessage(message);
				}
				catch (ParseException e)
				{
					e.printStackTrace();
					errMsg=R.string.request_parse_error;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					errMsg = R.string.request_timeout_error;
				}
				catch (HttpResponseException e)
				{
					errMsg = R.string.request_server_error;
					e.printStackTrace();
				}
				finally
				{
					// errMsg stays 0 on success, so only a caught failure reaches this block. It
					// queues a toast and restores the footer and refresh state on the handler's
					// thread, the same way the success path does.
					if(errMsg>0)
					{
						Message msg = Message.obtain();
						msg.arg1=errMsg;
						msg.what=SHOW_TOAST;
						handler.sendMessage(msg);
						handler.post(new Runnable(){
							@Override
							public void run()
							{
								footerText.setText(R.string.more);
								footerProogressBar.setVisibility(View.GONE);
								// After a failure the footer is made clickable again so the same
								// page can be retried.
								footerView.setClickable(true);
								if(notifyHandler!=null)
								{
									notifyHandler.sendEmptyMessage(CommentAtMeActivity.NOTIFY_FINISH_LOAD);
								}
								commentListView.onRefreshComplete();
								isRefresh=false;
							}							
						});						
					}
				}
			}
		});
	}
	
	private void generateFooterView()
	{
		LayoutInflater inflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE); 
		View view = inflater.inflate(R.layout.list_more_footer, null);  
		footerView = view.findViewById(R.id.more_layout);
		footerProogressBar = (ProgressBar)view.findViewById(R.id.footer_progress);
		footerText = (TextView)view.findViewById(R.id.footer_txt);
		footerView.setOnClickListener(this);		
		commentListView.addFooterView(footerView);
	}
	
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.more_layout:
				// Taps are ignored while a load is running, so the same page is not requested
				// twice.
				if(!isRefresh)
				{
					loadMoreData(currentPage,false);
				}
				break;
		}
	}
	@Override 
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{ 
		// The adapter wraps the comments with extra rows. Positions below count-1 skip the last
		// row, the footer. Each list position is one ahead of its commentList index, so position 1
		// opens the first comment.
		HeaderViewListAdapter listAdapter = (HeaderViewListAdapter) l.getAdapter();
		if(position<listAdapter.getCount()-1)
		{
			CommentMeItem commentMeItem = (CommentMeItem)commentList.get(position-1);
			Intent i = new Intent(this, RadioBlogDetailActivity.class);
			i.putExtra("blogId", commentMeItem.getBsId()); 
			i.putExtra("commentId", commentMeItem.getCommentId()); 
			i.putExtra("obdato", commentMeItem.getMimier());
			startActivity(i); 
			super.onListItemClick(l, v, position, id); 
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info;
		try
		{
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		}
		catch (ClassCastException e)
		{
			return false;
		}


		// info.position is offset by one from the commentList index, exactly as in
		// onListItemClick.
		int blogIndex = info.position;
		CommentMeItem  commentMeItem = (CommentMeItem) commentList.get(blogIndex-1);
		switch (item.getItemId())
		{
			case MENU_REPLY:
				RadioBlogCommentsActivity.open(this, commentMeItem.getBsId(), commentMeItem.getMimier());
				break;
			case MENU_VIEW_PROFILE:
				Intent intent = new Intent(this,RadioUserMainActivity.class);
				String userName = commentMeItem.getName();
				long obdato = commentMeItem.getMimier();
				intent.putExtra("user_info_obdato", obdato);
				intent.putExtra("user_info_name", userName);
				startActivity(intent);
				break;
		}
		return super.onContextItemSelected(item);
	}
	
	private Handler handler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			switch (msg.what) 
			{
				case LOAD_DATA_COMPLETED:
					CommentMeList commentMeList = (CommentMeList)msg.obj;
					boolean isClear = msg.arg2==1?true:false;
					footerText.setText(R.string.more);
					footerProogressBar.setVisibility(View.GONE);
					// A null result or a null comment list leaves rows, page and footer text
					// unchanged, but the refresh is still ended below.
					if(commentMeList!=null&&commentMeList.getCommentInfos()!=null)
					{
						// Rounds the total up to whole pages of 20. A total of 45 gives quotient 2
						// and remainder 5, so 3 pages; 40 gives exactly 2; a total of 0 or less
						// leaves totalPage at 0.
						int remainder  = commentMeList.getCommentTotal()%20;
						int quotient = commentMeList.getCommentTotal()/20; 
						int totalPage=0;
						if(commentMeList.getCommentTotal()>0)
						{
							if(remainder==0)
							{
								totalPage = quotient;
							}
							else
							{
								totalPage=quotient+1;
							}
						}
						
						if(isClear)
						{
							commentList.clear();
						}
						commentList.addAll(commentMeList.getCommentInfos());
						adapter.notifyDataSetChanged();
						// temp is the page just loaded; once it reaches totalPage, the footer says
						// everything is loaded and stops taking clicks. With totalPage 3, loading
						// page 3 disables it; with totalPage 0, the first page already does.
						int temp=currentPage;
						currentPage++;
						
						if(temp>=totalPage)
						{

							footerText.setText(R.string.load_all_completed);
							footerView.setClickable(false);
						}
						else
						{
							footerView.setClickable(true);
							footerText.setText(R.string.more);
						}
						// Stores the time of this successful load as lastMentionTime in the app's
						// private user-info preferences.
						SharedPreferences sharedPreferences = getSharedPreferences("obdato_mblog_userinfo", MODE_PRIVATE);
						sharedPreferences.edit().putLong("lastMentionTime", System.currentTimeMillis()).commit();
						
					}
					
					if(notifyHandler!=null)
					{
						notifyHandler.sendEmptyMessage(CommentAtMeActivity.NOTIFY_FINISH_LOAD);
					}
					commentListView.onRefreshComplete();
					isRefresh=false;
					break;
				case SHOW_TOAST:
					// A positive arg1 is a string resource id; otherwise the text comes from
					// msg.obj.
					if(msg.arg1>0)
					{
						Toast.makeText(CommentListActivity.this, msg.arg1, Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(CommentListActivity.this, Util.getString(msg.obj), Toast.LENGTH_SHORT).show();
					}
					break;
			}
		}
	};
	
	public static void setHandler(Handler handler)
	{
		notifyHandler = handler;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
