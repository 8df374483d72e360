/*
 * Connects to one gear device over Bluetooth, asks it to switch into bootloader mode, then closes
 * and reports whether that switch was written. The device comes from the intent extra
 * life.axis.gearDevice and is handed to BluetoothGeneralHelper, whose callbacks drive the flow.
 * DeviceDiscovered sends the bootloader request, dataWrite records its completion, and
 * DeviceDisconnected ends the screen. finishAllUpdate is the exit path for disconnect, back press
 * and a 5 second timer, and it returns RESULT_OK only if the bootloader write was confirmed.
 */
package life.axis.axisblinds.update;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import life.axis.axisblinds.BaseActivity;
import life.axis.axisblinds.awsServer.AWSCloudWatchLog;
import life.axis.axisblinds.bluetooth.BleUtil;
import life.axis.axisblinds.bluetooth.BluetoothGeneralHelper;
import life.axis.axisblinds.gears.AxisGearDevice;


public class OTAUpdateActivity extends BaseActivity implements BluetoothGeneralHelper.BluetoothGeneralHelperListener{


    AxisGearDevice device;        // current

    private BluetoothGeneralHelper helper;

    Handler   handler;
    /**
     * Only the control_sh_bootloader write callback sets this, and finishAllUpdate reads it to
     * choose the result code.
     */
    private boolean EnableBootLoader = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is recreated, the connection and the timer are set up again for the
        // new instance.
        device = getIntent().getParcelableExtra("life.axis.gearDevice");

        EnableBootLoader = false;


        helper = BluetoothGeneralHelper.getInstance(this);

        helper.setListener(this);
        helper.setGroupMode(false);

        helper.setOperationType(AWSCloudWatchLog.LogStatusAction.OTAStage1);

        helper.setGear(device);
        helper.ConnectToDevice(device.getBtAddress());
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
               // if the device is still connected after 5 seconds, stop waiting for it
                if(device_still_connected){
                    finishAllUpdate();
                }
            }
        }, 5000);

    }

    /**
     * Cleared only on disconnect, so the timer closes the screen only when no disconnect arrived
     * first. A write confirmed at 2 s with no disconnect still returns RESULT_OK when the timer
     * fires.
     */
    boolean device_still_connected = true;
    @Override
    public void onBackPressed() {

        finishAllUpdate();

        super.onBackPressed();
    }

    private void finishAllUpdate()
    {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null); // remove the timer if it is not used
        }
        if (helper != null) {
            helper.removeGatt(device.getBtAddress());
            helper.setListener(null);
        }
        Intent intent = new Intent();
        if(EnableBootLoader)
        {
            // setResult runs before finish so that the calling activity receives this code.
            setResult(RESULT_OK, intent);
        }
        else
        {
            setResult(RESULT_CANCELED, intent);
        }

        finish();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (helper != null) {
            // Detaching here keeps a late helper callback from reaching this destroyed activity.
            helper.setListener(null);
        }
    }


    @Override
    public void DeviceDiscovered(String address) {

        // initiate the bootloader process on the discovered device

        Log.d("ota update","ota update bootloader");
        helper.enableBootloaderMode(address);
    }

    @Override
    public void dataRead(BleUtil.dataType type,  String value) {

    }

    @Override
    public void dataWrite(BleUtil.dataType type) {
        switch (type) {

            case control_sh_bootloader:
                EnableBootLoader = true;
                break;
            default:
                break;
        }
    }



    @Override
    public void DeviceTimedOut(String address, String deviceName) {
    }

    @Override
    public void DeviceDisconnected(String address, String deviceName) {

        device_still_connected = false;
        finishAllUpdate();
    }
}
