package jp.torrario.api.list.data;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;

/**
 * Item values are held as strings as given. installStatus is an int compared against the STATUS_
 * constants and starts at 0, which is STATUS_NOT_YET_PURCHASED.
 */
public class ItemData {

	/**
	 * 商品名
	 */
	private String itemName = "";

	/**
	 * パッケージ名
	 */
	private String packageName = "";

	/**
	 * サイズ
	 */
	private String size = "";

	/**
	 * 購入済みか
	 */
	private String paid = "";

	/**
	 * バージョン
	 */
	private String version = "";

	/**
	 * 価格
	 */
	private String price = "";

	/**
	 * 無料か
	 * 
	 * 0:有料 1:無料
	 */
	private String isFree = "";

	/**
	 * ニュー?あり or なし
	 */
	private String isNew = "";

	/**
	 * APKのダウンロードURL
	 */
	private String apkUrl = "";

	/**
	 * 購入した際の所持ポイント数
	 */
	private String point = "";

	/**
	 * BOOKのURL
	 */
	private String bookUrl = "";
	
	/**
	 * viewer
	 */
	private String viewer = "";
	
	/**
	 * 未購入 
	 */
	public static final int STATUS_NOT_YET_PURCHASED = 0;

	/**
	 * 最新 
	 */
	public static final int STATUS_LATEST_INSTALL = 1;

	/**
	 * インストール可 
	 */
	public static final int STATUS_NOT_INSTALL = 2;
	
	/**
	 * アップデート可 
	 */
	public static final int STATUS_NOT_UPDATE = 3;

	/**
	 * インストール状態
	 */
	private int installStatus;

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
	 * @return the size
	 */
	public String getSize() {
		return size;
	}

	/**
	 * @return the size to MB
	 */
	public String getSizeToMB() {
		// size is a byte count. It must hold an integer: the empty default makes parseInt throw,
		// as does any value past Integer.MAX_VALUE.
		float sizeByByte = (float) Integer.parseInt(size) / 1024 / 1024;
		// Going through the float's string form and flooring to two places truncates rather than
		// rounds. 1572864 bytes gives "1.50", and 1000000 bytes gives "0.95".
		BigDecimal sizeByDecimal = new BigDecimal(String.valueOf(sizeByByte));
		sizeByDecimal = sizeByDecimal.setScale(2, RoundingMode.FLOOR);
		return sizeByDecimal.toString();
	}

	/**
	 * @param size
	 *            the size to set
	 */
	public void setSize(String size) {
		this.size = size;
	}

	/**
	 * @return the paid
	 */
	public String getPaid() {
		return paid;
	}

	/**
	 * @param paid
	 *            the paid to set
	 */
	public void setPaid(String paid) {
		this.paid = paid;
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
	 * @return the price
	 */
	public String getPrice() {
		return price;
	}

	/**
	 * @param price
	 *            the price to set
	 */
	public void setPrice(String price) {
		this.price = price;
	}

	/**
	 * @return the isFree
	 */
	public String getFree() {
		return isFree;
	}

	/**
	 * @param isFree
	 *            the isFree to set
	 */
	public void setFree(String isFree) {
		this.isFree = isFree;
	}

	public boolean isFree() {
		// Only exactly "1" counts as free. The empty default and any other text mean not free.
		if (isFree.equals("1")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @param isNew
	 *            the isNew to set
	 */
	public void setNew(String isNew) {
		this.isNew = isNew;
	}

	/**
	 * @return the isNew
	 */
	public String getNew() {
		return isNew;
	}

	public boolean isNew() {
		// Only exactly "1" counts as new.
		if (isNew.equals("1")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @param installStatus
	 *            the installStatus to set
	 */
	public void setInstallStatus(int installStatus) {
		this.installStatus = installStatus;
	}

	/**
	 * @return the installStatus
	 */
	public int getInstallStatus() {
		return installStatus;
	}

	/**
	 * @param apkUrl the apkUrl to set
	 */
	public void setApkUrl(String apkUrl) {
		this.apkUrl = apkUrl;
	}

	/**
	 * @return the apkUrl
	 */
	public String getApkUrl() {
		try {
			// Stored raw and decoded on every read, so "+" becomes a space and %-escapes are
			// resolved. A malformed escape makes URLDecoder throw IllegalArgumentException.
			return URLDecoder.decode(apkUrl, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * @return the point
	 */
	public String getPoint() {
		return point;
	}

	/**
	 * @param point the point to set
	 */
	public void setPoint(String point) {
		this.point = point;
	}

	/**
	 * @return the bookUrl
	 */
	public String getBookUrl() {
		return bookUrl;
	}

	/**
	 * @param bookUrl the bookUrl to set
	 */
	public void setBookUrl(String bookUrl) {
		this.bookUrl = bookUrl;
	}

	/**
	 * @return the viewer
	 */
	public String getViewer() {
		return viewer;
	}

	/**
	 * @param viewer the viewer to set
	 */
	public void setViewer(String viewer) {
		this.viewer = viewer;
	}

}
