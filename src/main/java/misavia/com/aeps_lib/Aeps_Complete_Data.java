/*
 * Holds a reply envelope of four status strings and a list of report records, and carries it
 * across Android parcels. writeToParcel and the Parcel constructor must handle the fields in the
 * same order, with the record list last. The list is rebuilt through the record class's own
 * CREATOR, so each record is written and read by that class's own parcel code.
 */
package misavia.com.aeps_lib;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Aeps_Complete_Data implements Parcelable {
    private String error;
    private String code;
    private String msg;
    private String success;
    private ArrayList<Aeps_Report_Model> data;

    public Aeps_Complete_Data() {
    }

    protected Aeps_Complete_Data(Parcel in) {
        error = in.readString();
        code = in.readString();
        msg = in.readString();
        success = in.readString();
        // Reads the list written by writeTypedList. A null list written on the other side comes
        // back as null, not as an empty list.
        data = in.createTypedArrayList(Aeps_Report_Model.CREATOR);
    }

    public static final Creator<Aeps_Complete_Data> CREATOR = new Creator<Aeps_Complete_Data>() {
        @Override
        public Aeps_Complete_Data createFromParcel(Parcel in) {
            return new Aeps_Complete_Data(in);
        }

        @Override
        public Aeps_Complete_Data[] newArray(int size) {
            return new Aeps_Complete_Data[size];
        }
    };

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * The result getter and setter read and write the data field, so their names do not match the
     * field's name.
     */
    public ArrayList<Aeps_Report_Model> getResult() {
        return data;
    }

    public void setResult(ArrayList<Aeps_Report_Model> result) {
        this.data = result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(error);
        dest.writeString(code);
        dest.writeString(msg);
        dest.writeString(success);
        dest.writeTypedList(data);
    }

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }
}
