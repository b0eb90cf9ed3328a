/*
 * Fake contacts provider: install stores numbered name/number rows in one static list and
 * registers the class under the contacts authority. A query on the contacts URI lists every row,
 * and a query on any other URI returns the phone number of the contact whose id is the first
 * argument.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.support;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The phone's contacts provider, holding the contacts a test gives it. */
public class Contacts extends ContentProvider {
    /**
     * Each row is {id, name, number}. The list is static, so it outlives provider instances and is
     * shared by the whole test run.
     */
    private static final List<String[]> people = new ArrayList<>();

    /** Installs the provider with these name/number pairs. */
    public static void install(String... nameThenNumber) {
        // Clearing first keeps an earlier test's contacts out. An odd argument count ends in
        // ArrayIndexOutOfBoundsException on the last name.
        people.clear();
        for (int i = 0; i < nameThenNumber.length; i += 2) {
            // Ids count from 1, so install(a, x, b, y) gives rows "1" and "2".
            people.add(new String[]{String.valueOf(i / 2 + 1), nameThenNumber[i], nameThenNumber[i + 1]});
        }
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI});
            for (String[] p : people) {
                c.addRow(new Object[]{p[0], p[1], null});
            }
            return c;
        }
        MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DATA1});
        for (String[] p : people) {
            // The selection text is not read, and null args give an empty cursor.
            if (args != null && p[0].equals(args[0])) {
                c.addRow(new Object[]{p[0], p[2]});
            }
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
