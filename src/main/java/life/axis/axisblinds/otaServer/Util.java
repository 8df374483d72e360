package life.axis.axisblinds.otaServer;

import android.content.Context;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

import life.axis.axisblinds.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Current time as the gear clock takes it, and the S3 transfer utility for the OTA files.
 */
public class Util {

    // Local time as yyMMddHHmmss, e.g. "240131235900": the gear clock reads it as 6 two-digit pairs.
    public static String getCurrentTime() {
        return new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date());
    }

    // Guest credentials from AWSMobileClient, which must be initialized first (AWSDynamoDBClient).
    public static TransferUtility getTransferUtility(Context context) {
        AmazonS3Client s3Client = new AmazonS3Client(AWSMobileClient.getInstance(), Region.getRegion(Regions.US_EAST_1));
        s3Client.setEndpoint(context.getString(R.string.aws_endpoint));
        return TransferUtility.builder().context(context.getApplicationContext()).s3Client(s3Client).build();
    }
}
