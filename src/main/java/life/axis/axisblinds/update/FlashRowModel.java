/*
 * Carries one row of flash data, made of its array id, row number, length, bytes, checksum and end
 * flag. It can be passed through a Parcel between Android components.
 */
package life.axis.axisblinds.update;

import android.os.Parcel;
import android.os.Parcelable;

public class FlashRowModel implements Parcelable {

    public int mArrayId;
    public String mRowNo;
    public int mDataLength;
    public byte[] mData;
    public int mRowCheckSum;
    public boolean mRowEnd;

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one order without
     * the other scrambles every field that follows.
     */
    public FlashRowModel(Parcel in) {
        mArrayId = in.readInt();
        mRowNo = in.readString();
        mDataLength = in.readInt();
        mData = in.createByteArray();
        mRowCheckSum = in.readInt();
        // The end flag travels as a single byte, and only the value 1 reads back as true.
        mRowEnd = in.readByte() == 1;
    }

    public FlashRowModel(){

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mArrayId);
        dest.writeString(mRowNo);
        dest.writeInt(mDataLength);
        dest.writeByteArray(mData);
        dest.writeInt(mRowCheckSum);
        dest.writeByte((byte) (mRowEnd ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator() {
        public FlashRowModel createFromParcel(Parcel in) {
            return new FlashRowModel(in);
        }

        public FlashRowModel[] newArray(int size) {
            return new FlashRowModel[size];
        }
    };

}
