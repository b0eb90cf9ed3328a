/*
 * Lazily created shared holder for a single contact-pick callback: a caller stores
 * onSelectUserPhoneBlock and the search screen calls it with the chosen contact.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.Activity.UtilsActivity;

import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.SYPhoneUserActivity;

public class UtilsSingle {
    public interface OnSelectUserPhoneBlock{
        void callBack(SYPhoneUserActivity.SYPhoneUserModel phoneUserModel);
    }

    private static UtilsSingle instance;
    /**
     * Holds one listener only; assigning replaces the previous one.
     */
    public OnSelectUserPhoneBlock onSelectUserPhoneBlock;

    public static UtilsSingle sharedCenter() {
        if (instance == null) {
            synchronized (UtilsSingle.class) {
                if (instance == null) {
                    instance = new UtilsSingle();
                }
            }
        }
        return instance;
    }
}
