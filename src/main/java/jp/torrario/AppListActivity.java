/*
 * Shows a paged list of works that match the filters passed in the launching intent, and loads
 * more pages as the user scrolls. onCategoryListFactory runs the setup. It reads the extras,
 * builds the title and the run-command parameters, wires the list with a loading footer and the
 * two sort toggles, then requests the first page. appendWorkListData runs one AsyncTask at a time.
 * It fetches the page in the `page` field, sets isLast and isNoData on the background thread, and
 * appends the results on the UI thread. A sort change resets the paging state and drops the task
 * reference, so results from the older task are discarded.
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
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import jp.torrario.adapter.WorkListAdapter;
import jp.torrario.api.WorkListFactory;
import jp.torrario.api.list.CategoryList;
import jp.torrario.api.list.WorkList;
import jp.torrario.api.list.data.CategoryListData;
import jp.torrario.api.list.data.GenreData;
import jp.torrario.api.list.data.WorkListData;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ワーク一覧画面
 */
public class AppListActivity extends AbstractActivity implements
		AbsListView.OnScrollListener {
	protected String pageId = "0";
	protected String categoryId = "";
	protected String genreId = "";
	protected String sort = "";
	protected String keyword = "";
	protected String brand = "";
	protected String id = "";
	protected String topicsId = "";
	protected String specialId = "";
	protected String tagName = "";
	protected String brandName = "";

	/**
	 * Number of the next page to fetch. It starts from pageId, and each background fetch advances
	 * it to the requested page plus one.
	 */
	private int page;
	private ListView workListView;
	private WorkListAdapter workListAdapter;
	private ArrayList<WorkListData> workListDatas;
	private View footerView;
	/**
	 * Latest fetch task. It is used both to block overlapping fetches and, in onPostExecute, to
	 * tell a current result from a stale one.
	 */
	private AsyncTask<Integer, Void, Void> appendAsyncTask;
	/**
	 * Set once the loaded rows reach the server's total count. After that, no more fetches start
	 * and the footer is removed.
	 */
	private Boolean isLast = false;
	private Boolean isNoData = false;

	/**
	 * 画面表示(onCreate処理)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		setMenuClickListener();
	}

	/**
	 * カテゴリーを取得したときの処理
	 */
	@Override
	public void onCategoryListFactory() {
		super.onCategoryListFactory();

		showProgressDialog();

		// Intentから情報を受け取る
		Intent intent = getIntent();
		// A missing or empty pageId becomes "1" so the Integer.parseInt below has a number to
		// read; a non-numeric extra would still make it throw NumberFormatException.
		pageId = intent.getStringExtra("pageId");
		if (pageId == null || pageId.equals("")) {
			pageId = "1";
		}
		categoryId = intent.getStringExtra("categoryId");
		genreId = intent.getStringExtra("genreId");
		sort = intent.getStringExtra("sort");
		if (sort == null) {
			sort = WorkList.SORT_DATE;
		}
		keyword = intent.getStringExtra("keyword");
		brand = intent.getStringExtra("brand");
		id = intent.getStringExtra("id");
		topicsId = intent.getStringExtra("topicsId");
		specialId = intent.getStringExtra("specialId");
		tagName = intent.getStringExtra("tagName");
		brandName = intent.getStringExtra("brandName");

		// カテゴリー名
		StringBuilder title = new StringBuilder();
		// Title parts are joined with "/". For example, category A, genre B, tag T and keyword k
		// give "A/B/T/k". A tag wins over a brand. With no category, tag or brand the title is
		// "すべて", so keyword k alone gives "すべて/k".
		if (categoryId != null && !categoryId.equals("")) {
			CategoryList categoryList = categoryListFactory.getCategoryList();
			CategoryListData category = categoryList.getCategory(categoryId);
			selectedCategoryIndex = categoryList.getCategoryIndex(categoryId);
			title.append(category.getCategoryName());
			if (genreId != null && !genreId.equals("")) {
				GenreData genre = category.getGenre(genreId);
				selectedGenreIndex = category.getGenreIndex(genreId);
				title.append("/" + genre.getGenreName());
			} else {
				title.append("/すべて");
			}

		}
		if (tagName != null && !tagName.equals("")) {
			if (title.length() > 0) {
				title.append("/");
			}
			title.append(tagName);
		} else if (brandName != null && !brandName.equals("")) {
			if (title.length() > 0) {
				title.append("/");
			}
			title.append(brandName);
		}
		if (title.length() <= 0) {
			title.append("すべて");
		}
		if (keyword != null && !keyword.equals("")) {
			title.append("/" + keyword);
		}
		// Copies the keyword into the inherited field, so the inherited search state starts with
		// this list's keyword.
		inputKeyword = keyword;
		TextView textview = (TextView) findViewById(R.id.titleText);
		textview.setText(title.toString());

		// コマンドを生成する
		runappCmd = "show_work_list";
		runappPrm = "";
		// Only null extras are left out; empty strings still add "&name=". sort is never null at
		// this point, so the string always begins with "sort=".
		runappPrm += (sort != null ? "sort=" + sort : "");
		runappPrm += (pageId != null ? "&page_id=" + pageId : "");
		runappPrm += (categoryId != null ? "&category_id=" + categoryId : "");
		runappPrm += (genreId != null ? "&genre_id=" + genreId : "");
		runappPrm += (keyword != null ? "&keyword=" + keyword : "");
		runappPrm += (brand != null ? "&brand=" + brand : "");
		runappPrm += (id != null ? "&id=" + id : "");
		runappPrm += (topicsId != null ? "&topics_id=" + topicsId : "");
		runappPrm += (specialId != null ? "&special_id=" + specialId : "");

		// ページ
		page = Integer.parseInt(pageId);

		// ワーク一覧
		workListDatas = new ArrayList<WorkListData>();
		workListAdapter = new WorkListAdapter(this.getApplicationContext(),
				workListDatas);

		// ワーク表示リスト・アダプタ
		workListView = (ListView) findViewById(R.id.listView);
		workListView.setFocusable(false);
		workListView.setScrollingCacheEnabled(false);
		workListView.setTextFilterEnabled(true);

		// Footer
		LayoutInflater inflater = (LayoutInflater) this.getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer is added before setAdapter, as ListView on older platform versions requires.
		// It stays in the list until the last page arrives.
		footerView = inflater.inflate(R.layout.footer_loading,
				null);
		workListView.addFooterView(footerView);

		// リスト
		workListView.setAdapter(workListAdapter);
		workListView.setOnScrollListener(this);
		workListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (!isShowSearch()) {
					// リストの項目選択
					ListView listView = (ListView) parent;
					WorkListData data = (WorkListData) listView
							.getItemAtPosition(position);
					// A footer added with addFooterView(View) carries null data, so a tap on it
					// returns null here.
					if (data == null) {
						// 読み込み中のフッター
						return;
					}
					Intent intent = new Intent(AppListActivity.this
							.getApplicationContext(), AppDetailActivity.class);
					intent.putExtra("workId", data.getWorkId());
					startActivity(intent);
				}
			}
		});

		// ソート順
		final ToggleButton toggleButtonLatest = (ToggleButton) findViewById(R.id.orderToggleButtonLatest);
		final ToggleButton toggleButtonPopular = (ToggleButton) findViewById(R.id.orderToggleButtonPopular);
		// Any sort value other than SORT_DATE is shown as the second (popular) option. The checked
		// button is made unclickable so the user cannot uncheck it, which keeps exactly one option
		// selected.
		if (sort.equals(WorkList.SORT_DATE)) {
			selectedOrderIndex = 0;
			toggleButtonLatest.setChecked(true);
			toggleButtonLatest.setClickable(false);
			toggleButtonPopular.setChecked(false);
			toggleButtonPopular.setClickable(true);
		} else {
			selectedOrderIndex = 1;
			toggleButtonLatest.setChecked(false);
			toggleButtonLatest.setClickable(true);
			toggleButtonPopular.setChecked(true);
			toggleButtonPopular.setClickable(false);
		}

		toggleButtonLatest
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Calling setChecked(false) on the other button also fires its listener,
						// so only the check event does any work.
						if (isChecked == false) {
							return;
						}
						selectedOrderIndex = 0;
						buttonView.setClickable(false);
						toggleButtonPopular.setClickable(true);
						toggleButtonPopular.setChecked(false);

						// 値を設定
						pageId = "1";
						page = Integer.parseInt(pageId);
						sort = WorkList.SORT_DATE;
						isLast = false;
						isNoData = false;

						// リストに対して追加
						workListDatas.clear();
						workListAdapter.notifyDataSetChanged();
						// Dropping the reference lets the RUNNING guard pass for the new fetch. It
						// also makes any older task fail the identity check in onPostExecute, so
						// its rows are not mixed into the new order.
						appendAsyncTask = null;
						appendWorkListData();
					}
				});
		toggleButtonPopular
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked == false) {
							return;
						}
						selectedOrderIndex = 1;
						buttonView.setClickable(false);
						toggleButtonLatest.setClickable(true);
						toggleButtonLatest.setChecked(false);

						// 値を設定
						pageId = "1";
						page = Integer.parseInt(pageId);
						sort = WorkList.SORT_DOWNLOAD;
						isLast = false;
						isNoData = false;

						// リストに対して追加
						workListDatas.clear();
						workListAdapter.notifyDataSetChanged();
						appendAsyncTask = null;
						appendWorkListData();
					}
				});

		// 初回表示
		appendWorkListData();
	}

	/**
	 * スクロール状態が変更されたときに呼び出されます
	 * 
	 * @param view
	 *            AbsListView
	 * @param scrollState
	 *            スクロール状態
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * スクロールされたときに呼び出されます
	 * 
	 * @param view
	 *            AbsListView
	 * @param firstVisibleItem
	 *            先頭に表示されている項目の位置
	 * @param visibleItemCount
	 *            表示されている項目数
	 * @param totalItemCount
	 *            項目の総数
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Starts a fetch when the last visible row is within five rows of the end. For example,
		// first 10, visible 8 and total 23 gives 23 >= 23, so a fetch starts. onScroll fires
		// repeatedly, so the RUNNING check in appendWorkListData keeps the fetches from
		// overlapping.
		if (firstVisibleItem + visibleItemCount + 5 >= totalItemCount) {
			if (!isLast) {
				appendWorkListData();
			}
		}
	}

	/**
	 * データの取得処理(非同期)
	 */
	private void appendWorkListData() {
		// Returns while a fetch is still in progress. A finished or dropped task lets a new one
		// start.
		if (appendAsyncTask != null) {
			if (appendAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
				return;
			}
		}
		if (isLast) {
			return;
		}

		// The task receives the page number as its single parameter. doInBackground only fills
		// `works` and the flags; the shared list and the views are touched only in onPostExecute
		// on the UI thread.
		appendAsyncTask = new AsyncTask<Integer, Void, Void>() {
			// The page read in the background, added to the list on the UI thread
			private ArrayList<WorkListData> works = new ArrayList<WorkListData>();

			/**
			 * エラー時の処理
			 */
			@Override
			protected void onCancelled() {
				// Runs on the UI thread after doInBackground calls cancel(false). When a task is
				// cancelled, onPostExecute is not called.
				showErrorDialog("エラー", "データを取得できませんでした。");
				super.onCancelled();
			}

			/**
			 * データの取得処理
			 */
			@Override
			protected Void doInBackground(Integer... params) {
				try {
					// ワーク一覧を取得
					WorkList list = WorkListFactory.get(
							String.valueOf(params[0]), categoryId, genreId,
							keyword, brand, id, sort, topicsId, specialId);

					// ワークリストに追加
					if (list != null) {
						works = list.getWorks();
						// Rows already shown plus this page are compared with the server's total.
						// For example, 40 shown plus 20 received is 60, which is at least a total
						// of 55, so this is the last page. A total of 0 also marks the result as
						// empty.
						if (workListDatas.size() + works.size() >= Integer.parseInt(list
								.getNumAll())) {
							if (Integer.parseInt(list.getNumAll()) <= 0) {
								isNoData = true;
							}
							isLast = true;
						}
					}
					// 次のページ順
					page = params[0] + 1;

				} catch (ClientProtocolException e) {
					// Each of the four network or parse failures cancels the task, which sends
					// control to onCancelled and its error dialog.
					cancel(false);
				} catch (IOException e) {
					cancel(false);
				} catch (URISyntaxException e) {
					cancel(false);
				} catch (XmlPullParserException e) {
					cancel(false);
				}
				return null;
			}

			/**
			 * データの取得後処理
			 */
			@Override
			protected void onPostExecute(Void result) {
				closeProgressDialog();
				// A task that is no longer the current one was started before a sort change. Its
				// rows would belong to the old order, so they are ignored.
				if (this != appendAsyncTask) {
					// 並び順の変更前に始まった取得
					return;
				}

				workListDatas.addAll(works);
				workListAdapter.notifyDataSetChanged();
				if (isLast) {
					// The footer-count check stops removeFooterView from being called again after
					// the footer is already gone.
					if (workListView.getFooterViewsCount() > 0) {
						workListView.removeFooterView(footerView);
					}
				}
				// An empty result hides both the list and the sort buttons and shows the "no data"
				// message instead.
				if (isNoData) {
					((TextView) findViewById(R.id.notDataFoundTextView))
							.setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.orderButtonLayout))
							.setVisibility(View.GONE);
					((ListView) findViewById(R.id.listView))
							.setVisibility(View.GONE);
				}
			}
		};
		appendAsyncTask.execute(page);
	}

	/**
	 * 検索ボタンの表示状態により呼び出し
	 */
	@Override
	protected void setClickableBySearch(Boolean clickable) {
		// While search is shown, the sort toggles are made invisible but keep their space in the
		// layout, and the list's clickability follows the flag.
		if (clickable == false) {
			findViewById(R.id.orderToggleButtonLatest).setVisibility(
					View.INVISIBLE);
			findViewById(R.id.orderToggleButtonPopular).setVisibility(
					View.INVISIBLE);
		} else {
			findViewById(R.id.orderToggleButtonLatest).setVisibility(
					View.VISIBLE);
			findViewById(R.id.orderToggleButtonPopular).setVisibility(
					View.VISIBLE);
		}
		workListView.setClickable(clickable);
	}

}
