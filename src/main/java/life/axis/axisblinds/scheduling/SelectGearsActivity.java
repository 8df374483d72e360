/*
 * Runs a two-page pager that moves from choosing a gear to choosing a mode. Gears are loaded once
 * in onCreate, filtered and read through getGearDevices. The public Selected fields and
 * TemplateEntries are assigned outside this class and must be set before startScheduleActivity
 * sends them on. The toolbar icon and title are kept in step with the page: cancel for the gear
 * page, back arrow for the mode page.
 */
package life.axis.axisblinds.scheduling;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import life.axis.axisblinds.BaseActivity;
import life.axis.axisblinds.IntentRequest;
import life.axis.axisblinds.R;
import life.axis.axisblinds.common.NotScrollableViewPager;
import life.axis.axisblinds.database.GearsDBOperations;
import life.axis.axisblinds.database.GearsSQLiteHelper;
import life.axis.axisblinds.gears.AxisGearDevice;
import life.axis.axisblinds.gears.AxisGearManager;
import life.axis.axisblinds.scheduling.scheduleClasses.AxisTemplate;
import life.axis.axisblinds.scheduling.scheduleClasses.AxisTemplateEntry;

/**
 * First steps of a new schedule: page 0 (GearListFragment) picks a set-up gear, page 1
 * (ModesFragment) a mode template. ScheduleListActivity then builds the schedule, and its result
 * is passed back as this activity's result. With no gear, the result asks for pairing
 * (life.axis.empty true).
 */
public class SelectGearsActivity extends BaseActivity {
    /**
     * Nothing in this class assigns these three fields. startScheduleActivity reads them, so a
     * null here is passed on as a null extra.
     */
    public AxisGearDevice SelectedDevice;
    public AxisTemplate SelectedTemplate;
    public List<AxisTemplateEntry> TemplateEntries;
    /**
     * Final and filled once in onCreate. getGearDevices returns this same list, so callers see and
     * share its contents.
     */
    private final ArrayList<AxisGearDevice> gearDevices = new ArrayList<>();
    private NotScrollableViewPager viewPager;
    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_gears_activity);
        AxisGearManager manager = new AxisGearManager(new GearsDBOperations(new GearsSQLiteHelper(this)));
        // Only gears that finished setup (master set) can take a schedule.
        for (AxisGearDevice device : manager.getDevices()) {
            // For example, a gear whose getMaster() returns 0 is left out of the list.
            if (device.getMaster() != 0) gearDevices.add(device);
        }
        initializeToolbar();
        viewPager = findViewById(R.id.viewpager_select_gears);
        // Only positions 0 and 1 exist, since getCount is 2. SwipetoNext, SwipetoPrevious and
        // onBackPressed depend on page 0 being the gears and page 1 being the modes.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new GearListFragment() : new ModesFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
    }

    private void initializeToolbar() {
        Window window = this.getWindow();
        // Clearing the translucent flag and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for
        // setStatusBarColor to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.WHITE);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Kept in a field so the page-switch methods can swap the icon and title. It is non-null
        // because the toolbar was just installed.
        actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_cancel);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(R.string.control_select_gear_title);
    }

    public ArrayList<AxisGearDevice> getGearDevices() {
        return gearDevices;
    }

    public void SwipetoNext() {
        viewPager.setCurrentItem(1);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_backarrow);
        actionBar.setTitle(R.string.control_select_mode_title);
    }

    private void SwipetoPrevious() {
        viewPager.setCurrentItem(0);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_cancel);
        actionBar.setTitle(R.string.control_select_gear_title);
    }

    /**
     * Does not open pairing itself. It returns RESULT_OK with the empty flag so the caller
     * decides.
     */
    public void startPairingActivity() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("life.axis.empty", true);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    public void startScheduleActivity() {
        Intent intent = new Intent(this, ScheduleListActivity.class);
        intent.putExtra("life.axis.gearDevices", SelectedDevice);
        intent.putExtra("life.axis.template", SelectedTemplate);
        intent.putParcelableArrayListExtra("life.axis.templateEntries", (ArrayList<? extends Parcelable>) TemplateEntries);
        // The outcome returns through onActivityResult under REQUEST_ADD_SCHEDULE.
        startActivityForResult(intent, IntentRequest.REQUEST_ADD_SCHEDULE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == IntentRequest.REQUEST_ADD_SCHEDULE) {
            // Any result code, including a cancel, is passed up unchanged and this activity
            // closes. Backing out of the schedule list therefore ends the whole flow instead of
            // returning to the mode page.
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up button goes through onBackPressed so it gets the same two-step behaviour as
            // the system back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // On page 1, back returns to page 0 and restores the cancel icon and gear title. On page
        // 0, the activity closes.
        if (viewPager.getCurrentItem() == 1) SwipetoPrevious();
        else super.onBackPressed();
    }
}
