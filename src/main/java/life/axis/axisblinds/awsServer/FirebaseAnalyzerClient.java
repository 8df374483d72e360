/*
 * Records app analytics events through Firebase Analytics. A caller picks an event name, a section
 * and a description from the enums through the setters, then calls saveLogEvent, which logs one
 * event carrying a single parameter. The chosen values stay in fields between calls, so a later
 * event reuses any value that was not set again.
 */
package life.axis.axisblinds.awsServer;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalyzerClient {
    public enum SectionTitle{
        LED,Installation,Zendesk,Control
    }

    public enum descriptions{
        ticket,chat,articles,led,installation,controlslider,controlbutton,settingpublicmode

    }

    public enum EventTitles{
        Hamburger_selection,Hamburger_ZendeskSelection,HelpTab_ZendeskSelection,ControlEvents
    }

    String[] Sectiontitles={"LED","Installation","Zendesk","Control"};
    String[] SectionTitle={""};
    String title="";
    String description="";
    String eventTitle="";
    Context mcontext;


    FirebaseAnalytics mFirebaseAnalytics;

    public FirebaseAnalytics getmFirebaseAnalytics(){
        return  mFirebaseAnalytics;
    }

    public FirebaseAnalyzerClient(Context mcontext){
        this.mcontext=mcontext;
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mcontext);
    }

    public void setEventTitle(final EventTitles t){
        eventTitle=t.name();
    }
    public void setDescription(final descriptions t){
        description=t.name();
    }

    public void setTitle(final SectionTitle t){
        title=t.name();
    }

    public void saveLogEvent(){
        // Logs the event with the section title as key and the description as value.
        final Bundle bundle = new Bundle();
        // For example, after setTitle(LED), setDescription(led) and setEventTitle(ControlEvents),
        // this logs an event named ControlEvents with the parameter LED = led.
        bundle.putString(title, description);
        mFirebaseAnalytics.logEvent(eventTitle, bundle);
    }

}
