/*
 * Holds one page of purchased items, with its paging counters kept as numeric strings.
 * addBuyListData gives each new entry a running position across pages, computed from pageId and
 * num. sortByStatus and sortByDate reorder the same list in place through the two inner
 * comparators. Both comparators parse purchase dates as text, so their order depends on those
 * strings matching the default date format.
 */
package jp.torrario.api.list;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import jp.torrario.api.list.data.BuyListData;

public class BuyList {

	public static String SORT_DATE = "date";
	public static String SORT_STATUS = "status";

	/**
	 * ページID
	 */
	private String pageId = "1";

	/**
	 * 購入している総件数
	 */
	private String numAll = "0";

	/**
	 * ページあたりの表示件数
	 */
	private String num = "0";

	/**
	 * 購入している作品・商品
	 */
	private ArrayList<BuyListData> buys = new ArrayList<BuyListData>();

	/**
	 * @return the pageId
	 */
	public String getPageId() {
		return pageId;
	}

	/**
	 * @param pageId
	 *            the pageId to set
	 */
	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	/**
	 * @return the numAll
	 */
	public String getNumAll() {
		return numAll;
	}

	/**
	 * @param numAll
	 *            the numAll to set
	 */
	public void setNumAll(String numAll) {
		this.numAll = numAll;
	}

	/**
	 * @return the num
	 */
	public String getNum() {
		return num;
	}

	/**
	 * @param num
	 *            the num to set
	 */
	public void setNum(String num) {
		this.num = num;
	}

	/**
	 * @return the buys
	 */
	public ArrayList<BuyListData> getBuys() {
		return buys;
	}

	/**
	 * @param buys
	 *            the buys to set
	 */
	public void setBuys(ArrayList<BuyListData> buys) {
		this.buys = buys;
	}

	/**
	 * 新規作品データ追加
	 * 
	 * @param buyListData
	 * @return
	 */
	public Boolean addBuyListData(BuyListData buyListData) {
		// Runs before the add, so the first entry on a page gets offset plus 1: pageId "3", num
		// "20" and 4 entries already held gives (3-1)*20+5 = 45. pageId and num must parse as
		// integers or a NumberFormatException is thrown. With the default num "0", positions
		// restart at 1 on every page.
		buyListData.setBaseOrder(String.valueOf((Integer.parseInt(this.pageId) - 1) * Integer.parseInt(this.num) + (1 + this.buys.size())));
		return this.buys.add(buyListData);
	}

	/**
	 * 購入リストをステータス順にソートする
	 */
	public void sortByStatus() {
		// Puts higher install status first, and orders equal statuses newest purchase first.
		Collections.sort(this.buys, new StatusComparator());
	}

	public void sortByDate() {
		Collections.sort(this.buys, new BoughtDateComparator());
	}

	private class StatusComparator implements Comparator<BuyListData> {
		@Override
		public int compare(BuyListData data1, BuyListData data2) {
			int res = 0;

			// A descending order: data1 status 1 and data2 status 3 give 2, so data2 sorts ahead.
			res = data2.getInstallStatus() - data1.getInstallStatus();

			if (res == 0) {
				res = compareDate(data1, data2);
			}
			return res;
		}

		/**
		 * Returns -1 when data1 is newer, so newer purchases come first.
		 */
		public int compareDate(BuyListData data1, BuyListData data2) {
			int res = 0;
			try {
				// 購入日を日付に変換後比較
				Date date1 = DateFormat.getDateInstance().parse(data1.getBoughtDate());
				Date date2 = DateFormat.getDateInstance().parse(data2.getBoughtDate());

				if (date1.after(date2)) {
					res = -1;
				} else if (date1.before(date2)) {
					res = 1;
				}

			} catch (ParseException e) {
				e.printStackTrace();
			}
			return res;
		}
	}

	/**
	 * Applies the same newest-first date rule as compareDate, with no status key.
	 */
	private class BoughtDateComparator implements Comparator<BuyListData> {
		@Override
		public int compare(BuyListData data1, BuyListData data2) {
			int res = 0;

			try {
				// 購入日を日付に変換後比較
				Date date1 = DateFormat.getDateInstance().parse(data1.getBoughtDate());
				Date date2 = DateFormat.getDateInstance().parse(data2.getBoughtDate());

				if (date1.after(date2)) {
					res = -1;
				} else if (date1.before(date2)) {
					res = 1;
				}

			} catch (ParseException e) {
				e.printStackTrace();
			}
			return res;
		}

	}

}
