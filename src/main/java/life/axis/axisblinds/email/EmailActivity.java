/*
 * Collects the user's email address, returns it to the calling activity and, when online, also
 * uploads a registration record to DynamoDB. A text watcher enables the Next button only while the
 * text contains '@'. Tapping Next or pressing Done on the keyboard both lead to
 * CompleteRegistration, which runs the full regex check. An invalid address keeps the screen open
 * behind a popup. A valid one is saved to preferences and put in the result intent, and the
 * activity finishes while any upload continues on a background task that reads the user field.
 */
package life.axis.axisblinds.email;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.iid.InstanceID;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import life.axis.axisblinds.BaseActivity;
import life.axis.axisblinds.R;
import life.axis.axisblinds.awsServer.AWSDynamoDBClient;
import life.axis.axisblinds.awsServer.DynamoDBManager;
import life.axis.axisblinds.common.Connectivity;
import life.axis.axisblinds.common.PhoneModel;
import life.axis.axisblinds.common.PopupDialog;
import life.axis.axisblinds.common.statusBar;
import life.axis.axisblinds.otaServer.Util;

public class EmailActivity extends BaseActivity implements View.OnClickListener {

    PopupDialog popupDialog;

    private static String storedEmail = "invalid";

    @Override
    public void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_email);
        TextView tv = findViewById(R.id.textView21);
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        // The manager is built with a client bound to this activity before any task can call
        // DynamoDBManager's static methods; the instance itself is not kept.
        AWSDynamoDBClient client = new AWSDynamoDBClient(this);
        new DynamoDBManager(client);

        initializeToolbar();

        final EditText nametxt = findViewById(R.id.emailtxt);
        findViewById(R.id.button_next).setOnClickListener(this);

        findViewById(R.id.emailtxt).requestFocus();
        // Runs on every edit, so the button state follows the current text: "name" leaves Next
        // disabled and grey, while "name@" enables it in the accent colour even though the regex
        // would still reject it.
        nametxt.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                if(!nametxt.getText().toString().contains("@")) {
                    findViewById(R.id.button_next).setEnabled(false);
                    ((TextView) findViewById(R.id.button_next)).setTextColor(getResources().getColor(R.color.divider_gray));

                }
                else {
                    findViewById(R.id.button_next).setEnabled(true);
                    ((TextView) findViewById(R.id.button_next)).setTextColor(getResources().getColor(R.color.colorAccent));

                }
            }
        });
        // Only IME_ACTION_DONE is consumed; returning false for other actions leaves them to the
        // default editor handling.
        nametxt.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    CompleteRegistration();
                    handled = true;
                }
                return handled;
            }
        });


    }

    private enum DynamoDBManagerType {GET_TABLE_STATUS, INSERT_USER }

    /**
     * Carries the table status read in the background, and the requested task type, to
     * onPostExecute on the UI thread.
     */
    private class DynamoDBManagerTaskResult {
        private DynamoDBManagerType taskType;
        private String tableStatus;

        public DynamoDBManagerType getTaskType() { return taskType; }

        public void setTaskType(DynamoDBManagerType taskType) { this.taskType = taskType; }

        public String getTableStatus() { return tableStatus; }

        public void setTableStatus(String tableStatus) { this.tableStatus = tableStatus; }
    }

    /**
     * Reads only types[0] and inserts the record held in the outer user field, which
     * CompleteRegistration sets before calling execute.
     */
    private class DynamoDBManagerTask extends AsyncTask<DynamoDBManagerType, Void, DynamoDBManagerTaskResult> {

        @Override
        protected DynamoDBManagerTaskResult doInBackground(
                DynamoDBManagerType... types) {

            try {
                String tableStatus = DynamoDBManager.getTestTableStatus();

                DynamoDBManagerTaskResult result = new DynamoDBManagerTaskResult();
                result.setTableStatus(tableStatus);
                result.setTaskType(types[0]);

                // The insert is attempted only when the table reports ACTIVE, compared ignoring
                // case, but a result is returned for any status. A null status throws here and
                // ends in the catch, so a non-null result always carries a non-null status.
                if (tableStatus.equalsIgnoreCase("ACTIVE") ) {

                    DynamoDBManager.insertUsers(user);
                }

                return result;


            } catch (Exception e) {
                // Any failure, from the status query or from the insert, is printed and turns into
                // a null result.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(DynamoDBManagerTaskResult result) {

            // On a null result, a non-ACTIVE table or another task type, the address saved under
            // the stored-address key is copied to the life.axis.emailAddress preference.
            if( result == null || !result.getTableStatus().equalsIgnoreCase("ACTIVE") ||
                    result.getTaskType() != DynamoDBManagerType.INSERT_USER) {
                // Insert did not go through: fall back to the locally stored address
                final SharedPreferences preferences = getSharedPreferences(getString(R.string.preferences), MODE_PRIVATE);
                if (preferences != null) {
                    String email = preferences.getString("life.axis.emailStoredAddress", "");
                    preferences.edit().putString("life.axis.emailAddress", email).apply();
                }
            }
        }
    }


    /**
     * Shared by the Next button and the keyboard Done action.
     */
    public void CompleteRegistration() {
        EditText nametxt = findViewById(R.id.emailtxt);
        final String email = nametxt.getText().toString();
        final SharedPreferences preferences = getSharedPreferences(getString(R.string.preferences), MODE_PRIVATE);
        if (preferences != null) {
            // Saved before validation, so even a rejected entry is the value onPostExecute would
            // later copy over.
            preferences.edit().putString("life.axis.emailStoredAddress", email).apply();
        }

        // show dialog box if email address is not valid
        popupDialog = new PopupDialog();
        // With setCancelable(false), the back key and touches outside the dialog do not dismiss
        // it.
        popupDialog.setCancelable(false);
        if (!emailValidator(email)) {
            popupDialog.show(getFragmentManager(), "popupDialog");
        }
        else {
            Intent intent = new Intent();

            //connect to the cloud to save the information
            if (Connectivity.isConnected(this)) {
                // The record is built only when connected; offline, the address is still stored
                // and returned but not uploaded by this screen.
                user = new DynamoDBManager.UserPreference();
                user.setUserId(InstanceID.getInstance(this).getId());
                user.setDateRegistered(Util.getCurrentTime());
                // Util.getCurrentTime() must yield a numeric string here, otherwise parseLong
                // throws before setResult and finish run.
                user.setUNIX(Long.parseLong(Util.getCurrentTime()));
                user.setEmail(email);
                user.setDeviceType("Android");
                // Manufacturer plus the name PhoneModel maps Build.MODEL to, joined by a space.
                String deviceModel = Build.MANUFACTURER + " " + getModel(Build.MODEL);
                user.setDeviceModel(deviceModel);
                // execute returns at once; the table check and insert run off the UI thread and
                // may complete after finish.
                new DynamoDBManagerTask().execute(DynamoDBManagerType.INSERT_USER);
            }

            // The caller reads the address from this extra, whose key matches the preference
            // written in onPostExecute.
            intent.putExtra("life.axis.emailAddress", email);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }

    }

    /**
     * Written on the UI thread in CompleteRegistration and read by doInBackground; it holds the
     * most recently built record.
     */
    DynamoDBManager.UserPreference user;

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.button_next:
                CompleteRegistration();
                break;
        }
    }

    /**
     * Logs the mapped name under the "Email" tag before returning it.
     */
    public String getModel(String deviceName) {
        String model = PhoneModel.getDeviceModel(deviceName);
        Log.d("Email", model);
        return model;
    }

    /**
     * Left empty so the back key cannot close this screen; finish is called only in
     * CompleteRegistration after a valid address.
     */
    @Override
    public void onBackPressed() {

    }

    public boolean emailValidator(String email)
    {
        Pattern pattern;
        Matcher matcher;
        final String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+([\\-\\.][A-Za-z0-9]+)*([\\-\\.][A-Za-z]{2,})$";
        pattern = Pattern.compile(EMAIL_PATTERN);
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Hides Done, shows Next and starts it grey, matching the colour the text watcher uses while
     * no '@' is present.
     */
    private void initializeToolbar() {
        statusBar.initializeStatusBar(this);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar();
        TextView doneBtn = findViewById(R.id.button_done);
        doneBtn.setVisibility(View.INVISIBLE);
        TextView nextBtn = findViewById(R.id.button_next);
        nextBtn.setVisibility(View.VISIBLE);
        nextBtn.setTextColor(getResources().getColor(R.color.divider_gray));

    }

    @Override
    protected void onDestroy() {
        // Hides the soft keyboard from the focused view, if any view still has focus, before the
        // window goes away.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        super.onDestroy();
    }
}
