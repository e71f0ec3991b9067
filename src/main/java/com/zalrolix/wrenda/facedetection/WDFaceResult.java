/*
 * Holds one detection result: the total face box, the per-face boxes and the target point, any of
 * which may be null. It can be sent through a Parcel.
 */
package com.zalrolix.wrenda.facedetection;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.zalrolix.wrenda.mode.WDFace;

import java.util.List;

public class WDFaceResult implements Parcelable{
    private PointF eyeCenter;
    private List<WDFace> allFaces;
    private WDFace totalFace;

    public WDFaceResult(WDFace totalFace, List<WDFace> allFaces, PointF eyeCenter) {
        this.totalFace = totalFace;
        this.allFaces = allFaces;
        this.eyeCenter = eyeCenter;
    }

    /**
     * Reads fields in the order writeToParcel writes them: eyeCenter, totalFace, then allFaces.
     * Changing one order without the other corrupts the data.
     */
    protected WDFaceResult(Parcel in) {
        eyeCenter = in.readParcelable(PointF.class.getClassLoader());
        totalFace = in.readParcelable(WDFace.class.getClassLoader());
        allFaces = in.createTypedArrayList(WDFace.CREATOR);
    }

    public static final Creator<WDFaceResult> CREATOR = new Creator<WDFaceResult>() {
        @Override
        public WDFaceResult createFromParcel(Parcel in) {
            return new WDFaceResult(in);
        }

        @Override
        public WDFaceResult[] newArray(int size) {
            return new WDFaceResult[size];
        }
    };

    public WDFace getTotalFace() {
        return totalFace;
    }

    public List<WDFace> getAllFaces() {
        return allFaces;
    }

    public PointF getEyeCenter() {
        return eyeCenter;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(eyeCenter, flags);
        dest.writeParcelable(totalFace, flags);
        // A null allFaces list is written as a null list, which this constructor reads back as
        // null.
        dest.writeTypedList(allFaces);
    }
}
