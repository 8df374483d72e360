package life.axis.axisblinds.update;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import life.axis.axisblinds.errorReport.AxisLogger;

/**
 * Reads a Cypress .cyacd firmware file. The first line is the header: silicon id (8 hex digits),
 * silicon revision (2) and checksum type (2). Every further line is one flash row,
 * ":AARRRRLLLLDD..DDCC": array id, row number, data length, data and row checksum, big endian.
 * A file that cannot be read counts as empty.
 */
public class UpdateFileReader {

    private static final String tag = "UpdateFileReader";
    private Context mContext;
    private ArrayList<String> mLines = new ArrayList<>();
    private FileReadStatusUpdater mFileReadStatusUpdater;

    public interface FileReadStatusUpdater {
        void onFileReadProgressUpdate(int fileLine);
    }

    public UpdateFileReader(Context context, File file) {
        mContext = context;
        try {
            readLines(new FileInputStream(file));
        } catch (IOException e) {
            AxisLogger.addEntry(mContext, tag, "Cannot read update file " + file.getName() + ": " + e);
        }
    }

    public UpdateFileReader(Context context, int rawResId) {
        mContext = context;
        try {
            readLines(context.getResources().openRawResource(rawResId));
        } catch (IOException e) {
            AxisLogger.addEntry(mContext, tag, "Cannot read update file resource: " + e);
        }
    }

    private void readLines(InputStream inputStream) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty())
                    mLines.add(line);
            }
        }
    }

    public void setFileReadStatusUpdater(FileReadStatusUpdater fileReadStatusUpdater) {
        mFileReadStatusUpdater = fileReadStatusUpdater;
    }

    // Silicon id, silicon revision and checksum type; empty strings when the header is missing.
    public String[] analyseFileHeader() {
        String header = mLines.isEmpty() ? "" : mLines.get(0);
        if (header.length() < 12) {
            AxisLogger.addEntry(mContext, tag, "Invalid file header: " + header);
            return new String[]{"", "", ""};
        }
        return new String[]{header.substring(0, 8), header.substring(8, 10), header.substring(10, 12)};
    }

    // Number of row lines, the header not counted.
    public int getTotalLines() {
        return Math.max(mLines.size() - 1, 0);
    }

    /**
     * One FlashRowModel per row line. mRowNo holds the row number low byte first (file "0110"
     * gives "1001"), as BluetoothOTAHelper swaps it back and sends its two bytes in that order.
     */
    public ArrayList<FlashRowModel> readDataLines() {
        ArrayList<FlashRowModel> rows = new ArrayList<>();
        for (int i = 1; i < mLines.size(); i++) {
            String line = mLines.get(i);
            if (line.startsWith(":"))
                line = line.substring(1);
            FlashRowModel row = new FlashRowModel();
            row.mArrayId = Integer.parseInt(line.substring(0, 2), 16);
            row.mRowNo = line.substring(4, 6) + line.substring(2, 4);
            row.mDataLength = Integer.parseInt(line.substring(6, 10), 16);
            row.mData = new byte[row.mDataLength];
            for (int j = 0; j < row.mDataLength; j++)
                row.mData[j] = (byte) Integer.parseInt(line.substring(10 + 2 * j, 12 + 2 * j), 16);
            row.mRowCheckSum = Integer.parseInt(line.substring(10 + 2 * row.mDataLength, 12 + 2 * row.mDataLength), 16);
            rows.add(row);
            if (mFileReadStatusUpdater != null)
                mFileReadStatusUpdater.onFileReadProgressUpdate(i);
        }
        return rows;
    }
}
