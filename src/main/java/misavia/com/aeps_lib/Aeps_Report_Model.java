/*
 * Represents one transaction record of a report: service, amount, dates, transaction numbers,
 * statuses, bank, customer details and a manual-complaint flag with its link. Every field is a
 * string except that flag. The record crosses Android parcels as a flat run of seventeen strings.
 * writeToParcel and the Parcel constructor list the fields in the same order, which differs from
 * the order in which the fields are declared. Adding, removing or moving a field in one of the two
 * but not the other shifts every later value into the wrong field.
 */
package misavia.com.aeps_lib;

import android.os.Parcel;
import android.os.Parcelable;

public class Aeps_Report_Model implements Parcelable {
    private String Service;
    private String Aadhaar;
    private String Credit_date;
    private String Date;
    private String Amount;
    private String Trans_No;
    private String Trans_status;
    private String Margin;
    private String response;
    private String provider_id;
    /**
     * Kept as a boxed Boolean, so it can be null in memory; writeToParcel and the constructor
     * decide what a null becomes after a parcel round trip.
     */
    private Boolean isManualComplaintAllowed;
    private String manualComplaintUrl;

    public Aeps_Report_Model() {
    }

    public String getProviderId() {
        return provider_id;
    }

    public void setProviderId(String providerId) {
        this.provider_id = providerId;
    }

    private String Settlement_Status;

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getSettlement_Status() {
        return Settlement_Status;
    }

    public void setSettlement_Status(String settlement_Status) {
        Settlement_Status = settlement_Status;
    }

    private String bank;

    private String Snd_Trans_No;
    private String serno;
    private String CustomerMobileNumber;

    protected Aeps_Report_Model(Parcel in) {
        response = in.readString();
        Settlement_Status = in.readString();
        Amount = in.readString();
        Service = in.readString();
        Date = in.readString();
        Credit_date = in.readString();
        bank = in.readString();
        Trans_status = in.readString();
        Trans_No = in.readString();
        Aadhaar = in.readString();
        serno = in.readString();
        Margin = in.readString();
        provider_id = in.readString();
        Snd_Trans_No = in.readString();
        CustomerMobileNumber = in.readString();
        // The flag travels as text. A true value comes back as true, while false or null (written
        // as "null") both come back as false, because Boolean.valueOf returns true only for a
        // case-insensitive "true".
        isManualComplaintAllowed = Boolean.valueOf(in.readString());
        manualComplaintUrl = in.readString();
    }

    public static final Creator<Aeps_Report_Model> CREATOR = new Creator<Aeps_Report_Model>() {
        @Override
        public Aeps_Report_Model createFromParcel(Parcel in) {
            return new Aeps_Report_Model(in);
        }

        @Override
        public Aeps_Report_Model[] newArray(int size) {
            return new Aeps_Report_Model[size];
        }
    };


    public String getAmount() {
        return Amount;
    }

    public void setAmount(String amount) {
        Amount = amount;
    }


    public String getService() {
        return Service;
    }

    public void setService(String service) {
        Service = service;
    }


    public String getDate() {
        return Date;
    }

    public void setDate(String date) {
        Date = date;
    }


    public String getCredit_date() {
        return Credit_date;
    }

    public void setCredit_date(String credit_date) {
        Credit_date = credit_date;
    }


    public String getBank() {
        return bank;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }


    public String getTrans_status() {
        return Trans_status;
    }

    public void setTrans_status(String trans_status) {
        Trans_status = trans_status;
    }


    public String getTrans_No() {
        return Trans_No;
    }

    public void setTrans_No(String trans_No) {
        Trans_No = trans_No;
    }


    public String getAadhaar() {
        return Aadhaar;
    }

    public void setAadhaar(String aadhaar) {
        Aadhaar = aadhaar;
    }


    public String getSerno() {
        return serno;
    }

    public void setSerno(String serno) {
        this.serno = serno;
    }


    public String getMargin() {
        return Margin;
    }

    public void setMargin(String margin) {
        Margin = margin;
    }


    public String getSnd_Trans_No() {
        return Snd_Trans_No;
    }

    public void setSnd_Trans_No(String snd_Trans_No) {
        Snd_Trans_No = snd_Trans_No;
    }

    public void setManualComplaintUrl(String manualComplaintUrl) {
        this.manualComplaintUrl = manualComplaintUrl;
    }

    public String getManualComplaintUrl() {
        return manualComplaintUrl;
    }

    /**
     * Returns the boxed value, which is null on a record built with the empty constructor.
     * Unboxing it into a plain boolean would then throw NullPointerException.
     */
    public Boolean isManualComplaintAllowed() {
        return isManualComplaintAllowed;
    }

    public void setManualComplaintAllowed(Boolean manualComplaintAllowed) {
        isManualComplaintAllowed = manualComplaintAllowed;
    }

    public String getCustomerMobileNumber() {
        return CustomerMobileNumber;
    }

    public void setCustomerMobileNumber(String customerMobileNumber) {
        CustomerMobileNumber = customerMobileNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This is the first of seventeen strings, and the order must match the Parcel constructor
        // field by field.
        dest.writeString(response);
        dest.writeString(Settlement_Status);
        dest.writeString(Amount);
        dest.writeString(Service);
        dest.writeString(Date);
        dest.writeString(Credit_date);
        dest.writeString(bank);
        dest.writeString(Trans_status);
        dest.writeString(Trans_No);
        dest.writeString(Aadhaar);
        dest.writeString(serno);
        dest.writeString(Margin);
        dest.writeString(provider_id);
        dest.writeString(Snd_Trans_No);
        dest.writeString(CustomerMobileNumber);
        // String.valueOf turns a null flag into the text "null", so the reader always gets a
        // non-null string for this slot.
        dest.writeString(String.valueOf(isManualComplaintAllowed));
        dest.writeString(manualComplaintUrl);
    }
}
