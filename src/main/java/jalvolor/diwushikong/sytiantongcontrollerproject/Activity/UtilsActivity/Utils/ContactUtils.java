/*
 * Sorts a contact list in place by the first-letter key FirstLetterUtils derives from each user
 * name, and returns the same list object.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.Activity.UtilsActivity.Utils;

import java.util.ArrayList;
import java.util.Collections;

import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.SYPhoneUserActivity;

public class ContactUtils {
    public static ArrayList<SYPhoneUserActivity.SYPhoneUserModel> sortContacts(ArrayList<SYPhoneUserActivity.SYPhoneUserModel> contacts) {
        Collections.sort(contacts, (contact1, contact2) -> {
            String firstLetter1 = FirstLetterUtils.getFirstLetters(contact1.userName);
            String firstLetter2 = FirstLetterUtils.getFirstLetters(contact2.userName);
            // Keys of "#" compare equal to each other and after every other key, so those contacts
            // go last in their input order, since Collections.sort is stable; other keys compare
            // as strings, e.g. "A" before "Z".
            if (firstLetter1.equals("#") && firstLetter2.equals("#")) {
                return 0;
            } else if (firstLetter1.equals("#")) {
                return 1;
            } else if (firstLetter2.equals("#")) {
                return -1;
            } else {
                return firstLetter1.compareTo(firstLetter2);
            }
        });
        return contacts;
    }
}
