/*
 * Binds WorkListData entries to list_row rows, reusing views through a tagged holder. Each bind
 * resets the thumbnail to a loading state. It then starts DownloadImageAsyncTask with the icon URL
 * and Setting's user agent, or shows the built-in icon when the URL is empty. It sets the title
 * and an HTML-rendered description, and shows the New and Free badges only for flags equal to 1.
 */
package jp.torrario.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import jp.torrario.R;
import jp.torrario.Setting;
import jp.torrario.api.list.data.WorkListData;
import jp.torrario.utility.DownloadImageAsyncTask;

/**
 * 作品リストアダプタ
 */
public class WorkListAdapter extends ArrayAdapter<WorkListData> {
	
	// レイアウト
    private LayoutInflater inflate;
    
    // 作品
    private List<WorkListData> workListDatas;
    
    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param workListDatas 作品データ
     */
    public WorkListAdapter(Context context, List<WorkListData> workListDatas) {
        // Resource 0: list_row is inflated in getView, not by ArrayAdapter.
        super(context, 0, workListDatas);
        inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.workListDatas = workListDatas;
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
    	WorkListViewHolder holder;
         
        // New rows are inflated and their six views looked up once; recycled rows take them from
        // the tag.
        if(convertView == null) {
        	
        	// ビュー生成
             convertView = inflate.inflate(R.layout.list_row, null);
             
             // ビュー保持クラスセット
             holder = new WorkListViewHolder();
             holder.progressBar = (ProgressBar)convertView.findViewById(R.id.listRowDummyImage);
             holder.thumbnail = (ImageView)convertView.findViewById(R.id.listRowImage);
             holder.listRowTitle = (TextView)convertView.findViewById(R.id.listRowTitle);
             holder.listRowDescription = (TextView)convertView.findViewById(R.id.listRowDescription);
             holder.listRowNewIcon = (ImageView)convertView.findViewById(R.id.listRowNewIcon);
             holder.listRowFreeIcon = (ImageView)convertView.findViewById(R.id.listRowFreeIcon);
             convertView.setTag(holder);
        } else {
        	// ビュー保持クラス取得
        	holder = (WorkListViewHolder)convertView.getTag();
        }
        
        // 読み込み中表示
        holder.progressBar.setVisibility(ProgressBar.VISIBLE);
        // The loading state is reapplied on every bind, so a recycled row never shows the previous
        // entry's thumbnail while the new one loads.
        holder.thumbnail.setVisibility(ImageView.GONE);
         
        // 作品データ取得
        WorkListData workListData = workListDatas.get(position);
        
        // Null entries are skipped. The description goes through Html.fromHtml, so markup in it is
        // rendered as styled text rather than shown literally.
        if (workListData != null) {
             // サムネイルをロード
            holder.thumbnail.setTag(workListData.getIcon());
         
            // The thumbnail is tagged with its icon URL first; an empty URL shows R.drawable.icon
            // instead of starting a download.
            if (!workListData.getIcon().equals("")) {
            	new DownloadImageAsyncTask(holder.thumbnail, holder.progressBar).execute(workListData.getIcon(), Setting.getUserAgent());
            } else {
            	holder.progressBar.setVisibility(ProgressBar.GONE);
            	holder.thumbnail.setVisibility(ImageView.VISIBLE);
            	holder.thumbnail.setImageResource(R.drawable.icon);
            }
            
            // タイトルをロード
            holder.listRowTitle.setText(workListData.getWorkName());
         
            // 詳細をロード
            holder.listRowDescription.setText(Html.fromHtml(workListData.getDescription()));
            
            // NEW
            holder.listRowNewIcon.setVisibility(ImageView.GONE);
            // The badge is first hidden, then shown only when the flag string is exactly 1. Values
            // such as 0, an empty string or true leave it hidden, and GONE removes its space from
            // the row.
            if (workListData.getIsNew().equals("1")) {
            	holder.listRowNewIcon.setVisibility(ImageView.VISIBLE);
            }
            
            // FREE
            holder.listRowFreeIcon.setVisibility(ImageView.GONE);
            // The Free badge follows the same hide-then-show rule, so a recycled row never keeps a
            // badge from its previous entry.
            if (workListData.getIsFree().equals("1")) {
            	holder.listRowFreeIcon.setVisibility(ImageView.VISIBLE);
            }
        }
         
        return (convertView);
    }
    
    /**
     * リストビューホルダ
     */
    static class WorkListViewHolder {
        ProgressBar progressBar;
        ImageView thumbnail;
        TextView listRowTitle;
        TextView listRowDescription;
        ImageView listRowNewIcon;
        ImageView listRowFreeIcon;
    }
}
