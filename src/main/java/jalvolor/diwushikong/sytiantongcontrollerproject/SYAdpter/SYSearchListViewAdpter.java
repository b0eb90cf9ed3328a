/*
 * Lists Bluetooth scan results (SearchResult) in a ListView, each row showing the device's name
 * and address. setSelectedPosition stores a row index and calls notifyDataSetChanged. getView then
 * colors that row's address with one color and every other row's address with another. Rows are
 * recycled through a tag-held AdapterListViewHolder, and setDataList only swaps the list reference
 * without notifying.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.SYAdpter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.inuker.bluetooth.library.search.SearchResult;

import java.util.ArrayList;
import java.util.List;

import jalvolor.diwushikong.sytiantongcontrollerproject.R;

public class SYSearchListViewAdpter extends BaseAdapter {
    private Context context;                         //运行上下文
    private List<SearchResult> mList;	      //信息列表
    private LayoutInflater mInflater;                //视图构造器
    /**
     * -1 matches no row because positions start at 0, so nothing is highlighted until
     * setSelectedPosition is called.
     */
    private int selectedPosition = -1;               //选中的位置

    public SYSearchListViewAdpter(Context conText, ArrayList<SearchResult> arrayList){
        this.context = conText;
        this.mList = arrayList;
        this.mInflater = LayoutInflater.from(conText);
    }

    public void setDataList(ArrayList<SearchResult> arrayList){
        this.mList = arrayList;
    }							//设置列表数据

    /**
     * Redraws the visible rows so the highlight moves. For example, setSelectedPosition(2) gives
     * row 2 the font1 color and returns the previously selected row to font2.
     */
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

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        AdapterListViewHolder holder = null;

        if (convertView == null) {
            holder = new AdapterListViewHolder();
            convertView = mInflater.inflate(R.layout.searchlistview_item_layout, null);

            holder.textView_1 = (TextView) convertView
                    .findViewById(R.id.itemt_textView1Id);
            holder.textView_2 = (TextView) convertView
                    .findViewById(R.id.itemt_textView2Id);
            convertView.setTag(holder);

        } else {
            holder = (AdapterListViewHolder) convertView.getTag();
        }

        // Only the wrapped BluetoothDevice is read. BluetoothDevice.getName can return null when
        // the device reported no name.
        BluetoothDevice  item = mList.get(position).device;
        holder.textView_1.setText(item.getName());
        holder.textView_2.setText(item.getAddress());

        //通过设置文字颜色高亮显示选中项
        if(selectedPosition == position){
            // Both branches set the color because a recycled row still carries whatever color it
            // was last given.
            holder.textView_2.setTextColor(context.getResources().getColor(R.color.app_search_listview_font1));
        }else{
            holder.textView_2.setTextColor(context.getResources().getColor(R.color.app_search_listview_font2));
        }

        return convertView;
    }

    class AdapterListViewHolder   //内部类
    {
        /**
         * Holds the name and address views of an inflated row, so findViewById is not repeated on
         * recycling.
         */
        public TextView textView_1;
        public TextView textView_2;
    }
}
