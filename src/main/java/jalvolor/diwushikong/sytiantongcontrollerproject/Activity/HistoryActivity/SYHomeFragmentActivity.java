/*
 * Hosts a bottom navigation bar that swaps fragments in one container: the first item shows a new
 * SYCallingFragment and the second a new SYPhoneUserFragment. On creation the calling fragment is
 * placed there directly, so the screen is not empty before any tap.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.Activity.HistoryActivity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import jalvolor.diwushikong.sytiantongcontrollerproject.R;

public class SYHomeFragmentActivity extends AppCompatActivity {

    private BottomNavigationView bottomNav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syhome_fragment);
        bottomNav = findViewById(R.id.bottom_nav);

        bottomNav.setOnNavigationItemSelectedListener(item -> {
            Fragment selectedFragment = null;
            switch (item.getItemId()) {
                case R.id.nav_item1:
                    selectedFragment = new SYCallingFragment();
                    break;
                case R.id.nav_item2:
                    selectedFragment = new SYPhoneUserFragment();
                    break;
            }
            // Each selection builds a new fragment instance, and replace removes whatever the
            // container held, so no fragment state survives switching tabs; returning true marks
            // the item as selected.
            getFragmentManager().beginTransaction().replace(R.id.fragment_container, selectedFragment).commit();
            return true;
        });

        // 默认选中第一个页面
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment callingFragment = new SYCallingFragment();
        transaction.replace(R.id.fragment_container,callingFragment).commit();
    }
}
