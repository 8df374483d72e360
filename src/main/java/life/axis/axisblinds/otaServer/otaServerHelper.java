/*
 * Downloads files from the S3 bucket axisota into the app's internal files directory through a
 * TransferUtility, turning each progress callback into a whole percentage. Progress and failure
 * text go to an optional OTAServerListener, which setListener must install before callbacks
 * arrive, otherwise they are only logged. There are two entry points, DirectInstallation and
 * DownloadTask, and each one replaces the shared observer field and attaches its own
 * TransferListener. The DownloadState and progress fields are shared by both paths and are updated
 * from the transfer callbacks.
 */
package life.axis.axisblinds.otaServer;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;

import java.io.File;

import life.axis.axisblinds.R;
import life.axis.axisblinds.mainActivity.MainActivity;

public class otaServerHelper {
    ProgressDialog progressdialog;
    Context mContext;
    private static int Downloading = 1;
    private static int DownloadComplete = 2;
    private static int DownloadPending = 3;
    /**
     * Each progress callback sets this back to Downloading, and a COMPLETED state change sets it
     * to DownloadComplete.
     */
    private int DownloadState = Downloading;
    /**
     * Holds the last percentage computed by whichever transfer reported most recently.
     */
    public int progress;
    public SharedPreferences savedValues;

    public String Tag = "otaServerHelper";

    private TransferUtility transferUtility;
    private TransferObserver observer;
    private NotificationManager mNotifyManager;

    private OTAServerListener mlistener;


    /**
     * Static, so it is shared by every helper instance; DirectInstallation uses it to report 100
     * to the listener only once while repeated 100 percent callbacks arrive.
     */
    static int count;

    public otaServerHelper(Context mContext) {
        this.mContext = mContext;
        // The transfer client is obtained once per helper, and both download paths use it.
        this.transferUtility = Util.getTransferUtility(mContext);
        String PREFS_NAME = this.mContext.getString(R.string.preferences);
        this.savedValues = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.savedValues = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
    }


    public void DirectInstallation(final String fileName){

        // The bucket key and the local name are the same, so a fileName of fw.bin is saved as
        // <filesDir>/fw.bin.
        final File file = new File(mContext.getFilesDir() + "/" + fileName);
        // Overwrites observer, so the helper keeps only the most recently started transfer.
        observer = transferUtility.download("axisota", fileName, file);

        observer.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {
                Log.d(Tag, "onStateChanged: " + id + ", " + state);

                // Unlike beginDownload, this path only records completion and does not call
                // DownloadStatus.
                if (state == TransferState.COMPLETED) {
                    Log.d(Tag, "First Time Installation completed");
                    DownloadState = DownloadComplete;
                }
            }

            @Override
            public void onProgressChanged(int id, long current, long total) {
                Log.d(Tag, String.format("onProgressChanged: %d, total: %d, current: %d", id, current, total));
                // Percent is read from current and total of this transfer's callback.
                // Example: 512 of 2048 bytes gives 25.
                progress = (int) ((double) current * 100 / (double) total);
                // Example: 99 resets count to 0 and is reported; the first 100 finds count at 0,
                // is reported, and count becomes 1; a second 100 is not reported and count becomes
                // 2.
                if(progress < 100) {
                    if(count != 0)
                        count = 0;
                    Log.d(Tag, "onProgressChanged: progress less than 100 " + count );
                    if(mlistener!=null)
                        mlistener.setServerProgress(progress);
                }else{
                    // Values above 100 match neither branch and are not reported.
                    if(progress == 100) {
                        Log.d(Tag, "onProgressChanged: progress equals to 100 " + count );
                        if(count == 0)
                            if (mlistener != null)
                                mlistener.setServerProgress(progress);
                        count++;
                    }
                }

                // This runs after every progress callback, so a COMPLETED state recorded earlier
                // is replaced by Downloading if another progress callback follows it.
                DownloadState = Downloading;
            }

            @Override
            public void onError(int id, Exception e) {
                Log.e(Tag, "onError: " + id, e);
                // On failure the listener only receives a message; DownloadState and progress keep
                // their last values.
                if(mlistener!=null)
                    mlistener.setMessage("Download Failed");
            }

        });

    }

    public void DownloadTask(String fileName) {
            beginDownload(fileName);
    }

    /**
     * Unlike DirectInstallation, every percentage, including repeats of 100, goes to the listener,
     * and both progress and completion call DownloadStatus.
     */
    private void beginDownload(final String fileName) {

        File file = new File(mContext.getFilesDir() + "/" + fileName);

        Log.d("downloading",file.getAbsolutePath());
        observer = transferUtility.download("axisota", fileName, file);

        observer.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {
                Log.d(Tag, "onStateChanged: " + id + ", " + state);

                if (state == TransferState.COMPLETED) {
                    DownloadState = DownloadComplete;
                    DownloadStatus();
                }

            }

            @Override
            public void onProgressChanged(int id, long current, long total) {
                Log.d(Tag, String.format("onProgressChanged: %d, total: %d, current: %d", id, total, current));
                // The percentage is computed with the same formula as in DirectInstallation.
                progress = (int) ((double) current * 100 / (double) total);
                if(mlistener!=null)
                    mlistener.setServerProgress(progress);
                DownloadState = Downloading;

                DownloadStatus();
            }

            @Override
            public void onError(int id, Exception e) {
                Log.e(Tag, "onError: " + id, e);
                if(mlistener!=null)
                    mlistener.setMessage("Download Failed");
            }
        });
        // These lines run as soon as the listener is attached, so they log the observer's state
        // and bytes before the first callback arrives.
        Log.i("observer",observer.getState().toString());
        Log.i("observer",String.valueOf(observer.getBytesTransferred()));
    }

    /**
     * Picks a handler from the static MainActivity.inBackground flag, using the on-screen one
     * while the app is in the foreground.
     */
    private void DownloadStatus(){
        if(!MainActivity.inBackground)
            onScreenstatus();
        else
            onBackgroundStatus();
    }

    private void onBackgroundStatus() {

    }

    private void onScreenstatus(){

    }

    /**
     * Passing null is allowed, because every callback checks mlistener before using it.
     */
    public void setListener(OTAServerListener listener) {
        this.mlistener = listener;
    }

    public interface OTAServerListener {
        void setServerProgress(int progress);
        void setMessage(String message);
    }


    public void onDestroy() {

    }
}
