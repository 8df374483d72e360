/*
 * Shows a pop-up with two pictures and two labels about installing the device, in one of two sets
 * chosen by displayDetailType. onCreateDialog inflates the layout, keeps references to its views,
 * makes the window background transparent and calls updateUI to fill them. The host activity must
 * be an installationActivity, or the casts throw ClassCastException. Both the detail button and
 * onDestroy call its reloadButton, and the button also dismisses the dialog.
 */
package life.axis.axisblinds.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import life.axis.axisblinds.R;
import life.axis.axisblinds.onBoarding.installation.installationActivity;

public class InstallationDialog extends DialogFragment implements View.OnClickListener {

    //Layout View
    View dialogView;

    //LOG TAG
    private static final String tag = "InstallationDialog";

    //Layout views
    private TextView descriptionLabel1;
    private TextView descriptionLabel2;
    private ImageView ImageDescription1;
    private ImageView ImageDescription2;


    //DATA
    public int displayDetailType = 0;
    /**
     * Set 0 uses button text 0 with images and labels 0 and 1; any other displayDetailType uses
     * button text 1 with images and labels 2 and 3. The type must be set before the dialog is
     * created, or followed by an updateUI call.
     */
    String[] Buttondetails = {"Other positions you can mount your Gear","Tips on how to organize your wire!"};
    String[] DescriptionLabel = {"OUTSIDE MOUNT", "MULLION MOUNT", "USE THE CABLE CLIPS THAT CAME IN THE BOX", "REMOVE THE CAP FROM THE SOLAR PANEL AND WRAP THE CABLE AROUND THE REEL"};
    int[] ImageResources = {R.drawable.img_outside, R.drawable.img_mullion, R.drawable.img_cableclips, R.drawable.img_remove_cap};


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        /********************************************************************************************
         * Creating the View of the DIALOG
         ********************************************************************************************/
        //Get the current layout view
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.installation_detail_dialog, null);

        //Get ids of different view items
        //Set onClick listener
        dialogView.findViewById(R.id.detailbtn).setOnClickListener(this);

        descriptionLabel1 = dialogView.findViewById(R.id.descriptionLabel1);
        descriptionLabel2 = dialogView.findViewById(R.id.descriptionLabel2);
        ImageDescription1 = dialogView.findViewById(R.id.ImageDescription1);
        ImageDescription2 = dialogView.findViewById(R.id.ImageDescription2);



        //Correctly format the message part
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(dialogView);


        //Format the dialog so it is visible through the background

        final Dialog dialog = builder.create();
        // A tap outside the dialog also closes it.
        dialog.setCanceledOnTouchOutside(true);
            Window window = dialog.getWindow();
        // The transparent window background leaves only the inflated layout visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        updateUI();
        return dialog;
    }


    /**
     * onCreateDialog must have run first, because dialogView and the four view fields are only
     * assigned there; before that this throws NullPointerException.
     */
    public void updateUI() {
        if(displayDetailType == 0){
            ((TextView) dialogView.findViewById(R.id.detailbtn)).setText(Buttondetails[0]);
            ImageDescription1.setImageResource(ImageResources[0]);
            ImageDescription2.setImageResource(ImageResources[1]);
            descriptionLabel1.setText(DescriptionLabel[0]);
            descriptionLabel2.setText(DescriptionLabel[1]);

        }else {
            ((TextView) dialogView.findViewById(R.id.detailbtn)).setText(Buttondetails[1]);;
            ImageDescription1.setImageResource(ImageResources[2]);
            ImageDescription2.setImageResource(ImageResources[3]);
            descriptionLabel1.setText(DescriptionLabel[2]);
            descriptionLabel2.setText(DescriptionLabel[3]);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.detailbtn:
                //Reload the button in the installation screen
                ((installationActivity) getActivity()).reloadButton();

                dismiss();
                break;
            default:
                break;
        }

    }

    /**
     * Runs however the fragment ends, including a tap outside, so the activity's button is
     * refreshed even when the detail button was not used.
     */
    @Override
    public void onDestroy() {
        //Reload the button in the installation screen
        ((installationActivity) getActivity()).reloadButton();

        super.onDestroy();
    }


}
