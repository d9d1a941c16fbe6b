/*
 * Holds one category's id, name, genre list and a genre count string that the list does not keep
 * in sync. Genres are looked up by index or id, with unknown ids falling back to the first genre.
 * The "all" views put a pseudo-genre with an empty id and the name すべて at position 0.
 * getGenreIndex counts from 1 so that its result matches positions in those views.
 */
package jp.torrario.api.list.data;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoryListData {

	/**
	 * カテゴリーID
	 */
	private String categoryId = "";

	/**
	 * カテゴリー名
	 */
	private String categoryName = "";

	/**
	 * 下位のジャンル
	 */
	private ArrayList<GenreData> genres = new ArrayList<GenreData>();

	/**
	 * ジャンルの数
	 */
	private String genreNum = "";

	/**
	 * @param categoryId
	 *            the categoryId to set
	 */
	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	/**
	 * @return the categoryId
	 */
	public String getCategoryId() {
		return categoryId;
	}

	/**
	 * @param categoryName
	 *            the categoryName to set
	 */
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	/**
	 * @return the categoryName
	 */
	public String getCategoryName() {
		return categoryName;
	}

	/**
	 * @param genres
	 *            the genres to set
	 */
	public void setGenres(ArrayList<GenreData> genres) {
		this.genres = genres;
	}

	/**
	 * @return the genres
	 */
	public ArrayList<GenreData> getGenres() {
		return genres;
	}

	/**
	 * Copies the list first, so adding the "all" entry leaves the stored genres unchanged.
	 */
	public ArrayList<GenreData> getGenresAppendAll() {
		ArrayList<GenreData> genresAppendALL = new ArrayList<GenreData>(genres);
		GenreData allGenre = new GenreData();
		allGenre.setGenreId("");
		allGenre.setGenreName("すべて");
		genresAppendALL.add(0, allGenre);
		return genresAppendALL;
	}

	/**
	 * ジャンル追加
	 * 
	 * @param genreData
	 * @return
	 */
	public Boolean addGenre(GenreData genreData) {
		return this.genres.add(genreData);
	}

	/**
	 * @param genreNum
	 *            the genreNum to set
	 */
	public void setGenreNum(String genreNum) {
		this.genreNum = genreNum;
	}

	/**
	 * @return the genreNum
	 */
	public String getGenreNum() {
		return genreNum;
	}

	public String[] getGenreNames() {
		ArrayList<String> genreNames = new ArrayList<String>();
		for (GenreData genre : this.genres) {
			genreNames.add(genre.getGenreName());
		}
		return genreNames.toArray(new String[] {});
	}

	/**
	 * Includes the "all" row by default.
	 */
	public ArrayList<HashMap<String, String>> getGenreMap() {
		return getGenreMap(true);
	}
	
	/**
	 * Each row maps "id" and "name". With isAllAppend true, the empty-id すべて row comes first and
	 * the genres follow in stored order.
	 */
	public ArrayList<HashMap<String, String>> getGenreMap(Boolean isAllAppend) {
		ArrayList<HashMap<String, String>> genreNames = new ArrayList<HashMap<String, String>>();
		if(isAllAppend){
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("id", "");
			row.put("name", "すべて");
			genreNames.add(row);
		}
		for (GenreData genre : this.genres) {
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("id", genre.getGenreId());
			row.put("name", genre.getGenreName());
			genreNames.add(row);
		}
		return genreNames;
	}

	/**
	 * Throws IndexOutOfBoundsException when i is outside the list.
	 */
	public GenreData getGenre(int i) {
		return this.genres.get(i);
	}

	public GenreData getGenre(String genreId) {
		for (GenreData genre : genres) {
			if (genre.getGenreId().equals(genreId)) {
				return genre;
			}
		}
		// An unknown id returns the first genre, and this also throws when the list is empty.
		return getGenre(0);
	}

	public int getGenreIndex(String genreId) {
		// Starts at 1 because the "all" entry takes position 0 in getGenresAppendAll and
		// getGenreMap(true). The first genre therefore maps to 1, and no match returns 0, the
		// "all" position.
		int index = 1;
		for (GenreData genre : genres) {
			if (genre.getGenreId().equals(genreId)) {
				return index;
			}
			index++;
		}
		return 0;
	}

	/**
	 * Converting to a string yields just the category name.
	 */
	@Override
	public String toString() {
		return categoryName;
	}

}
