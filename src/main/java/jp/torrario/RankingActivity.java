/*
 * Shows a ranking list, either overall or for one category, and appends pages as the user scrolls
 * near the end. Setup waits for onCategoryListFactory, which reads the page and category extras,
 * builds the command parameters, sets the title from the category name, builds the list with a
 * loading footer and starts the first fetch. appendRankingData runs at most one background fetch
 * at a time. The page, isLast and isNoData fields carry progress between fetches and the list.
 */
package jp.torrario;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import jp.torrario.adapter.RankingAdapter;
import jp.torrario.api.RankingListFactory;
import jp.torrario.api.list.CategoryList;
import jp.torrario.api.list.RankingList;
import jp.torrario.api.list.data.CategoryListData;
import jp.torrario.api.list.data.RankingData;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ランキングビュークラス
 *
 */
public class RankingActivity extends AbstractActivity implements AbsListView.OnScrollListener {
	/** カテゴリーID */
	private String categoryId = "";
	/** 表示するページ */
	private int page;
	/** ランキングアダプタ */
	private RankingAdapter rankingAdapter;
	/** ランキングデータ */
	private ArrayList<RankingData> rankingDatas;
	/** ListView */
	private ListView rankingListView;
	/** 最終取得フラグ */
	private Boolean isLast = false;
	/** データなしフラグ */
	private Boolean isNoData = false;
	/**
	 * Loading row under the list, removed once the last page has arrived.
	 */
	private View footerView;
	
    /**
     * Only this task's status gates a new fetch; onPostExecute does not compare itself with this
     * field.
     */
    private AsyncTask<Integer, Void, Void> appendAsyncTask;
    
	/**
	 * オンクリエイト処理
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ranking);

		this.setMenuClickListener();
	}
	/**
	 * カテゴリーリスト取得完了後に続いて実行する処理
	 */
	@Override
	public void onCategoryListFactory() {
		super.onCategoryListFactory();	

		this.showProgressDialog();
		
		// 初期ページ
		page = 1;
	    final Intent intent = getIntent();
	    String pageId = "";
	    // Without an intent, the screen shows page 1 of the overall ranking.
	    if (intent != null) {
	    	pageId = intent.getStringExtra("pageId");
	    	if (pageId != null && !pageId.equals("")) {
	    		page = Integer.parseInt(pageId);
	    	}
	    	categoryId = intent.getStringExtra("categoryId");
	    	// A null category becomes "", so the equals test below cannot throw, and the category
	    	// part of runappPrm is always appended.
	    	if (categoryId == null) categoryId = "";
	    }
	    
	    // コマンドオプション設定
	    this.runappCmd = "show_ranking";
	    this.runappPrm = "";
	    // A null pageId gives "page_id=1", but an empty one gives "page_id=". For example, pageId
	    // "3" and categoryId "" give "page_id=3&category_id=".
	    this.runappPrm += (pageId != null ? "page_id="+pageId : "page_id=1");
	    this.runappPrm += (categoryId != null ? "&category_id="+categoryId : "");
	    
		// A non-empty category sets the title to its name plus "のランキング" and sets
		// selectedCategoryIndex. Otherwise the plain title is used and the index is left
		// unchanged.
		if (!categoryId.equals("")) {
			final CategoryList list = categoryListFactory.getCategoryList();
			final CategoryListData listData = list.getCategory(categoryId);
			TextView titleText = (TextView)this.findViewById(R.id.titleText);
			titleText.setText(listData.getCategoryName()+"のランキング");
			selectedCategoryIndex = list.getCategoryIndex(categoryId);
		} else {
			TextView titleText = (TextView)this.findViewById(R.id.titleText);
			titleText.setText("ランキング");
		}
		
	    // カスタムリストデータ作成
   		rankingDatas = new ArrayList<RankingData>();
   		rankingAdapter = new RankingAdapter(this.getApplicationContext(), rankingDatas);
   		rankingListView = (ListView)this.findViewById(R.id.rankingListView);
   	    rankingListView.setFocusable(false);
   	    rankingListView.setScrollingCacheEnabled(false);
   	    rankingListView.setTextFilterEnabled(true);
   	    
   	    LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   	    footerView = inflater.inflate(R.layout.footer_loading, null);
   	    rankingListView.addFooterView(footerView);
   	    
		rankingListView.setAdapter(rankingAdapter);
		rankingListView.setOnScrollListener(this);
		rankingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				if (!isShowSearch()) {
					ListView listView = (ListView)parent;
					final RankingData rankingData = (RankingData) listView.getItemAtPosition(position);
					if (rankingData == null) return; // 読み込み中のフッター
	
					Intent intent = new Intent(getApplicationContext(), AppDetailActivity.class);
					// アプリIDを渡す
					intent.putExtra("workId", rankingData.getWorkId());
					startActivity(intent);
				}
			}
		});
	    

		// The first fetch starts whether or not a category was given.
		this.appendRankingData();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * 末尾付近までスクロールしたら次のデータを取得
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Same threshold as in the app list: fetch when within 5 rows of the total, footer
		// included.
		if (firstVisibleItem + visibleItemCount + 5 >= totalItemCount) {
			if (!isLast) {
				this.appendRankingData();
			}
		}
	}
	/**
	 * ランキングデータを取得
	 */
    private void appendRankingData () {
    	if (appendAsyncTask != null && appendAsyncTask.getStatus()==AsyncTask.Status.RUNNING) {
    		return;
    	}
    	
    	if (isLast) return;
    	
	    appendAsyncTask = new AsyncTask<Integer, Void, Void>() {
			// The page read in the background, added to the list on the UI thread
			private ArrayList<RankingData> ranking = new ArrayList<RankingData>();

			@Override
	    	protected void onCancelled() {
	    		RankingActivity.this.showErrorDialog("エラー", "データを取得できませんでした。");
	    		
	    		super.onCancelled();
			}
			@Override
			protected Void doInBackground(Integer... params) {
				RankingList rankingList = null;
				try {
					// params[0] is the page value captured when execute was called.
					rankingList = RankingListFactory.get(String.valueOf(params[0]), categoryId);
				} catch (ClientProtocolException e) {
					cancel(false);
				} catch (IOException e) {
					cancel(false);
				} catch (URISyntaxException e) {
					cancel(false);
				} catch (XmlPullParserException e) {
					cancel(false);
				}
				if (rankingList != null) {
					ranking = rankingList.getRanking();
					// Complete once shown rows plus this page reach getNumAll. For example, 20
					// shown plus 20 fetched against a total of 35 sets isLast, and a total of 0
					// also sets isNoData.
					if (rankingDatas.size() + ranking.size() >= Integer.parseInt(rankingList.getNumAll())) {
						if (Integer.parseInt(rankingList.getNumAll()) <= 0) {
							isNoData = true;
						}
						isLast = true;
					}
				}
				// Advances the shared page field instead of using params[0], and does so even
				// after a failed request.
				page += 1;
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				RankingActivity.this.closeProgressDialog();
				// Rows are appended without a stale-task check; nothing in this class clears the
				// list between fetches.
				rankingDatas.addAll(ranking);
				rankingAdapter.notifyDataSetChanged();
				if (isLast && rankingListView.getFooterViewsCount() > 0) {
					rankingListView.removeFooterView(footerView);
				} 
				// Empty state: the message replaces the list.
				if (isNoData) {
					((TextView)RankingActivity.this.findViewById(R.id.notDataFoundTextView)).setVisibility(View.VISIBLE);
					((ListView)RankingActivity.this.findViewById(R.id.rankingListView)).setVisibility(View.GONE);
				}
			}
	    };
	    appendAsyncTask.execute(page);   
    }
    /**
     * 検索ボタン押下可否設定処理<br>
     * 検索レイヤーの表示・非表示時に該当する部品のクリック可否を設定します。<br>
     * ※外部から呼ばれる想定ではありません。
     */
    @Override
    protected void setClickableBySearch(Boolean isClickable) {
    	// Only the list's clickability changes with the search layer.
    	this.rankingListView.setClickable(isClickable);
    }
}
