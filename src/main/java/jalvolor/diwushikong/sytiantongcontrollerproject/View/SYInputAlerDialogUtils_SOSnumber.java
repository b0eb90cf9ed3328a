/*
 * Builds an input dialog that collects a digits-only phone number of up to 18 characters and
 * passes it to a caller-supplied callback. init inflates the layout, wires both buttons and
 * creates the AlertDialog. It must run once before any show or dismiss call, because the view
 * fields and alertDialog are set only there. The show variants then reuse that one dialog, setting
 * its title and sometimes prefilling the text.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.View;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import jalvolor.diwushikong.sytiantongcontrollerproject.R;

public class SYInputAlerDialogUtils_SOSnumber {
    private AlertDialog alertDialog;
    private TextView textView_title;
    private EditText textView_info;

    private ImageView imageView_ok;
    private ImageView imageView_fase;

    public void init(final Context context, LayoutInflater layoutInflater, OnAlertBlock onAlertBlock){
        AlertDialog.Builder alertDialog_builder = new AlertDialog.Builder(context);
        View alertDialog_view = layoutInflater.inflate(R.layout.sy_alertdialog_input_layout,null);
        textView_title = (TextView)alertDialog_view.findViewById(R.id.tv_alertdialog_titleId);
        textView_info = (EditText)alertDialog_view.findViewById(R.id.tv_alertdialog_infoId);
        imageView_ok = (ImageView)alertDialog_view.findViewById(R.id.imageview_alertdialog_okId);
        imageView_fase = (ImageView)alertDialog_view.findViewById(R.id.imageview_alertdialog_faseId);


        // This asks for a numeric keyboard, but the text itself is still checked with isNumeric
        // when OK is tapped.
        textView_info.setInputType(InputType.TYPE_CLASS_NUMBER);


        InputFilter lengthfilter = new InputFilter.LengthFilter(18);    //限制为 18位
        textView_info.setFilters(new InputFilter[]{lengthfilter});


        imageView_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SYAnmotion.animScaleIn(view);
                // The checks run in order: empty text shows a prompt toast, more than 18
                // characters shows a length toast, and any non-digit shows a digits-only toast.
                // Only text that passes all three reaches callBack. The dialog stays open on this
                // path, so the receiver closes it with dismiss().
                if (textView_info.getText().toString().length()>0){
                    if (textView_info.getText().toString().length()>18){
                        Toast.makeText(context,"手机号长度过长",Toast.LENGTH_SHORT).show();
                    }else  if (!isNumeric(textView_info.getText().toString())){
                        Toast.makeText(context,"手机号只允许数字",Toast.LENGTH_SHORT).show();
                    }else {
                        if (onAlertBlock!=null){
                            onAlertBlock.callBack(textView_info.getText().toString());
                        }
                    }
                }else {
                    Toast.makeText(context,"请输入信息",Toast.LENGTH_SHORT).show();
                }

            }
        });
        imageView_fase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SYAnmotion.animScaleIn(view);
                // alertDialog is assigned at the end of init, after this listener is created, but
                // it is read only on a tap, and by then it is set.
                alertDialog.dismiss();
            }
        });
        alertDialog_builder.setView(alertDialog_view);
        alertDialog = alertDialog_builder.create();
    }

    public void showDialog(String title){       //带有弹窗内容
        if (alertDialog!=null&&alertDialog.isShowing()){
            alertDialog.dismiss();
        }
        textView_title.setText(title);
        alertDialog.show();
    }

    /**
     * This works like showDialog but also replaces the edit text with localUserPhone, for example
     * to prefill a stored number.
     */
    public void showDialog_EditText(String title,String localUserPhone){        //带有EditText框内容
        if (alertDialog!=null&&alertDialog.isShowing()){
            alertDialog.dismiss();
        }
        textView_title.setText(title);
        textView_info.setText(localUserPhone);
        alertDialog.show();
    }
    /**
     * If the dialog is already visible it is left as it is, so the new title is not applied.
     */
    public void showDialog_moreTime(String title){          //已在显示时不重复弹出
        if (alertDialog!=null&&alertDialog.isShowing()){
            return;
        }
        textView_title.setText(title);
        alertDialog.show();
    }

    public void dismiss(){
        if (alertDialog!=null&&alertDialog.isShowing()){
            alertDialog.dismiss();
        }
    }

    /**
     * The whole string must be one or more digits: "13800" passes, while "" and "138-00" fail.
     */
    public  boolean isNumeric(String str){
        return str.matches("^\\d+$");
    }
    public  interface OnAlertBlock{
        void callBack(String phone);
    }
}
