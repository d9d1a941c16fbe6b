package jp.torrario.api.list;

import java.util.ArrayList;

import jp.torrario.api.list.data.WorkListData;

/**
 * One page of works. Counts, page id and the next-page flag are plain strings, stored as given and
 * never parsed here.
 */
public class WorkList {

	public static String SORT_DOWNLOAD = "dl";
	public static String SORT_DATE = "date";

	/**
	 * 表示総アイテム数
	 */
	private String numAll = "0";

	/**
	 * 表示アイテム数
	 */
	private String num = "";

	/**
	 * ページID
	 */
	private String pageId = "";

	/**
	 * 次の読み込みを許可するか
	 */
	private String isNext = "";

	/**
	 * Listに表示する作品リスト
	 */
	private ArrayList<WorkListData> works = new ArrayList<WorkListData>();

	public WorkList() {
		// Replaces the field's initial list with a fresh empty one, so a new instance always
		// starts with no works.
		setWorks(new ArrayList<WorkListData>());
	}

	/**
	 * @param numAll
	 *            the numAll to set
	 */
	public void setNumAll(String numAll) {
		this.numAll = numAll;
	}

	/**
	 * @return the numAll
	 */
	public String getNumAll() {
		return numAll;
	}

	/**
	 * @param num
	 *            the num to set
	 */
	public void setNum(String num) {
		this.num = num;
	}

	/**
	 * @return the num
	 */
	public String getNum() {
		return num;
	}

	/**
	 * @param pageId
	 *            the pageId to set
	 */
	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	/**
	 * @return the pageId
	 */
	public String getPageId() {
		return pageId;
	}

	/**
	 * @param isNext
	 *            the isNext to set
	 */
	public void setIsNext(String isNext) {
		this.isNext = isNext;
	}

	/**
	 * @return the isNext
	 */
	public String getIsNext() {
		return isNext;
	}

	/**
	 * @param works
	 *            the works to set
	 */
	public void setWorks(ArrayList<WorkListData> works) {
		this.works = works;
	}

	/**
	 * @return the works
	 */
	public ArrayList<WorkListData> getWorks() {
		return works;
	}

	/**
	 * 新規作品データ追加
	 * 
	 * @param workListData
	 * @return
	 */
	public Boolean addWorkListData(WorkListData workListData) {
		// Unlike the buy and ranking lists, no order number is set on the added entry.
		return this.works.add(workListData);
	}

}
