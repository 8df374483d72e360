/*
 * Keeps in-memory lists of day-of-week templates and their timed entries backed by a database,
 * loads both at construction, and can seed three built-in templates and their entries. Each
 * template carries a name, a description looked up from string resources through the stored
 * context, and a 0 or 1 flag per weekday. Each database access is wrapped as open, one operation,
 * close. Adds append to the cached list in place, while deletes and seeding reread the affected
 * list from the database, replacing the list object that earlier getter calls returned.
 */
package life.axis.axisblinds.scheduling.scheduleClasses;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import life.axis.axisblinds.R;
import life.axis.axisblinds.database.TemplateDBOperation;

public class TemplateManager {
    private static final String tag = "AxisTemplateManager";

    /**
     * Parallel to titleResources: index i of each array belongs to the same built-in template, and
     * InitializeTemplate reads indices 0 to 2 of both.
     */
    private final static int descriptionResources[] = {R.string.none_description,R.string.schedule_work_description,
            R.string.schedule_weekend_description};
    private final static String[] titleResources = {"New","Weekdays","Weekend"};
    private ArrayList<AxisTemplate> AxisTemplates;
    private ArrayList<AxisTemplateEntry> AxisTemplateEntries;

    private TemplateDBOperation dbOperations;

    private Context mContext;

    /**
     * Both lists are loaded before the context is stored; the context is only needed later, when
     * InitializeTemplate resolves description strings.
     */
    public TemplateManager(TemplateDBOperation dbOperations, Context context){
        this.dbOperations = dbOperations;
        this.AxisTemplates = getAxisTemplateFromDatabase();
        this.AxisTemplateEntries = getAxisTemplateEntryFromDatabase();
        mContext= context;
    }
    /**
     * Seeds only when no templates were loaded, so once any template exists a call adds nothing.
     * The three templates are written straight to the database, not to the list, and the list is
     * reread once at the end.
     */
    public void InitializeTemplate(){
        if(AxisTemplates.isEmpty()){
            for(int i=0 ; i< 3 ; i++){
                AxisTemplate template = new AxisTemplate();
                template.setTemplateName(titleResources[i]);
                template.setTemplateDescription(mContext.getString(descriptionResources[i]));
                // Days set to 1: index 0 Monday only, index 1 Monday to Friday, index 2 Saturday
                // and Sunday.
                if(i == 0){
                    template.setSunday(0);
                    template.setMonday(1);
                    template.setTuesday(0);
                    template.setWednesday(0);
                    template.setThursday(0);
                    template.setFriday(0);
                    template.setSaturday(0);
                }else if(i == 1){
                    template.setSunday(0);
                    template.setMonday(1);
                    template.setTuesday(1);
                    template.setWednesday(1);
                    template.setThursday(1);
                    template.setFriday(1);
                    template.setSaturday(0);
                }else if(i == 2){
                    template.setSunday(1);
                    template.setMonday(0);
                    template.setTuesday(0);
                    template.setWednesday(0);
                    template.setThursday(0);
                    template.setFriday(0);
                    template.setSaturday(1);
                }
                addAxisTemplateToDatabase(template);
            }
            AxisTemplates = getAxisTemplateFromDatabase();
        }
    }
    /**
     * Has no emptiness check, so every call writes the same five entries again. Entries link to
     * templates by the fixed IDs 1, 2 and 3, which match the seeded templates only if the database
     * gave them those IDs.
     */
    public void InitializeTemplateEntries(){
        for(int i=1;i<=3;i++){
            if(i == 1){
                AxisTemplateEntry entry = new AxisTemplateEntry();
                entry.setTemplateID(i);
                // Both arguments of setHours and setMinutes are given the same value; template 1
                // gets a single entry at 7:00 with position 100.
                entry.setHours(7,7);
                entry.setMinutes(0,0);
                entry.setSlowMode(0);
                entry.setBlindPosition(100);
                addAxisTemplateEntryToDatabase(entry);
            }else if(i == 2){
                // Template 2 gets two entries: 7:30 with position 0 and 20:45 with position 100.
                AxisTemplateEntry entry = new AxisTemplateEntry();
                entry.setTemplateID(i);
                entry.setHours(7,7);
                entry.setMinutes(30,30);
                entry.setSlowMode(0);
                entry.setBlindPosition(0);
                addAxisTemplateEntryToDatabase(entry);

                AxisTemplateEntry entry2 = new AxisTemplateEntry();
                entry2.setTemplateID(i);
                entry2.setHours(20,20);
                entry2.setMinutes(45,45);
                entry2.setSlowMode(0);
                entry2.setBlindPosition(100);
                addAxisTemplateEntryToDatabase(entry2);
            }else if(i == 3){
                // Template 3 gets two entries: 10:30 with position 0 and 20:00 with position 100.
                AxisTemplateEntry entry = new AxisTemplateEntry();
                entry.setTemplateID(i);
                entry.setHours(10,10);
                entry.setMinutes(30,30);
                entry.setSlowMode(0);
                entry.setBlindPosition(0);
                addAxisTemplateEntryToDatabase(entry);

                AxisTemplateEntry entry2 = new AxisTemplateEntry();
                entry2.setTemplateID(i);
                entry2.setHours(20,20);
                entry2.setMinutes(0,0);
                entry2.setSlowMode(0);
                entry2.setBlindPosition(100);
                addAxisTemplateEntryToDatabase(entry2);
            }
        }
        // Reloaded after all writes so the cached entries match the database.
        AxisTemplateEntries = getAxisTemplateEntryFromDatabase();
    }

    public ArrayList<AxisTemplate> getTemplates() {
        return AxisTemplates;
    }
    public ArrayList<AxisTemplateEntry> getTemplateEntries() {
        return AxisTemplateEntries;
    }

    public boolean isEmpty(){
        return AxisTemplates.isEmpty();
    }

    /**
     * Returns the id the database assigns; the template is appended to the list before the write.
     */
    public long addAxisTemplate(AxisTemplate template) {
        if (AxisTemplates.isEmpty()){
        }
        AxisTemplates.add(template);
        return addAxisTemplateToDatabase(template);
    }


    /**
     * Leaves the entry list as it is; entries for the same template are removed through
     * deteleTemplateEntry.
     */
    public void deteleTemplate(AxisTemplate template){
        deleteAxisTemplateFromDatabase(template);
        AxisTemplates = getAxisTemplateFromDatabase();
    }

    public ArrayList<AxisTemplate> getAxisTemplateFromDatabase(){
        ArrayList<AxisTemplate> template;
        dbOperations.openToRead();
        template = dbOperations.getAllAxisTemplate();
        dbOperations.close();
        return template;
    }

    public long addAxisTemplateEntry(AxisTemplateEntry template) {
        AxisTemplateEntries.add(template);
        return addAxisTemplateEntryToDatabase(template);
    }


    /**
     * Takes a template, not an entry, deletes by that template's ID, then reloads the whole entry
     * list.
     */
    public void deteleTemplateEntry(AxisTemplate template){
        deleteAxisTemplateEntryFromDatabase(template);
        AxisTemplateEntries = getAxisTemplateEntryFromDatabase();
    }

    public ArrayList<AxisTemplateEntry> getAxisTemplateEntryFromDatabase(){
        ArrayList<AxisTemplateEntry> template;
        dbOperations.openToRead();
        template = dbOperations.getAllAxisTemplateEntry();
        dbOperations.close();
        return template;
    }


    /**
     * The id is both logged and returned, so addAxisTemplate can pass it on to callers.
     */
    private long addAxisTemplateToDatabase(AxisTemplate template){
        long id = 0;
        dbOperations.openToWrite();
        id = dbOperations.addAxisScheduleTemplate(template);
        dbOperations.close();
        Log.d(tag,"Id of group AxisTemplate added to database: " + id);
        return id;
    }

    private void deleteAxisTemplateFromDatabase(AxisTemplate template){
        long id = 0;
        dbOperations.openToWrite();
        id = dbOperations.deleteAxisTemplate(template);
        dbOperations.close();
        Log.d(tag,"Id of group AxisTemplate deleted from database: " + id);
    }

    private long addAxisTemplateEntryToDatabase(AxisTemplateEntry template){
        long id = 0;
        dbOperations.openToWrite();
        id = dbOperations.addAxisTemplateEntry(template);
        dbOperations.close();
        Log.d(tag,"Id of group AxisTemplate Entry added to database: " + id);
        return id;
    }

    /**
     * Only the template's ID reaches the database call, whereas the template delete passes the
     * whole object.
     */
    private void deleteAxisTemplateEntryFromDatabase(AxisTemplate template){
        long id = 0;
        dbOperations.openToWrite();
        id = dbOperations.deleteAxisTemplateEntry(template.getScheduleTemplateID());
        dbOperations.close();
        Log.d(tag,"Id of group AxisTemplate Entry deleted from database: " + id);
    }
}
