/*
 * Binds RankingData entries to ranking_row rows with the same recycled-holder pattern as the other
 * list adapters. Each bind puts the row into a loading state. It then either starts
 * DownloadImageAsyncTask for the icon URL with Setting's user agent, or shows the built-in icon
 * when the URL is empty. It also fills rank, work name and description, and the rank string picks
 * a crown or a star badge.
 */
package jp.torrario.adapter;

import android.content.Context;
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
import jp.torrario.api.list.data.RankingData;
import jp.torrario.utility.DownloadImageAsyncTask;

/**
 * ランキングリストアダプタ
 */
public class RankingAdapter extends ArrayAdapter<RankingData> {
	
	// レイアウト
    private LayoutInflater inflate;
    
    // ランキング
    private List<RankingData> rankingDatas;
    
    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param rankingDatas ランキングデータ
     */
    public RankingAdapter(Context context, List<RankingData> rankingDatas) {
        // Resource 0: ranking_row is inflated in getView, not by ArrayAdapter.
        super(context, 0, rankingDatas);
        inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.rankingDatas = rankingDatas;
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
        RankingListViewHolder holder;
         
        // Only new rows pay for inflation and the seven lookups; the holder on the tag serves
        // every later reuse.
        if(convertView == null) {
        	
        	// ビュー生成
            convertView = inflate.inflate(R.layout.ranking_row, null);
             
             // ビュー保持クラスセット
             holder = new RankingListViewHolder();
             holder.rankingStar = (ImageView)convertView.findViewById(R.id.rankingStar);
             holder.rankingCrown = (ImageView)convertView.findViewById(R.id.rankingCrown);
             holder.progressBar = (ProgressBar)convertView.findViewById(R.id.rankingRowDummyImage);
             holder.thumbnail = (ImageView)convertView.findViewById(R.id.rankingRowImage);
             holder.rankingRowRank = (TextView)convertView.findViewById(R.id.rankingRowRank);
             holder.rankingRowTitle = (TextView)convertView.findViewById(R.id.rankingRowTitle);
             holder.rankingRowDescription = (TextView)convertView.findViewById(R.id.rankingRowDescription);
             convertView.setTag(holder);
        } else {
        	// ビュー保持クラス取得
            holder = (RankingListViewHolder)convertView.getTag();
        }
        
        // 読み込み中表示
        holder.progressBar.setVisibility(ProgressBar.VISIBLE);
        // The loading state is reapplied on every bind, so a recycled row never shows its previous
        // entry's image while the new one loads.
        holder.thumbnail.setVisibility(ImageView.GONE);
        
        // ランキングデータ取得
        RankingData rankingData = rankingDatas.get(position);
        
        // Null entries are skipped without binding. For other entries the rank is shown with the 位
        // suffix, so rank 4 reads 4位.
        if (rankingData != null) {
             // サムネイルをロード
            holder.thumbnail.setTag(rankingData.getIcon());
         
            // The thumbnail carries the icon URL as its tag. An empty URL goes straight to the
            // placeholder icon instead of a download.
            if (!rankingData.getIcon().equals("")) {
            	new DownloadImageAsyncTask(holder.thumbnail, holder.progressBar).execute(rankingData.getIcon(), Setting.getUserAgent());
            } else {
            	holder.progressBar.setVisibility(ProgressBar.GONE);
            	holder.thumbnail.setVisibility(ImageView.VISIBLE);
            	holder.thumbnail.setImageResource(R.drawable.icon);
            }
            
            // ランキングをロード
            holder.rankingRowRank.setText(rankingData.getRank() + "位");
            
            // タイトルをロード
            holder.rankingRowTitle.setText(rankingData.getWorkName());
         
            // 詳細をロード
            holder.rankingRowDescription.setText(rankingData.getDescription());
            
            // 上位3位は王冠、それ以外は星
            if (rankingData.getRank().equals("1") || rankingData.getRank().equals("2") || rankingData.getRank().equals("3")) {
            	// The rank is compared as a string, so only exactly 1, 2 or 3 gets the crown,
            	// while 01 or 4 gets the star. Both badges are set on every bind, so reuse cannot
            	// leave the wrong one showing.
            	holder.rankingStar.setVisibility(ImageView.GONE);
            	holder.rankingCrown.setVisibility(ImageView.VISIBLE);
            } else {
            	holder.rankingStar.setVisibility(ImageView.VISIBLE);
            	holder.rankingCrown.setVisibility(ImageView.GONE);
            }
        }
         
        return (convertView);
    }
    
    /**
     * ランキングリストビューホルダ
     */
    static class RankingListViewHolder {
    	ImageView rankingStar;
    	ImageView rankingCrown;
        ProgressBar progressBar;
        ImageView thumbnail;
        TextView rankingRowRank;
        TextView rankingRowTitle;
        TextView rankingRowDescription;
    }
}
