/*
 * Binds purchase-list entries to myapp_row rows, reusing recycled views through a tagged holder.
 * Each bind first puts the thumbnail into a loading state. It then either passes the icon URL and
 * Setting's user agent, together with the thumbnail and progress bar, to DownloadImageAsyncTask,
 * or shows the built-in icon when the URL is empty. Title, bought date and one of three
 * install-status icons complete the row.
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
import jp.torrario.api.list.data.BuyListData;
import jp.torrario.utility.DownloadImageAsyncTask;

public class MyAppAdapter extends ArrayAdapter<BuyListData>{
	
	// レイアウト
    private LayoutInflater inflate;
    
    // 購入リスト
    private List<BuyListData> buyListDatas;

    public MyAppAdapter(Context context, List<BuyListData> buyListDatas) {
        // Resource 0 is enough because getView inflates myapp_row itself.
        super(context, 0, buyListDatas);
        inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.buyListDatas = buyListDatas;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ビュー保持クラスインスタンス
        BuyListViewHolder holder;
         
        // Inflation and the seven view lookups happen only for a new row; recycled rows recover
        // the same views from the tag.
        if(convertView == null) {
        	
        	// ビュー生成
             convertView = inflate.inflate(R.layout.myapp_row, null);
             
             // ビュー保持クラスセット
             holder = new BuyListViewHolder();
             holder.progressBar = (ProgressBar)convertView.findViewById(R.id.myAppRowDummyImage);
             holder.thumbnail = (ImageView)convertView.findViewById(R.id.myAppRowImage);
             holder.myAppRowTitle = (TextView)convertView.findViewById(R.id.myAppRowTitle);
             holder.myAppRowDescription = (TextView)convertView.findViewById(R.id.myAppRowDescription);
             holder.myAppRowUpdate = (ImageView)convertView.findViewById(R.id.myAppRowUpdate);
             holder.myAppRowNotInstall = (ImageView)convertView.findViewById(R.id.myAppRowNotInstall);
             holder.myAppRowInstalled = (ImageView)convertView.findViewById(R.id.myAppRowInstalled);
             convertView.setTag(holder);
        } else {
        	// ビュー保持クラス取得
            holder = (BuyListViewHolder)convertView.getTag();
        }
        
        // 読み込み中表示
        holder.progressBar.setVisibility(ProgressBar.VISIBLE);
        // Showing the progress bar and hiding the thumbnail on every bind clears whatever a
        // recycled row showed for its previous entry before the new image arrives.
        holder.thumbnail.setVisibility(ImageView.GONE);
         
     // 購入データ取得
        BuyListData buyListData = buyListDatas.get(position);
         
        if (buyListData != null) {
             // サムネイルをロード
            holder.thumbnail.setTag(buyListData.getIcon());
         
            // The thumbnail has just been tagged with this URL. An empty URL skips the download
            // and shows R.drawable.icon at once; getIcon is compared with equals, so it has to be
            // non-null.
            if (!buyListData.getIcon().equals("")) {
            	// The task's two parameters are the icon URL and the current user agent, which is
            	// null if Setting.setUserAgent was never called.
            	new DownloadImageAsyncTask(holder.thumbnail, holder.progressBar).execute(buyListData.getIcon(), Setting.getUserAgent());
            } else {
            	holder.progressBar.setVisibility(ProgressBar.GONE);
            	holder.thumbnail.setVisibility(ImageView.VISIBLE);
            	holder.thumbnail.setImageResource(R.drawable.icon);
            }
            
            // タイトルをロード
            holder.myAppRowTitle.setText(buyListData.getWorkName() + " " + buyListData.getItemName());
         
            // 詳細をロード
            holder.myAppRowDescription.setText(buyListData.getBoughtDate());
            
            // インストール状態アイコンをセット
            switch (buyListData.getInstallStatus()) {
            	// Status 1 shows only the installed icon, 2 only the not-installed icon and 3 only
            	// the update icon. Any other value matches no case and leaves the three icons as
            	// they were last set on this view.
            	case 1:
            		holder.myAppRowUpdate.setVisibility(ImageView.GONE);
            		holder.myAppRowNotInstall.setVisibility(ImageView.GONE);
            		holder.myAppRowInstalled.setVisibility(ImageView.VISIBLE);
            		break;
            	case 2:
            		holder.myAppRowUpdate.setVisibility(ImageView.GONE);
            		holder.myAppRowNotInstall.setVisibility(ImageView.VISIBLE);
            		holder.myAppRowInstalled.setVisibility(ImageView.GONE);
            		break;
            	case 3:
            		holder.myAppRowUpdate.setVisibility(ImageView.VISIBLE);
            		holder.myAppRowNotInstall.setVisibility(ImageView.GONE);
            		holder.myAppRowInstalled.setVisibility(ImageView.GONE);
            		break;
            }
        }
         
        return (convertView);
    }
    
    /**
     * 購入リストビューホルダ
     */
    static class BuyListViewHolder {
        ProgressBar progressBar;
        ImageView thumbnail;
        TextView myAppRowTitle;
        TextView myAppRowDescription;
        ImageView myAppRowUpdate;
        ImageView myAppRowNotInstall;
        ImageView myAppRowInstalled;
    }
}
