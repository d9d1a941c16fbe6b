/*
 * Checks the api data classes that the detail and my-app screens use, fetched from the test
 * server's catalogue and purchases: an item's install status, the parsed work data, the size text
 * in megabytes, and the buy list's order and base order. Tests call the factories directly.
 * Setting.setCookieString picks the session whose purchases the server counts as paid, and install
 * sets the installed version codes that the status numbers depend on.
 */
package jp.torrario;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.torrario.api.BuyListFactory;
import jp.torrario.api.ItemDataFactory;
import jp.torrario.api.WorkDataFactory;
import jp.torrario.api.list.BuyList;
import jp.torrario.api.list.data.BuyListData;
import jp.torrario.api.list.data.WorkData;
import jp.torrario.api.list.data.WorkDataItemData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The item, work and buy-list rules that the detail and my-app screens rest on, against the stand-in store. */
public class PurchaseRulesTest extends StoreTestCase {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Fetches one item through ItemDataFactory and returns its install status number.
	 */
	private int status(String itemId) throws Exception {
		return ItemDataFactory.get(context, itemId, true).getInstallStatus();
	}

	private static List<String> itemIds(BuyList list) {
		List<String> ids = new ArrayList<String>();
		for (BuyListData data : list.getBuys()) {
			ids.add(data.getItemId());
		}
		return ids;
	}

	@Test
	public void itemInstallStateFollowsPaymentAndTheInstalledVersion() throws Exception {
		assertEquals(0, status("1002"));
		assertEquals(2, status("1001"));
		// The same item goes from 2 to 1 and back to 2 when only the installed version code
		// changes from 3 to 2, so the status depends on the installed version, not just on whether
		// the package is there.
		install("jp.example.dragonrun.trial", 3);
		assertEquals(1, status("1001"));
		install("jp.example.dragonrun.trial", 2);
		assertEquals(2, status("1001"));

		// From here the server treats the buyer session's purchases as paid.
		Setting.setCookieString(Setting.LOGIN_COOKIE_KEY + "=buyer");
		assertEquals(2, status("1009"));
		install("jp.example.dragonrun", 4);
		assertEquals(3, status("1002"));
		// The server gives an apk URL only for items that are free or paid and are not books.
		assertEquals("http://api.example/android/apl/apk/1002.apk", ItemDataFactory.get(context, "1002").getApkUrl());
	}

	@Test
	public void workDataHoldsItsItemsAndSampleImagesInOrder() throws Exception {
		WorkData work = WorkDataFactory.get("7");
		assertEquals("高速カメラ", work.getWorkName());
		assertEquals("光学研究所", work.getBrand());
		assertEquals("1", work.getWorkType());
		assertEquals("2", work.getItemNum());
		// The server numbers samples from 1, so index 1 is the second sample, named with _2.
		assertEquals("http://api.example/android/apl/img/sample_7_2.png", work.getSampleImages().get(1));
		WorkDataItemData pro = work.getItemData(1);
		assertEquals("1009", pro.getItemId());
		assertEquals("プロ版", pro.getItemName());
		assertEquals(false, pro.isFree());
		assertEquals(true, pro.isNew());
		assertEquals(false, work.getItemData(0).isNew());
		assertEquals(1, work.getItemIndexByItemId("1009"));
	}

	@Test
	public void sizeInMegabytesIsFlooredToTwoPlaces() {
		WorkDataItemData item = new WorkDataItemData();
		item.setSize("1572864");
		// 1572864 / 1048576 = 1.5, giving "1.50"; 1048575 bytes is one byte short of 1 MB and is
		// floored to 0.99, not rounded to 1.00; an empty size gives empty text.
		assertEquals("1.50", item.getSizeToMB());
		item.setSize("1048575");
		assertEquals("0.99", item.getSizeToMB());
		item.setSize("");
		assertEquals("", item.getSizeToMB());
	}

	@Test
	public void buyListMarksInstallStateAndSortsByStatusOrDate() throws Exception {
		Setting.setCookieString(Setting.LOGIN_COOKIE_KEY + "=buyer");
		install("jp.example.dragonrun", 4);
		install("jp.example.fastcamera", 6);
		// All filters are empty and the sort is "date"; with no page asked for, the list reports
		// page "1".
		BuyList list = BuyListFactory.get(context, "0", "", "", "", "", "", "", "date");
		assertEquals("1", list.getPageId());
		// The date sort puts the newest purchase first, so 1009 leads.
		assertEquals("[1009, 1002, 1014]", itemIds(list).toString());
		assertEquals("2026/12/03", list.getBuys().get(0).getBoughtDate());
		assertEquals(1, list.getBuys().get(0).getInstallStatus());
		assertEquals(3, list.getBuys().get(1).getInstallStatus());
		assertEquals(2, list.getBuys().get(2).getInstallStatus());
		assertEquals("3", list.getBuys().get(2).getBaseOrder());

		// Sorting by status and then by date again gives back the first order, so sortByDate fully
		// restores it.
		list.sortByStatus();
		assertEquals("[1002, 1014, 1009]", itemIds(list).toString());
		list.sortByDate();
		assertEquals("[1009, 1002, 1014]", itemIds(list).toString());
	}

	@Test
	public void baseOrderContinuesAcrossPages() {
		// Page and row count are set before the rows are added, and each added row takes base
		// order (page - 1) * num + position + 1: (3 - 1) * 20 + 1 = 41 for the first row and 45
		// for the fifth.
		BuyList list = new BuyList();
		list.setPageId("3");
		list.setNum("20");
		for (int i = 0; i < 5; i++) {
			list.addBuyListData(new BuyListData());
		}
		assertEquals("41", list.getBuys().get(0).getBaseOrder());
		assertEquals("45", list.getBuys().get(4).getBaseOrder());
	}
}
