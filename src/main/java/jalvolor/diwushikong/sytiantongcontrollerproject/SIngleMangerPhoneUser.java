/*
 * Keeps one shared cache of the device contacts so other screens can turn a phone number into a
 * name and photo. Both public loaders end in getData. getData empties the map and list, reads each
 * contact with its first number, and keys the map by the digits-only number. It then sorts the
 * list, sets isFinshedRedFlg and runs the optional OnFinshBlock on the loading thread.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.SYPhoneUserActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.UtilsActivity.Utils.ContactUtils;

public class SIngleMangerPhoneUser {
    private static SIngleMangerPhoneUser instance = null;
    // Synchronized: a reload on a worker thread fills it while screens look names up.
    public Map<String, SYPhoneUserActivity.SYPhoneUserModel> phoneUserModelMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Every contact from the last load, including ones whose number duplicates another's; sorted
     * at the end of getData.
     */
    public ArrayList<SYPhoneUserActivity.SYPhoneUserModel> arrayList = new ArrayList<>();

    public boolean isFinshedRedFlg = false;
    /**
     * Creates the instance on first use, taking the class lock only while it is still null.
     */
    public static SIngleMangerPhoneUser sharedCenter(){
        if(instance == null){
            synchronized (SIngleMangerPhoneUser.class){
                if(instance == null){
                    instance = new SIngleMangerPhoneUser();
                }
            }
        }
        return instance;
    }


    /**
     * Does nothing without the contacts permission; with isStarThreadFlg false the caller blocks
     * until the load ends.
     */
    public void getUserBooksData(Context context,boolean isStarThreadFlg){
        if (SYCheckSelfPermission.checkSelfPermission_phoneUser(context)){
            if(isStarThreadFlg){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getData(context, null);
                    }
                }).start();
            }else {
                getData(context,null);
            }
        }
    }

    /**
     * Skips the permission check and calls block on the worker thread, so UI work in block must be
     * posted to the main thread.
     */
    public void getUserBooksData_thread_ByBlock(Context context, OnFinshBlock block){
        new Thread(new Runnable() {
            @Override
            public void run() {
                getData(context,block);
            }
        }).start();
    }


    private void getData(Context context,OnFinshBlock block){
        // Both collections are emptied before querying, so lookups during a reload can miss
        // numbers that were present before.
        isFinshedRedFlg = false;
        sharedCenter().phoneUserModelMap.clear();
        arrayList.clear();
        ContentResolver cr = context.getContentResolver();
        //1.先获取存入联系人名字的Cursor
        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

        //2.遍历所有的联系人名字
        while(cursor != null && cursor.moveToNext()){
            SYPhoneUserActivity.SYPhoneUserModel phoneUserModel = new SYPhoneUserActivity.SYPhoneUserModel();

            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

            //此处使用另一个Phone常量类会方便一点
            Cursor phoneCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[]{contactId},null
            );
            String phoneStr = "";
            //可能存在一个联系人有多个联系方式的情况
            if(phoneCursor.moveToFirst()){
                phoneStr = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
            }
            phoneUserModel.userName = name;
            phoneUserModel.phoneNumber = phoneStr;
            phoneCursor.close();

            //添加头像
            String imageUrl = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
            if(imageUrl != null){
                phoneUserModel.photoUriString = imageUrl;
            }
            // Keeps digits only, e.g. "(010) 555-01" becomes "01055501", so map lookups match only
            // numbers given in this form.
            phoneStr = toPhoneNumberStr(phoneUserModel.phoneNumber);
            phoneUserModel.phoneNumber = phoneStr;
            arrayList.add(phoneUserModel);
            // A later contact with the same digits replaces the earlier one in the map, while the
            // list keeps both.
            phoneUserModelMap.put(phoneStr, phoneUserModel);
        }
        if(cursor != null){
            cursor.close();
        }

        ContactUtils.sortContacts(arrayList);
        isFinshedRedFlg = true;
        if (block != null){
            block.callBack();
        }
    }


    private String toPhoneNumberStr(String numberStr){
        return numberStr.replaceAll("[^0-9]","");
    }


    public interface OnFinshBlock{
        void callBack();
    }
}
