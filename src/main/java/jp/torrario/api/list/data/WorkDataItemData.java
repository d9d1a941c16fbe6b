package jp.torrario.api.list.data;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * One item of a work. Flags count as true only when exactly "1", and size is a byte count held as
 * a string.
 */
public class WorkDataItemData {

	/**
	 * アイテムID
	 */
	private String itemId = "";
	
	/**
	 * アイテム名
	 */
	private String itemName = "";

	/**
	 * 無料か 
	 */
	private String isFree = "";
	
	/**
	 * NEW 
	 */
	private String isNew = "";
	
	/**
	 * サイズ
	 */
	private String size = "";
	
	/**
	 * @return the itemId
	 */
	public String getItemId() {
		return itemId;
	}

	/**
	 * @param itemId the itemId to set
	 */
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	/**
	 * @return the itemName
	 */
	public String getItemName() {
		return itemName;
	}

	/**
	 * @param itemName the itemName to set
	 */
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}
	
	/**
	 * @return the isFree
	 */
	public String getFree() {
		return isFree;
	}

	/**
	 * @param isFree the isFree to set
	 */
	public void setFree(String isFree) {
		this.isFree = isFree;
	}
	
	public boolean isFree() {
		if (isFree.equals("1")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * @param isNew the isNew to set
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
		if (isNew.equals("1")) {
			return true;
		} else {
			return false;
		}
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
		// An empty size gives an empty string instead of throwing. Any other non-integer text
		// still makes parseInt throw.
		if (size.equals("")) {
			return "";
		}
		float sizeByByte = (float) Integer.parseInt(size) / 1024 / 1024;
		// Floors to two places via the float's string form, so 1572864 bytes gives "1.50".
		BigDecimal sizeByDecimal = new BigDecimal(String.valueOf(sizeByByte));
		sizeByDecimal = sizeByDecimal.setScale(2, RoundingMode.FLOOR);
		return sizeByDecimal.toString();
	}

	/**
	 * @param size the size to set
	 */
	public void setSize(String size) {
		this.size = size;
	}
	
	@Override
	public String toString() {
		// Returns the item name so the object can be shown directly wherever its string form is
		// used.
		return this.getItemName();
	}

}
