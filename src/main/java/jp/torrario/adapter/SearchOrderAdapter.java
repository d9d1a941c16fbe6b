/*
 * Supplies OrderData sort options, such as the lists built by Setting.getOrderMap or
 * getSqueezeMap, to a spinner. Each option's name is shown in a spinner_text view. getView
 * inflates only for new views and keeps the TextView in a tagged holder, while drop-down rows come
 * from ArrayAdapter.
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
import jp.torrario.api.list.data.OrderData;

/**
 * 並び替え
 */
public class SearchOrderAdapter extends ArrayAdapter<OrderData> {
	
	// レイアウト
    private LayoutInflater inflate;
    
    // ソート
    private List<OrderData> orderDatas;
    
    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param orderDatas 並び替え
     */
    public SearchOrderAdapter(Context context, List<OrderData> orderDatas) {
        // Resource 0 because spinner_text is inflated in getView rather than by the superclass.
        super(context, 0, orderDatas);
        inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.orderDatas = orderDatas;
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
        // Delegates directly, so drop-down entries show each OrderData's toString via
        // ArrayAdapter.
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
    	SearchOrderDataViewHolder holder;
         
        // One inflation per new view; reused views reach the TextView through the tagged holder.
        if(convertView == null) {
        	
        	// ビュー生成
             convertView = inflate.inflate(R.layout.spinner_text, null);
             
             // ビュー保持クラスセット
             holder = new SearchOrderDataViewHolder();
             holder.spinnerText = (TextView)convertView.findViewById(R.id.spinnerText);
             convertView.setTag(holder);
        } else {
        	// ビュー保持クラス取得
        	holder = (SearchOrderDataViewHolder)convertView.getTag();
        }
         
        // 並び替え取得
        OrderData orderData = orderDatas.get(position);
         
        // Null entries are not bound; others display getOrderName, such as the label paired with
        // ID date.
        if (orderData != null) {
        	// 並び替え名をロード
        	holder.spinnerText.setText(orderData.getOrderName());
        }
         
        return (convertView);
    }
    
    /**
     * サーチオーダーデータビューホルダ
     */
    static class SearchOrderDataViewHolder {
    	TextView spinnerText;
    }
}
