/*
 * Supplies GenreData entries to a spinner, showing each genre name in a spinner_text view. getView
 * inflates the layout only when no view is recycled and caches its TextView in a holder on the
 * tag. Drop-down rows are produced by ArrayAdapter itself.
 */
package jp.torrario.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.torrario.R;
import jp.torrario.api.list.data.GenreData;

/**
 * ジャンル検索スピナーアダプタ
 */
public class SearchGenreAdapter extends ArrayAdapter<GenreData> {
	
	// レイアウト
    private LayoutInflater inflate;
    
    // ジャンル
    private List<GenreData> genreDatas;
    
    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param genreDatas ジャンルデータ
     */
    public SearchGenreAdapter(Context context, List<GenreData> genreDatas) {
        // Resource 0 since this class inflates spinner_text on its own in getView.
        super(context, 0, genreDatas);
        inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.genreDatas = genreDatas;
    }
    
    /**
     * ドロップダウンビューゲッター
     * @param position ポジション
     * @param convertView コンバートビュー
     * @param parent 親
     * @return ドロップダウンビュー
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent){
        // Delegates directly, so the drop-down list shows each GenreData's toString through
        // ArrayAdapter's drop-down resource.
        return super.getDropDownView(position,convertView,parent);
    }
    
    /**
     * ビューゲッター
     * @param position ポジション
     * @param convertView コンバートビュー
     * @param parent 親
     * @return ビュー
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ビュー保持クラスインスタンス
    	SearchGenreDataViewHolder holder;
         
        // Inflate and look up the TextView once; reused views skip straight to the tagged holder.
        if(convertView == null) {
        	
        	// ビュー生成
             convertView = inflate.inflate(R.layout.spinner_text, null);
             
             // ビュー保持クラスセット
             holder = new SearchGenreDataViewHolder();
             holder.spinnerText = (TextView)convertView.findViewById(R.id.spinnerText);
             convertView.setTag(holder);
        } else {
        	// ビュー保持クラス取得
        	holder = (SearchGenreDataViewHolder)convertView.getTag();
        }
         
        // ジャンル取得
        GenreData genreData = genreDatas.get(position);
         
        // Null entries are not bound; others display getGenreName.
        if (genreData != null) {
        	// ジャンル名をロード
        	holder.spinnerText.setText(genreData.getGenreName());
        }
         
        return (convertView);
    }
    
    /**
     * ジャンルデータビューホルダ
     */
    static class SearchGenreDataViewHolder {
    	TextView spinnerText;
    }
}
