package jp.torrario.api.list.data;

public class GenreData {

	/**
	 * ジャンルID
	 */
	private String genreId = "";

	/**
	 * ジャンル名
	 */
	private String genreName = "";

	/**
	 * @return the genreId
	 */
	public String getGenreId() {
		return genreId;
	}

	/**
	 * @param genreId
	 *            the genreId to set
	 */
	public void setGenreId(String genreId) {
		this.genreId = genreId;
	}

	/**
	 * @return the genreName
	 */
	public String getGenreName() {
		return genreName;
	}

	/**
	 * @param genreName
	 *            the genreName to set
	 */
	public void setGenreName(String genreName) {
		this.genreName = genreName;
	}

	@Override
	public String toString() {
		return genreName;
	}

}
