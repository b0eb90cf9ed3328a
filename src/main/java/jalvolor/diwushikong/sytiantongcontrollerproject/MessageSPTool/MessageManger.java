/*
 * Stores SMS messages in two layers of SharedPreferences. A home list holds one newest message per
 * phone, newest phone first, and a per-phone conversation file named message_info_ plus the phone
 * number holds that phone's messages in arrival order. addHomeMessage writes both layers, while
 * rmMessages deletes from the conversation and then rebuilds that phone's home entry from what
 * remains. Each call parses the stored JSON with Gson, edits the list and commits it back, so
 * nothing is cached between calls.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.MessageSPTool;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;

public class MessageManger {
    private String homeMessageSPKey = "homeMessage";
    private String messageInfoSPKey = "messageInfo";
    public MessageManger() {

    }

    /**
     * An empty stored string parses to null, which becomes an empty list; the returned list is
     * freshly parsed, so editing it does not change storage.
     */
    public ArrayList<MessageModel> getHomeMessages(Context context){
        SharedPreferences sharedPreferences = (context.getSharedPreferences("Jalvolor_STbox_HomeMessages", Context.MODE_PRIVATE));
        String jsonStr = sharedPreferences.getString(homeMessageSPKey,"");
        Gson gson = new Gson();
        GsonMessageArray gsonHomeMessagesArray = gson.fromJson(jsonStr, GsonMessageArray.class);
        if (gsonHomeMessagesArray == null){
            gsonHomeMessagesArray = new GsonMessageArray();
        }
        return gsonHomeMessagesArray.arrayList;
    }
    /**
     * messageInfoURL_key is the preferences file name itself, for example message_info_12345 for
     * phone 12345.
     */
    public ArrayList<MessageModel> getMessageInfo(Context context, String messageInfoURL_key){
        SharedPreferences sharedPreferences = (context.getSharedPreferences(messageInfoURL_key, Context.MODE_PRIVATE));
        String jsonStr = sharedPreferences.getString(messageInfoSPKey,"");
        Gson gson = new Gson();
        GsonMessageArray gsonHomeMessagesArray = gson.fromJson(jsonStr, GsonMessageArray.class);
        if (gsonHomeMessagesArray == null){
            gsonHomeMessagesArray = new GsonMessageArray();
        }
        return gsonHomeMessagesArray.arrayList;
    }

    public void addHomeMessage(Context context, MessageModel addMessageModel){
        SharedPreferences sharedPreferences = (context.getSharedPreferences("Jalvolor_STbox_HomeMessages", Context.MODE_PRIVATE));
        String jsonStr = sharedPreferences.getString(homeMessageSPKey,"");
        Gson gson = new Gson();
        GsonMessageArray gsonHomeMessagesArray = gson.fromJson(jsonStr, GsonMessageArray.class);
        if (gsonHomeMessagesArray == null){
            gsonHomeMessagesArray = new GsonMessageArray();
        }

        // Drops the phone's previous home entry so the home list keeps one entry per phone before
        // the new one goes on top.
        rmOldPhoneHomeMessage(addMessageModel, gsonHomeMessagesArray);

        gsonHomeMessagesArray.arrayList.add(0, addMessageModel);
        // The key must be set before addMessageInfoSP, which uses it as the file name; because the
        // same object already sits in the home list, the key is also saved in the home JSON
        // written below.
        addMessageModel.messageInfoURL_key = "message_info_" + addMessageModel.phone;

        addMessageInfoSP(context, addMessageModel);

        jsonStr = (new Gson()).toJson(gsonHomeMessagesArray);

        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(homeMessageSPKey, jsonStr);
        edit.commit();
    }

    public void rmMessages(Context context, MessageModel rmMessageModel){
        // The model must carry the key that addHomeMessage set, since it selects the conversation
        // file.
        SharedPreferences sharedPreferences = (context.getSharedPreferences(rmMessageModel.messageInfoURL_key, Context.MODE_PRIVATE));
        String jsonStr = sharedPreferences.getString(messageInfoSPKey,"");
        Gson gson = new Gson();
        GsonMessageArray gsonHomeMessagesArray = gson.fromJson(jsonStr, GsonMessageArray.class);
        if (gsonHomeMessagesArray == null){
            gsonHomeMessagesArray = new GsonMessageArray();
        }

        // Matching needs both messageID and phone; with no match the method returns before either
        // layer is written.
        MessageModel checkMessageModel = isHaveMessageId(rmMessageModel, gsonHomeMessagesArray);
        if (checkMessageModel == null){
            return;
        }else {
            gsonHomeMessagesArray.arrayList.remove(checkMessageModel);
        }

        jsonStr = (new Gson()).toJson(gsonHomeMessagesArray);

        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(messageInfoSPKey, jsonStr);
        edit.commit();

        SharedPreferences sharedPreferences_home = (context.getSharedPreferences("Jalvolor_STbox_HomeMessages", Context.MODE_PRIVATE));
        String jsonStr_home = sharedPreferences_home.getString(homeMessageSPKey,"");
        Gson gson_home = new Gson();
        GsonMessageArray gsonHomeMessagesArray_home = gson_home.fromJson(jsonStr_home, GsonMessageArray.class);
        if (gsonHomeMessagesArray_home == null){
            return;
        }
        // The home list changes only when the deleted message is the one shown there for its
        // phone.
        MessageModel checkMessageModel_home = isHaveMessageId(rmMessageModel, gsonHomeMessagesArray_home);
        if (checkMessageModel_home == null){
            return;
        }

        rmOldPhoneHomeMessage(rmMessageModel, gsonHomeMessagesArray_home);

        // The last conversation entry is the newest, since addMessageInfoSP appends, and it
        // becomes the phone's home entry at the top. If the conversation is now empty, the phone
        // leaves the home list. Example: deleting the newest of three messages puts the second
        // newest back on home.
        if (gsonHomeMessagesArray.arrayList.size() > 0){
            MessageModel message_item = gsonHomeMessagesArray.arrayList.get(gsonHomeMessagesArray.arrayList.size() - 1);
            gsonHomeMessagesArray_home.arrayList.add(0, message_item);
        }

        jsonStr_home = (new Gson()).toJson(gsonHomeMessagesArray_home);

        SharedPreferences.Editor edit_home = sharedPreferences_home.edit();
        edit_home.putString(homeMessageSPKey, jsonStr_home);
        edit_home.commit();
    }

    /**
     * Removes only the first entry with the same phone; addHomeMessage keeps at most one per
     * phone, so that is all of them.
     */
    private void rmOldPhoneHomeMessage(MessageModel addMessageModel, GsonMessageArray gsonHomeMessagesArray){
        MessageModel isHaveModel = null;
        for (MessageModel item: gsonHomeMessagesArray.arrayList) {
            if (item.phone.equals(addMessageModel.phone)){
                isHaveModel = item;
                break;
            }
        }
        if (isHaveModel != null){
            gsonHomeMessagesArray.arrayList.remove(isHaveModel);
        }
    }
    /**
     * Appends to the stored conversation, then caps its JSON at 100 * 1024 = 102400 characters: if
     * the longer text passes that, only the new message is kept. Example: a 102000-character
     * history plus a 500-character message resets the file to that one message.
     */
    private void addMessageInfoSP(Context context,MessageModel addMessageModel){
        GsonMessageArray gsonHomeMessagesArray = new GsonMessageArray();
        gsonHomeMessagesArray.arrayList = getMessageInfo(context, addMessageModel.messageInfoURL_key);
        gsonHomeMessagesArray.arrayList.add(addMessageModel);
        String jsonStr = (new Gson()).toJson(gsonHomeMessagesArray);
        if (jsonStr.length() > (100 * 1024) ){
            // 超过100k时只保留当前这条
            gsonHomeMessagesArray.arrayList.clear();
            gsonHomeMessagesArray.arrayList.add(addMessageModel);
            jsonStr = (new Gson()).toJson(gsonHomeMessagesArray);
        }
        SharedPreferences sharedPreferences = (context.getSharedPreferences(addMessageModel.messageInfoURL_key, Context.MODE_PRIVATE));
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(messageInfoSPKey, jsonStr);
        edit.commit();
    }

    private MessageModel isHaveMessageId(MessageModel addMessageModel, GsonMessageArray gsonHomeMessagesArray){
        for (MessageModel item: gsonHomeMessagesArray.arrayList) {
            if (item.messageID.equals(addMessageModel.messageID) && item.phone.equals(addMessageModel.phone)){
                return item;
            }
        }
        return null;
    }

}
