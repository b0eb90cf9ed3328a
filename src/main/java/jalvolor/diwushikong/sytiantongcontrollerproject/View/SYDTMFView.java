/*
 * A custom LinearLayout that inflates a keypad layout into itself and plays the press animation on
 * each click it receives. Every constructor runs init to inflate the layout. initUI looks up the
 * keypad cells, the back image, three extra items and the number text, and registers this view as
 * their click listener. Clicks are handled only after initUI has run, since only initUI registers
 * the listeners. onClick only animates; no key value is sent or written to the number text here.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jalvolor.diwushikong.sytiantongcontrollerproject.R;

public class SYDTMFView extends LinearLayout implements View.OnClickListener {
    /**
     * Views found by initUI. They stay null until it runs.
     */
    ImageView imageView_navbar;
    TextView textView_phoneNumber;
    LinearLayout linearLayout_1;
    LinearLayout linearLayout_2;
    LinearLayout linearLayout_3;
    LinearLayout linearLayout_4;
    LinearLayout linearLayout_5;
    LinearLayout linearLayout_6;
    LinearLayout linearLayout_7;
    LinearLayout linearLayout_8;
    LinearLayout linearLayout_9;
    LinearLayout linearLayout_0;
    LinearLayout ll_callphone_item4;
    LinearLayout ll_callphone_item3;
    LinearLayout ll_callphone_item5;
    LinearLayout linearLayout_xing;
    LinearLayout linearLayout_jing;

    public SYDTMFView(Context context) {
        super(context);
        init(context);
    }

    public SYDTMFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SYDTMFView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The inflater comes from the given context's system service. With attachToRoot set to
        // true, the layout's views become children of this LinearLayout, so findViewById on this
        // view can find them.
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.sydtmflayout,this, true);
    }

    /**
     * Must run after init, because the lookups search the inflated children. A missing id gives
     * null, and the setOnClickListener call on it would then throw a NullPointerException.
     */
    private void initUI(){
        imageView_navbar = findViewById(R.id.image_backId);
        linearLayout_1 = findViewById(R.id.linearlayout_1);
        linearLayout_2 = findViewById(R.id.linearlayout_2);
        linearLayout_3 = findViewById(R.id.linearlayout_3);
        linearLayout_4 = findViewById(R.id.linearlayout_4);
        linearLayout_5 = findViewById(R.id.linearlayout_5);
        linearLayout_6 = findViewById(R.id.linearlayout_6);
        linearLayout_7 = findViewById(R.id.linearlayout_7);
        linearLayout_8 = findViewById(R.id.linearlayout_8);
        linearLayout_9 = findViewById(R.id.linearlayout_9);
        // The field names do not follow the id numbers: linearLayout_xing is bound to
        // linearlayout_10 and linearLayout_jing to linearlayout_11.
        linearLayout_xing = findViewById(R.id.linearlayout_10);
        linearLayout_0 = findViewById(R.id.linearlayout_0);
        linearLayout_jing = findViewById(R.id.linearlayout_11);
        ll_callphone_item4 = findViewById(R.id.ll_callphone_item4Id);
        ll_callphone_item3 = findViewById(R.id.ll_callphone_item3Id);
        ll_callphone_item5 = findViewById(R.id.ll_callphone_item5Id);
        textView_phoneNumber = findViewById(R.id.app_calling_textview_phoneId);
        // All sixteen views share this one listener, so onClick receives whichever view was
        // clicked.
        imageView_navbar.setOnClickListener(this);
        linearLayout_1.setOnClickListener(this);
        linearLayout_2.setOnClickListener(this);
        linearLayout_3.setOnClickListener(this);
        linearLayout_4.setOnClickListener(this);
        linearLayout_5.setOnClickListener(this);
        linearLayout_6.setOnClickListener(this);
        linearLayout_7.setOnClickListener(this);
        linearLayout_8.setOnClickListener(this);
        linearLayout_9.setOnClickListener(this);
        linearLayout_xing.setOnClickListener(this);
        linearLayout_0.setOnClickListener(this);
        linearLayout_jing.setOnClickListener(this);
        ll_callphone_item4.setOnClickListener(this);
        ll_callphone_item3.setOnClickListener(this);
        ll_callphone_item5.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        SYAnmotion.animScaleIn(v);
    }
}
