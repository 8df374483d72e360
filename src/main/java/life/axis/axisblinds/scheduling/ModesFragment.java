/*
 * Hosts a horizontal pager of schedule templates and acts on the user's choice. A tap hands the
 * chosen template and its filtered entries to the hosting SelectGearsActivity, then starts the
 * schedule screen; a long press asks whether to delete the template. Page-change callbacks track
 * the selected page and the last scroll state, so that dragging past either end jumps to the other
 * end. The fragment must be hosted by SelectGearsActivity, because SelectMode casts to it.
 */
package life.axis.axisblinds.scheduling;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import life.axis.axisblinds.R;
import life.axis.axisblinds.scheduling.scheduleClasses.AxisTemplate;

public class ModesFragment extends Fragment implements ModePagerAdapter.ModeSelectListener, ViewPager.OnPageChangeListener {
    public static final int NONE_MODE = 0;
    public static final int CUSTOM_MODE = 1;
    private static final String tag = "SelectModes";
    /**
     * onPageSelected overwrites this with the current page index, so it can hold any page index,
     * not only the two constants.
     */
    private int mode =  NONE_MODE;
    private View rootView;
    private ViewPager modeViewPager;
    private ModePagerAdapter modeAdapter;
    /**
     * The last selected page, read when scrolling comes to rest.
     */
    private int mCurrentPosition = 0;
    /**
     * The previous scroll state, kept so an idle state that ends a settle can be told apart from
     * one that ends a plain drag.
     */
    private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

    public ModesFragment () {    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView  = inflater.inflate(R.layout.select_modes_fragment, container, false);
        InitializeMode();
        rootView.setTag("pos1");
        return rootView;
    }

    private void InitializeMode () {
        // The adapter is reused when the view is recreated, keeping its cached lists, and the
        // listener is set again each time.
        if(modeAdapter == null)
            modeAdapter =  new ModePagerAdapter(getContext());
        modeAdapter.setModeSelectListener(this);
        modeViewPager = rootView.findViewById(R.id.viewpager_mode);
        modeViewPager.setAdapter(modeAdapter);

        modeViewPager.addOnPageChangeListener(this);

        // Converts 48dp to pixels and negates it; at density 2.0 this gives -96px. The negative
        // margin pulls neighbouring pages in so they overlap the current one.
        int pageMargin = (int) - TypedValue.applyDimension(TypedValue
                .COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        modeViewPager.setPageMargin(pageMargin);
        modeViewPager.setHorizontalFadingEdgeEnabled(true);
        modeViewPager.setFadingEdgeLength(20);

    }

    @Override
    public void SelectMode(int pos) {
        // The template and its entries both come from the adapter's cached lists, matched by
        // getScheduleTemplateID.
        AxisTemplate axisTemplate = modeAdapter.getTemplate(pos);
        ((SelectGearsActivity)getActivity()).SelectedTemplate = axisTemplate;
        ((SelectGearsActivity)getActivity()).TemplateEntries = modeAdapter.getTemplateEntries(axisTemplate.getScheduleTemplateID());
        ((SelectGearsActivity)getActivity()).startScheduleActivity();
    }

    @Override
    public void LongSelect(int pos) {
        ShowDeleteDialog(pos);
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageSelected(int i) {
        mode = modeViewPager.getCurrentItem();
        mCurrentPosition = i;
    }

    /**
     * True only when the previous state was settling, meaning the last gesture changed the page.
     */
    private boolean isScrollStateSettling () {
        return mScrollState == ViewPager.SCROLL_STATE_SETTLING;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        int lastPosition;
        int currentPosition;

        // Wrap around at both ends to make the pager feel circular
        if (state == ViewPager.SCROLL_STATE_IDLE && !isScrollStateSettling()) {
            // Runs only for a drag that ends without a settle. Swiping normally onto page 0 goes
            // dragging, settling, idle, so nothing jumps; dragging further left while already on
            // page 0 goes dragging, idle, so the pager jumps to the last page (index 2 with three
            // templates) with no animation.
            lastPosition = modeViewPager.getAdapter().getCount() - 1;
            currentPosition = mCurrentPosition;

            if (currentPosition == 0) {
                modeViewPager.setCurrentItem(lastPosition, false);
            } else if (currentPosition == lastPosition) {
                modeViewPager.setCurrentItem(0, false);
            }
        }
        // Saved after the check, so the next callback compares against this state.
        mScrollState = state;
    }

    public void ShowDeleteDialog(final int position){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.CustomDialog);
        String message = getResources().getString(R.string.delete_template_message);
        builder.setTitle(R.string.delete_template_title)
                .setMessage(message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Entries are deleted before their template, and both are read fresh from
                        // the manager at this position rather than from the adapter's cache.
                        modeAdapter.getTemplateManager().deteleTemplateEntry(modeAdapter.getTemplateManager().getTemplates().get(position));
                        modeAdapter.getTemplateManager().deteleTemplate(modeAdapter.getTemplateManager().getTemplates().get(position));
                        // Reseeds if the deletion left the store empty, then reloads the caches so
                        // page count and contents match the database.
                        modeAdapter.CheckEmptyList();
                        modeAdapter.RefreshList();
                        // Setting the adapter again makes the pager rebuild all its pages from the
                        // refreshed list.
                        modeViewPager.setAdapter(modeAdapter);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        AlertDialog dialog = builder.create();
        // Taps outside the dialog do not dismiss it; only the yes and no buttons close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

}
