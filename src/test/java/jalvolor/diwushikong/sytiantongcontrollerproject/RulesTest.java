/*
 * Runs the version helpers and the contact sort directly, with Robolectric supplying the
 * application Context whose installed version name the app-update comparison reads.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.SYPhoneUserActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.UtilsActivity.Utils.ContactUtils;

/** The version gates and the contact order that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void firmwareLevelGatesFeaturesAndUnknownVersionsGateEverything() {
        SYVisonTool tool = new SYVisonTool();
        assertTrue(tool.isBig_minimumVersion("S7C013", 13));
        assertFalse(tool.isBig_minimumVersion("S7B001", 2));
        // Empty and non-numeric versions both read as -1, which is below any minimum, including 0.
        assertFalse(tool.isBig_minimumVersion("", 0));
        assertFalse(tool.isBig_minimumVersion("BX0?2x", 0));
        assertEquals("S7C", tool.getVisonType("S7C013"));
        assertEquals("", tool.getVisonType(""));
        // Server file names are judged by the number before the extension, here 14.
        assertEquals(14, tool.getNetWorkVisonNumber("S7C014.bin"));
    }

    @Test
    public void serverAppIsNewerOnlyWhenItsVersionIsHigherThanTheInstalledOne() {
        SYVisonTool tool = new SYVisonTool();
        // 安装的版本是 2.4.36
        assertTrue(tool.netWorkAppVersionIsBigLoacl(RuntimeEnvironment.getApplication(), "第五时空v2.4.37.apk"));
        // Parts compare as numbers, not text: 10 > 4 makes 2.10.0 newer, even though "10" sorts
        // before "4" as a string.
        assertTrue(tool.netWorkAppVersionIsBigLoacl(RuntimeEnvironment.getApplication(), "第五时空v2.10.0.apk"));
        // An equal version is not newer, so no update is offered for the installed build.
        assertFalse(tool.netWorkAppVersionIsBigLoacl(RuntimeEnvironment.getApplication(), "第五时空v2.4.36.apk"));
        assertFalse(tool.netWorkAppVersionIsBigLoacl(RuntimeEnvironment.getApplication(), "第五时空v2.3.99.apk"));
    }

    @Test
    public void contactsSortByPinyinFirstLetterWithOthersLast() {
        ArrayList<SYPhoneUserActivity.SYPhoneUserModel> list = new ArrayList<>();
        for (String name : new String[]{"张三", "123", "bob", "李四", "Alice"}) {
            SYPhoneUserActivity.SYPhoneUserModel m = new SYPhoneUserActivity.SYPhoneUserModel();
            m.userName = name;
            list.add(m);
        }
        ContactUtils.sortContacts(list);
        StringBuilder order = new StringBuilder();
        for (SYPhoneUserActivity.SYPhoneUserModel m : list) {
            order.append(m.userName).append(',');
        }
        // The expected order groups names by first letter, Chinese by pinyin and Latin ignoring
        // case: Alice (A), bob (B), 李四 (L), 张三 (Z), then 123 after all letters.
        assertEquals("Alice,bob,李四,张三,123,", order.toString());
    }
}
