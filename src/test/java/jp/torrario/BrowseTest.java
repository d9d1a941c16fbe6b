/*
 * Walks the browsing screens from the user's side: the category dialog and the genre buttons on
 * the category page, the search panel, the work list with its paging, reordering and empty case,
 * and the ranking list. Each test launches the main screen first, drives views by id, waits with
 * await for background loads, then checks the next started intent or the contents of rows. The
 * helpers render a row through the adapter and read its text or visibility.
 */
package jp.torrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;

/** Category, search, work list and ranking. */
public class BrowseTest extends StoreTestCase {

	/**
	 * Asks the adapter for a fresh view at that position rather than the one on screen, so rows
	 * outside the visible area can be checked too.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static boolean shown(View row, int id) {
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void categoryDialogOpensTheCategoryPageWhoseGenreButtonsOpenTheWorkList() {
		MainActivity main = launchMain();
		main.findViewById(R.id.button_menu_category).performClick();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Dialog item 1 is category id 2; the dialog lists categories with no leading entry,
		// unlike the search spinner below, where position 1 is id 1.
		assertEquals("ツール", dialog.getItems()[1].toString());
		dialog.clickOnItem(1);
		// Clicking an item only marks it; OK is what loads the page for category 2.
		okOnLatestDialog();
		await(() -> (STORE + "index.php?category_id=2").equals(shadowOf(main.webview).getLastLoadedUrl()));

		pageLoaded(main.webview, STORE + "index.php?category_id=2");
		assertEquals("ツール", ((TextView) main.findViewById(R.id.titleText)).getText().toString());
		LinearLayout genres = main.findViewById(R.id.selectGenreLayout);
		// Category 2 has two genres, each drawn as a button, and the first one, camera, carries
		// genre id 21.
		assertEquals(2, genres.getChildCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.genre).getVisibility());
		Button camera = (Button) genres.getChildAt(0);
		assertEquals("カメラ", camera.getText().toString());
		camera.performClick();

		Intent list = nextStarted(main);
		assertEquals(AppListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("2", list.getStringExtra("categoryId"));
		assertEquals("21", list.getStringExtra("genreId"));
		// Lists opened from a genre button are sorted by date.
		assertEquals("date", list.getStringExtra("sort"));
	}

	@Test
	public void categoryFromAnotherScreenOpensItsPageOnTheTopScreen() {
		launchMain();
		// From another screen the category page cannot load in place, so it is handed to the main
		// screen as a full page URL in EXTRA_TEXT. Pressing OK without picking an item yields
		// category 2, the category this list was opened with.
		AppListActivity list = start(screen(AppListActivity.class).putExtra("categoryId", "2"));
		list.findViewById(R.id.button_menu_category).performClick();
		okOnLatestDialog();
		// The start happens after background work, so the test waits for it.
		await(() -> shadowOf(list).peekNextStartedActivity() != null);
		Intent top = nextStarted(list);
		assertEquals(MainActivity.class.getName(), top.getComponent().getClassName());
		assertEquals(STORE + "index.php?category_id=2", top.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void searchPanelStartsTheWorkListWithTheChosenFilters() {
		MainActivity main = launchMain();
		main.findViewById(R.id.button_menu_search).performClick();
		await(() -> main.isShowSearch());
		Spinner category = main.findViewById(R.id.spinnerSearchCategory);
		// Spinner positions include a leading entry: category position 1 is id 1, genre position 2
		// is id 12, and order position 1 is the sort value dl.
		category.setSelection(1);
		// The genre spinner appears only after a category is chosen, so the test waits before
		// using it.
		await(() -> main.findViewById(R.id.searchGenreLayout).getVisibility() == View.VISIBLE);
		((Spinner) main.findViewById(R.id.spinnerSearchGenre)).setSelection(2);
		((Spinner) main.findViewById(R.id.spinnerSearchOrder)).setSelection(1);
		((EditText) main.findViewById(R.id.textSearchKeyword)).setText("迷路");
		main.findViewById(R.id.buttonSearch).performClick();

		assertTrue(!main.isShowSearch());
		Intent list = nextStarted(main);
		assertEquals(AppListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("1", list.getStringExtra("categoryId"));
		assertEquals("12", list.getStringExtra("genreId"));
		assertEquals("dl", list.getStringExtra("sort"));
		assertEquals("迷路", list.getStringExtra("keyword"));
	}

	@Test
	public void workListPagesToTheEndReordersAndOpensTheDetail() {
		launchMain();
		AppListActivity list = start(screen(AppListActivity.class)
				.putExtra("pageId", "1").putExtra("categoryId", "1").putExtra("keyword", ""));
		ListView works = list.findViewById(R.id.listView);
		// The footer is the loading row; once it is gone, every page is in. Here that means six
		// works, five from the first page and one more.
		await(() -> works.getFooterViewsCount() == 0);
		// Without a genre, the title shows すべて after the category name.
		assertEquals("ゲーム/すべて", ((TextView) list.findViewById(R.id.titleText)).getText().toString());
		assertEquals(6, works.getAdapter().getCount());
		View newest = row(works, 0);
		assertEquals("ブロックパズル", text(newest, R.id.listRowTitle));
		assertEquals("ブロックを消していくパズル", text(newest, R.id.listRowDescription));
		assertTrue(shown(newest, R.id.listRowNewIcon));
		assertTrue(!shown(newest, R.id.listRowFreeIcon));
		assertTrue(shown(row(works, 1), R.id.listRowFreeIcon));

		// Choosing the popular order reloads the list. The wait ends once the first row is no
		// longer the newest work, and in popular order the first row is 数字パズル, whose id is 4.
		list.findViewById(R.id.orderToggleButtonPopular).performClick();
		await(() -> works.getAdapter().getCount() > 0 && !"ブロックパズル".equals(text(row(works, 0), R.id.listRowTitle)));
		assertEquals("数字パズル", text(row(works, 0), R.id.listRowTitle));

		works.performItemClick(row(works, 0), 0, 0);
		Intent detail = nextStarted(list);
		assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("4", detail.getStringExtra("workId"));
	}

	@Test
	public void loadingRowDoesNothingAndAnOrderChangedWhileLoadingShowsTheNewOrder() {
		launchMain();
		// While the executor is held, loads stay queued, so the screen shows only its loading row,
		// and clicking position 0 must start nothing.
		PausedExecutorService held = holdBackgroundWork();
		RankingActivity ranking = Robolectric.buildActivity(RankingActivity.class, screen(RankingActivity.class)).setup().get();
		await(held::hasQueuedTasks);
		((ListView) ranking.findViewById(R.id.rankingListView)).performItemClick(null, 0, 0);
		assertNull(shadowOf(ranking).peekNextStartedActivity());

		AppListActivity list = Robolectric.buildActivity(AppListActivity.class, screen(AppListActivity.class)
				.putExtra("categoryId", "1").putExtra("keyword", "")).setup().get();
		ListView works = list.findViewById(R.id.listView);
		await(held::hasQueuedTasks);
		held.runAll();
		works.performItemClick(null, 0, 0);
		assertNull(shadowOf(list).peekNextStartedActivity());
		// The order changes while a load is still pending; the wait runs queued work until none is
		// left, and the list must end in popular order.
		list.findViewById(R.id.orderToggleButtonPopular).performClick();
		await(() -> held.runAll() == 0 && works.getFooterViewsCount() == 0);
		assertEquals(6, works.getAdapter().getCount());
		assertEquals("数字パズル", text(row(works, 0), R.id.listRowTitle));
	}

	@Test
	public void workListTitleAndNotFound() {
		launchMain();
		AppListActivity list = start(screen(AppListActivity.class)
				.putExtra("categoryId", "2").putExtra("genreId", "22").putExtra("keyword", "存在しない"));
		// The title joins category, genre and keyword; a search with no hits hides the list and
		// shows the not-found text instead.
		assertEquals("ツール/便利/存在しない", ((TextView) list.findViewById(R.id.titleText)).getText().toString());
		assertEquals(View.VISIBLE, list.findViewById(R.id.notDataFoundTextView).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.listView).getVisibility());
	}

	@Test
	public void rankingNumbersRowsAcrossPagesAndOpensTheDetail() {
		launchMain();
		RankingActivity ranking = start(screen(RankingActivity.class)
				.putExtra("categoryId", "1"));
		ListView rows = ranking.findViewById(R.id.rankingListView);
		// Ranks are numbered across pages, so the sixth row reads 6位. Rows 0 to 2 show a crown,
		// and row 3 shows a star in its place.
		await(() -> rows.getFooterViewsCount() == 0);
		assertEquals("ゲームのランキング", ((TextView) ranking.findViewById(R.id.titleText)).getText().toString());
		assertEquals(6, rows.getAdapter().getCount());
		View first = row(rows, 0);
		assertEquals("1位", text(first, R.id.rankingRowRank));
		assertEquals("数字パズル", text(first, R.id.rankingRowTitle));
		assertTrue(shown(first, R.id.rankingCrown) && !shown(first, R.id.rankingStar));
		assertTrue(shown(row(rows, 2), R.id.rankingCrown));
		assertTrue(shown(row(rows, 3), R.id.rankingStar) && !shown(row(rows, 3), R.id.rankingCrown));
		assertEquals("6位", text(row(rows, 5), R.id.rankingRowRank));

		// The sixth row opens work id 5.
		rows.performItemClick(row(rows, 5), 5, 0);
		assertEquals("5", nextStarted(ranking).getStringExtra("workId"));
	}
}
