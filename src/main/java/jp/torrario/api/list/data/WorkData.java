package jp.torrario.api.list.data;

import java.util.ArrayList;

/**
 * Work detail with its items and sample images. Counts such as itemNum and sampleImageNum are
 * stored separately and are not updated when entries are added.
 */
public class WorkData {

	/**
	 * ワークID
	 */
	private String workId = "";

	/**
	 * アイコンURL
	 */
	private String icon = "";

	/**
	 * ワーク名
	 */
	private String workName = "";

	/**
	 * ブランド名
	 */
	private String brand = "";

	/**
	 * サンプル画像の枚数
	 */
	private String sampleImageNum = "";

	/**
	 * サンプル画像のURL
	 */
	private ArrayList<String> sampleImages = new ArrayList<String>();

	/**
	 * アイテムの個数
	 */
	private String itemNum = "0";

	/**
	 * アイテムの情報
	 */
	private ArrayList<WorkDataItemData> items = new ArrayList<WorkDataItemData>();
	
	/**
	 * 所持ポイント 
	 */
	private String holdPoints = "";
	
	/**
	 * ワーク種別
	 */
	private String workType = "";
	
	/**
	 * ワークタイプ - Other
	 */
	public static String WORK_TYPE_NONE = "0";
	
	/**
	 * ワークタイプ - Appli
	 */
	public static String WORK_TYPE_APPLI = "1";
	
	/**
	 * ワークタイプ - Flash
	 */
	public static String WORK_TYPE_FLASH = "2";
	
	/**
	 * ワークタイプ - Movie
	 */
	public static String WORK_TYPE_MOVIE = "3";
	
	/**
	 * ワークタイプ - Book
	 */
	public static String WORK_TYPE_BOOK = "4";

	/**
	 * @return the workId
	 */
	public String getWorkId() {
		return workId;
	}

	/**
	 * @param workId
	 *            the workId to set
	 */
	public void setWorkId(String workId) {
		this.workId = workId;
	}

	/**
	 * @return the icon
	 */
	public String getIcon() {
		return icon;
	}

	/**
	 * @param icon
	 *            the icon to set
	 */
	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * @return the workName
	 */
	public String getWorkName() {
		return workName;
	}

	/**
	 * @param workName
	 *            the workName to set
	 */
	public void setWorkName(String workName) {
		this.workName = workName;
	}

	/**
	 * @return the brand
	 */
	public String getBrand() {
		return brand;
	}

	/**
	 * @param brand
	 *            the brand to set
	 */
	public void setBrand(String brand) {
		this.brand = brand;
	}

	/**
	 * @return the sampleImageNum
	 */
	public String getSampleImageNum() {
		return sampleImageNum;
	}

	/**
	 * @param sampleImageNum
	 *            the sampleImageNum to set
	 */
	public void setSampleImageNum(String sampleImageNum) {
		this.sampleImageNum = sampleImageNum;
	}

	public ArrayList<String> getSampleImages() {
		// Returns the held list itself, so changes made by the caller show up here.
		return sampleImages;
	}

	public void setSampleImages(ArrayList<String> sampleImages) {
		this.sampleImages = sampleImages;
	}

	public Boolean addSampleImage(String sampleImage) {
		return this.sampleImages.add(sampleImage);
	}

	/**
	 * @return the itemNum
	 */
	public String getItemNum() {
		return itemNum;
	}

	/**
	 * @param itemNum
	 *            the itemNum to set
	 */
	public void setItemNum(String itemNum) {
		this.itemNum = itemNum;
	}

	/**
	 * @return the items
	 */
	public ArrayList<WorkDataItemData> getItems() {
		return items;
	}

	/**
	 * @param items
	 *            the items to set
	 */
	public void setItems(ArrayList<WorkDataItemData> items) {
		this.items = items;
	}

	public Boolean addItem(WorkDataItemData item) {
		return this.items.add(item);
	}

	public WorkDataItemData getItemData(int i) {
		// Throws when the index is out of range, including on an empty list.
		return this.items.get(i);
	}

	public WorkDataItemData getItemData(String itemId) {
		for (WorkDataItemData itemData : items) {
			if (itemData.getItemId().equals(itemId)) {
				return itemData;
			}
		}
		// An unknown id falls back to the first item. With no items this throws.
		return getItemData(0);
	}

	public int getItemIndexByItemId(String itemId) {
		// Zero-based position in getItems. An unknown id also gives 0, the same as the first item,
		// matching the fallback in getItemData(String).
		int index = 0;
		for (WorkDataItemData itemData : items) {
			if (itemData.getItemId().equals(itemId)) {
				return index;
			}
			index++;
		}
		return 0;
	}

	/**
	 * @return the holdPoints
	 */
	public String getHoldPoints() {
		return holdPoints;
	}

	/**
	 * @param holdPoints the holdPoints to set
	 */
	public void setHoldPoints(String holdPoints) {
		this.holdPoints = holdPoints;
	}

	/**
	 * @return the workType
	 */
	public String getWorkType() {
		// Compared against the WORK_TYPE_ constants, which are strings, so equals is needed rather
		// than ==.
		return workType;
	}

	/**
	 * @param workType the workType to set
	 */
	public void setWorkType(String workType) {
		this.workType = workType;
	}

}
