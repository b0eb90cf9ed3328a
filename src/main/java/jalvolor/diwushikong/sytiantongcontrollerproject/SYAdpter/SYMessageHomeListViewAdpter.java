/*
 * Feeds a conversation-list ListView from MessageModel entries, showing each row's contact name,
 * message text and rounded avatar. For each row, getView looks up the message's phone in the
 * shared SIngleMangerPhoneUser phoneUserModelMap, so entries added to that map change names and
 * pictures on the next redraw. Glide loads the images asynchronously into the holder's ImageView.
 * Rows are recycled through a tag-held AdapterListViewHolder, and setDataList only swaps the list
 * reference without notifying.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.SYAdpter;

import android.content.Context;
import android.net.Uri;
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
import java.util.List;

import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.SYPhoneUserActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.MessageSPTool.MessageModel;
import jalvolor.diwushikong.sytiantongcontrollerproject.R;
import jalvolor.diwushikong.sytiantongcontrollerproject.SIngleMangerPhoneUser;

public class SYMessageHomeListViewAdpter extends BaseAdapter {
    private Context context;                         //运行上下文
    private List<MessageModel> mList;	      //信息列表
    private LayoutInflater mInflater;                //视图构造器
    private int selectedPosition = -1;               //选中的位置

    /**
     * The context is kept for Glide.with in getView, and the list is kept by reference.
     */
    public SYMessageHomeListViewAdpter(Context conText, ArrayList<MessageModel> arrayList){
        this.context = conText;
        this.mList = arrayList;
        this.mInflater = LayoutInflater.from(conText);
    }

    /**
     * The caller must call notifyDataSetChanged afterwards, or the ListView keeps using its
     * previous count.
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
     * The position doubles as the id, so ids shift when the list is replaced or reordered.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        AdapterListViewHolder holder = null;

        // Inflation and view lookup happen only for a fresh row. A recycled row reuses the holder
        // from its tag.
        if (convertView == null) {
            holder = new AdapterListViewHolder();
            convertView = mInflater.inflate(R.layout.meesage_home_itemlayout, null);

            holder.imageView = (ImageView) convertView.findViewById(R.id.itemt_imageViewId);
            holder.textView_1 = (TextView) convertView.findViewById(R.id.itemt_textView1Id);
            holder.textView_2 = (TextView) convertView.findViewById(R.id.itemt_textView2Id);
            convertView.setTag(holder);
        } else {
            holder = (AdapterListViewHolder) convertView.getTag();
        }

        MessageModel model = mList.get(position);

        // The lookup returns null for a number that is not in the shared contact map, and then
        // both the name and the avatar fall back.
        SYPhoneUserActivity.SYPhoneUserModel phoneUserModel = SIngleMangerPhoneUser.sharedCenter().phoneUserModelMap.get(model.phone);


        // An unknown number shows the raw phone string in place of a user name.
        holder.textView_1.setText((phoneUserModel!=null)?phoneUserModel.userName:model.phone);
        holder.textView_2.setText(model.message);

        // An empty photoUriString counts as no picture and goes to the default icon branch.
        if(phoneUserModel!=null&&phoneUserModel.photoUriString.length()>0)
        {

            // The marker string "url/sos" selects the bundled SOS image rather than being parsed
            // as a URI.
            if(phoneUserModel.photoUriString.equals("url/sos"))
            {
                 // RoundedCorners takes its radius in pixels, so each avatar gets 40-pixel corners
                 // whatever the screen density.
                 Glide.with(context).load(R.mipmap.app_callphone_sos).apply(RequestOptions.bitmapTransform(new RoundedCorners(40)))
                         .into(holder.imageView);
            }else
            {
                Uri myUri = Uri.parse(phoneUserModel.photoUriString);
                Glide.with(context).load(myUri).apply(RequestOptions.bitmapTransform(new RoundedCorners(40)))
                        .into(holder.imageView);
            }
        }else{
            // Every branch loads into the ImageView so that a recycled row never keeps the
            // previous contact's picture.
            Glide.with(context).load(R.mipmap.app_callphone_icon).apply(RequestOptions.bitmapTransform(new RoundedCorners(40)))
                    .into(holder.imageView);
        }
        return convertView;
    }

    class AdapterListViewHolder   //内部类
    {
        public ImageView imageView;
        public TextView textView_1;
        public TextView textView_2;
    }
}
