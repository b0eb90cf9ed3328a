/*
 * Lists call-history HistoryPhoneModel entries in a ListView, one row per call with a name, a
 * two-line detail text and an avatar. getView resolves each call's number against
 * SIngleMangerPhoneUser's shared phoneUserModelMap to choose the name and picture. It colors the
 * name by the call's flags and builds the detail from timeFormatStr and callTimeFormatStr. Rows
 * are recycled through a tag-held AdapterListViewHolder, and setDataList only swaps the list
 * reference, so the caller must notify the adapter afterwards.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.SYAdpter;

import android.content.Context;
import android.graphics.Color;
import android.icu.text.SimpleDateFormat;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.SYPhoneUserActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.HistorySPTool.HistoryPhoneModel;
import jalvolor.diwushikong.sytiantongcontrollerproject.R;
import jalvolor.diwushikong.sytiantongcontrollerproject.SIngleMangerPhoneUser;

public class SYPhoneHistoryAdpter extends BaseAdapter {
    private Context context;                         //运行上下文
    private List<HistoryPhoneModel> mList;	      //信息列表
    private LayoutInflater mInflater;                //视图构造器
    private int selectedPosition = -1;               //选中的位置

    /**
     * The context is kept for resources, strings and Glide in getView, and the list is kept by
     * reference.
     */
    public SYPhoneHistoryAdpter(Context conText, ArrayList<HistoryPhoneModel> arrayList){
        this.context = conText;
        this.mList = arrayList;
        this.mInflater = LayoutInflater.from(conText);
    }

    public void setDataList(ArrayList<HistoryPhoneModel> arrayList){
        this.mList = arrayList;
    }							//设置列表数据

    public void setSelectedPosition(int pos){
        selectedPosition = pos;
        notifyDataSetChanged();
    }                //选中某项

    public int getCount() {
        return mList.size(); //返回数组的长度
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    /**
     * The row index doubles as the id.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        AdapterListViewHolder holder = null;

        // Views are inflated and looked up only when no recycled row is passed in.
        if (convertView == null) {
            holder = new AdapterListViewHolder();
            convertView = mInflater.inflate(R.layout.history_item_layout, null);

            holder.imageView = (ImageView) convertView.findViewById(R.id.itemt_imageViewId);
            holder.textView_1 = (TextView) convertView.findViewById(R.id.itemt_textView1Id);
            holder.textView_2 = (TextView) convertView.findViewById(R.id.itemt_textView2Id);
            convertView.setTag(holder);
        } else {
            holder = (AdapterListViewHolder) convertView.getTag();
        }

        HistoryPhoneModel model = mList.get(position);
        // This is null when the number has no contact entry, in which case the raw number is shown
        // and the default icon is loaded.
        SYPhoneUserActivity.SYPhoneUserModel phoneUserModel = SIngleMangerPhoneUser.sharedCenter().phoneUserModelMap.get(model.phone);

        holder.textView_1.setText((phoneUserModel!=null)?phoneUserModel.userName:model.phone);

        // The name turns white when the call was outgoing or connected. Only an incoming call that
        // never connected falls to the old-read color. Both branches set a color because recycled
        // rows keep the last one.
        if(model.isCallOtherFlg||model.isCalledFlg)
        {
            holder.textView_1.setTextColor(Color.WHITE);
        }else{
            holder.textView_1.setTextColor(context.getResources().getColor(R.color.app_search_listview_font1_oldread));
        }


        // The first line is the call time plus an outgoing or incoming label. The second line is
        // the duration label with mm:ss when isCalledFlg is set, and the unreachable label
        // otherwise. For example, outgoing, connected, with diffMillis 95000 gives "<time>
        // <outgoing>" then "<duration>01:35".
        String detailText = timeFormatStr(model.time) + " " +  (model.isCallOtherFlg ? context.getString(R.string.outgoing_call):context.getString(R.string.incoming_call)) + "\n" + (model.isCalledFlg? context.getString(R.string.call_duration) + callTimeFormatStr(model.diffMillis) : context.getString(R.string.unreachable));

        holder.textView_2.setText(detailText);

        if(phoneUserModel!= null &&phoneUserModel.photoUriString.length()>0)
        {

            // The marker "url/sos" maps to the bundled SOS image rather than being parsed as a
            // URI.
            if(phoneUserModel.photoUriString.equals("url/sos"))
            {
                Glide.with(context).load(R.mipmap.app_callphone_sos).apply(RequestOptions.bitmapTransform(new RoundedCorners(40)))
                        .into(holder.imageView);
            }else
            {
                Uri myUri = Uri.parse(phoneUserModel.photoUriString);
                Glide.with(context).load(myUri).apply(RequestOptions.bitmapTransform(new RoundedCorners(40)))
                        .into(holder.imageView);
            }
        }else{
            // Every branch loads an image, so a recycled row never shows the previous caller's
            // avatar.
            Glide.with(context).load(R.mipmap.app_callphone_icon).apply(RequestOptions.bitmapTransform(new RoundedCorners(40)))
                    .into(holder.imageView);
        }
        return convertView;
    }

    /**
     * Below API 24 this returns an empty string, so the detail line then starts with the space
     * that follows it.
     */
    private String timeFormatStr(long time){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd ahh:mm");
            return simpleDate.format(new Date(time));
        }
        return "";
    }

    /**
     * Formats a millisecond span as minutes:seconds by treating it as an instant after the epoch.
     * For example, 95000 ms gives "01:35". Hours are not shown, so 3725000 ms (1 h 2 min 5 s)
     * gives "02:05".
     */
    private String callTimeFormatStr( long diff)
    {
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("mm:ss", Locale.getDefault());
        // UTC keeps the zone offset out of the result. In a UTC+5:30 zone, 95000 ms would
        // otherwise format as "31:35".
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(diff));
    }

    /**
     * Caches the avatar view and both text views of an inflated row.
     */
    class AdapterListViewHolder   //内部类
    {
        public ImageView imageView;
        public TextView textView_1;
        public TextView textView_2;
    }
}
