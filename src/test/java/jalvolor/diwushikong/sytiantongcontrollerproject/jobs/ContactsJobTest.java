/*
 * Installs fourteen contacts and waits for the shared contact store to finish reading them. It
 * then checks the sorted list, side-bar jumps, search with a tap into a dial intent, and the
 * contacts tab of the Calls screen. The last two parts swap the store's list for a copy that
 * pauses partway through being read. With that copy, a screen opened mid-read must keep its list
 * and adapter counts in step, and closing the Calls screen before reading ends must cause no
 * crash.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.HomeActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.SYPhoneUserActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.R;
import jalvolor.diwushikong.sytiantongcontrollerproject.support.Box;
import jalvolor.diwushikong.sytiantongcontrollerproject.support.Contacts;
import jalvolor.diwushikong.sytiantongcontrollerproject.support.JobTest;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.UtilsActivity.SYSideBar;
import jalvolor.diwushikong.sytiantongcontrollerproject.SIngleMangerPhoneUser;
import java.util.ArrayList;
import java.util.List;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import com.google.common.util.concurrent.Uninterruptibles;
import org.robolectric.Robolectric;

/** Job: contacts sorted by first letter with the side bar, search, and a tap that opens the dial pad. */
public class ContactsJobTest extends JobTest {

    /**
     * Reads the contact model behind list position i, not the rendered row.
     */
    private static String name(ListView list, int i) {
        return ((SYPhoneUserActivity.SYPhoneUserModel) list.getAdapter().getItem(i)).userName;
    }

    private void touchLetter(SYSideBar bar, int letter) {
        // The side bar is treated as 27 equal rows and the touch lands mid-row: with a 540 px bar,
        // letter 1 is at 540 × 1.5 / 27 = 30.
        float y = bar.getHeight() * ((letter + 0.5f) / 27);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        idle();
    }

    /** The shared store while it is still being read: a copy of it stops after one contact until readOn opens. */
    private static void storeStillReading(CountDownLatch go, CountDownLatch halfway, CountDownLatch readOn) {
        // The replacement list starts from the store's current contacts, so it holds the same 14
        // entries.
        SIngleMangerPhoneUser store = SIngleMangerPhoneUser.sharedCenter();
        store.arrayList = new ArrayList<SYPhoneUserActivity.SYPhoneUserModel>(store.arrayList) {
            // 页面离开时会中断读取线程, 但读取本身不理会中断
            private void reading(int read) {
                // Only the first two reads pause: read 0 waits for go, read 1 signals halfway and
                // then waits for readOn, and every later read runs freely.
                if (read == 0) {
                    Uninterruptibles.awaitUninterruptibly(go);
                } else if (read == 1) {
                    halfway.countDown();
                    Uninterruptibles.awaitUninterruptibly(readOn);
                }
            }

            @Override
            public Object[] toArray() {
                reading(0);
                reading(1);
                return super.toArray();
            }

            @Override
            public Iterator<SYPhoneUserActivity.SYPhoneUserModel> iterator() {
                Iterator<SYPhoneUserActivity.SYPhoneUserModel> all = super.iterator();
                return new Iterator<SYPhoneUserActivity.SYPhoneUserModel>() {
                    int read;

                    public boolean hasNext() {
                        return all.hasNext();
                    }

                    public SYPhoneUserActivity.SYPhoneUserModel next() {
                        // Counting calls to next means the first contact is handed out after go,
                        // and the second next blocks until readOn.
                        reading(read++);
                        return all.next();
                    }
                };
            }
        };
        // Cleared so the app treats the store as still loading.
        store.isFinshedRedFlg = false;
    }

    @Test
    public void contactsAreSortedTheSideBarJumpsSearchFiltersAndATapDials() throws Exception {
        // Name and phone pairs: 阿强 sorts under A and 张三 under Z, and the first phone contains
        // spaces that dialing must drop.
        Contacts.install("张三", "138 0000 0000", "Bob", "13100000001", "阿强", "13100000002", "Carl", "13100000003",
                "Bea", "13100000004", "Eve", "13100000005", "Fay", "13100000006", "Gus", "13100000007", "Hal", "13100000008",
                "Ian", "13100000009", "Jay", "13100000010", "Kim", "13100000011", "Lou", "13100000012", "Max", "13100000013");
        Box box = new Box("STbox-01", "S7C013");
        ActivityController<HomeActivity> home = linkedHome(box);
        await("contacts loaded", () -> SIngleMangerPhoneUser.sharedCenter().isFinshedRedFlg);

        click(home.get(), R.id.clickItem3Id);
        ActivityController<SYPhoneUserActivity> contacts = open(home.get());
        ListView list = contacts.get().findViewById(R.id.listViewId);
        // With fourteen contacts, 阿强 comes first, the B group starts at 1, and 张三 is last at 13.
        await("listed", () -> list.getCount() == 14);
        assertEquals("阿强", name(list, 0));
        // Within a letter the install order stays, so Bob, installed before Bea, is at 1 and Bea
        // at 2.
        assertEquals("Bob", name(list, 1));
        assertEquals("张三", name(list, 13));

        // 列表停在 B 组中间 (Bea), 点 B 回到该组第一个联系人
        SYSideBar bar = contacts.get().findViewById(R.id.sideBar);
        list.setSelection(2);
        idle();
        touchLetter(bar, 1);
        assertEquals(1, list.getFirstVisiblePosition());
        touchLetter(bar, 25);
        // Z holds only the last contact, so the list cannot bring it to the top and must scroll to
        // the end instead.
        assertTrue(list.getFirstVisiblePosition() > 0 && list.getLastVisiblePosition() == 13);

        click(contacts.get(), R.id.imageView);
        ActivityController<? extends Activity> search = open(contacts.get());
        ((EditText) search.get().findViewById(R.id.inputIphoneId)).setText("张");
        ListView found = search.get().findViewById(R.id.listViewId);
        assertEquals(1, found.getCount());
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        Intent dial = started(search.get());
        // The spaces in 138 0000 0000 are removed before the number is passed on.
        assertEquals("13800000000", dial.getStringExtra("phoneNumber"));
        assertEquals("张三", dial.getStringExtra("userName"));

        // 通话界面的联系人页
        click(home.get(), R.id.clickItem1Id);
        ActivityController<? extends Activity> tabs = open(home.get());
        ((BottomNavigationView) tabs.get().findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_item2);
        // The tab's list fills asynchronously, so the test waits for both the side bar and all 14
        // rows.
        await("contacts tab", () -> tabs.get().findViewById(R.id.sideBar) != null
                && ((ListView) tabs.get().findViewById(R.id.listViewId)).getCount() == 14);

        // 通讯录还在读取时打开联系人界面: 读取线程读到一半时, 列表显示的数据没有在背后变动
        CountDownLatch go = new CountDownLatch(1);
        CountDownLatch halfway = new CountDownLatch(1);
        CountDownLatch readOn = new CountDownLatch(1);
        storeStillReading(go, halfway, readOn);
        ActivityController<SYPhoneUserActivity> early = Robolectric.buildActivity(SYPhoneUserActivity.class).setup();
        go.countDown();
        // Once halfway opens, the reading thread has handed out one contact and is held before the
        // second.
        halfway.await();
        ListView earlyList = early.get().findViewById(R.id.listViewId);
        // A ListView whose count differs from its adapter's means the data changed without the
        // view being told.
        assertEquals(earlyList.getCount(), earlyList.getAdapter().getCount());
        readOn.countDown();
        await("listed once read", () -> earlyList.getCount() == 14);

        // 通话界面的联系人页在读取结束前关闭: 读取线程结束时没有崩溃
        List<Throwable> crashes = recordCrashes();
        CountDownLatch goAgain = new CountDownLatch(1);
        CountDownLatch halfwayAgain = new CountDownLatch(1);
        CountDownLatch readOnAgain = new CountDownLatch(1);
        storeStillReading(goAgain, halfwayAgain, readOnAgain);
        click(home.get(), R.id.clickItem1Id);
        ActivityController<? extends Activity> tabsAgain = open(home.get());
        ((BottomNavigationView) tabsAgain.get().findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_item2);
        idle();
        goAgain.countDown();
        halfwayAgain.await();
        // The screen is destroyed while its reader is held halfway, and only then is the reader
        // released.
        tabsAgain.pause().stop().destroy();
        readOnAgain.countDown();
        // Gives the released reader time to finish before the crashes are checked.
        Thread.sleep(300);
        assertTrue(crashes.toString(), crashes.isEmpty());
    }
}
