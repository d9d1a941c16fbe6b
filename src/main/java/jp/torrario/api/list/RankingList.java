/*
 * Holds one page of ranking entries with paging counters kept as numeric strings. addRankingData
 * numbers each entry by its absolute rank across pages.
 */
package jp.torrario.api.list;

import java.util.ArrayList;

import jp.torrario.api.list.data.RankingData;

public class RankingList {

	/**
	 * ページID
	 */
	private String pageId = "1";

	/**
	 * ランキングの対象件数
	 */
	private String numAll = "0";

	/**
	 * 表示件数
	 */
	private String num = "0";

	/**
	 * ランキング
	 */
	private ArrayList<RankingData> ranking = new ArrayList<RankingData>();

	public RankingList() {

	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getPageId() {
		return pageId;
	}

	public void setNumAll(String numAll) {
		this.numAll = numAll;
	}

	public String getNumAll() {
		return numAll;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public String getNum() {
		return num;
	}

	public void setRanking(ArrayList<RankingData> ranking) {
		this.ranking = ranking;
	}

	public ArrayList<RankingData> getRanking() {
		return ranking;
	}

	/**
	 * 表示順序データ追加
	 * 
	 * @param rankingData
	 * @return
	 */
	public Boolean addRankingData(RankingData rankingData) {
		// The size is read before the add. pageId "2", num "10" and an empty list gives
		// (2-1)*10+1, so rank "11". Non-numeric pageId or num throws NumberFormatException.
		rankingData.setRank(String
				.valueOf((Integer.parseInt(this.pageId) - 1)
						* Integer.parseInt(this.num)
						+ (ranking.size() + 1)));
		return this.ranking.add(rankingData);
	}
}
