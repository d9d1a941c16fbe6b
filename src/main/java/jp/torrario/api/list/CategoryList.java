/*
 * Holds the category list with a separate count string that nothing here updates to match the
 * list. Lookups by index or id fall back to the first category. getCategoriesAppendAll prepends an
 * "all" entry with an empty id for selection lists.
 */
package jp.torrario.api.list;

import java.util.ArrayList;

import jp.torrario.api.list.data.CategoryListData;

public class CategoryList {

	/**
	 * カテゴリーの数
	 */
	private String categoryNum = "0";

	/**
	 * カテゴリー
	 */
	private ArrayList<CategoryListData> categories = new ArrayList<CategoryListData>();

	public void setCategoryNum(String categoryNum) {
		this.categoryNum = categoryNum;
	}

	public String getCategoryNum() {
		return categoryNum;
	}

	public void setCategories(ArrayList<CategoryListData> categories) {
		this.categories = categories;
	}

	public ArrayList<CategoryListData> getCategories() {
		return categories;
	}

	/**
	 * Builds a new list, so the stored categories stay unchanged. Every index in the result is one
	 * higher than the same category's index from getCategoryIndex.
	 */
	public ArrayList<CategoryListData> getCategoriesAppendAll() {
		ArrayList<CategoryListData> categoriesAppendALL = new ArrayList<CategoryListData>(categories);
		CategoryListData allCategory = new CategoryListData();
		allCategory.setCategoryId("");
		allCategory.setCategoryName("すべて");
		allCategory.setGenreNum("0");
		categoriesAppendALL.add(0, allCategory);
		return categoriesAppendALL;
	}

	/**
	 * カテゴリー追加
	 * 
	 * @param categoryListData
	 * @return
	 */
	public Boolean addCategories(CategoryListData categoryListData) {
		return this.categories.add(categoryListData);
	}

	/**
	 * カテゴリーデータ取得
	 * 
	 * @param i
	 *            index
	 * @return
	 */
	public CategoryListData getCategory(int i) {
		// The guard covers only an empty list, which returns null. An out-of-range index on a
		// non-empty list still throws.
		if (this.categories.size() > 0) {
			return this.categories.get(i);
		} else {
			return null;
		}
	}

	/**
	 * カテゴリーデータ取得
	 * 
	 * @param categoryId
	 * @return
	 */
	public CategoryListData getCategory(String categoryId) {
		for (CategoryListData category : categories) {
			if (category.getCategoryId().equals(categoryId)) {
				return category;
			}
		}
		// An unknown id yields the first category, or null if there are none.
		return getCategory(0);
	}

	/**
	 * Returns 0 both for a match in the first position and for no match, so callers can't tell the
	 * two apart.
	 */
	public int getCategoryIndex(String categoryId) {
		int index = 0;
		for (CategoryListData category : categories) {
			if (category.getCategoryId().equals(categoryId)) {
				return index;
			}
			index++;
		}
		return 0;
	}

	public String[] getCategoryNames() {
		ArrayList<String> categories = new ArrayList<String>();
		for (CategoryListData category : this.categories) {
			categories.add(category.getCategoryName());
		}
		return categories.toArray(new String[] {});
	}

}
