/*
 * Lets the user build a one-day blind schedule as a list of start times, pick the days of the week
 * it applies to, and save it as a named template. The day is split into quarter-hour blocks
 * numbered 0 to 95. InitalizeListView turns the activity's schedule ranges into a list of start
 * points. The time picker, the delete dialog and the adapter callbacks edit that list, which is
 * kept sorted by block, and RepopulateCustomUI turns it back into ranges on the schedule view. Day
 * selection lives in dayEnabled, Sunday first. onCreateView must run before setDayEnabled or
 * setData, since both read views from rootView.
 */
package life.axis.axisblinds.scheduling;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.AddFloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import life.axis.axisblinds.R;
import life.axis.axisblinds.scheduling.ScheduleListActivity.ListScheduleEntry;
import life.axis.axisblinds.common.EditTextDialog;
import life.axis.axisblinds.scheduling.UI.ScheduleView;
import life.axis.axisblinds.scheduling.scheduleClasses.AxisTemplate;
import life.axis.axisblinds.scheduling.scheduleClasses.AxisTemplateEntry;

/**
 * Handles clicks on its own views and also listens to the row adapter, the template name dialog
 * and the time picker, so every edit comes back through this class.
 */
public class ScheduleListCreateFragment extends Fragment implements
        View.OnClickListener, ScheduleCreationAdapter.ScheduleCreationListener,
        EditTextDialog.EditTextDialogListener, TimePickerDialog.TimePickerDialogListener {

    String tag = "ScheduleListCreateFrag";
    ScheduleCreationAdapter adapter;
    LayoutInflater layoutinflater;

    private View rootView;

    /**
     * Buttons are kept in the order they were inflated, so a button's position in this list is its
     * day index, with 0 for Sunday.
     */
    private ArrayList<ViewGroup> dayButtons = new ArrayList<ViewGroup>();
    private LinearLayout layoutweeks;
    /**
     * Sunday-first labels for the day buttons; the order must match dayEnabled and the template's
     * Sunday to Saturday fields.
     */
    private static final int WEEK_DAYS_ABB[] = {R.string.sun_abb,
            R.string.mon_abb, R.string.tue_abb, R.string.wed_abb,
            R.string.thu_abb, R.string.fri_abb, R.string.sat_abb };

    /**
     * Sunday-first names used when the selected days match none of the named presets.
     */
    private static final int WEEK_DAYS_SHORT[] = {R.string.sun_short,
            R.string.mon_short, R.string.tue_short, R.string.wed_short,
            R.string.thu_short, R.string.fri_short, R.string.sat_short };
    private ListView listView;
    private AddFloatingActionButton fab;
    /**
     * After InitalizeListView runs, this refers to the activity's own schedule list.
     */
    private ArrayList<ScheduleView.ScheduleEntryTemp> list = new ArrayList<>();
    /**
     * One flag per day with Sunday at 0; all are false until setDayEnabled or a day button changes
     * them.
     */
    private boolean[] dayEnabled = new boolean[7];
    private static final String DIALOG_TAG = "templateDialog";
    private static final String TIME_DIALOG_TAG = "timePickerDialog";

    private ViewPager modeViewPager;
    private ModePagerAdapter modeAdapter;
    private TimePickerDialog pDialog;
    private EditTextDialog editTextDialog;

    /**
     * Preset patterns, Sunday first, that getDayEnabledString matches against dayEnabled to show a
     * single name.
     */
    boolean[] Weekend = new boolean[]{true, false, false, false, false,
            false, true};
    boolean[] Weekday = new boolean[]{false, true, true, true, true, true,
            false};
    boolean[] Everyday = new boolean[]{true, true, true, true, true, true,
            true};

    /**
     * Days as flags, Sunday first; InitializeWeekTab treats only the value 1 as enabled.
     */
    int[] setWeek;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        /* initialize fragment layout */
        rootView = inflater.inflate(R.layout.schedule_listmenu, container, false);
        // Kept for InitializeWeekTab, which inflates the day buttons later, when setDayEnabled is
        // called.
        layoutinflater = inflater;

        /** Initialize fab */
        fab = rootView.findViewById(R.id.fab_add);
        fab.setOnClickListener(this);

        /* collapse button functionality */
        initializeCollapseLayout();

        // The dialogs are created here so they exist before any click or row callback tries to
        // show them.
        initializeTimePickerDialog();
        return rootView;
    }

    /**
     * Reuses any dialog already created and reattaches this fragment as its listener, so a second
     * call does not replace the dialogs.
     */
    private void initializeTimePickerDialog()
    {
        if(pDialog==null)
            pDialog = new TimePickerDialog();
        pDialog.setmListener(this);
        if(editTextDialog==null)
            editTextDialog = new EditTextDialog();
        editTextDialog.setEditTextDialogListener(this);
    }

    /**
     * Each range becomes an entry at its first block. Where a range is followed by at least one
     * uncovered block, an extra entry with percentage 0 marks where the uncovered stretch starts.
     * For example, ranges 4..10 at 60 and 20..30 at 80 give entries at 4 (60), 11 (0), 20 (80) and
     * 31 (0). The ranges are compared with their successors in list order.
     */
    private void InitalizeListView(){
        // index is a field shared with RepopulateCustomUI; here it tells which range follows s.
        index = 0;
        listviewData = new ArrayList<ListScheduleEntry>();

        listView = rootView.findViewById(R.id.createListView);

        list = ((ScheduleActivity) getActivity()).getmSchedules();
        if(list!= null)
        {
            for(ScheduleView.ScheduleEntryTemp s: list) {
                Log.d(tag,"Index" + String.valueOf(index));

                if(index<list.size()-1)
                {
                    // A difference above 1 means at least one free block lies between the two
                    // ranges: a last block of 10 and a next first block of 12 leave block 11 free.
                    if(CompareScheduleEntry(list.get(index), list.get(index+1))>1)
                    {
                        ListScheduleEntry temp = new ListScheduleEntry();
                        temp.firstBlockIndex = (s.firstBlockIndex);
                        temp.slowMode = s.slowMode;
                        temp.percentage = s.percentage;
                        listviewData.add(temp);
                        ListScheduleEntry temp1 = new ListScheduleEntry();
                        if(s.lastBlockIndex == s.firstBlockIndex)
                            temp1.firstBlockIndex = (s.lastBlockIndex+1);
                        else
                            temp1.firstBlockIndex = (s.lastBlockIndex+1);
                        temp1.slowMode = s.slowMode;
                        temp1.percentage = 0;
                        listviewData.add(temp1);
                    }
                    else{
                        ListScheduleEntry temp = new ListScheduleEntry();
                        temp.firstBlockIndex = (s.firstBlockIndex);
                        temp.slowMode = s.slowMode;
                        temp.percentage = s.percentage;
                        listviewData.add(temp);

                        Log.d(tag,"Comparing for no GAP entry:" + String.valueOf(temp.firstBlockIndex));
                    }
                }
                else if(index == list.size()-1)
                {

                    Log.d(tag,"Reading Last Index for entry:" + String.valueOf(s.firstBlockIndex) + String.valueOf(s.lastBlockIndex));
                    ListScheduleEntry temp = new ListScheduleEntry();
                    temp.firstBlockIndex = (s.firstBlockIndex);
                    temp.slowMode = s.slowMode;
                    temp.percentage = s.percentage;
                    listviewData.add(temp);
                    // A final range that ends before block 95 leaves the rest of the day free, so
                    // an entry at 0 starts right after it; one ending at 95 needs none.
                    if(s.lastBlockIndex !=95) {
                        ListScheduleEntry temp1 = new ListScheduleEntry();
                        temp1.firstBlockIndex = (s.lastBlockIndex+1);
                        temp1.slowMode = s.slowMode;
                        temp1.percentage = 0;
                        listviewData.add(temp1);
                    }
                }
                index++;
            }
        }
        // A new adapter is built on each call, so the rows show the freshly built listviewData.
        adapter = new ScheduleCreationAdapter(getActivity(), R.layout.schedule_listmenu_rowitem, listviewData);
        adapter.setListener(this);
        listView.setAdapter(adapter);
    }

    /**
     * Sets dayEnabled and each button's colours from setWeek, so setWeek must be assigned before
     * this runs.
     */
    private void InitializeWeekTab() {
        layoutweeks = rootView.findViewById(R.id.layout_week);
        for (int i = 0; i < 7; i++) {
            ViewGroup v = (ViewGroup) layoutinflater.inflate(R.layout.button_day,
                    layoutweeks, false);
            v.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            ((TextView) v.findViewById(R.id.text_day)).setText(WEEK_DAYS_ABB[i]);
            layoutweeks.addView(v);
            // Stored at index i so onClick can recover the day from the button's position.
            dayButtons.add(i, v);
            v.setOnClickListener(this);
            if (setWeek[i] == 1)
            {
                dayEnabled[i] = true;
            }
            else
                dayEnabled[i] = false;
            ((TextView) v.findViewById(R.id.text_day))
                    .setTextColor(getResources().getColor(
                            dayEnabled[i] ? R.color.darkText : R.color.lightText));
            ((TextView) v.findViewById(R.id.text_day))
                    .setBackgroundDrawable(getResources().getDrawable(
                            dayEnabled[i] ? R.drawable.round_button_pressed
                                    : R.drawable.round_button_normal));
        }
    }




    private void initializeCollapseLayout() {
        rootView.findViewById(R.id.collapse_btn).setOnClickListener(this);
        rootView.findViewById(R.id.template_layout).setOnClickListener(this);
        rootView.findViewById(R.id.save_schedule_layout).setOnClickListener(
                this);
    }


    /**
     * Returns a preset name when the selection matches one exactly. Otherwise it returns the short
     * names of the selected days in Sunday-first order, joined by " , ". For example, Monday and
     * Wednesday give their two short names with the separator between them, and an empty selection
     * gives an empty string.
     */
    public String getDayEnabledString() {
        if (compareArrays(Weekday, dayEnabled)) {
            return "Weekday";
        } else if (compareArrays(Weekend, dayEnabled)) {
            return "Weekend";
        } else if (compareArrays(Everyday, dayEnabled)) {
            return "Everyday";
        }
        List<String> activeDays = new ArrayList<String>();
        for (int i = 0; i < 7; i++) {
            if (dayEnabled[i]) {
                activeDays.add(getString(WEEK_DAYS_SHORT[i]));
            }
        }
        String ret = "";
        int active = 0;
        for (int i = 0; i < activeDays.size(); i++) {
            // active always equals i here, so the separator goes before every name except the
            // first.
            if (active > 0 && active < activeDays.size())
                ret += " , ";
            ret += activeDays.get(i);
            active++;
        }
        return ret;
    }

    /**
     * Must be called after onCreateView, because the day buttons are added to the week layout
     * inside rootView.
     */
    public void setDayEnabled(int[] week)
    {
        // an empty week falls back to weekdays
        if(Arrays.equals(week, new int[]{0,0,0,0,0,0,0}))
            setWeek = new int[]{0, 1, 1, 1, 1, 1, 0};
        else
            setWeek = week;
        InitializeWeekTab();
    }

    /**
     * Returns the field itself, so a caller that changes the array changes this fragment's
     * selection.
     */
    public boolean[] getDayEnabled() {
        return dayEnabled;
    }

    public boolean allDayEmpty()
    {
        for (boolean b : dayEnabled) {
            if(b == true)
                return false;
        }
        return true;
    }

    /**
     * Only the first seven elements are compared, so both arrays must hold at least seven.
     */
    private boolean compareArrays(boolean[] a, boolean[] b) {
        for (int i = 0; i < 7; i++) {
            if (a[i] != b[i])
                return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.collapse_btn:
                ((ScheduleActivity) getActivity()).toggleModeMenu();
                break;
            case R.id.fab_add:

                    state = 0;
                    try {
                        // The picked time comes back through OnTimeSet, and state 0 there adds a
                        // new row.
                        pDialog.show(getActivity().getFragmentManager(), TIME_DIALOG_TAG);
                    }catch (Exception e)
                        {
                        }
                break;
            case R.id.layout_day:
                // The clicked button's position in dayButtons gives the day index, so the flag,
                // the colours and the mode label are updated for that day.
                int pos = dayButtons.indexOf((ViewGroup) v);
                dayEnabled[pos] = !dayEnabled[pos];
                ((TextView) v.findViewById(R.id.text_day))
                        .setTextColor(getResources().getColor(
                                dayEnabled[pos] ? R.color.darkText
                                        : R.color.lightText));
                ((TextView) v.findViewById(R.id.text_day))
                        .setBackgroundDrawable(getResources().getDrawable(
                                dayEnabled[pos] ? R.drawable.round_button_pressed
                                        : R.drawable.round_button_normal));
                ((TextView) rootView.findViewById(R.id.text_mode))
                        .setText(getDayEnabledString());
                break;
            case R.id.save_schedule_layout:
                ((ScheduleActivity) getActivity()).toggleModeMenu();
                ((ScheduleActivity) getActivity()).performClick();

                break;
            case R.id.template_layout:
                // A template needs at least one row and one selected day; the name is asked for
                // next, and saving continues in onDialogOkClick.
                if(!listviewData.isEmpty()&&!allDayEmpty()) {
                    editTextDialog.show(getActivity().getFragmentManager(), DIALOG_TAG);
                }else
                    { //TODO get string from resource
                        Toast.makeText(getContext(), "Schedules entries cant be empty", Toast.LENGTH_SHORT).show();
                    }
        }
    }
    /**
     * Builds the rows from the activity's current schedules; rootView must already exist.
     */
    public void setData()
    {
        InitalizeListView();
    }

    /**
     * A long press on a row asks whether to delete it.
     */
    @Override
    public void setOnLongClickListener(int position) {
        ShowDeleteDialog(position);
    }

    private int state = 0; // 0 for creation 1 for editing
    private int position = 0;
    /**
     * Remembers which row is being edited and gives the picker that row's start block; the new
     * time is applied in OnTimeSet.
     */
    @Override
    public void setOnTimeClickListener(int position) {
        state = 1;
        this.position = position;
        Log.d(tag,"current first block index" + String.valueOf(listviewData.get(position).firstBlockIndex));
        (pDialog).firstblockIndex = listviewData.get(position).firstBlockIndex;
        try {
            pDialog.show(getActivity().getFragmentManager(), TIME_DIALOG_TAG);
        }catch(Exception e)
        {

        }
    }

    /**
     * Turns the time into a block, rounding down to the quarter hour: 7:40 gives 7 * 4 + 40 / 15 =
     * 28 + 2 = 30. New rows start at 50 percent without slow mode, while an edit only moves the
     * start. The list is then resorted so a moved row takes its place by time.
     */
    @Override
    public void OnTimeSet(int hour, int minute) { // TODO Pass schedule entry not hour minute
        if(state ==0) {
            ListScheduleEntry temp = new ListScheduleEntry();
            temp.firstBlockIndex = hour * 4 + minute / 15;
            temp.slowMode = false;
            temp.percentage = 50;
            listviewData.add(temp);
        }
        else
        {
            listviewData.get(position).firstBlockIndex = hour * 4 + minute/15;
        }
        ListComparator compare = new ListComparator();
        Collections.sort(listviewData, compare);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setOnSeekBarChangeListener(final int position, int progress) {
    }

    /**
     * Asks for confirmation before removing the row at Position; only the yes button changes the
     * list.
     */
    public void ShowDeleteDialog(final int Position)
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext(), R.style.CustomDialog);

        AlertDialog diag = alertDialog.create();
        diag.setCanceledOnTouchOutside(false);
        String message = getResources().getString(R.string.delete_schedule_message);

        alertDialog.setTitle(R.string.delete_schedule_title).setMessage(message).setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Rows map directly to positions in listviewData, so removing the entry here and
                // notifying the adapter drops that row from the screen.
                listviewData.remove(Position);
                adapter.notifyDataSetChanged();
            }
        }).setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        diag = alertDialog.create();
        diag.setCanceledOnTouchOutside(false);
        diag.show();
    }

    /**
     * Start points in block order, each with a start block, a percentage and slow mode; a
     * percentage of 0 marks the start of a stretch that gets no range.
     */
    ArrayList<ListScheduleEntry> listviewData = new ArrayList<>();
    /**
     * Loop counter shared by InitalizeListView and RepopulateCustomUI; each resets it to 0 before
     * use.
     */
    int index = 0;


    /**
     * Orders rows by start block, ascending; rows with equal starts keep their relative order
     * because Collections.sort is stable.
     */
    public class ListComparator implements Comparator<ListScheduleEntry>
    {

        @Override
        public int compare(ListScheduleEntry e1, ListScheduleEntry e2) {
            return e1.firstBlockIndex - e2.firstBlockIndex;
        }
    }

    /**
     * Receives the name typed in the dialog and saves the template under it.
     */
    @Override
    public void onDialogOkClick(String value) {
        editTextDialog.dismiss();

        SaveTemplate(value);
    }

    @Override
    public void onDialogCancelClick() {
        editTextDialog.dismiss();
    }

    /**
     * RepopulateCustomUI runs first: it clears the activity's schedule list and re-adds ranges to
     * the schedule view from listviewData. The entries stored are read from the activity
     * afterwards. They are added only when the template manager returns an id above 0.
     */
    private void SaveTemplate(String value)
    {
        AxisTemplate template = new AxisTemplate();
        template.setTemplateName(value);
        // Day flags are stored as 1 or 0 in Sunday-first order, matching dayEnabled.
        template.setSunday(getDayEnabled()[0] == true ? 1 : 0);
        template.setMonday(getDayEnabled()[1] == true ? 1 : 0);
        template.setTuesday(getDayEnabled()[2] == true ? 1 : 0);
        template.setWednesday(getDayEnabled()[3] == true ? 1 : 0);
        template.setThursday(getDayEnabled()[4] == true ? 1 : 0);
        template.setFriday(getDayEnabled()[5] == true ? 1 : 0);
        template.setSaturday(getDayEnabled()[6] == true ? 1 : 0);
        template.setTemplateDescription("Custom Template");
        RepopulateCustomUI();
        List<ScheduleView.ScheduleEntryTemp> entries = ((ScheduleActivity)getActivity()).getmSchedules();

        int TemplateID = (int) ((ScheduleActivity)getActivity()).getTemplateManager().addAxisTemplate(template);

        if(TemplateID>0)
        {
            for(ScheduleView.ScheduleEntryTemp entry : entries)
            {
                AxisTemplateEntry tempEntry = new AxisTemplateEntry();

                tempEntry.setTemplateID(TemplateID);
                tempEntry.setSlowMode(entry.slowMode == true ? 1: 0);
                // Blocks are turned back into clock times: block 30 gives hour 30 / 4 = 7 and
                // minute (30 % 4) * 15 = 30, so 7:30, and block 95 gives 23:45.
                tempEntry.setHours(entry.firstBlockIndex/4, entry.lastBlockIndex/4 );
                tempEntry.setMinutes((entry.firstBlockIndex%4)*15, (entry.lastBlockIndex%4)*15 );
                tempEntry.setBlindPosition(entry.percentage);

                ((ScheduleActivity)getActivity()).getTemplateManager().addAxisTemplateEntry(tempEntry);
            }
       }
    }

    /**
     * Gives the number of blocks from the end of s1 to the start of s2; a result of 1 means s2
     * starts right after s1.
     */
    private int CompareScheduleEntry(ScheduleView.ScheduleEntryTemp s1,ScheduleView.ScheduleEntryTemp s2)
    {
        return s2.firstBlockIndex - s1.lastBlockIndex;
    }

    /**
     * Holds the outcome of the latest merge step in RepopulateCustomUI and decides whether the
     * outer loop moves past the current row.
     */
    int newresult = 0;
    /**
     * A row with a non-zero percentage runs until the next row whose percentage differs, and any
     * following rows with the same percentage are merged into it. Rows at 0 add no range. For
     * example, rows 0 (50), 10 (50), 20 (0) give one range 0..19 at 50, and rows 0 (50), 10 (50)
     * give 0..95.
     */
    public void RepopulateCustomUI()
    {
        Log.d(tag,"sorting listview to grid view");
        index = 0;
        // Both lists are cleared before the ranges are added again, so old ranges do not remain.
        list.clear();
        ((ScheduleActivity)getActivity()).getmSchedules().clear();
        while(index < listviewData.size())
        {
            ListScheduleEntry e = listviewData.get(index);
            Log.d(tag,"sorting entry number "+index);

            if(index<listviewData.size()-1) // check for repopulation incase item is less than last item check
            {
                ListScheduleEntry s1 = listviewData.get(index);
                if(s1.percentage !=0) {
                    ListScheduleEntry s2 = listviewData.get(index + 1);
                    int firstblockIndex = 0;
                    int result = classifyPair(s1, s2);
                    Log.d(tag,"sort with result of "+result);
                    int currentPos =0;
                    switch (result) {
                        case 0:
                            // The next row has percentage 0, so the range ends one block before it
                            // starts.
                            firstblockIndex = s2.firstBlockIndex;
                            break;
                        case 1:
                            firstblockIndex = 0;
                            Log.d(tag, "Merging ");
                            // Walks on while each following row keeps s1's percentage, moving
                            // index to the last row that matches; firstblockIndex ends at the
                            // start of the first row that differs.
                            newresult = result;
                            // merge following entries with the same position
                            while (newresult == 1 && index < listviewData.size() - 1) {
                                Log.d(tag, "current position" + e.percentage);
                                currentPos = index + 1;
                                ListScheduleEntry s3 = listviewData.get(currentPos);
                                newresult = classifyPair(s1, s3);
                                Log.d(tag, "Sorting with new result: " + newresult);
                                firstblockIndex = s3.firstBlockIndex;
                                if (newresult != 1)
                                    break;
                                index++;
                            }
                            // Every row up to the last one matched, so the range runs to 96 minus
                            // 1, block 95, and newresult 2 lets index move on.
                            if(index ==listviewData.size()-1 && newresult ==1)
                            {
                                newresult = 2;
                                firstblockIndex = 96;
                            }
                            break;
                        // The next row has a different non-zero percentage, so this range ends one
                        // block before it begins.
                        case 2:
                            firstblockIndex = s2.firstBlockIndex;
                            break;
                    }
                    ((ScheduleActivity) getActivity()).getmScheduleView().addScheduleEntry(e.firstBlockIndex, firstblockIndex - 1, getResources().getColor(R.color.schedule_4), e.percentage, e.slowMode);
                    Log.d(tag, "current position" + e.percentage);
                }
                // Moves past the current row, or past the last merged row after a merge, since a
                // finished merge never leaves newresult at 1.
                if(newresult !=1)
                index++;
            }
            else if(index == listviewData.size()-1&&e.percentage!=0)
            {
                ((ScheduleActivity) getActivity()).getmScheduleView().addScheduleEntry(e.firstBlockIndex, 95 , getResources().getColor(R.color.schedule_4), e.percentage, e.slowMode);
                Log.d(tag,"current position"+e.percentage);
                index++;
            }
            else
                index++;
        }
    }

    /**
     * Returns 0 when s2 has percentage 0, 1 when it keeps s1's percentage and can be merged, and 2
     * when it switches to another non-zero percentage.
     */
    public int  classifyPair(ListScheduleEntry s1, ListScheduleEntry s2)
    {
        if(s2.percentage == 0)
            return 0;
        else if(s1.percentage == s2.percentage)
            return 1;
        else
            return 2;
    }

}
