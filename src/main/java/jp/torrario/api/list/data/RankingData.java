/*
 * Holds one ranking entry as strings, each defaulting to empty. When an entry is added through
 * RankingList.addRankingData, its rank is overwritten with a position computed from the page
 * number, the page size and the count already held.
 */
package jp.torrario.api.list.data;

public class RankingData {

	/**
	 * ランキングの順位
	 */
	private String rank = "";

	/**
	 * 作品ID
	 */
	private String workId = "";

	/**
	 * アイコンのURL
	 */
	private String icon = "";

	/**
	 * 対象の名前
	 */
	private String workName = "";

	/**
	 * 説明文
	 */
	private String description = "";

	public RankingData() {

	}

	public void setRank(String rank) {
		this.rank = rank;
	}

	public String getRank() {
		return rank;
	}

	public void setWorkId(String workId) {
		this.workId = workId;
	}

	public String getWorkId() {
		return workId;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getIcon() {
		return icon;
	}

	public void setWorkName(String workName) {
		this.workName = workName;
	}

	public String getWorkName() {
		return workName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

}
