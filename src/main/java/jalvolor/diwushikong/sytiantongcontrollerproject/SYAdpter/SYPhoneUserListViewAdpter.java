/*
 * Shows contacts as SYPhoneUserModel entries, each row with the user name, phone number and a
 * rounded avatar loaded by Glide. The model's photoUriString chooses between the bundled SOS
 * image, a parsed URI and the default icon. Rows are recycled through a tag-held
 * AdapterListViewHolder that is created once per inflated view. setDataList only replaces the list
 * reference, so the caller must call notifyDataSetChanged for the ListView to pick up the new
 * data.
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
import jalvolor.diwushikong.sytiantongcontrollerproject.R;

public class SYPhoneUserListViewAdpter extends BaseAdapter {
    private Context context;                         //运行上下文
    private List<SYPhoneUserActivity.SYPhoneUserModel> mList;	      //信息列表
    private LayoutInflater mInflater;                //视图构造器
    private int selectedPosition = -1;               //选中的位置

    /**
     * The context is kept for Glide.with in getView, and the list is kept by reference, not
     * copied.
     */
    public SYPhoneUserListViewAdpter(Context conText, ArrayList<SYPhoneUserActivity.SYPhoneUserModel> arrayList){
        this.context = conText;
        this.mList = arrayList;
        this.mInflater = LayoutInflater.from(conText);
    }

    public void setDataList(ArrayList<SYPhoneUserActivity.SYPhoneUserModel> arrayList){
        this.mList = arrayList;
    }	//设置列表数据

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
     * The position doubles as the id, so it changes whenever the list is replaced or reordered.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        AdapterListViewHolder holder = null;

        // Only a fresh row is inflated and searched for its views. A recycled one reuses the
        // holder from its tag.
        if (convertView == null) {
            holder = new AdapterListViewHolder();
            convertView = mInflater.inflate(R.layout.phoneuser_item_layout, null);

            holder.imageView = (ImageView) convertView.findViewById(R.id.itemt_imageViewId);
            holder.textView_1 = (TextView) convertView.findViewById(R.id.itemt_textView1Id);
            holder.textView_2 = (TextView) convertView.findViewById(R.id.itemt_textView2Id);
            convertView.setTag(holder);
        } else {
            holder = (AdapterListViewHolder) convertView.getTag();
        }

        // The name and number come straight from the model, unlike the history and message
        // adapters, which look the number up in the shared contact map.
        SYPhoneUserActivity.SYPhoneUserModel model = mList.get(position);
        holder.textView_1.setText(model.userName);
        holder.textView_2.setText(model.phoneNumber);
        // An empty photoUriString means no picture and falls through to the default icon.
        if(model.photoUriString.length()>0)
        {
            // The string "url/sos" is a marker for the bundled SOS image, not a real URI.
            if(model.photoUriString.equals("url/sos"))
            {
                Glide.with(context).load(R.mipmap.app_callphone_sos).apply(RequestOptions.bitmapTransform(new RoundedCorners(40)))
                        .into(holder.imageView);
            }else
            {
                // Uri.parse does not validate the string, so whether a picture appears depends on
                // Glide being able to load that URI.
                Uri myUri = Uri.parse(model.photoUriString);
                Glide.with(context).load(myUri).apply(RequestOptions.bitmapTransform(new RoundedCorners(40)))
                        .into(holder.imageView);
            }
        }else{
            // Loading in every branch replaces whatever image a recycled row last held.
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
