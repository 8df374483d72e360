/*
 * Runs a firmware update of a Bluetooth LE device through a single OTA characteristic as a chain
 * of request and acknowledgement steps. initialize starts and binds BluetoothLeService and
 * registers mGattUpdateReceiver, whose broadcasts drive connecting, optional bonding, service
 * discovery, notification enabling and, once a descriptor is written, the enter-bootloader
 * command. Each OTA data broadcast goes to parseOTAIntent, which dispatches on bootloaderState;
 * each acknowledgement handler writes the next command and sets the next state: get flash size,
 * send data chunks, program row, verify row, then either the next row or exit. Delayed steps share
 * delayHandler, and any incoming broadcast cancels every pending one. setProgressListener and
 * initialize must come before the broadcasts, and row progress can be saved and restored through
 * Parcelable.
 */
package life.axis.axisblinds.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;

import life.axis.axisblinds.errorReport.AxisLogger;
import life.axis.axisblinds.gears.AxisGearDevice;
import life.axis.axisblinds.update.BootLoaderUtils;
import life.axis.axisblinds.update.FlashRowModel;
import life.axis.axisblinds.update.OTAConstants;

/**
 * Only the device, row list, silicon and checksum strings, row counters and the two state ints go
 * through the Parcel; context, service, handler, listener and characteristic do not, so an
 * unparceled instance needs initialize and setProgressListener before it can run.
 */
public class BluetoothOTAHelper implements Parcelable
{
    //GATT
    private final static String ACTION_GATT_CONNECTED              = "life.axis.axisblinds.bluetooth.ACTION_GATT_CONNECTED";
    /**
     * These actions are added to the filter in initialize and matched with equals in
     * mGattUpdateReceiver, so each must equal the action string the service broadcasts, or that
     * event is never handled.
     */
    private final static String ACTION_GATT_DISCONNECTED          = "life.axis.axisblinds.bluetooth.ACTION_GATT_DISCONNECTED";
    private final static String ACTION_DESC_WRITTEN           = "life.axis.axisblinds.bluetooth.ACTION_DESC_WRITTEN";
    private final static String ACTION_GATT_DISCONNECTED_ERROR          = "life.axis.axisblinds.bluetooth.ACTION_GATT_DISCONNECTED_ERROR";
    private final static String ACTION_GATT_SERVICES_DISCOVERED   = "life.axis.axisblinds.bluetooth.ACTION_GATT_SERVICES_DISCOVERED";
    private final static String ACTION_OTA_DATA_AVAILABLE                  = "life.axis.axisblinds.bluetooth.ACTION_OTA_DATA_AVAILABLE";

    private static final String tag = "BluetoothOTAHelper";
    private ProgressListener mProgressListener;
    private ArrayList<FlashRowModel> mFlashRowList;
    /**
     * Index into mFlashRowList of the row being flashed. It advances only after a row's checksum
     * matches in parseVerifyRowAcknowledgement and drops back to 0 after the last row.
     */
    private int mProgramRowNo = 0;
    /**
     * arrayId is the array whose bounds mStartRow..mEndRow were read last. mProgramRowStartPos is
     * the byte offset into the current row's data already sent in SEND_DATA chunks.
     */
    private int arrayId, mStartRow, mEndRow, mProgramRowStartPos = 0;

    private BluetoothLeService mBluetoothLeService;
    private BluetoothDevice mDevice;

    private BluetoothGattCharacteristic mOTACharacteristic;

    private String mSiliconID;
    private String mSiliconRev;
    private String mCheckSumType;

    private Context mContext;

    private AxisGearDevice mAxisDevice;

    /**
     * Cleared when the reflective createBond call throws.
     */
    private boolean pair_success = true;

    /**
     * Holds the last bond state from a BOND_STATE_CHANGED broadcast. It starts at the int default
     * 0, which is not BOND_BONDED, so before any broadcast the code treats the device as unbonded.
     */
    int bondState;

    /**
     * This constructor leaves mFirmwareVersion as "" and mRetryConnection at its default, so none
     * of the version-specific bonding branches in the receiver ever match.
     */
    public BluetoothOTAHelper(BluetoothDevice device, ArrayList<FlashRowModel> flashRowList, String checksumType, String siliconID, String siliconRev) {
        mDevice = device;
        mFlashRowList = flashRowList;
        mCheckSumType = checksumType;
        mSiliconID = siliconID;
        mSiliconRev = siliconRev;
        mAxisDevice = new AxisGearDevice(mDevice);
    }

    //Constructor
    public BluetoothOTAHelper(BluetoothDevice device, ArrayList<FlashRowModel> flashRowList, String checksumType, String siliconID, String siliconRev, String arrayRetry, String mFirmwareVersion){
        mDevice = device;
        mFlashRowList = flashRowList;
        mCheckSumType = checksumType;
        mSiliconID = siliconID;
        mSiliconRev = siliconRev;
        mAxisDevice = new AxisGearDevice(mDevice);
        // Field initializers run before a constructor body, so these assignments replace the
        // defaults declared further down.
        mRetryConnection = arrayRetry;
        this.mFirmwareVersion = mFirmwareVersion;
        // Bonding starts only for the two listed firmware versions when the retry mode equals
        // OTAConstants.update_display_parameter. mFirmwareVersion must not be null, or
        // equalsIgnoreCase throws.
        if((mFirmwareVersion.equalsIgnoreCase("03.28.17") || mFirmwareVersion.equalsIgnoreCase("04.04.17")) && mRetryConnection.equals(OTAConstants.update_display_parameter)) {
            initializeBondingIFnotBonded();
        }
    }
    private void initializeBondingIFnotBonded() {
        // When called from the constructor, bondState is still 0 because no receiver is registered
        // yet, so pairDevice runs.
        if(bondState != BluetoothDevice.BOND_BONDED)
            pairDevice(mDevice);
    }

    /**
     * Calls createBond through reflection. Any exception, such as a missing method or a failed
     * invocation, is printed and recorded in pair_success rather than propagated.
     */
    private void pairDevice(BluetoothDevice device) {
        try {
            Method method = device.getClass().getMethod("createBond", (Class[]) null);
            method.invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
            pair_success = false;
        }
    }

    /**
     * Acts only when the tracked bondState is BOND_BONDED. That value comes from the last
     * broadcast, not from asking the device.
     */
    public void unpairDevice() {
        try {
            if (mDevice != null && bondState == BluetoothDevice.BOND_BONDED) {
                Method m = mDevice.getClass()
                        .getMethod("removeBond", (Class[]) null);
                m.invoke(mDevice, (Object[]) null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //From Parcel
    public BluetoothOTAHelper(Parcel in) {
        // The read order must mirror writeToParcel field for field. mRetryConnection and
        // mFirmwareVersion take their field defaults, and mAxisDevice stays null.
        mDevice = in.readParcelable(null);
        mFlashRowList = new ArrayList<>();
        in.readTypedList(mFlashRowList, FlashRowModel.CREATOR);
        mCheckSumType = in.readString();
        mSiliconID = in.readString();
        mSiliconRev = in.readString();
        arrayId = in.readInt();
        mStartRow = in.readInt();
        mEndRow =  in.readInt();
        mProgramRowNo =  in.readInt();
        mProgramRowStartPos =  in.readInt();
        connectionState = in.readInt();
        bootloaderState = in.readInt();
    }


    /**
     * Set true only in parseVerifyCheckSum when the device answers "01".
     */
    private boolean checksumVerified = false;
    private String mRetryConnection = OTAConstants.update_display_parameter;
    private String mFirmwareVersion = "";
    //Data mangement
    private void parseOTAIntent(Intent intent){
        // Converts each OTA notification to hex text and routes it by bootloaderState. The two
        // exit states skip the status check. A response too short for the offsets a handler reads
        // throws StringIndexOutOfBoundsException, which is logged and leaves the state unchanged.
        try {
            // A missing extra becomes "". Bytes {0x01, 0x00} become "01 00 ".
            String sResponse = ByteArrayToHex(intent.getByteArrayExtra("life.axis.extraByteValue"));

            if (bootloaderState == EXIT_BOOTLOADER_STATE) {
                parseExitBootloader(sResponse);
                return;
            } else if(bootloaderState == EXIT_INCOMPLETE_BOOTLOADER_STATE){
                parseExitIncompleteBootloader(sResponse);
                return;
            }

            // Removing the spaces makes byte n occupy characters 2n..2n+1, which is what every
            // offset constant assumes; "01 00 " becomes "0100".
            sResponse = sResponse.trim().replace(" ", "");
            // Anything shorter than one byte is ignored. A response of exactly one byte passes
            // this check, but the status substring below then throws and is caught.
            if( sResponse.length() < 2)return;

            // Reads the status as the second byte (characters 2..4), in base 16. For "0100…" the
            // status is 0.
            int status = Integer.parseInt(sResponse.substring(RESPONSE_START, RESPONSE_END), RADIX);
            // Any non-zero status is logged by name in parseError and reported through
            // cancelOnError. The state is not advanced.
            if (status != 0) {
                parseError(status);
                return;
            }
            switch (bootloaderState) {
                case ENTER_BOOTLOADER_STATE:
                    AxisLogger.addEntry(mContext,tag, "enter bootloader state");
                    parseEnterBootLoaderAcknowledgement(sResponse);
                    break;
                case GET_FLASH_SIZE_STATE:
                    AxisLogger.addEntry(mContext,tag, "get flash size state");
                    parseGetFlashSizeAcknowledgement(sResponse);
                    break;
                case SEND_DATA_STATE:
                    AxisLogger.addEntry(mContext,tag, "send data state");
                    parseSendDataAcknowledgement(sResponse);
                    break;
                case PROGRAM_ROW_STATE:
                    AxisLogger.addEntry(mContext,tag, "program row state");
                    parseRowAcknowledgement(sResponse);
                    break;
                case VERIFY_ROW_STATE:
                    AxisLogger.addEntry(mContext,tag, "verify row state");
                    parseVerifyRowAcknowledgement(sResponse);
                    break;
                case VERIFY_CHECKSUM_STATE:
                    AxisLogger.addEntry(mContext,tag, "verify checksum state");
                    // Cleared first so that any reply other than "01" leaves it false.
                    checksumVerified = false;
                    parseVerifyCheckSum(sResponse);
                    break;
                default:
                    AxisLogger.addEntry(mContext,tag, "Undefined state");
            }
        } catch(StringIndexOutOfBoundsException exception){
            AxisLogger.addEntry(mContext,tag, "OTA parsing error:" + exception.toString());
        }
    }

    /**
     * Compares the silicon id (characters 8..16, bytes 4 to 7) and revision (characters 16..18,
     * byte 8) with the constructor values. On a match it requests flash bounds for the first row's
     * array. On a mismatch it only logs, the state stays ENTER_BOOTLOADER_STATE, and no listener
     * callback fires.
     */
    private void parseEnterBootLoaderAcknowledgement(String sResponse) {
        sResponse = sResponse.trim().replace(" ", "");
        AxisLogger.addEntry(mContext,tag, "Response>>>>>" + sResponse);
        String sSiliconId = sResponse.substring(SILICON_ID_START, SILICON_ID_END);
        String sSiliconRev = sResponse.substring(SILICON_REV_START, SILICON_REV_END);
        if (sSiliconId.equalsIgnoreCase(mSiliconID) && sSiliconRev.equalsIgnoreCase(mSiliconRev)) {
            // Requires a non-empty row list; an empty list throws here, and that exception is not
            // the one parseOTAIntent catches.
            FlashRowModel rowModel = mFlashRowList.get(0);
            byte[] btArryId = new byte[1];
            btArryId[0] = (byte) rowModel.mArrayId;
            // Records which array's bounds are being fetched, so writeProgrammableData can tell
            // when a later row belongs to a different array.
            this.arrayId = btArryId[0];
            mBluetoothLeService.writeOTABootLoaderCommand(mOTACharacteristic, OTACommands.getFlashSize(btArryId, mCheckSumType, 1));
            bootloaderState = GET_FLASH_SIZE_STATE;
            AxisLogger.addEntry(mContext,tag, "Getting the flash size");
        } else
            AxisLogger.addEntry(mContext,tag, "Wrong silicon id or silicon rev");
    }

    /**
     * Start row is read from characters 8..12 and end row from 12..16, each two bytes. Both go
     * through BootLoaderUtils.swap, the same transform applied to row addresses in
     * writeProgrammableData, so the bounds and addresses compare in one form.
     */
    private void parseGetFlashSizeAcknowledgement(String sResponse) {
        sResponse = sResponse.trim().replace(" ", "");
        AxisLogger.addEntry(mContext,tag, "Get flash size Response>>>>>" + sResponse);

        mStartRow =  BootLoaderUtils.swap(Integer.parseInt(sResponse.substring(START_ROW_START, START_ROW_END), RADIX));
        mEndRow =  BootLoaderUtils.swap(Integer.parseInt(sResponse.substring(END_ROW_START, END_ROW_END), RADIX));
        // Resumes the current row at its saved offset. This also handles the re-fetch triggered
        // when a row's array changes.
        writeProgrammableData();
    }

    private void parseSendDataAcknowledgement(String sResponse) {
        sResponse = sResponse.trim().replace(" ", "");
        // Reads characters 4..6, a further byte after the status already checked. On any value
        // other than 00, nothing is sent and the transfer waits.
        String status = sResponse.substring(4, 6);
        if (status.equalsIgnoreCase("00"))
            writeProgrammableData();
    }

    private void parseRowAcknowledgement(String sResponse) {
        sResponse = sResponse.trim().replace(" ", "");
        // Once the row is programmed, verification is requested using the two address bytes from
        // mRowNo. For "0120" these are MSB 0x01 and LSB 0x20.
        String status = sResponse.substring(4, 6);
        if (status.equalsIgnoreCase("00")) {
            FlashRowModel currentRow = mFlashRowList.get(mProgramRowNo);
            long rowMostSignificantAddress = Long.parseLong(currentRow.mRowNo.substring(0, 2), 16);
            long rowLeastSignificantAddress = Long.parseLong(currentRow.mRowNo.substring(2, 4), 16);
            mBluetoothLeService.writeOTABootLoaderCommand(mOTACharacteristic, OTACommands.verifyRow(rowMostSignificantAddress, rowLeastSignificantAddress, currentRow, mCheckSumType));
            bootloaderState = VERIFY_ROW_STATE;
            AxisLogger.addEntry(mContext,tag, "Verifying the row");
        }
    }

    /**
     * Compares the device's row checksum (characters 8..10) with one computed locally over six
     * bytes. A match advances to the next row or exits; a mismatch reports an error.
     */
    private void parseVerifyRowAcknowledgement(String sResponse) {
        sResponse = sResponse.trim().replace(" ", "");
        String serverCheckSum = sResponse.substring(ROW_CHECK_SUM_START,ROW_CHECK_SUM_END ); //server checksum
        FlashRowModel currentRow = mFlashRowList.get(mProgramRowNo);
        long rowMostSignificantAddress = Long.parseLong(currentRow.mRowNo.substring(0, 2), 16);
        long rowLeastSignificantAddress = Long.parseLong(currentRow.mRowNo.substring(2, 4), 16);
        // The six bytes are the row checksum, array id, address MSB, address LSB, then data length
        // low and high. For mDataLength 256 the length bytes are 0x00 and 0x01.
        byte[] checkSumVerify = new byte[6];

        checkSumVerify[0] = (byte) currentRow.mRowCheckSum;
        checkSumVerify[1] = (byte) currentRow.mArrayId;
        checkSumVerify[2] = (byte) rowMostSignificantAddress;
        checkSumVerify[3] = (byte) rowLeastSignificantAddress;
        checkSumVerify[4] = (byte) currentRow.mDataLength;  //data length, low byte
        checkSumVerify[5] = (byte) (currentRow.mDataLength >> 8);  //data length, high byte

        Log.d(tag, "check sum verify byte: "+checkSumVerify);

        // Keeps only the last two hex digits so the value compares with the device's single byte.
        // 0x1A3 gives "1a3", then "a3"; 0x7 gives "7", then "07". The comparison ignores case
        // because ByteArrayToHex emits uppercase.
        String checksum = Integer.toHexString(BootLoaderUtils.calculateCheckSumVerifyRow(6, checkSumVerify));//client ckecksum
        int strChkSumLen = checksum.length();
        if (strChkSumLen >= 2) {
            checksum = checksum.substring(strChkSumLen - 2, strChkSumLen);
        } else
            checksum = "0" + checksum;
        if (checksum.equalsIgnoreCase(serverCheckSum)){
            //checksum verified
            if (mProgressListener != null)
                mProgressListener.onRowFlashed(mProgramRowNo);
            mProgramRowNo++;
            // More rows remain, so the next row starts from offset 0.
            if (mProgramRowNo < mFlashRowList.size()) {
                mProgramRowStartPos = 0;
                writeProgrammableData(); //here is next row
            } else if (mProgramRowNo == mFlashRowList.size()) {
                mProgramRowNo = 0;
                mProgramRowStartPos = 0;
                // After the last row the counters reset and exit is sent. The next notification,
                // in EXIT_BOOTLOADER_STATE, triggers onFlashCompleted.
                mBluetoothLeService.writeOTABootLoaderCommand(mOTACharacteristic, OTACommands.exitBootloader(mCheckSumType), true);
                bootloaderState = EXIT_BOOTLOADER_STATE;
                AxisLogger.addEntry(mContext,tag, "Exiting bootloader");
            }
        }
        else {
            AxisLogger.addEntry(mContext,tag, "Bad checksum");
            // The state stays VERIFY_ROW_STATE and no exit command is sent; only the listener is
            // told.
            cancelOnError();
        }
    }

    private void parseVerifyCheckSum(String sResponse) {
        sResponse = sResponse.trim().replace(" ", "");
        String checkSumStatus = sResponse.substring(4, 6);
        Log.d(tag,"checksumstatus" +checkSumStatus);
        // Only "01" at characters 4..6 counts as verified and leads to exit. Any other value
        // leaves the state where it is.
        if (checkSumStatus.equalsIgnoreCase("01")) {
            checksumVerified = true;
            mBluetoothLeService.writeOTABootLoaderCommand(mOTACharacteristic, OTACommands.exitBootloader(mCheckSumType), true);
            bootloaderState = EXIT_BOOTLOADER_STATE;
            AxisLogger.addEntry(mContext,tag, "Exiting bootloader");
        }
    }

    private void parseExitBootloader(String sResponse) {
        sResponse = sResponse.trim().replace(" ", "");
        AxisLogger.addEntry(mContext,tag, "Response Byte Exit>>"+sResponse);
        // Any reply in this state counts as completion, because parseOTAIntent skips the status
        // check for exit states.
        if (mProgressListener != null)
            mProgressListener.onFlashCompleted();
    }

    private void parseExitIncompleteBootloader(String sResponse) {
        sResponse = sResponse.trim().replace(" ", "");
        // Reached after cancelOTA. The reply is only logged, so onFlashCompleted does not fire for
        // a cancelled update.
        AxisLogger.addEntry(mContext,tag, "Response Byte Exit>>"+sResponse);
    }

    /**
     * Sends the next command for row mProgramRowNo. It takes the row address from the first four
     * hex characters of mRowNo and checks it against the device bounds. Up to 133 bytes go per
     * SEND_DATA chunk, and the rest goes in a final PROGRAM_ROW. For mDataLength 300: first 0..132
     * is sent with offset 133, then 133..265 with offset 266, then 34 bytes with programRow.
     */
    private void writeProgrammableData() {
        int startPos = mProgramRowStartPos;
        FlashRowModel currentRow = mFlashRowList.get(mProgramRowNo);
        String rowNo = currentRow.mRowNo;
        rowNo = rowNo.substring(0, 4);
        int rowAddress = BootLoaderUtils.swap(Integer.parseInt(rowNo,16));
        AxisLogger.addEntry(mContext,tag, "Row: " + mProgramRowNo + "Start Pos: " + startPos + "mStartRow: " + mStartRow + "mEndRow: " + mEndRow + "Row No:" + rowAddress);
        AxisLogger.addEntry(mContext,tag, "Array id: " + currentRow.mArrayId + " Shared Array id: "+arrayId);
        // The array id is updated before the bounds request, so that when the flash-size
        // acknowledgement calls back into this method, this check passes and data is sent.
        if (currentRow.mArrayId != this.arrayId) {
            this.arrayId = currentRow.mArrayId;
            byte[] btArryId = new byte[1];
            btArryId[0] = (byte) currentRow.mArrayId;
            mBluetoothLeService.writeOTABootLoaderCommand(mOTACharacteristic, OTACommands.getFlashSize(btArryId, mCheckSumType, 1));
            bootloaderState = GET_FLASH_SIZE_STATE;
            return;
        }
        if ((rowAddress >= mStartRow && rowAddress <= mEndRow)) {
            // Remaining bytes from the saved offset decide whether this is the final program
            // command for the row.
            if (currentRow.mDataLength - startPos <= MAX_DATA_SIZE) {
                long rowMostSignificantAddress = Long.parseLong(currentRow.mRowNo.substring(0, 2), 16);
                long rowLeastSignificantAddress = Long.parseLong(currentRow.mRowNo.substring(2, 4), 16);
                byte[] byteData = new byte[currentRow.mDataLength - startPos];
                int i = 0;
                // Copying stops at the end of mData, so if mDataLength exceeds the data array the
                // trailing bytes stay zero.
                while ((i < byteData.length) && (startPos < currentRow.mData.length)) {
                    byteData[i] = currentRow.mData[startPos];
                    i++;
                    startPos++;
                }
                mBluetoothLeService.writeOTABootLoaderCommand(mOTACharacteristic, OTACommands.programRow(rowMostSignificantAddress, rowLeastSignificantAddress, currentRow.mArrayId, byteData, mCheckSumType));
                bootloaderState = PROGRAM_ROW_STATE;
                // Cleared so the next row, or a retry of this one, starts at offset 0.
                mProgramRowStartPos = 0;
                Log.d(tag,"Programming row");
            } else {
                byte[] data = new byte[MAX_DATA_SIZE];
                int i = 0;
                while ((i < MAX_DATA_SIZE) && (startPos < currentRow.mData.length)) {
                    data[i] = currentRow.mData[startPos];
                    i++;
                    startPos++;
                }
                mBluetoothLeService.writeOTABootLoaderCommand(mOTACharacteristic, OTACommands.programRowSendData(data, mCheckSumType));
                bootloaderState = SEND_DATA_STATE;
                // Saves the advanced offset for the next SEND_DATA acknowledgement to resume from.
                mProgramRowStartPos = startPos;
                Log.d(tag,"Sending data");
            }
        }
        else
        {
            // Nothing is written and no listener callback fires, so the transfer goes no further
            // from here.
            Log.d(tag, "Row out of bounds");
        }
    }

    private void parseError(int status) {
        // Status codes 1 to 15 are logged by name. Any other non-zero code logs the default text,
        // and cancelOnError follows in every case.
        switch (status) {
            case CASE_ERR_FILE:
                AxisLogger.addEntry(mContext,tag,"CYRET_ERR_FILE");
                break;
            case CASE_ERR_EOF:
                AxisLogger.addEntry(mContext,tag,"CYRET_ERR_EOF");
                break;
            case CASE_ERR_LENGTH:
                AxisLogger.addEntry(mContext,tag,"CYRET_ERR_LENGTH");
                break;
            case CASE_ERR_DATA:
                AxisLogger.addEntry(mContext,tag,"CYRET_ERR_DATA");
                break;
            case CASE_ERR_CMD:
                AxisLogger.addEntry(mContext,tag,"CYRET_ERR_CMD");
                break;
            case CASE_ERR_DEVICE:
                AxisLogger.addEntry(mContext,tag,"CYRET_ERR_DEVICE");
                break;
            case CASE_ERR_VERSION:
                AxisLogger.addEntry(mContext,tag,"CYRET_ERR_VERSION");
                break;
            case CASE_ERR_CHECKSUM:
                AxisLogger.addEntry(mContext,tag,"CYRET_ERR_CHECKSUM");
                break;
            case CASE_ERR_ARRAY:
                AxisLogger.addEntry(mContext,tag,"CYRET_ERR_ARRAY");
                break;
            case CASE_ERR_ROW:
                AxisLogger.addEntry(mContext,tag,"CYRET_ERR_ROW");
                break;
            case CASE_BTLDR:
                AxisLogger.addEntry(mContext,tag,"CYRET_BTLDR");
                break;
            case CASE_ERR_APP:
                AxisLogger.addEntry(mContext,tag,"CYRET_ERR_APP");
                break;
            case CASE_ERR_ACTIVE:
                AxisLogger.addEntry(mContext,tag,"CYRET_ERR_ACTIVE");
                break;
            case CASE_ERR_UNK:
                AxisLogger.addEntry(mContext,tag,"CYRET_ERR_UNK");
                break;
            case CASE_ABORT:
                AxisLogger.addEntry(mContext,tag,"CYRET_ABORT");
                break;
            default:
                AxisLogger.addEntry(mContext,tag,"CYRET DEFAULT");
                break;
        }
        cancelOnError();
    }

    public void cancelOnError()
    {
        // Only notifies the listener. It sends nothing to the device and leaves bootloaderState
        // unchanged.
        AxisLogger.addEntry(mContext,tag,"Cancelling on Error..");
        if(mProgressListener != null)
            mProgressListener.onError();
    }

    private void restartOTA()
    {
        // Replays the last OTA intent the service recorded through parseOTAIntent, using the
        // current bootloaderState. It runs two seconds after binding to a service that is already
        // connected, and each missing piece ends in cancelOnError.
        if(mBluetoothLeService == null)
        {
            AxisLogger.addEntry(mContext,tag,"No BLE service..");
            cancelOnError();
            return;
        }

        final Intent lastOTAIntent = mBluetoothLeService.getLastOTAIntentSent();
        if(lastOTAIntent == null)
        {
            AxisLogger.addEntry(mContext,tag,"No intent available to restart OTA process..");
            cancelOnError();
            return ;
        }

        parseOTAIntent(lastOTAIntent);
    }

    //Variables
    public final static int DISCONNECTED = 0;
    public final static int CONNECTED = 1;
    public final static int DISCONNECTING = 2;
    public final static int CONNECTING = 3;
    /**
     * Discovery retry loop: the counter starts at 1 and the loop runs while it is below 10, so
     * there are at most nine discoverServices calls, the first after 500 ms and then every 150 ms.
     * The loop stops when SERVICES_DISCOVERED sets mBLEServiceFound.
     */
    int discoveryCounter = 1;
    boolean mBLEServiceFound = false;

    /**
     * Set by the receiver and by disconnect(). DISCONNECTING is what stops the error-disconnect
     * branch from reconnecting.
     */
    private int connectionState = DISCONNECTED;

    //OTA state
    public final static int ENTER_BOOTLOADER_STATE = 0;
    /**
     * A normal update goes ENTER, then GET_FLASH_SIZE, then SEND_DATA or PROGRAM_ROW, then
     * VERIFY_ROW, repeating per row, then EXIT. EXIT_INCOMPLETE is set only by cancelOTA.
     */
    public final static int GET_FLASH_SIZE_STATE = 1;
    public final static int SEND_DATA_STATE = 2;
    public final static int PROGRAM_ROW_STATE = 3;
    public final static int VERIFY_ROW_STATE = 4;
    public final static int VERIFY_CHECKSUM_STATE = 5;
    public final static int EXIT_BOOTLOADER_STATE = 6;
    public final static int EXIT_INCOMPLETE_BOOTLOADER_STATE = 7;
    private int bootloaderState = ENTER_BOOTLOADER_STATE;

    //Constants
    private final static byte[] bootLoaderMode = {0x0A, 0x0B, 0x0C, 0x00 };
    private final static byte[] controlStart = {0,0};
    private final static byte[] controlEnd = {0,0};
    /**
     * Prepended to bootLoaderMode in EnableBootLoaderMode.
     */
    private byte[] controlWithNodeAddress = new byte[4];

    /**
     * Offsets are character positions in the space-stripped hex reply, two per byte, so 4..6 is
     * byte 2.
     */
    private final static int STATUS_START = 4;
    private final static int STATUS_END = 6;
    private final static int SILICON_ID_START = 8;
    private final static int SILICON_ID_END = 16;
    private final static int SILICON_REV_START = 16;
    private final static int SILICON_REV_END = 18;
    /**
     * The largest data payload, in bytes, sent in one SEND_DATA or PROGRAM_ROW command.
     */
    private final static int MAX_DATA_SIZE = 133;
    private final static int START_ROW_START = 8;
    private final static int START_ROW_END = 12;
    private final static int END_ROW_START = 12;
    private final static int END_ROW_END = 16;
    private final static int RESPONSE_START = 2;
    private final static int RESPONSE_END = 4;
    private final static int ROW_CHECK_SUM_START= 8;
    private final static int ROW_CHECK_SUM_END= 10;
    private final static int RADIX = 16;

    //ERROR CODES
    private final static int CASE_SUCCESS = 0;
    /**
     * Status codes matched in parseError; the names they log follow this order.
     */
    private final static int CASE_ERR_FILE = 1;
    private final static int CASE_ERR_EOF = 2;
    private final static int CASE_ERR_LENGTH = 3;
    private final static int CASE_ERR_DATA = 4;
    private final static int CASE_ERR_CMD = 5;
    private final static int CASE_ERR_DEVICE = 6;
    private final static int CASE_ERR_VERSION = 7;
    private final static int CASE_ERR_CHECKSUM = 8;
    private final static int CASE_ERR_ARRAY = 9;
    private final static int CASE_ERR_ROW = 10;
    private final static int CASE_BTLDR= 11;
    private final static int CASE_ERR_APP = 12;
    private final static int CASE_ERR_ACTIVE = 13;
    private final static int CASE_ERR_UNK = 14;
    private final static int CASE_ABORT = 15;

    //Public API
    public void stopBLEService() {
        // Requires initialize to have set mContext. It disconnects and closes the GATT link
        // through the service, then stops the service itself.
        Log.d(tag,"calling disconnection from ota helper");
        if(mBluetoothLeService!=null) {
            mBluetoothLeService.disconnect();
            mBluetoothLeService.close();
        }
        Intent pStopIntent = new Intent();
        pStopIntent.setClass(mContext, BluetoothLeService.class);
        mContext.stopService(pStopIntent);
    }

    /**
     * Sends exit and switches to EXIT_INCOMPLETE_BOOTLOADER_STATE, so the device's reply is only
     * logged and does not count as completion.
     */
    public void cancelOTA() {
        if(mBluetoothLeService == null) {
            AxisLogger.addEntry(mContext,tag, "Cannot disconnect - Service not available");
            return;
        }
        mBluetoothLeService.writeOTABootLoaderCommand(mOTACharacteristic, OTACommands.exitBootloader(mCheckSumType), true);
        bootloaderState = EXIT_INCOMPLETE_BOOTLOADER_STATE;
        AxisLogger.addEntry(mContext,tag, "Exiting bootloader after failure");
    }


    public int getConnectionState(){
        return this.connectionState;
    }

    public void disconnect() {
        // Set before the null check and the call, so a following GATT_DISCONNECTED_ERROR does not
        // trigger a reconnect. The plain GATT_DISCONNECTED branch still reconnects while the
        // service is bound.
        this.connectionState = DISCONNECTING;
        if(mBluetoothLeService == null) {
            AxisLogger.addEntry(mContext,tag, "Cannot disconnect - Service not available");
            return;
        }
        mBluetoothLeService.disconnect();
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // If the link is already up, the OTA characteristic is looked up and the last OTA
            // intent is replayed. Otherwise the service is initialised and asked to connect, and
            // the process continues in mGattUpdateReceiver.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();

            //When the service is already connected:
            if(mBluetoothLeService.getConnectionState()==BluetoothProfile.STATE_CONNECTED){
                AxisLogger.addEntry(mContext,tag, " ota connected service.");
                BluetoothGattService gattService = mBluetoothLeService.getService(UUID.fromString("00060000-f8ce-11e4-abf4-0002a5d5c51b"));
                if ( gattService == null ) {
                    AxisLogger.addEntry(mContext,tag,"Cannot find ota service.");
                    // On a missing service or characteristic it asks for rediscovery and returns,
                    // so no replay is scheduled and mOTACharacteristic may stay null.
                    mBluetoothLeService.rediscoverServices();
                    return;
                }
                mOTACharacteristic = gattService.getCharacteristic(UUID.fromString("00060001-f8ce-11e4-abf4-0002a5d5c51b"));

                if ( mOTACharacteristic == null ) {
                    AxisLogger.addEntry(mContext,tag,"Cannot find ota characteristic.");
                    mBluetoothLeService.rediscoverServices();
                    return;
                }

                // The replay runs after two seconds unless any broadcast arrives first, since the
                // receiver clears all pending handler callbacks.
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        restartOTA();
                    }
                }, 2000);

            }

            //When the service is not already connected:
            else {
                if (!mBluetoothLeService.initialize()) {
                    AxisLogger.addEntry(mContext,tag,"Unable to initialize Bluetooth");
                    return;
                }
                AxisLogger.addEntry(mContext,tag, "Connecting to device after service connected.");
                mBluetoothLeService.connect(mDevice);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if(delayHandler != null)
            {
                // Every broadcast, including actions with no branch below, first cancels all
                // pending delayed work: discovery retries, the MTU request, notification enables,
                // the enter-bootloader command and the replay.
                delayHandler.removeCallbacksAndMessages(null);
            }

            // Bond changes are handled only for the two listed firmware versions in the retry
            // mode. This action matches none of the branches below, so nothing else runs for it.
            if (((mFirmwareVersion.equalsIgnoreCase("03.28.17") || mFirmwareVersion.equalsIgnoreCase("04.04.17") ) && mRetryConnection.equals(OTAConstants.update_display_parameter) ) && BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                switch (bondState) {
                    case BluetoothDevice.BOND_NONE:
                        AxisLogger.addEntry(mContext,tag, "No bond..");
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        AxisLogger.addEntry(mContext,tag, "Bonding..");
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        AxisLogger.addEntry(mContext,tag, "Bonded!");
                        mBLEServiceFound = false;
                        discoveryCounter = 1;
                        // mProgressListener must be set by now, because it is called without a
                        // null check.
                        mProgressListener.AvailableStateChange(true);

                        // Retry service discovery until the services are found
                        delayHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Re-posts itself every 150 ms until services are found or the
                                // counter reaches 10.
                                if (!mBLEServiceFound && discoveryCounter < 10)
                                {
                                    discoveryCounter++;
                                    mBluetoothLeService.discoverServices();
                                    delayHandler.postDelayed(this, 150);
                                }

                            }
                        }, 500);
                        break;
                }
            }
            //******************************************************************************'
            if (ACTION_GATT_CONNECTED.equals(action)) {
                // For the listed versions in retry mode, an unbonded device is bonded first. The
                // BOND_BONDED broadcast then starts discovery instead of this branch.
                connectionState = CONNECTED;
                if (((mFirmwareVersion.equalsIgnoreCase("03.28.17") || mFirmwareVersion.equalsIgnoreCase("04.04.17") ) && mRetryConnection.equals(OTAConstants.update_display_parameter)) && mDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                    AxisLogger.addEntry(mContext,tag, "Creating bond.");
                    mDevice.createBond();
                    return;

                }
                mBLEServiceFound = false;
                discoveryCounter = 1;
                delayHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!mBLEServiceFound && discoveryCounter < 10)
                        {
                            discoveryCounter++;
                            mBluetoothLeService.discoverServices();
                            delayHandler.postDelayed(this, 150);
                        }

                    }
                }, 500);
            }
            else if (ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // Stops the discovery retry loop, which checks this flag before each call.
                mBLEServiceFound = true;
                delayHandler.removeCallbacksAndMessages(null);
                BluetoothGattService gattService = mBluetoothLeService.getService(UUID.fromString("00060000-f8ce-11e4-abf4-0002a5d5c51b"));
                // The MTU request is posted before the service lookup, so it runs after one second
                // even when the lookup below fails. 517 is the largest ATT MTU the platform
                // accepts.
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int maxMTUSize = 517;
                        mBluetoothLeService.exchangeGattMtu(maxMTUSize);
                    }
                }, 1000);
                if ( gattService == null ) {
                    AxisLogger.addEntry(mContext,tag,"Cannot find ota service.");
                    mBluetoothLeService.rediscoverServices();
                    return;
                }
                mOTACharacteristic = gattService.getCharacteristic(UUID.fromString("00060001-f8ce-11e4-abf4-0002a5d5c51b"));

                if ( mOTACharacteristic == null ) {
                    AxisLogger.addEntry(mContext,tag,"Cannot find ota characteristic.");
                    mBluetoothLeService.rediscoverServices();
                    return;
                }

                // Notifications are enabled up to three times, at 2, 2.5 and 3 seconds. Any
                // broadcast in between, such as the descriptor-written event, cancels the attempts
                // not yet run.
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mBluetoothLeService.setCharacteristicNotification(mOTACharacteristic, true);

                    }
                }, 2000);
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = mBluetoothLeService.startedOTA;

                        mBluetoothLeService.setCharacteristicNotification(mOTACharacteristic, true);

                    }
                }, 2500);
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = mBluetoothLeService.startedOTA;
                        mBluetoothLeService.setCharacteristicNotification(mOTACharacteristic, true);

                    }
                }, 3000);


            } else if(ACTION_DESC_WRITTEN.equals(action)){
                // Only at the start of an update does a descriptor write lead to the
                // enter-bootloader command, two seconds later.
                if (bootloaderState == ENTER_BOOTLOADER_STATE) {
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mBluetoothLeService.writeOTABootLoaderCommand(mOTACharacteristic, OTACommands.otaEnterBootLoaderCmd(mCheckSumType));

                        }
                    }, 2000);
                }
            } else if (ACTION_GATT_DISCONNECTED.equals(action)) {
                // Reconnects whenever the service is bound. For the listed versions in retry mode,
                // an unbonded device is bonded first instead of reconnected.
                connectionState = DISCONNECTED;
                AxisLogger.addEntry(mContext,tag, "BLE disconnected.");
                if (mBluetoothLeService == null) return;
                if (mFirmwareVersion.equalsIgnoreCase("03.28.17") || mFirmwareVersion.equalsIgnoreCase("04.04.17")) {
                    if(mRetryConnection.equals(OTAConstants.update_display_parameter)) {
                        if(mDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                            mDevice.createBond();

                        }else {
                            mBluetoothLeService.connect(mDevice);

                        }
                    }else {
                        mBluetoothLeService.connect(mDevice);

                    }
                }else {
                    mBluetoothLeService.connect(mDevice);

                }
            } else if (ACTION_GATT_DISCONNECTED_ERROR.equals(action)) {
                // The previous state is checked so that a disconnect requested through
                // disconnect() ends here without reconnecting.
                int lastConnectionState = connectionState;
                connectionState = DISCONNECTED;
                AxisLogger.addEntry(mContext,tag, "BLE disconnected with error.");
                if(lastConnectionState == DISCONNECTING || mBluetoothLeService == null)
                    return;

                AxisLogger.addEntry(mContext,tag, "Reconnecting..");
                if(mFirmwareVersion.equalsIgnoreCase("03.28.17") || mFirmwareVersion.equalsIgnoreCase("04.04.17") ) {
                    if(mRetryConnection.equals(OTAConstants.update_display_parameter)) {
                        if(mDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                            mDevice.createBond();

                        }else {
                            mBluetoothLeService.connect(mDevice);

                        }
                    }else {
                        mBluetoothLeService.connect(mDevice);

                    }
                }else {
                    mBluetoothLeService.connect(mDevice);

                }
            } else if (ACTION_OTA_DATA_AVAILABLE.equals(action)) {
                // Notifications on the OTA characteristic drive the update state machine.
                parseOTAIntent(intent);

            }

        }
    };

    /**
     * Created on the main looper in initialize, so every delayed step runs on the main thread, and
     * nothing can post before initialize.
     */
    private Handler delayHandler;

    public void initialize(Context context) {
        mContext = context;
        // Must run before any broadcast arrives, since the receiver and the service callback use
        // this handler.
        delayHandler = new Handler(mContext.getMainLooper());
        Intent gattServiceIntent = new Intent(mContext, BluetoothLeService.class);
        mContext.startService(gattServiceIntent);
        mContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        // Actions with no branch in the receiver still reach onReceive and cancel pending delayed
        // work there.
        intentFilter.addAction("life.axis.axisblinds.bluetooth.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("life.axis.axisblinds.bluetooth.ACTION_CHAR_WRITTEN");
        intentFilter.addAction(ACTION_GATT_DISCONNECTED_ERROR);
        intentFilter.addAction(ACTION_OTA_DATA_AVAILABLE);
        intentFilter.addAction("life.axis.axisblinds.bluetooth.ACTION_OTA_STATUS");
        intentFilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        intentFilter.addAction(ACTION_DESC_WRITTEN);
        // The receiver is registered as not exported from Android 13, and before that it requires
        // the app's own permission, so only broadcasts sent within the app reach it. The bond state
        // comes from the Bluetooth stack, which lacks that permission, so below Android 13 it has a
        // filter of its own (other apps cannot send this system broadcast).
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            mContext.registerReceiver(mGattUpdateReceiver, intentFilter,Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            mContext.registerReceiver(mGattUpdateReceiver, intentFilter, BluetoothLeService.RECEIVER_PERMISSION, null);
            mContext.registerReceiver(mGattUpdateReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        }
    }

    //UI code
    public void setProgressListener(ProgressListener listener) {
        mProgressListener = listener;
    }

    /**
     * Callbacks are delivered from the receiver and handler on the main looper, in flashing order:
     * each row as it is verified, then completion, or onError on any non-zero status or bad row
     * checksum.
     */
    public interface ProgressListener {

        /**
         * Called with true when bonding completes, just before discovery restarts.
         */
        void AvailableStateChange(boolean pair_success);

        /**
         * Receives the zero-based index of the row whose checksum has just matched.
         */
        void onRowFlashed(int currentRow);

        void onFlashCompleted();

        void onError();
    }

    //lifecycle methods
    public void onPause() {
        try {
            // Only unregisters the receiver. The handler and the service binding stay, and pending
            // callbacks can still run. A second unregister throws IllegalArgumentException, which
            // is caught and logged.
            mContext.unregisterReceiver(mGattUpdateReceiver);
        } catch(IllegalArgumentException exception) {
            AxisLogger.addEntry(mContext,tag, "Trying to unregister a receiver not registered..");
        }
    }


    public void onDestroy() {
        // Pending callbacks are cleared first so none runs against the service reference nulled
        // below. The service itself is unbound but not stopped; stopBLEService does that.
        delayHandler.removeCallbacksAndMessages(null);
        try {
            mContext.unregisterReceiver(mGattUpdateReceiver);
        } catch(IllegalArgumentException exception) {
            AxisLogger.addEntry(mContext,tag, "Trying to unregister a receiver not registered..");
        }
        try {
            mContext.unbindService(mServiceConnection);
        } catch(IllegalArgumentException exception) {
            AxisLogger.addEntry(mContext,tag, "Trying to unbind a service not registered..");
        }
        mBluetoothLeService = null;
    }

    public boolean EnableBootLoaderMode(){
        // Writes the control bytes followed by the boot loader mode command
        byte[] cBytes = new byte[controlWithNodeAddress.length + bootLoaderMode.length];
        System.arraycopy(controlWithNodeAddress, 0, cBytes, 0, controlWithNodeAddress.length);
        System.arraycopy(bootLoaderMode, 0, cBytes, controlWithNodeAddress.length,bootLoaderMode.length);
        return editCharacteristic("0003C2BB-0001-0008-0000-0805F9B01310", "0003C2B1-0000-1000-8000-00805F9B0131", cBytes);
    }

    //Commands for writing
    private boolean editCharacteristic(String serviceUUID, String characteristicUUID, byte[] cBytes) {
        // Returns false without writing if the service is unbound or the service or characteristic
        // is missing on the connected device. Otherwise it returns the service's write result.
        if(mBluetoothLeService == null) {
            AxisLogger.addEntry(mContext,tag, "Service not available.");
            return false;
        }

        BluetoothGattService gattService = mBluetoothLeService.getService(UUID.fromString(serviceUUID));
        if ( gattService == null ) {
            AxisLogger.addEntry(mContext,tag, "Cannot find service.");
            return false;
        }
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString(characteristicUUID));

        if ( characteristic == null ) {
            AxisLogger.addEntry(mContext,tag, "Cannot find characteristic.");
            return false;
        }

        characteristic.setValue(cBytes);
        boolean success = mBluetoothLeService.writeCharacteristic(characteristic);
        AxisLogger.addEntry(mContext,tag, "Write successful: "+success);
        return success;
    }

    /**
     * Formats the bytes as space separated hex pairs.
     */
    public static String ByteArrayToHex(byte[] a) {
        // Each byte becomes two uppercase digits and a space: {0x0A, (byte) 0xFF} gives "0A FF ".
        // Negative bytes print unsigned, and the trailing space is removed by the parsers.
        if (a != null) {
            StringBuilder sb = new StringBuilder();
            for (byte b : a)
                sb.append(String.format("%02X ", b));
            return sb.toString();
        } else
            return "";
    }

    //Parcel methods
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order must match the Parcel constructor exactly, since fields are read back by
        // position.
        parcel.writeParcelable(mDevice, i);
        parcel.writeTypedList(mFlashRowList);
        parcel.writeString(mCheckSumType);
        parcel.writeString(mSiliconID);
        parcel.writeString(mSiliconRev);
        parcel.writeInt(this.arrayId);
        parcel.writeInt(this.mStartRow);
        parcel.writeInt(this.mEndRow);
        parcel.writeInt(this.mProgramRowNo);
        parcel.writeInt(this.mProgramRowStartPos);
        parcel.writeInt(this.connectionState);
        parcel.writeInt(this.bootloaderState);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcel constructor rebuilds only the parcelled fields; initialize must be called again
     * afterwards.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public BluetoothOTAHelper createFromParcel(Parcel in) {
            return new BluetoothOTAHelper(in);
        }
        public BluetoothOTAHelper[] newArray(int size) {
            return new BluetoothOTAHelper[size];
        }
    };
}
