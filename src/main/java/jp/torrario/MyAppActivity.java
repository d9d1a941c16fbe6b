/*
 * Shows the signed-in user's own apps in a list that loads more pages as the user scrolls near the
 * end. onCreate reads the filter, sort and page extras from the launching intent. Once the
 * category list is ready, onCategoryListFactory builds the command parameters, the list with its
 * loading footer and the two sort toggles, then starts the first fetch. appendBuyListData runs at
 * most one background fetch at a time through the appendAsyncTask field. The page, isLast and
 * isNoData fields carry progress between fetches, scrolling and the UI, and a sort toggle empties
 * the list and restarts from page one.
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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;

import jp.torrario.adapter.MyAppAdapter;
import jp.torrario.api.BuyListFactory;
import jp.torrario.api.list.BuyList;
import jp.torrario.api.list.CategoryList;
import jp.torrario.api.list.data.BuyListData;
import jp.torrario.api.list.data.CategoryListData;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * マイアプリアクティビティ
 *
 */
public class MyAppActivity extends AbstractActivity implements AbsListView.OnScrollListener {
	/** 表示するページID */
	protected String pageId = "0";
	/** 全件表示指定 */
	protected String all = "";
	/** カテゴリーID */
	protected String categoryId = "";
	/** ジャンルID */
	protected String genreId = "";
	/** 表示するページ */
	private int page;
	/** カスタムリスト */
	private ArrayList<BuyListData> buyListDatas;
	private MyAppAdapter myAppAdapter;
	private ListView buyListView;
	/** ソート順 */
	protected String sort = "";
	protected String keyword = "";
	protected String brand = "";
	protected String id = "";
	
	/** 最終取得フラグ */
	private Boolean isLast = false;
	/** データなしフラグ */
	private Boolean isNoData = false;
	
	/**
	 * Loading row shown under the list; onPostExecute removes it once isLast is set, and it is
	 * never added back.
	 */
	private View footerView;
	
    /**
     * The most recently started fetch. appendBuyListData checks its status so only one fetch runs
     * at once, and onPostExecute compares itself with it so results from a replaced fetch are
     * dropped.
     */
    private AsyncTask<Integer, Void, Void> appendAsyncTask;

	/**
	 * 画面に戻って来た場合にログイン状態を確認
	 */
	@Override
	protected void onResume() {
		// When isLogin is false, startMainActivity is called with the login address, carrying this
		// screen's command and parameter so the same view can be requested again.
		if (!isLogin) {
			try {
				// Both values are URL-encoded as UTF-8, so "all=1" becomes "all%3D1" and travels
				// as a single query value instead of adding its own parameter.
				String prm = URLEncoder.encode("show_my_app", "UTF-8");
				String sprm = URLEncoder.encode("all=1", "UTF-8");
				startMainActivity("http://shop.example/android/apl/login.php?runapp_cmd="+prm+"&runapp_prm="+sprm);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		super.onResume();
	}

	/**
	 * マイアプリアクティビティのオンクリエイト処理
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.myapp);
        
        ((TextView)this.findViewById(R.id.titleText)).setText("マイアプリ");
        
        this.setMenuClickListener();
        ((Button)this.findViewById(R.id.button_menu_search)).setVisibility(View.GONE);
        ((Button)this.findViewById(R.id.button_menu_squeeze)).setVisibility(View.VISIBLE);
        final Intent intent = getIntent();
        
        // An extra missing from the intent comes back as null and replaces the "" default, which
        // is why later code tests these fields for null.
        all = intent.getStringExtra("all");
        pageId = intent.getStringExtra("pageId");
        categoryId = intent.getStringExtra("categoryId");
        genreId = intent.getStringExtra("genreId");
        sort = intent.getStringExtra("sort");
       	keyword = intent.getStringExtra("keyword");
       	brand = intent.getStringExtra("brand");
       	id = intent.getStringExtra("id");
        
       	// Only sort gets a default. SORT_DATE here makes onCategoryListFactory check the
       	// bought-order toggle.
       	if (sort == null) {
          	sort = BuyList.SORT_DATE;
       	}

	}
	/**
	 * カテゴリーリスト取得完了後に続いて実行する処理
	 */
	@Override
	public void onCategoryListFactory() {
		super.onCategoryListFactory();
		
		// The dialog is closed in the fetch's onPostExecute.
		this.showProgressDialog();
	    final CategoryList categoryList = categoryListFactory.getCategoryList();
	    if (categoryList != null) {
			final CategoryListData listData = categoryList.getCategory(categoryId);
			// 選択したカテゴリーのインデックスを設定する
			selectedCategoryIndex = categoryList.getCategoryIndex(categoryId);
			if (categoryId == null || categoryId.equals("")) {
				selectedCategoryIndex = -1;
			}
			
			// 選択したジャンルのインデックスを設定する
			selectedGenreIndex = listData.getGenreIndex(genreId);

	    } else {
	    	// エラーダイアログ表示
	    	this.showErrorDialog("エラー", "データを取得できませんでした。");
	    }
		
       	inputKeyword = keyword;
       	
        // 表示するページIDが無い場合は1ページ目を設定する
 		if (pageId != null && !pageId.equals("")) page = Integer.parseInt(pageId);
 		else page = 1;
       	
        // Each part is appended only when its field is non-null, with no URL encoding. For
        // example, sort S with pageId "2" and all other extras missing gives "sort=S&page_id=2".
        // Sort is never null after onCreate, so the string always starts with "sort=".
        this.runappCmd = "show_my_app";
   	    this.runappPrm = "";
   	    // ソート
   	    this.runappPrm += (sort != null ? "sort="+sort : "");
   	    // ページID
   	    this.runappPrm += (pageId != null ? "&page_id="+pageId : "");
   	    // カテゴリーID
   	    this.runappPrm += (categoryId != null ? "&category_id="+categoryId : "");
   	    // ジャンルID
   	    this.runappPrm += (genreId != null ? "&genre_id="+genreId : "");
   	    // キーワード
   	    this.runappPrm += (keyword != null ? "&keyword="+keyword : "");
   	    // ブランドID
   	    this.runappPrm += (brand != null ? "&brand="+brand : "");
   	    // アプリID
   	    this.runappPrm += (id != null ? "&id="+id : "");

   	    this.runappPrm += (all != null ? "&all="+all: "");
   	    
   	    // カスタムリストデータ作成
   		buyListDatas = new ArrayList<BuyListData>();
   		// The adapter is given buyListDatas itself; later code fills and clears that list and then
   		// calls notifyDataSetChanged.
   		myAppAdapter = new MyAppAdapter(this.getApplicationContext(), buyListDatas);
   		buyListView = (ListView)this.findViewById(R.id.myAppListView);
   	    buyListView.setFocusable(false);
   	    buyListView.setScrollingCacheEnabled(false);
   	    buyListView.setTextFilterEnabled(true);

   	    LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   	    footerView = inflater.inflate(R.layout.footer_loading, null);
   	    // The footer is added before setAdapter, which older ListView versions require for footers
   	    // to appear.
   	    buyListView.addFooterView(footerView);
  	
   	    buyListView.setAdapter(myAppAdapter);
   		buyListView.setOnScrollListener(this);
   		buyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
   			@Override
   			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
   				// Taps are ignored while the search layer is shown.
   				if (!isShowSearch()) {
	   				ListView listView = (ListView)parent;
	   				final BuyListData data = (BuyListData)listView.getItemAtPosition(position);
	   				if (data == null) return; // 読み込み中のフッター
	   				
	   				Intent intent = new Intent(getApplicationContext(), AppDetailActivity.class);
	   				intent.putExtra("workId", data.getWorkId());
	   				intent.putExtra("itemId", data.getItemId());
					startActivity(intent);
   				}
   			}
   		});	
		
		// ボタン押下時の選択状態を設定する
		final ToggleButton toggleButtonBought = (ToggleButton)MyAppActivity.this.findViewById(R.id.orderToggleButtonBought);
		final ToggleButton toggleButtonState = (ToggleButton)MyAppActivity.this.findViewById(R.id.orderToggleButtonState);
		
		// Any sort other than SORT_DATE counts as status order (index 1). The checked toggle is
		// made unclickable so it cannot be unchecked by a tap, which makes the pair act like radio
		// buttons.
		if (sort.equals(BuyList.SORT_DATE)){
			selectedOrderIndex = 0;

			toggleButtonBought.setChecked(true);
			toggleButtonBought.setClickable(false);

			toggleButtonState.setChecked(false);
			toggleButtonState.setClickable(true);
		} else {
			selectedOrderIndex = 1;

			toggleButtonBought.setChecked(false);
			toggleButtonBought.setClickable(true);

			toggleButtonState.setChecked(true);
			toggleButtonState.setClickable(false);
		}
		
	  	// 注文順変更処理
		toggleButtonBought.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// Unchecking the partner with setChecked(false) below fires this listener with
				// false, so that event returns here and only the newly checked button reloads.
				if (!isChecked) return;
				selectedOrderIndex = 0;
				button.setClickable(false);
				toggleButtonState.setClickable(true);
				toggleButtonState.setChecked(false);
				// A sort change restarts from the first page with an emptied list. isLast is reset
				// and a running fetch is dropped so appendBuyListData is not blocked.
				pageId = "1";
 				page = Integer.parseInt(pageId);
				sort = BuyList.SORT_DATE;
				isLast = false;
				buyListDatas.clear();
				myAppAdapter.notifyDataSetChanged();
				appendAsyncTask = null;
				appendBuyListData();
			}
		});
		toggleButtonState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				if (!isChecked) return;
				selectedOrderIndex = 1;
				button.setClickable(false);
				toggleButtonBought.setClickable(true);
				toggleButtonBought.setChecked(false);
				// Same restart as the bought-order listener, this time with status order.
				pageId = "1";
 				page = Integer.parseInt(pageId);
				sort = BuyList.SORT_STATUS;		
				isLast = false;
				buyListDatas.clear();
				myAppAdapter.notifyDataSetChanged();
				appendAsyncTask = null;
				appendBuyListData();
			}
		});
		
		// 特典購入ポイント履歴画面へ強制遷移
		TextView gotoPointHistory = (TextView)this.findViewById(R.id.gotoPointHistory);
		gotoPointHistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startMainActivity("http://shop.example/android/apl/mypage/pointbuy_list.phtml");
			}
		});
	    
	    // The first fetch starts only when the category list was obtained; otherwise only the
	    // error dialog shows.
	    if (categoryList != null) {
	   	    this.appendBuyListData();
	    }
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

		// A fetch is requested when the last visible row is within 5 of the total, which includes
		// the footer. For example, first 10, visible 8 and total 23 gives 10+8+5 = 23 ≥ 23. The
		// callback fires often, and appendBuyListData ignores calls while a fetch is running.
		if (firstVisibleItem + visibleItemCount + 5 >= totalItemCount) {
			if (!isLast) {
				this.appendBuyListData();
			}
		}
	}	
	/**
	 * 購入リストデータを取得
	 */
    private void appendBuyListData () {
    	// A finished task has status FINISHED, so the next page can start. A null field, set by a
    	// sort change, also lets a new fetch start.
    	if (appendAsyncTask != null && appendAsyncTask.getStatus()==AsyncTask.Status.RUNNING) {
    		return;
    	}
    	
    	if (isLast) return;
    	
	    appendAsyncTask = new AsyncTask<Integer, Void, Void>() {
			// The page read in the background, added to the list on the UI thread
			private ArrayList<BuyListData> buys = new ArrayList<BuyListData>();

			@Override
	    	protected void onCancelled() {
	    		MyAppActivity.this.showErrorDialog("エラー", "データを取得できませんでした。");
	    		
	    		super.onCancelled();
			}
			@Override
			protected Void doInBackground(Integer... params) {
				BuyList buyLists = null;
				try {
					// params[0] is the page passed to execute. Any listed exception calls
					// cancel(false), so onCancelled shows the error instead of onPostExecute, and
					// this page's rows are never appended.
					buyLists = BuyListFactory.get(MyAppActivity.this.getApplicationContext(), all, String.valueOf(params[0]), categoryId, genreId, keyword, brand, id, sort);
				} catch (ClientProtocolException e) {
					cancel(false);
				} catch (IOException e) {
					cancel(false);
				} catch (URISyntaxException e) {
					cancel(false);
				} catch (XmlPullParserException e) {
					cancel(false);
				}
				if (buyLists != null) {
					if (sort.equals(BuyList.SORT_STATUS)) {
						buyLists.sortByStatus();
					} else {
						buyLists.sortByDate();
					}
					buys = buyLists.getBuys();
					// The list is complete once shown rows plus this page reach the server total.
					// For example, 40 shown plus 20 fetched against a total of 55 sets isLast, and
					// a total of 0 also sets isNoData.
					if (buyListDatas.size() + buys.size() >= Integer.parseInt(buyLists.getNumAll())) {
						if (Integer.parseInt(buyLists.getNumAll()) <= 0) {
							isNoData = true;
						}
						isLast = true;
					}
				}
				// Next page derived from the requested one, and set even when the request failed.
				page = params[0] + 1;
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				// The dialog is closed before the stale check, so a dropped result still dismisses
				// it.
				MyAppActivity.this.closeProgressDialog();
				// A fetch started before a sort change adds nothing.
				if (this != appendAsyncTask) return;
				buyListDatas.addAll(buys);
				myAppAdapter.notifyDataSetChanged();
				// The footer-count check keeps removeFooterView from being called twice.
				if (isLast && buyListView.getFooterViewsCount() > 0) {
					buyListView.removeFooterView(footerView);
				} 
				// Empty state: the message replaces the list, the order buttons and the
				// point-history area.
				if (isNoData) {
					((TextView)MyAppActivity.this.findViewById(R.id.notDataFoundTextView)).setVisibility(View.VISIBLE);
					((LinearLayout)MyAppActivity.this.findViewById(R.id.orderButtonLayout)).setVisibility(View.GONE);
					((ListView)MyAppActivity.this.findViewById(R.id.myAppListView)).setVisibility(View.GONE);
					((LinearLayout)MyAppActivity.this.findViewById(R.id.buyPointHistoryLayout)).setVisibility(View.GONE); // 特典購入履歴
				}
			}
	    };
	    // The argument is the page to fetch.
	    appendAsyncTask.execute(page);  
    }
    /**
     * 検索ボタン押下可否設定処理<br>
     * 検索レイヤーの表示・非表示時に該当する部品のクリック可否を設定します。<br>
     * ※外部から呼ばれる想定ではありません。
     */
    @Override
    protected void setClickableBySearch(Boolean isClickable) {
    	// INVISIBLE hides the sort and point-history controls while keeping their layout space, so
    	// the screen does not shift when the search layer opens.
    	if (!isClickable) {
			this.findViewById(R.id.orderToggleButtonBought).setVisibility(View.INVISIBLE);
			this.findViewById(R.id.orderToggleButtonState).setVisibility(View.INVISIBLE);
			this.findViewById(R.id.buyPointHistoryLayout).setVisibility(View.INVISIBLE);
			this.findViewById(R.id.gotoPointHistory).setVisibility(View.INVISIBLE);
    	} else {
			this.findViewById(R.id.orderToggleButtonBought).setVisibility(View.VISIBLE);
			this.findViewById(R.id.orderToggleButtonState).setVisibility(View.VISIBLE);
			this.findViewById(R.id.buyPointHistoryLayout).setVisibility(View.VISIBLE);
			this.findViewById(R.id.gotoPointHistory).setVisibility(View.VISIBLE);
    	}
    	this.buyListView.setClickable(isClickable);
    }
}
