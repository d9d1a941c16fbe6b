/*
 * Checks the parsed catalogue directly through the factories, with no screen involved. It covers
 * the shared category list and its clearing, lookups that account for a leading all entry, parsing
 * of each work's fields, keyword encoding, and rank numbers that continue from one page to the
 * next.
 */
package jp.torrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.List;

import jp.torrario.api.CategoryListFactory;
import jp.torrario.api.RankingListFactory;
import jp.torrario.api.WorkListFactory;
import jp.torrario.api.list.CategoryList;
import jp.torrario.api.list.RankingList;
import jp.torrario.api.list.WorkList;
import jp.torrario.api.list.data.CategoryListData;
import jp.torrario.api.list.data.WorkListData;

import org.junit.Test;

/** The catalogue rules that launching and browsing rest on, against the stand-in store. */
public class CatalogueRulesTest extends StoreTestCase {

	@Test
	public void categoryListIsParsedOnceAndFetchedAgainAfterClear() throws Exception {
		CategoryListFactory factory = new CategoryListFactory();
		CategoryList list = factory.get();
		assertEquals("3", list.getCategoryNum());
		CategoryListData games = list.getCategory(0);
		assertEquals("ゲーム", games.getCategoryName());
		assertEquals("2", games.getGenreNum());
		assertEquals("パズル", games.getGenre(1).getGenreName());
		assertEquals("コミック", list.getCategory(2).getGenre(0).getGenreName());
		// A second factory instance returns the very same object, so the parsed list is shared
		// rather than kept per factory; clear drops it, and the next get parses a new one.
		assertSame(list, new CategoryListFactory().get());

		factory.clear();
		assertNull(factory.getCategoryList());
		assertNotSame(list, factory.get());
	}

	@Test
	public void categoryAndGenreLookupsKeepTheAllEntryOffset() throws Exception {
		CategoryList list = new CategoryListFactory().get();
		assertEquals("ツール", list.getCategory("2").getCategoryName());
		// An unknown id falls back to the first category and to index 0, rather than to null or
		// -1.
		assertEquals("ゲーム", list.getCategory("99").getCategoryName());
		assertEquals(2, list.getCategoryIndex("3"));
		assertEquals(0, list.getCategoryIndex("99"));
		List<CategoryListData> withAll = list.getCategoriesAppendAll();
		assertEquals("すべて", withAll.get(0).getCategoryName());
		// Category indexes count only the plain list, so adding one maps an index into the list
		// with the all entry; the plain list still holds three entries.
		assertSame(list.getCategory("3"), withAll.get(list.getCategoryIndex("3") + 1));
		assertEquals(3, list.getCategories().size());

		CategoryListData tools = list.getCategory("2");
		// Genre indexes already count the all entry: genre 22 is the second genre, yet its index
		// is 2, and that index is used directly on getGenresAppendAll.
		assertEquals(2, tools.getGenreIndex("22"));
		assertEquals(0, tools.getGenreIndex("99"));
		assertEquals("便利", tools.getGenresAppendAll().get(tools.getGenreIndex("22")).getGenreName());
	}

	@Test
	public void workListParsesEachWorkOnItsOwn() throws Exception {
		// Page 1 of category 1 holds five of the six works. Fields are checked at different
		// positions so that a value from one work cannot carry over into the next.
		WorkList list = WorkListFactory.get("1", "1", "", null, null, null, "date", null, null);
		assertEquals("6", list.getNumAll());
		List<WorkListData> works = list.getWorks();
		assertEquals(5, works.size());
		assertEquals("3", works.get(0).getWorkId());
		assertEquals("1", works.get(0).getIsNew());
		assertEquals("0", works.get(0).getIsFree());
		assertEquals("ドラゴンラン", works.get(1).getWorkName());
		assertEquals("1", works.get(1).getIsFree());
		assertEquals("0", works.get(3).getIsNew());
		assertEquals("屋根の上を走り抜けるアクション", works.get(3).getDescription());
		assertEquals("http://api.example/android/apl/img/icon_2.png", works.get(3).getIcon());
	}

	@Test
	public void keywordIsSentEncodedTwice() throws Exception {
		// The keyword contains + and non-ASCII letters, which match only if they are encoded the
		// way the server expects; exactly one work, id 8, must be found.
		List<WorkListData> works = WorkListFactory.get("1", "", "", "電卓+α", "", "", "date", "", "").getWorks();
		assertEquals(1, works.size());
		assertEquals("8", works.get(0).getWorkId());
	}

	@Test
	public void rankingNumbersContinueOnTheNextPage() throws Exception {
		// The first argument is the page: page 1 holds ranks 1 to 5, and page 2 starts at 6. The
		// second argument narrows the ranking to category 1.
		RankingList first = RankingListFactory.get("1", "");
		assertEquals("12", first.getNumAll());
		assertEquals("1", first.getRanking().get(0).getRank());
		assertEquals("5", first.getRanking().get(4).getRank());
		assertEquals("数字パズル", first.getRanking().get(0).getWorkName());
		RankingList second = RankingListFactory.get("2", "");
		assertEquals("6", second.getRanking().get(0).getRank());
		assertEquals("迷路の森", second.getRanking().get(0).getWorkName());
		assertEquals("竜に乗って空を駆けるアクション", RankingListFactory.get("1", "1").getRanking().get(2).getDescription());
	}
}
