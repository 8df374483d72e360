/*
 * Checks, under Robolectric, that UpdateFileReader splits a raw cyacd resource into a three-field
 * header and three flash rows, and that it reports read progress through the callback it is given.
 */
package life.axis.axisblinds.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import life.axis.axisblinds.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UpdateFileReaderTest {

    @Test
    public void cyacdFileIsReadIntoHeaderAndRows() {
        UpdateFileReader reader = new UpdateFileReader(RuntimeEnvironment.getApplication(), R.raw.gr_bt01_2_1_1_1022);
        final ArrayList<Integer> progress = new ArrayList<>();
        reader.setFileReadStatusUpdater(progress::add);

        // The header comes back as three hex strings, and this call is made before any data line
        // is read.
        assertArrayEquals(new String[]{"AE5B1E01", "00", "00"}, reader.analyseFileHeader());
        assertEquals(3, reader.getTotalLines());
        ArrayList<FlashRowModel> rows = reader.readDataLines();
        assertEquals(3, rows.size());
        // The third value passed to the progress updater is 3, matching the three rows in the
        // file.
        assertEquals(3, (int) progress.get(2));

        FlashRowModel row = rows.get(0);
        assertEquals(0, row.mArrayId);
        assertEquals("1001", row.mRowNo);  // file row 0x0110, low byte first
        // The declared length and the parsed data array both hold 128 bytes for this row.
        assertEquals(128, row.mDataLength);
        assertEquals(128, row.mData.length);
        assertEquals((byte) 0x82, row.mData[0]);
        assertEquals(0x2D, row.mRowCheckSum);
        // The third row's number comes out in the same byte-swapped form as the first row's.
        assertEquals("1201", rows.get(2).mRowNo);
    }
}
