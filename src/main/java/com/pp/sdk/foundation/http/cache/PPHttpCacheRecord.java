/*
 * Holds one cached HTTP result (command id, unique id, expiry, access time and raw bytes) and lets
 * Android parcel it, writing and reading the fields in one fixed order.
 */
package com.pp.sdk.foundation.http.cache;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * <pre>
 * http缓存的记录实体
 */
public class PPHttpCacheRecord implements Parcelable {

	
	public static final Parcelable.Creator<PPHttpCacheRecord> CREATOR = new Parcelable.Creator<PPHttpCacheRecord>() {
        @Override
        public PPHttpCacheRecord createFromParcel(Parcel in) {
            return new PPHttpCacheRecord(in);
        }

        @Override
        public PPHttpCacheRecord[] newArray(int size) {
            return new PPHttpCacheRecord[size];
        }
    };
	
	public int commandId;
	public String uniqueId;
	public long expires;
	public long accessTime;
	public byte[] content;
	
	 public PPHttpCacheRecord() {
	        //empty
	  }
	
	 /**
	  * Reads the fields in exactly the order writeToParcel writes them; changing only one of the
	  * two orders would misread every field after the change.
	  */
	 public PPHttpCacheRecord(Parcel p) {
	        commandId = p.readInt();
	        uniqueId = p.readString();
	        expires = p.readLong();
	        accessTime = p.readLong();
	        // createByteArray pairs with writeByteArray and gives back null when a null array was
	        // written.
	        content = p.createByteArray();
	    }
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(commandId);
		dest.writeString(uniqueId);
		dest.writeLong(expires);
		dest.writeLong(accessTime);
		dest.writeByteArray(content);
	}
}
