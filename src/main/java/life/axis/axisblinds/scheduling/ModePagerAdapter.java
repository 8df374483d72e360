/*
 * Shows one pager page per schedule template, reading templates and their entries through a
 * TemplateManager built on the app's SQLite helper. Construction seeds default templates when the
 * store is empty and then caches both lists, and RefreshList reloads the caches and notifies the
 * pager. Each page is inflated as a card whose icon is picked from the template name, with title
 * and description filled in. Taps and long presses on a card pass its position to the
 * ModeSelectListener. getItemPosition forces every page to be rebuilt on each refresh, so those
 * positions stay in step with the cached list.
 */
package life.axis.axisblinds.scheduling;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import life.axis.axisblinds.R;
import life.axis.axisblinds.database.ScheduleDBSQLiteHelper;
import life.axis.axisblinds.database.TemplateDBOperation;
import life.axis.axisblinds.scheduling.scheduleClasses.AxisTemplate;
import life.axis.axisblinds.scheduling.scheduleClasses.AxisTemplateEntry;
import life.axis.axisblinds.scheduling.scheduleClasses.TemplateManager;

public class ModePagerAdapter extends PagerAdapter {

    /**
     * Indexed by template name in initialize: 0 for "New", 1 for "Weekdays", 2 for "Weekend".
     */
    private static final int[] iconResources = {R.drawable.ic_newtemplate_copy, R.drawable.ic_worktemplate_new, R.drawable.ic_weekendtemplate};
    /**
     * Indexed by mode in getTitleResource, so only modes 0 to 2 are valid; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] titleResources = {R.string.none, R.string.schedule_work, R.string.schedule_weekend};
    private static final String MODE_KEY = "mode";
    /**
     * Starts at 3, but Initialize in the constructor replaces it with the template count, and
     * getCount returns it.
     */
    int NumberOfPages = 3;
    private Context context;
    /**
     * Holds the most recently inflated page and is overwritten by each instantiateItem call.
     */
    private View view;
    TemplateManager templateManager;

    public void setModeSelectListener(ModeSelectListener modeSelectListener) {
        this.modeSelectListener = modeSelectListener;
    }

    /**
     * Must be set before any page is tapped, because the click handlers call it with no null
     * check.
     */
    private ModeSelectListener modeSelectListener;
    private View mCurrentView;
    /**
     * A page position is used directly as an index into this list.
     */
    private List<AxisTemplate> Templates;
    /**
     * Entries for all templates together; getTemplateEntries filters them by template ID.
     */
    private List<AxisTemplateEntry> Entries;

    public TemplateManager getTemplateManager(){return templateManager;}

    public ModePagerAdapter(Context context){
        this.context = context;
        final TemplateDBOperation templateDBOperation = new TemplateDBOperation(new ScheduleDBSQLiteHelper(context));
        templateManager = new TemplateManager(templateDBOperation, context);
        Initialize();
    }

    /**
     * Seeds templates before their entries, and only when the manager reports an empty store.
     * ModesFragment calls it again after a deletion, so an emptied store is filled again.
     */
    public void CheckEmptyList(){
        if(templateManager.isEmpty()){
            templateManager.InitializeTemplate();
            templateManager.InitializeTemplateEntries();
        }
    }

    /**
     * Reads the cached list, so the result can lag behind the database until RefreshList runs; an
     * out-of-range position throws IndexOutOfBoundsException.
     */
    public AxisTemplate getTemplate (int pos) {
        return Templates.get(pos);
    }

    /**
     * Seeding has to come first, or an empty store would be read into empty caches. Unlike
     * RefreshList, this does not notify the pager.
     */
    public void Initialize(){
        CheckEmptyList();
        Templates = templateManager.getTemplates();
        NumberOfPages = Templates.size();
        Entries = templateManager.getTemplateEntries();

    }

    public void RefreshList(){
        Templates = templateManager.getTemplates();
        NumberOfPages = Templates.size();
        Entries = templateManager.getTemplateEntries();
        notifyDataSetChanged();
    }

    /**
     * Makes a new list on each call by scanning all cached entries. For example, with entries
     * whose template IDs are 1, 2 and 1, asking for ID 1 returns the first and third, and an
     * unknown ID returns an empty list.
     */
    public List<AxisTemplateEntry> getTemplateEntries(int templateID){
        List<AxisTemplateEntry> temp= new ArrayList<>();
        for(AxisTemplateEntry a : Entries){
            if(a.getTemplateID() == templateID)
                temp.add(a);
        }
        return temp;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching to the container, because the view is added by hand just
        // below.
        view = layoutInflater.inflate(R.layout.schedule_fragment_mode, container, false);
        LinearLayout layout_mode = view.findViewById(R.id.layout_mode);

        layout_mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is fixed when the page is created; POSITION_NONE rebuilds pages
                // after a refresh, so it still matches Templates.
                modeSelectListener.SelectMode(position);
            }
        });

        layout_mode.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                modeSelectListener.LongSelect(position);
                // Returning true consumes the long press, so no click also fires.
                return true;
            }
        });

        initialize(view, position);

        container.addView(view);

        // The tag reads like "pos2" for the third page.
        view.setTag("pos" + position);
        return view;
    }

    private void initialize (View view, int position) {
        if(position==-1) return;

        // Only the first three positions get an icon matched to the name, ignoring case. For
        // example, "weekend" at position 2 gets the weekend icon, while "Weekend" at position 4
        // gets the generic ic_axisx icon.
        if(position<3){
            if(Templates.get(position).getTemplateName().equalsIgnoreCase("New")){
                ((ImageView)view.findViewById(R.id.image_mode)).setImageResource(iconResources[0]);
            } else if(Templates.get(position).getTemplateName().equalsIgnoreCase("Weekdays")){
                ((ImageView)view.findViewById(R.id.image_mode)).setImageResource(iconResources[1]);
            } else if(Templates.get(position).getTemplateName().equalsIgnoreCase("Weekend")){
                ((ImageView)view.findViewById(R.id.image_mode)).setImageResource(iconResources[2]);
            } else{
                ((ImageView)view.findViewById(R.id.image_mode)).setImageResource(R.drawable.ic_axisx);
            }
        }else{
            ((ImageView)view.findViewById(R.id.image_mode)).setImageResource(R.drawable.ic_axisx);
        }

        ((TextView)view.findViewById(R.id.text_mode_title)).setText(Templates.get(position).getTemplateName());
        ((TextView)view.findViewById(R.id.text_mode_description)).setText(Templates.get(position).getTemplateDescription());
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager)container).removeView((View) object);
    }

    @Override
    public int getCount() {
        return NumberOfPages;
    }

    @Override
    public int getItemPosition(Object object) {
        // Always reports the page as changed, so notifyDataSetChanged destroys and recreates every
        // page.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Compares by identity, because instantiateItem returns the page view itself as the key.
        return view == object;
    }

    public static int getTitleResource(int mode) {
        return titleResources[mode];
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Records the page the pager currently treats as primary.
        mCurrentView = (View) object;
    }

    /**
     * Both callbacks receive the index of the page that was touched.
     */
    public interface ModeSelectListener{

        void SelectMode(int pos);

        void LongSelect(int pos);
    }


}
