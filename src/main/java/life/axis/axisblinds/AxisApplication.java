/*
 * Process-wide setup that runs before any activity. It registers the lifecycle handler,
 * initialises Firebase, and configures Instabug with shake-to-report, report types, attachments,
 * surveys, colours and the welcome message. It then identifies the user by the email address saved
 * in the app's private preferences.
 */
package life.axis.axisblinds;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.instabug.bug.BugReporting;
import com.instabug.library.Instabug;
import com.instabug.library.invocation.InstabugInvocationEvent;
import com.instabug.library.ui.onboarding.WelcomeMessage;
import com.instabug.survey.Surveys;

import life.axis.axisblinds.update.OTAConstants;

public class AxisApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ApplicationLifecycleHandler lifecycleHandler = new ApplicationLifecycleHandler();
        // The same handler instance receives both activity and component callbacks, so
        // onTrimMemory can use the preferences that the activity callbacks loaded.
        registerActivityLifecycleCallbacks(lifecycleHandler);
        registerComponentCallbacks(lifecycleHandler);

        FirebaseApp.initializeApp(this);

        // The value of OTAConstants.testingPlatform decides which Instabug token is used; any
        // value other than "EXTERNAL" selects the internal one.
        if(OTAConstants.testingPlatform.equals("EXTERNAL")) {
            new Instabug.Builder(this, "YOUR_EXTERNAL_INSTABUG_TOKEN")
                    .setInvocationEvents(InstabugInvocationEvent.SHAKE)
                    .build();
        } else {
            new Instabug.Builder(this, "YOUR_INTERNAL_INSTABUG_TOKEN")
                    .setInvocationEvents(InstabugInvocationEvent.SHAKE)
                    .build();
        }

        BugReporting.setReportTypes(0, 2);
        BugReporting.setAttachmentTypesEnabled(true,true,true,true);

        Surveys.setAutoShowingEnabled(true);

        Instabug.setPrimaryColor(getResources().getColor(R.color.colorAccent));
        Instabug.setWelcomeMessageState(WelcomeMessage.State.DISABLED);

        SharedPreferences prefs = getSharedPreferences(getString(R.string.preferences), MODE_PRIVATE);
        if (prefs != null)
        {
            // With no stored email, an empty string is passed as both the name and the email.
            String emailAddress = prefs.getString("life.axis.emailStoredAddress", "");
            Instabug.identifyUser(emailAddress, emailAddress);
        }
    }
}
