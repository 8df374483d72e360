/*
 * Collects the group's name on the first setup page and keeps the host GroupCreateActivity's Next
 * button and completepage[0] flag in step with whether the field holds any text. Every edit
 * updates the flag. Pressing the keyboard's Done action also moves to the next screen when the
 * name is non-empty. The host must be a GroupCreateActivity, since each callback casts
 * getActivity() to it.
 */
package life.axis.axisblinds.control.GroupSetup;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import life.axis.axisblinds.R;

public class GroupNameFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.group_name_fragment,
                container, false);

        EditText nameText= rootView.findViewById(R.id.nametxt);
        nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                  // When s.length() is 0 the change removed text, so count is 0 as well; this
                  // branch therefore runs only when the field is left empty, and any other text
                  // marks page 0 complete.
                  if (count<1 && s.length()<1) {
                    ((GroupCreateActivity)getActivity()).completepage[0]=false;
                    ((GroupCreateActivity)getActivity()).hideNextButton();
                }else{
                      ((GroupCreateActivity)getActivity()).completepage[0]=true;
                      ((GroupCreateActivity)getActivity()).showNextButton();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        nameText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Only the Done action is handled: an empty name hides Next again, while a
                // non-empty one also calls getNextScreen to advance.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    Log.d("group name","name"+view.getText());
                    if (view.getText().length()<1){
                        ((GroupCreateActivity)getActivity()).completepage[0]=false;
                        ((GroupCreateActivity)getActivity()).hideNextButton();
                    }else{
                        ((GroupCreateActivity)getActivity()).completepage[0]=true;
                        ((GroupCreateActivity)getActivity()).showNextButton();
                        ((GroupCreateActivity)getActivity()).getNextScreen();
                    }

                }
                // Returning false leaves the event unconsumed, so the editor's default handling
                // for the action still runs.
                return false;
            }
        });
        // The tag marks this view as page 0, matching the completepage index that both listeners
        // set.
        rootView.setTag("pos0");
        return rootView;
    }

}
