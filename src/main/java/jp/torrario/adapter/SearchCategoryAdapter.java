/*
 * Supplies CategoryListData entries to a spinner, showing each category name in a spinner_text
 * view. getView inflates that layout only for new rows and keeps its single TextView in a tagged
 * holder. Drop-down rows come from ArrayAdapter unchanged.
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
import jp.torrario.api.list.data.CategoryListData;

/**
 * カテゴリ検索スピナーアダプタ
 */
public class SearchCategoryAdapter extends ArrayAdapter<CategoryListData> {
	
	// レイアウト
    private LayoutInflater inflate;
    
    // カテゴリ
    private List<CategoryListData> categoryDatas;
    
    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param categoryDatas カテゴリデータ
     */
    public SearchCategoryAdapter(Context context, List<CategoryListData> categoryDatas) {
        // Resource 0 because the closed-spinner view is inflated in getView, not by the
        // superclass.
        super(context, 0, categoryDatas);
        inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.categoryDatas = categoryDatas;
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
        // Pure delegation: the open list uses ArrayAdapter's drop-down resource and shows the
        // item's toString, not getCategoryName.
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
    	SearchCategoryDataViewHolder holder;
         
        // The holder is built once per inflated view and read back from the tag on every later
        // call with that view.
        if(convertView == null) {
        	
        	// ビュー生成
             convertView = inflate.inflate(R.layout.spinner_text, null);
             
             // ビュー保持クラスセット
             holder = new SearchCategoryDataViewHolder();
             holder.spinnerText = (TextView)convertView.findViewById(R.id.spinnerText);
             convertView.setTag(holder);
        } else {
        	// ビュー保持クラス取得
        	holder = (SearchCategoryDataViewHolder)convertView.getTag();
        }
         
        // カテゴリ取得
        CategoryListData categoryData = categoryDatas.get(position);
         
        // A null entry leaves the text as the view last had it; otherwise the category name is
        // shown.
        if (categoryData != null) {
        	// カテゴリ名をロード
        	holder.spinnerText.setText(categoryData.getCategoryName());
        }
         
        return (convertView);
    }
    
    /**
     * サーチカテゴリデータビューホルダ
     */
    static class SearchCategoryDataViewHolder {
    	TextView spinnerText;
    }
}
