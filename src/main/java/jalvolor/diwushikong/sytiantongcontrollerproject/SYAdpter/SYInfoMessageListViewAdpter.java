/*
 * Backs a chat-style ListView of MessageModel entries, reading the list given to the constructor
 * or setDataList in getCount, getItem and getView. Each row layout holds both a send block and a
 * receive block. getView shows one block and hides the other according to isSendFlg, then fills
 * that block's time and text. Rows are recycled through an AdapterListViewHolder stored in the
 * view's tag. setDataList only swaps the list reference, so the caller must call
 * notifyDataSetChanged for the ListView to redraw.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.SYAdpter;

import android.content.Context;
import android.icu.text.SimpleDateFormat;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jalvolor.diwushikong.sytiantongcontrollerproject.MessageSPTool.MessageModel;
import jalvolor.diwushikong.sytiantongcontrollerproject.R;

public class SYInfoMessageListViewAdpter extends BaseAdapter {
    private Context context;                         //运行上下文
    private List<MessageModel> mList;	      //信息列表
    private LayoutInflater mInflater;                //视图构造器
    private int selectedPosition = -1;               //选中的位置

    /**
     * The list is kept by reference, not copied, so later changes the caller makes to it show up
     * in the next getCount and getView.
     */
    public SYInfoMessageListViewAdpter(Context conText, ArrayList<MessageModel> arrayList){
        this.context = conText;
        this.mList = arrayList;
        this.mInflater = LayoutInflater.from(conText);
    }

    /**
     * Only the reference changes, so until the caller calls notifyDataSetChanged the ListView
     * keeps drawing with its old count and rows.
     */
    public void setDataList(ArrayList<MessageModel> arrayList){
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
     * The row index doubles as the id, so ids follow position and are not tied to a particular
     * message across setDataList calls.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        AdapterListViewHolder holder = null;

        // A null convertView means no recycled row is available, so the layout is inflated and its
        // child views are looked up once and cached in the tag.
        if (convertView == null) {
            holder = new AdapterListViewHolder();
            convertView = mInflater.inflate(R.layout.info_message_itemlayout, null);

            holder.ll_send = (LinearLayout) convertView.findViewById(R.id.ll_infoMessage_SendItemId);
            holder.ll_recv = (LinearLayout) convertView.findViewById(R.id.ll_infoMessage_RecvItemId);
            holder.textView_1 = (TextView) convertView.findViewById(R.id.itemt_textView1Id);
            holder.textView_2 = (TextView) convertView.findViewById(R.id.itemt_textView2Id);
            holder.textView_3 = (TextView) convertView.findViewById(R.id.itemt_textView3Id);
            holder.textView_4 = (TextView) convertView.findViewById(R.id.itemt_textView4Id);
            holder.item_imageError = (ImageView) convertView.findViewById(R.id.item_imageErrorId);
            convertView.setTag(holder);
        } else {
            holder = (AdapterListViewHolder) convertView.getTag();
        }

        // Both branches set the visibility of both blocks because a recycled row may last have
        // shown the other kind of message; for example, a row last used for a received message
        // still has ll_send GONE, and a sent message drawn into it would stay blank.
        MessageModel model = mList.get(position);
        if(model.isSendFlg)
        {

            holder.ll_send.setVisibility(View.VISIBLE);
            holder.ll_recv.setVisibility(View.GONE);
            holder.textView_3.setText(timeFormatStr(model.time));
            holder.textView_4.setText(model.message);
            // The error icon is set in both cases so that a recycled row never keeps the icon of a
            // previous unfinished send.
            if(model.isSendFinshed)
            {
                holder.item_imageError.setVisibility(View.GONE);
            }else{
                holder.item_imageError.setVisibility(View.VISIBLE);
            }

        }else
        {
            holder.ll_send.setVisibility(View.GONE);
            holder.ll_recv.setVisibility(View.VISIBLE);
            holder.textView_1.setText(timeFormatStr(model.time));
            holder.textView_2.setText(model.message);
        }
        return convertView;
    }

    /**
     * Below API 24 (Android N), where android.icu.text.SimpleDateFormat is not available, this
     * returns an empty string and the time view shows nothing. The pattern puts the AM/PM marker
     * before a 12-hour hour, so 14:05 renders as the locale's PM marker followed by 02:05.
     */
    private String timeFormatStr(long time){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd ahh:mm");
            return simpleDate.format(new Date(time));
        }
        return "";
    }

    /**
     * Caches a row's child views so findViewById runs only when a row is first inflated, not on
     * every getView.
     */
    class AdapterListViewHolder   //内部类
    {
        public LinearLayout ll_send;
        public LinearLayout ll_recv;
        public TextView textView_1;
        public TextView textView_2;
        public TextView textView_3;
        public TextView textView_4;
        public ImageView item_imageError;
    }
}
