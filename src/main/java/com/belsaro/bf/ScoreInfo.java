/*
 * Holds one score entry: loadFromJson fills the public fields from a server JSON object, and the
 * Parcelable methods carry it between activities. Values are read back by position, so the write
 * and read orders must match.
 */
package com.belsaro.bf;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ScoreInfo implements Parcelable {
	public String mName;
	public int mScore;
	public int mMode;
	public int mId;
	public int mCommentct;
	
	public static final Creator<ScoreInfo> CREATOR = new Creator<ScoreInfo>() {
        public ScoreInfo createFromParcel(Parcel source) {
        	ScoreInfo si = new ScoreInfo();
        	si.mName = source.readString();
        	si.mScore = source.readInt();
        	si.mMode = source.readInt();
        	si.mId = source.readInt();
        	si.mCommentct = source.readInt();
            return si;
        }

        public ScoreInfo[] newArray(int size) {
            return new ScoreInfo[size];
        }
    };

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// createFromParcel reads name, score, mode, id and comment count in this same order, so
		// adding or moving a field means changing both.
		dest.writeString(mName);
		dest.writeInt(mScore);
		dest.writeInt(mMode);
		dest.writeInt(mId);
		dest.writeInt(mCommentct);
	}
	
	public void loadFromJson(JSONObject jo) {
		// Absent keys leave an empty name and zero ints.
		mName = jo.optString("u");
		mScore = jo.optInt("m");
		mMode = jo.optInt("mo", 0);
		mId = jo.optInt("id");
		mCommentct = jo.optInt("cct");
	}
}
