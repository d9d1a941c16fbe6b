package jp.torrario.api.list.data;

/**
 * One purchased item. installStatus and baseOrder are filled by BuyListFactory and BuyList.
 */
public class BuyListData {

	/**
	 * 作品ID
	 */
	private String workId = "";

	/**
	 * アイテムID
	 */
	private String itemId = "";

	/**
	 * アイコンのURL
	 */
	private String icon = "";

	/**
	 * 作品名
	 */
	private String workName = "";

	/**
	 * アイテム名
	 */
	private String itemName = "";

	/**
	 * パッケージ名
	 */
	private String packageName = "";

	/**
	 * バージョン
	 */
	private String version = "";

	/**
	 * 購入日
	 */
	private String boughtDate = "";

	/**
	 * インストール状態
	 */
	private int installStatus;

	/**
	 * 表示順
	 */
	private String baseOrder = "";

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
	 * @return the itemId
	 */
	public String getItemId() {
		return itemId;
	}

	/**
	 * @param itemId
	 *            the itemId to set
	 */
	public void setItemId(String itemId) {
		this.itemId = itemId;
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
	 * @return the itemName
	 */
	public String getItemName() {
		return itemName;
	}

	/**
	 * @param itemName
	 *            the itemName to set
	 */
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	/**
	 * @return the packageName
	 */
	public String getPackageName() {
		return packageName;
	}

	/**
	 * @param packageName
	 *            the packageName to set
	 */
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param version
	 *            the version to set
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * @return the boughtDate
	 */
	public String getBoughtDate() {
		return boughtDate;
	}

	/**
	 * @param boughtDate
	 *            the boughtDate to set
	 */
	public void setBoughtDate(String boughtDate) {
		this.boughtDate = boughtDate;
	}

	/**
	 * @return the installStatus
	 */
	public int getInstallStatus() {
		return installStatus;
	}

	/**
	 * @param installStatus
	 *            the installStatus to set
	 */
	public void setInstallStatus(int installStatus) {
		this.installStatus = installStatus;
	}

	/**
	 * @return the baseOrder
	 */
	public String getBaseOrder() {
		return baseOrder;
	}

	/**
	 * @param baseOrder
	 *            the baseOrder to set
	 */
	public void setBaseOrder(String baseOrder) {
		this.baseOrder = baseOrder;
	}
}
