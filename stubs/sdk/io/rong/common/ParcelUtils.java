// Part of the RongCloud IMKit/IMLib replacement: parcel helpers the message content types use.
package io.rong.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ParcelUtils {

    /**
     * Writes values bare, while RongCloud's ParcelUtils puts an int presence flag before each one,
     * so the two parcel layouts differ.
     */
    public static void writeToParcel(Parcel out, String value) {
        out.writeString(value);
    }

    public static void writeToParcel(Parcel out, int value) {
        out.writeInt(value);
    }

    public static void writeToParcel(Parcel out, Parcelable value) {
        out.writeParcelable(value, 0);
    }

    public static void writeListToParcel(Parcel out, List<?> list) {
        out.writeList(list);
    }

    public static String readFromParcel(Parcel in) {
        return in.readString();
    }

    public static int readIntFromParcel(Parcel in) {
        return in.readInt();
    }

    public static <T extends Parcelable> T readFromParcel(Parcel in, Class<T> type) {
        return in.readParcelable(type.getClassLoader());
    }

    public static <T> ArrayList<T> readListFromParcel(Parcel in, Class<T> type) {
        ArrayList<T> list = new ArrayList<>();
        in.readList(list, type.getClassLoader());
        return list;
    }
}
