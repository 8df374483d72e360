package life.axis.axisblinds.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import life.axis.axisblinds.scheduling.scheduleClasses.AxisTemplate;
import life.axis.axisblinds.scheduling.scheduleClasses.AxisTemplateEntry;

/**
 * <p>
 *     Database Operations class for Schedule Template relevant Entries.<br>
 *     once an object is used you shoult use <b>close</b> to release the allocated memory.<br>
 *     to open the database use either <b>openToRead</b> or <b>openToWrite</b>.<br>
 *     Inorder to change values in the database use <b>update</b>                               <br><br>
 *
 *     to delete a given entry use <b>delete</b>.<br>
 *     to recieve a whole List of data from the database use: <b>get[...]()</b>                 <br><br>
 * </p>
 *
 * @see TemplateDBContract
 * @see ScheduleDBSQLiteHelper
 */
public class TemplateDBOperation {

    private SQLiteOpenHelper sqLiteHelper;                  //storage for the SQLiteOpenHelper Object to have a given default setting for the database.
    private SQLiteDatabase database;                        //Instance of the open or reopened default database to run functions on.

    /**
     * <p>
     *     You will create a new instance of this class using the SQLiteOpenHelper Object-Instance you had.<br>
     *     Otherwise no Databaseconnection can be created.
     * </p>
     * @param sqliteHelper reference to the SQLiteOpenHelper which manages the database.
     */
    public TemplateDBOperation(SQLiteOpenHelper sqliteHelper){
        // Nothing is opened here. database stays null until openToRead or openToWrite runs, so
        // before that every method returns -1 or null.
        this.sqLiteHelper = sqliteHelper;
    }

    /**
     * <p>
     *     To open the database in <b>Read-Only</b> mode access this function.
     * </p>
     * @see SQLiteOpenHelper#getReadableDatabase
     */
    public void openToRead(){
        // getReadableDatabase usually returns a writable database anyway, so writes are gated by
        // the isReadOnly checks below.
        this.database = sqLiteHelper.getReadableDatabase();
    }

    /**
     * <p>
     *     To open the database in <b>Write / Modify</b> mode access this function.
     * </p>
     * @see SQLiteOpenHelper#getWritableDatabase
     */
    public void openToWrite(){
        this.database = sqLiteHelper.getWritableDatabase();
    }

    /**
     * <p>
     *     To close the database in the currect operation mode access this function after finishing all operations.
     * </p>
     * @see SQLiteOpenHelper#close
     */
    public void close(){
        // Closes the helper's database. If the same helper also serves a ScheduleDBOperations
        // instance, that database is closed as well. Reopen before making further calls.
        this.sqLiteHelper.close();
    }

    //---------------------------------------------------------------------------------
    //----------------------------   Template   ---------------------------------------
    //---------------------------------------------------------------------------------

    /**
     * <p>
     *     to add a new record / create a new Template.<br>
     *     Keep in mind that the ID will be generated automatically and can not be choosen.<br>
     *     last important reminder: - this will be not able to write therefor be sure to be in <b>write mode</b>
     * </p>
     * @param template Instance of an known ScheduleTemplate Object
     * @return the created ID of the new record added to this scheduleTemplate
     */
    public long addAxisScheduleTemplate(final AxisTemplate template){
        long returnvalue = -1L;                                                                     //at any state if something is wrong the given return result is -1
        if(this.database != null && this.database.isOpen() && !this.database.isReadOnly()){         //we try to write now. The Database is open and not read only
            // ScheduleTemplateID is left out so SQLite assigns it. As the INTEGER PRIMARY KEY it
            // equals the row ID that insert returns, e.g. 1 for the first template.
            ContentValues cv = new ContentValues();
            cv.put(TemplateDBContract.ScheduleTemplate.COLUMN_DAY_SUN,template.getSunday());        //moving all data in there location / slot.
            cv.put(TemplateDBContract.ScheduleTemplate.COLUMN_DAY_MON,template.getMonday());
            cv.put(TemplateDBContract.ScheduleTemplate.COLUMN_DAY_TUE,template.getTuesday());
            cv.put(TemplateDBContract.ScheduleTemplate.COLUMN_DAY_WED,template.getWednesday());
            cv.put(TemplateDBContract.ScheduleTemplate.COLUMN_DAY_THU,template.getThursday());
            cv.put(TemplateDBContract.ScheduleTemplate.COLUMN_DAY_FRI,template.getFriday());
            cv.put(TemplateDBContract.ScheduleTemplate.COLUMN_DAY_SAT,template.getSaturday());
            cv.put(TemplateDBContract.ScheduleTemplate.COLUMN_DESCRIPTION,template.getTemplateDescription());
            cv.put(TemplateDBContract.ScheduleTemplate.COLUMN_TEMPLATE_NAME,template.getTemplateName());
            returnvalue = this.database.insert(                                                     //executing the insert - you should be in mode write for this
                    TemplateDBContract.ScheduleTemplate.TABLE_NAME,
                    null,
                    cv
            );
        }
        return returnvalue;


    }

    /**
     * <p>
     *     For changing an existing AxisScheduleTemplate entry in the database use this function.
     * </p>
     * @param template ScheduleTemplate Object with changed data and a valid ID
     * @return -1 if error otherwise the amount of changed entries
     */
    public long updateAxisSchedule(final AxisTemplate template){
        // Writes to ScheduleTemplateTable, keyed by ScheduleTemplateID. Returns 0 when no row has
        // that ID and -1 when the database is not open for writing. Every column is rewritten from
        // the template's getters.
        long returnvalue = -1L;
        if(this.database != null && this.database.isOpen() && !this.database.isReadOnly()){         //we try to write now. The Database is open and not read only
            ContentValues cv = new ContentValues();
            cv.put(TemplateDBContract.ScheduleTemplate.COLUMN_DAY_SUN,template.getSunday());        //moving all data in there location / slot.
            cv.put(TemplateDBContract.ScheduleTemplate.COLUMN_DAY_MON,template.getMonday());
            cv.put(TemplateDBContract.ScheduleTemplate.COLUMN_DAY_TUE,template.getTuesday());
            cv.put(TemplateDBContract.ScheduleTemplate.COLUMN_DAY_WED,template.getWednesday());
            cv.put(TemplateDBContract.ScheduleTemplate.COLUMN_DAY_THU,template.getThursday());
            cv.put(TemplateDBContract.ScheduleTemplate.COLUMN_DAY_FRI,template.getFriday());
            cv.put(TemplateDBContract.ScheduleTemplate.COLUMN_DAY_SAT,template.getSaturday());
            cv.put(TemplateDBContract.ScheduleTemplate.COLUMN_DESCRIPTION,template.getTemplateDescription());
            cv.put(TemplateDBContract.ScheduleTemplate.COLUMN_TEMPLATE_NAME,template.getTemplateName());

            // Matches on ScheduleTemplateID, the table's primary key. The _ID from BaseColumns is
            // not a column of this table.
            String where = TemplateDBContract.ScheduleTemplate.COLUMN_TEMPLATE_ID + "=?";
            String whereArgs[] = {String.valueOf(template.getScheduleTemplateID())};
            returnvalue = this.database.update(
                    TemplateDBContract.ScheduleTemplate.TABLE_NAME,
                    cv,
                    where,
                    whereArgs
            );
        }
        return returnvalue;
    }

    /**
     * <p>
     *     To delete an existing record you can access this function.
     * </p>
     * @param template ScheduleTemplate instance will include all necessary and needed data
     * @return -1 if error otherwise the amount of deleted entries
     */
    public long deleteAxisTemplate(final AxisTemplate template){
        long returnvalue = -1L;
        if(this.database != null && this.database.isOpen() && !this.database.isReadOnly()){         //we try to write now. The Database is open and not read only
            // Removes only the template row. Its entries keep their ScheduleTemplateID until
            // deleteAxisTemplateEntry is called with the same ID.
            String where = TemplateDBContract.ScheduleTemplate.COLUMN_TEMPLATE_ID + "=?";
            String whereArgs[] = {String.valueOf(template.getScheduleTemplateID())};

            returnvalue = this.database.delete(
                    TemplateDBContract.ScheduleTemplate.TABLE_NAME,
                    where,
                    whereArgs
            );
        }
        return returnvalue;
    }

    /**
     * <p>
     *     This function can be used to retrieve all AxisScheduleTemplates from the database.
     * </p>
     * @return ArrayList<AxisTemplate> containing all existing records, or null if the database is not open.
     */
    public ArrayList<AxisTemplate> getAllAxisTemplate(){
        // Only reads, so either open mode works. An empty table gives an empty list, not null.
        if(this.database != null && this.database.isOpen()){
            ArrayList<AxisTemplate> scheduleTempalte = new ArrayList<>();
            // This order fixes the indices parseGroupCursor reads: 0 ScheduleTemplateID, 1 to 7
            // the days Sunday to Saturday, 8 description, 9 name.
            String [] fields = {
                    TemplateDBContract.ScheduleTemplate.COLUMN_TEMPLATE_ID,
                    TemplateDBContract.ScheduleTemplate.COLUMN_DAY_SUN,
                    TemplateDBContract.ScheduleTemplate.COLUMN_DAY_MON,
                    TemplateDBContract.ScheduleTemplate.COLUMN_DAY_TUE,
                    TemplateDBContract.ScheduleTemplate.COLUMN_DAY_WED,
                    TemplateDBContract.ScheduleTemplate.COLUMN_DAY_THU,
                    TemplateDBContract.ScheduleTemplate.COLUMN_DAY_FRI,
                    TemplateDBContract.ScheduleTemplate.COLUMN_DAY_SAT,
                    TemplateDBContract.ScheduleTemplate.COLUMN_DESCRIPTION,
                    TemplateDBContract.ScheduleTemplate.COLUMN_TEMPLATE_NAME
            };

            Cursor cursor = this.database.query(
                    TemplateDBContract.ScheduleTemplate.TABLE_NAME,
                    fields,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
            );

            // An empty cursor is already after the last row, so the loop is skipped.
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                scheduleTempalte.add(
                        this.parseGroupCursor(cursor)
                );
                cursor.moveToNext();
            }

            cursor.close();
            return scheduleTempalte;
        }else{
            return null;
        }
    }

    /**
     * Reads by position, so keep it in step with the fields array in getAllAxisTemplate.
     */
    private AxisTemplate parseGroupCursor(final Cursor cursor){
        AxisTemplate parsed = new AxisTemplate(cursor.getInt(0));
        parsed.setSunday(cursor.getInt(1));
        parsed.setMonday(cursor.getInt(2));
        parsed.setTuesday(cursor.getInt(3));
        parsed.setWednesday(cursor.getInt(4));
        parsed.setThursday(cursor.getInt(5));
        parsed.setFriday(cursor.getInt(6));
        parsed.setSaturday(cursor.getInt(7));
        parsed.setTemplateDescription(cursor.getString(8));
        parsed.setTemplateName(cursor.getString(9));
        return parsed;
    }


    //---------------------------------------------------------------------------------
    //-------------------------   Template Entry   ------------------------------------
    //---------------------------------------------------------------------------------

    /**
     * <p>
     *     This will add a new record / row to the database. The database has to be opened in write mode.
     * </p>
     * @param templateEntry this will require an ScheduleTemplateEntry object with a valid Schedule_template_ID
     * @return the ID of the new record or -1 if error
     */
    public long addAxisTemplateEntry(final AxisTemplateEntry templateEntry){
        // Returns -1 unless the database is open for writing and the insert succeeds; otherwise
        // returns the new entry's _id. The template ID is stored as given, and nothing checks that
        // such a template exists.
        long returnvalue = -1L;

        if(this.database != null && this.database.isOpen() && !this.database.isReadOnly()){         //we try to write now. The Database is open and not read only
            ContentValues cv = new ContentValues();
            // Times are split into hours and minutes. 06:15 to 22:00 becomes startHours 6,
            // startMinutes 15, endHours 22, endMinutes 0.
            cv.put(TemplateDBContract.ScheduleTemplateEntry.COLUMN_START_MINUTES,templateEntry.getStartMinutes());
            cv.put(TemplateDBContract.ScheduleTemplateEntry.COLUMN_END_MINUTES,templateEntry.getEndMinutes());
            cv.put(TemplateDBContract.ScheduleTemplateEntry.COLUMN_START_HOURS,templateEntry.getStartHours());
            cv.put(TemplateDBContract.ScheduleTemplateEntry.COLUMN_END_HOURS,templateEntry.getEndHours());
            cv.put(TemplateDBContract.ScheduleTemplateEntry.COLUMN_BLIND_POSITION,templateEntry.getBlindPosition());
            cv.put(TemplateDBContract.ScheduleTemplateEntry.COLUMN_SLOWMODE_ENABLED,templateEntry.getSlowMode());
            cv.put(TemplateDBContract.ScheduleTemplateEntry.COLUMN_TEMPLATE_ID,templateEntry.getTemplateID());

            returnvalue = this.database.insert(
                    TemplateDBContract.ScheduleTemplateEntry.TABLE_NAME,
                    null,
                    cv
            );
        }
        return returnvalue;
    }

    /**
     * <p>
     *     To delete TemplateEntry records match with the given Template ID
     * </p>
     * @param templateID all records with this Schedule-template-id will be deleted.
     * @return -1 if error otherwise the amount of deleted entries
     */
    public long deleteAxisTemplateEntry(final int templateID) {
        // Removes all entries of one template, not a single entry. Returns 0 when the template has
        // none.
        long returnvalue = -1L;
        if(this.database != null && this.database.isOpen() && !this.database.isReadOnly()){         //we try to write now. The Database is open and not read only
            String where = TemplateDBContract.ScheduleTemplateEntry.COLUMN_TEMPLATE_ID + "=?";
            String whereArgs[] = {String.valueOf(templateID)};
            returnvalue = this.database.delete(
                    TemplateDBContract.ScheduleTemplateEntry.TABLE_NAME,
                    where,
                    whereArgs
            );

        }
        return returnvalue;
    }

    /**
     * <p>
     *     retrieved all existing Template Entire in the database.
     * </p>
     * @return ArrayList<AxisTemplateEntry>, or null if the database is not open
     */
    public ArrayList<AxisTemplateEntry> getAllAxisTemplateEntry(){
        if(this.database != null && this.database.isOpen()){
            ArrayList<AxisTemplateEntry> scheduleTempalteEntry = new ArrayList<>();

            // Unlike the other queries, _id comes last here. So parseEntryCursor reads it at index
            // 7 and the data columns at 0 to 6.
            String [] fields = {
                    TemplateDBContract.ScheduleTemplateEntry.COLUMN_START_MINUTES,
                    TemplateDBContract.ScheduleTemplateEntry.COLUMN_END_MINUTES,
                    TemplateDBContract.ScheduleTemplateEntry.COLUMN_START_HOURS,
                    TemplateDBContract.ScheduleTemplateEntry.COLUMN_END_HOURS,
                    TemplateDBContract.ScheduleTemplateEntry.COLUMN_BLIND_POSITION,
                    TemplateDBContract.ScheduleTemplateEntry.COLUMN_SLOWMODE_ENABLED,
                    TemplateDBContract.ScheduleTemplateEntry.COLUMN_TEMPLATE_ID,
                    TemplateDBContract.ScheduleTemplateEntry._ID
            };

            // The seven-argument query has no row limit, which gives the same result as passing a
            // null limit.
            Cursor cursor = this.database.query(
                    TemplateDBContract.ScheduleTemplateEntry.TABLE_NAME,
                    fields,
                    null,
                    null,
                    null,
                    null,
                    null
            );

            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                scheduleTempalteEntry.add(
                        this.parseEntryCursor(cursor)
                );
                cursor.moveToNext();
            }

            // Closed once every row has been turned into an object.
            cursor.close();
            return scheduleTempalteEntry;
        }else{
            return null;
        }
    }

    /**
     * Indices are 0 startMinutes, 1 endMinutes, 2 startHours, 3 endHours, 4 blindPosition, 5
     * slowMode, 6 ScheduleTemplateID, 7 _id. Only valid for cursors built from the fields array in
     * getAllAxisTemplateEntry.
     */
    private AxisTemplateEntry parseEntryCursor(Cursor cursor) {
        AxisTemplateEntry entry = new AxisTemplateEntry(cursor.getInt(7));
        entry.setMinutes(
                cursor.getInt(0),
                cursor.getInt(1)
        );

        entry.setHours(
                cursor.getInt(2),
                cursor.getInt(3)
        );

        entry.setBlindPosition(
                cursor.getInt(4)
        );

        entry.setSlowMode(
                cursor.getInt(5)
        );

        entry.setTemplateID(
                cursor.getInt(6)
        );

        return entry;
    }

}
