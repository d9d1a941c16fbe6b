/*
 * Renders WorkDataItemData entries as select_item rows for a selection widget. getView inflates
 * the layout only when no recycled view is passed in. It caches the four child views in a holder
 * stored as the view's tag, then binds the name, the New and Free badges and the file size text.
 * Drop-down rows are left to ArrayAdapter's own implementation.
 */
package jp.torrario.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.torrario.R;
import jp.torrario.api.list.data.WorkDataItemData;

/**
 * 選択肢リストアダプタ
 */
public class ItemAdapter extends ArrayAdapter<WorkDataItemData> {
	
	// レイアウト
    private LayoutInflater inflate;
    
    // アイテム
    private List<WorkDataItemData> itemDatas;
    
    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param itemDatas アイテム
     */
    public ItemAdapter(Context context, List<WorkDataItemData> itemDatas) {
        // Resource 0 is passed because getView inflates select_item itself and never uses the
        // superclass's resource.
        super(context, 0, itemDatas);
        inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.itemDatas = itemDatas;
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
        // Delegates unchanged, so drop-down rows are built by ArrayAdapter from its drop-down
        // resource and the item's toString, not by getView below.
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
        ItemDataViewHolder holder;
         
        // A null convertView means no recycled row exists. The holder is created once here and
        // fetched from the tag on each reuse, which avoids four findViewById calls per bind.
        if(convertView == null) {
        	
        	// ビュー生成
             convertView = inflate.inflate(R.layout.select_item, null);
             
             // ビュー保持クラスセット
             holder = new ItemDataViewHolder();
             holder.detailItemName = (TextView)convertView.findViewById(R.id.detailItemName);
             holder.detailItemNewIcon = (ImageView)convertView.findViewById(R.id.detailItemNewIcon);
             holder.detailItemFreeIcon = (ImageView)convertView.findViewById(R.id.detailItemFreeIcon);
             holder.detailItemFileSize = (TextView)convertView.findViewById(R.id.detailItemFileSize);
             convertView.setTag(holder);
        } else {
        	// ビュー保持クラス取得
            holder = (ItemDataViewHolder)convertView.getTag();
        }
         
     // アイテム取得
        WorkDataItemData itemData = itemDatas.get(position);
         
        if (itemData != null) {
             // アイテム名をロード
        	holder.detailItemName.setText(itemData.getItemName());
        	
        	// Newアイコン
        	if (itemData.isNew()) {
        		// INVISIBLE rather than GONE keeps the icon's space reserved in the row whether or
        		// not the item is new.
        		holder.detailItemNewIcon.setVisibility(ImageView.VISIBLE);
        	} else {
        		holder.detailItemNewIcon.setVisibility(ImageView.INVISIBLE);
        	}
            
        	// Freeアイコン
        	if (itemData.isFree()) {
        		holder.detailItemFreeIcon.setVisibility(ImageView.VISIBLE);
        	} else {
        		holder.detailItemFreeIcon.setVisibility(ImageView.INVISIBLE);
        	}
        	
        	// ファイルサイズ
        	if (itemData.getSizeToMB().length() > 0) {
        		holder.detailItemFileSize.setText(itemData.getSizeToMB() + "MB");
        	} else {
        		holder.detailItemFileSize.setText("");
        	}
             
        }
         
        return (convertView);
    }
    
    /**
     * アイテムビューホルダ
     */
    static class ItemDataViewHolder {
    	TextView detailItemName;
    	ImageView detailItemNewIcon;
    	ImageView detailItemFreeIcon;
    	TextView detailItemFileSize;
    }
}
