/*
 * Lists the devices that are marked as master under a header row, and offers an info dialog. The
 * device list comes from the host MainActivity's gear manager when the view is created. Only
 * entries whose getMaster() is 1 are added to the adapter. The more-info button opens a dialog
 * that closes when the user touches outside it.
 */
package life.axis.axisblinds.hamburgermenu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.List;

import life.axis.axisblinds.R;
import life.axis.axisblinds.gears.AxisGearDevice;
import life.axis.axisblinds.mainActivity.MainActivity;

public class MyGearsActivity extends Fragment implements View.OnClickListener{

    private static final String tag="MastergearsActivity";

    private View rootView;
    private LayoutInflater layoutInflater;
    private List<AxisGearDevice> axisGearDeviceList;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_mygears, container, false);
        layoutInflater = inflater;

        InitializeList();
        rootView.findViewById(R.id.moreinfobtn).setOnClickListener(this);
        return rootView;
    }

    private void InitializeList(){
        ListView listView = rootView.findViewById(R.id.gearlist);

        // The header is inflated with no parent, and it is added before setAdapter, which older
        // platform versions require for header views.
        View _vi = layoutInflater.inflate(R.layout.header_view, null);

        listView.addHeaderView(_vi);

        // The host must be MainActivity. The list is read once per view creation, so later changes
        // to the devices appear only when the view is created again.
        axisGearDeviceList = (((MainActivity) getActivity()).getAxisGearManager()).getDevices();
        simpleDeviceAdapter gearAdapter = new simpleDeviceAdapter(getContext(), R.layout.listgear_row);
        listView.setAdapter(gearAdapter);

        for(AxisGearDevice axis : axisGearDeviceList){
            // Devices are filtered by getMaster() == 1; any other value leaves the device out. The
            // adapter is notified after each add.
            if(axis.getMaster()==1){
                gearAdapter.add(axis);
                gearAdapter.notifyDataSetChanged();
            }
        }
    }
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.moreinfobtn:
                showDialog();
                break;
        }
    }



   public void showDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
       builder.setTitle(R.string.masteruser_title);
        builder.setMessage(R.string.masteruser_content);

        AlertDialog dia=builder.create();
        dia.show();
       // Outside-touch cancelling is enabled after show(), and the dialog has no buttons, so
       // touching outside it or pressing back closes it.
       dia.setCanceledOnTouchOutside(true);
    }
}
