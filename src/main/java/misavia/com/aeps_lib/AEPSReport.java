/*
 * Activity that collects a date range and filters, sends an encrypted transaction-report request
 * and lists the returned AEPS transactions. onCreate reads the endpoint, partner logo,
 * merchant/agent JSON and optional filter configuration from the intent, and builds the filter
 * spinner along with a label-to-key map. DatePickerFragment reports chosen dates back through
 * updateStartDate, updateEndDate and updateCounter; the submit button builds header and body JSON,
 * encrypts them with Utility and passes them to ServerVerification. Replies come back through
 * serverResponse and are told apart by tag. Row clicks either open ReceiptActivity or request a
 * complaint letter, which is then downloaded.
 */
package misavia.com.aeps_lib;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AEPSReport extends AppCompatActivity implements View.OnClickListener, ServerVerification.OnFinish, Utility.NewSelectedDate, AEPSAdapterReport.RecyclerViewItemClickListener {
    private TextView endDateClick;
    private TextView startDateClick;
    private RecyclerView recycler_view;
    private String aeps_report_url;
    private String partner_logo;
    private String transactionInfo;
    private int fromYear;
    private int fromMonth;
    private int fromDay;
    private long mLastClickTime = 0;
    private Spinner spinner;
    private Spinner spinner_status;
    AEPSAdapterReport aepsAdapterreport;
    private TextView norecordmsg;
    /**
     * The list handed to each new adapter; the adapter copies it, so refilling this list alone
     * does not redraw rows.
     */
    private ArrayList<Aeps_Report_Model> aeps_reportModels = new ArrayList<>();
    private static final Locale locale = Locale.US;
    private String reportFilters;
    private boolean reportFilterDisplay = false;
    /**
     * Maps each filter label shown in the spinner back to its JSON key, so the request sends the
     * key rather than the label; a label that appears twice keeps the later key.
     */
    HashMap<String, String> map = new HashMap<>();


    /**
     * Parses and re-formats a yyyy-MM-dd string; input that does not parse yields an empty string.
     */
    private static String dateFormate(String date) {
        try {
            SimpleDateFormat inputformat = new SimpleDateFormat("yyyy-MM-dd", locale);
            Date newDate = inputformat.parse(date);
            return inputformat.format(newDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aeps_reports);
        Toolbar toolbarCustom = findViewById(R.id.toolbarCustom);
        // When the theme already supplies an action bar the layout toolbar is hidden; otherwise
        // the toolbar is installed as the action bar so the up arrow still appears.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            toolbarCustom.setVisibility(View.GONE);
            setTitle("Report");
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            toolbarCustom.setVisibility(View.VISIBLE);
            setSupportActionBar(toolbarCustom);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            setTitle("Report");
        }
        norecordmsg = findViewById(R.id.no_record_msg);
        norecordmsg.setVisibility(View.GONE);
        Button button = findViewById(R.id.submitreport);
        button.setOnClickListener(this);
        spinner_status = findViewById(R.id.spinner_status);
        spinner = findViewById(R.id.spinner);
        startDateClick = findViewById(R.id.startdate_click);
        endDateClick = findViewById(R.id.enddate_click);
        startDateClick.setOnClickListener(dateClick);
        endDateClick.setOnClickListener(dateClick);
        recycler_view = findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recycler_view.setLayoutManager(mLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(7);
        recycler_view.addItemDecoration(dividerItemDecoration);
        // Without extras the endpoint, logo and merchant JSON stay null and the filter row stays
        // hidden.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            aeps_report_url = bundle.getString("aeps_report_url");
            partner_logo = bundle.getString("partner_logo");
            transactionInfo = bundle.getString("txn_info");
            // The filter row is shown only when the caller passes reportFiltersDisplay as true.
            if (bundle.containsKey("reportFiltersDisplay"))
                reportFilterDisplay = bundle.getBoolean("reportFiltersDisplay");
            if (bundle.containsKey("reportFilters"))
                reportFilters = bundle.getString("reportFilters");
        }

        LinearLayout filterLayout = findViewById(R.id.filterLay);
        if (reportFilterDisplay)
            filterLayout.setVisibility(View.VISIBLE);
        else
            filterLayout.setVisibility(View.GONE);

        // Default single label used when no filter JSON is given; it has no entry in the map.
        String filterLabels[] = new String[1];
        if (!TextUtils.isEmpty(reportFilters)) {
            try {
                JSONObject object = new JSONObject(reportFilters);
                Iterator<String> keys = object.keys();
                int i = 0;
                // The array is sized to the number of JSON keys and filled in the order the keys
                // iterate.
                filterLabels = new String[object.length()];
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(object.getString(key), key);
                    filterLabels[i] = object.getString(key);
                    i++;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            filterLabels[0] = "all";
        }

        // Starts with an empty list; a new adapter replaces it after each successful report reply.
        aepsAdapterreport = new AEPSAdapterReport(this, aeps_reportModels, partner_logo, this);
        recycler_view.setAdapter(aepsAdapterreport);
        ArrayAdapter<String> filterAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, filterLabels);
        filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(filterAdapter);

        // The status spinner is filled from a string-array resource, and its selected text is sent
        // as trans_day.
        ArrayAdapter<String> spinner_status_adp = new ArrayAdapter<>(this, R.layout.spinner_item, getResources().getStringArray(R.array.transstatus));
        spinner_status_adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_status.setAdapter(spinner_status_adp);
    }

    /**
     * Shared handler for both date fields. Taps share one debounce timestamp, the start picker is
     * tagged 1 and the end picker 123, and both receive the stored start date so the end picker
     * can set its minimum.
     */
    View.OnClickListener dateClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.startdate_click) {
                // A tap within 1000 ms of the last opened picker is dropped, so two dialogs cannot
                // stack.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                Bundle bundle = new Bundle();
                bundle.putInt("DATE", 1);
                DialogFragment newFragment = new DatePickerFragment(AEPSReport.this, fromYear, fromMonth, fromDay);
                newFragment.setArguments(bundle);
                newFragment.show(getSupportFragmentManager(), "datePicker");
            } else if (id == R.id.enddate_click) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }

                // The end picker needs a start date, because its minimum is derived from the start
                // date stored by updateCounter.
                if (TextUtils.isEmpty(startDateClick.getText().toString())) {
                    Toast.makeText(AEPSReport.this, "Please select start date first", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The timestamp is updated only after the checks, so a rejected tap does not start
                // the debounce window.
                mLastClickTime = SystemClock.elapsedRealtime();
                Bundle bundle1 = new Bundle();
                bundle1.putInt("DATE", 123);
                DialogFragment newFragment1 = new DatePickerFragment(AEPSReport.this, fromYear, fromMonth, fromDay);
                newFragment1.setArguments(bundle1);
                newFragment1.show(getSupportFragmentManager(), "datePicker");
            }
        }
    };

    /**
     * The up arrow behaves like back, and the item still reaches the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Submit handler; the submit button is the only view registered with this activity as its
     * click listener.
     */
    @Override
    public void onClick(View view) {
        if (startDateClick.getText().toString().isEmpty()) {
            Toast.makeText(this, "Please select start date.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (endDateClick.getText().toString().isEmpty()) {
            Toast.makeText(this, "Please select end date.", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // transactionInfo must be JSON holding MerchantCode, AgentId, Mobile, merchantService
            // and merchantKey; a missing key throws JSONException and shows the error message.
            // Email is optional and sent as an empty string when absent.
            JSONObject txnInfo = new JSONObject(transactionInfo);
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("merchantId", txnInfo.getString("MerchantCode"));
            jsonBody.put("AgentId", txnInfo.getString("AgentId"));
            jsonBody.put("Mobile", txnInfo.getString("Mobile"));
            if (txnInfo.has("email")) {
                jsonBody.put("email", txnInfo.getString("email"));
            } else
                jsonBody.put("email", "");
            jsonBody.put("merchantService", txnInfo.getString("merchantService"));
            // Turns the chosen label into its key; with the default "all" label the map gives
            // null, and JSONObject.put with a null value leaves transaction_status out of the
            // body.
            jsonBody.put("transaction_status", map.get(spinner.getSelectedItem().toString()));
            jsonBody.put("trans_day", spinner_status.getSelectedItem().toString());
            jsonBody.put("fromdate", startDateClick.getText().toString());
            jsonBody.put("todate", endDateClick.getText().toString());

            // The header carries merchant credentials and a timestamp, and is encrypted with the
            // header key while the body uses the body key.
            JSONObject jsonHeader = new JSONObject();
            jsonHeader.put("merchantKey", txnInfo.getString("merchantKey"));
            jsonHeader.put("merchantId", txnInfo.getString("MerchantCode"));
            jsonHeader.put("Timestamp", Utility.getCurrentTimeStamp());

            Utility utility = Utility.getInstance();
            String headerData = utility.encryptHeader(jsonHeader.toString(), Utility.headerKey);
            String bodyData = utility.encryptBody(jsonBody.toString(), Utility.bodyKey);

            // The tag passed here is the one serverResponse checks to route the reply.
            ServerVerification serverVerification = new ServerVerification(this, headerData, bodyData, aeps_report_url, "TRANSACTION_REPORT");
            serverVerification.execute();

        } catch (JSONException e) {
            e.printStackTrace();
            AepsHome.showMessage(this, "Error occurred while fetching record!");
        }
    }

    /**
     * Routes each server reply by a case-insensitive tag comparison.
     */
    @Override
    public void serverResponse(String Tag, String data) {
        if (Tag.equalsIgnoreCase("TRANSACTION_REPORT")) {
            try {
                Gson gson = new Gson();
                JSONObject ob = new JSONObject(data);
                // The reply is expected to be {"data": {...}} in the shape of Aeps_Complete_Data.
                // Any failure hides the previous rows and shows the error message.
                Aeps_Complete_Data gsonObj = gson.fromJson(ob.getJSONObject("data").toString(), Aeps_Complete_Data.class);

                System.out.println("gsonObj  " + gsonObj);

                // The shared list is refilled; a null result list makes addAll throw, which lands
                // in the catch below and hides the rows.
                aeps_reportModels.clear();
                aeps_reportModels.addAll(gsonObj.getResult());

                if (aeps_reportModels.size() > 0) {
                    // A fresh adapter is built from the refilled list instead of calling
                    // updateView on the old one.
                    aepsAdapterreport = new AEPSAdapterReport(AEPSReport.this, aeps_reportModels, partner_logo, this);
                    recycler_view.setAdapter(aepsAdapterreport);


                    norecordmsg.setVisibility(View.GONE);
                    recycler_view.setVisibility(View.VISIBLE);
                } else {
                    // An empty result hides the list and shows the no-record message.
                    norecordmsg.setVisibility(View.VISIBLE);
                    recycler_view.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                recycler_view.setVisibility(View.GONE);
                AepsHome.showMessage(this, "Error occurred while fetching record!");
            }
        } else if (Tag.equalsIgnoreCase("Complaint_Letter")) {
            try {
                JSONObject object = new JSONObject(data);
                if (object.has("data")) {
                    if (!object.getString("data").isEmpty()) {
                        String mUrl = object.getString("data");
                        boolean permissionResult = Utility.checkPermission(this);
                        // The download starts only when Utility.checkPermission returns true;
                        // otherwise nothing further happens here.
                        if (permissionResult) {
                            DownloadTask downloadTask = new DownloadTask(this);
                            downloadTask.execute(mUrl);
                        }
                    } else {
                        Toast.makeText(this, "Some error occurred, please try again", Toast.LENGTH_LONG).show();
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                Utility.showMessageDialogue(this, ex.getMessage(), "Error - R1001");
            }
        }
    }

    /**
     * Called by DatePickerFragment with an already formatted yyyy-MM-dd string, or with an empty
     * string to clear the field.
     */
    @Override
    public void updateStartDate(String date) {
        startDateClick.setText(date);
    }

    @Override
    public void updateEndDate(String date) {
        endDateClick.setText(date);
    }

    /**
     * Stores the start date with a 1-based month, as passed from onDateSet; the end picker
     * subtracts 1 before building its minimum date.
     */
    @Override
    public void updateCounter(int year, int month, int day) {
        fromDay = day;
        fromMonth = month;
        fromYear = year;
    }

    /**
     * Routes by the clicked view: the row body and the receipt link both open the receipt, and any
     * other view, which is the complaint link, requests the letter.
     */
    @Override
    public void onRecyclerItemClick(View view, int position, Aeps_Report_Model txnDetail) {
        if (view.getId() == R.id.llMain) {
            displayReceipt(txnDetail);
        } else if (view.getId() == R.id.receipt) {
            displayReceipt(txnDetail);
        } else {
            try {
                JSONObject txnInfo = new JSONObject(transactionInfo);
                // The complaint endpoint comes from the row itself, not from the intent.
                String api = txnDetail.getManualComplaintUrl();
                JSONObject jsonHeader = new JSONObject();
                jsonHeader.put("merchantKey", txnInfo.getString("merchantKey"));
                jsonHeader.put("merchantId", txnInfo.getString("MerchantCode"));
                jsonHeader.put("Timestamp", Utility.getCurrentTimeStamp());

                JSONObject jsonBody = new JSONObject();
                jsonBody.put("AgentId", txnInfo.getString("AgentId"));
                jsonBody.put("merchantService", txnInfo.getString("merchantService"));
                jsonBody.put("Mobile", txnInfo.getString("Mobile"));
                if (txnInfo.has("email")) {
                    jsonBody.put("email", txnInfo.getString("email"));
                } else
                    jsonBody.put("email", "");
                // The complaint names the transaction by its Snd_Trans_No.
                jsonBody.put("complaintSndTranso", txnDetail.getSnd_Trans_No());

                Utility utility = Utility.getInstance();
                String headerData = utility.encryptHeader(jsonHeader.toString(), Utility.headerKey);
                String bodyData = utility.encryptBody(jsonBody.toString(), Utility.bodyKey);
                ServerVerification serverVerification = new ServerVerification(this, headerData, bodyData, api, "Complaint_Letter");
                serverVerification.execute();

            } catch (Exception ex) {
                ex.printStackTrace();
                AepsHome.showMessage(this, "Error occurred while requesting the complaint letter!");
            }
        }
    }

    /**
     * Rows with status "hold" in any letter case do nothing; an empty stored response shows "PDF
     * not generated"; otherwise the response must parse as JSON and contain aepsmode.
     */
    void displayReceipt(Aeps_Report_Model data) {
        if (!data.getTrans_status().equalsIgnoreCase("hold")) {
            if (!TextUtils.isEmpty(data.getResponse())) {
                try {
                    JSONObject txnInfo = new JSONObject(transactionInfo);
                    Intent intent = new Intent(this, ReceiptActivity.class);
                    JSONObject response = new JSONObject(data.getResponse());
                    intent.putExtra("responseData", response.toString());
                    intent.putExtra("provider_id", data.getProviderId());
                    intent.putExtra("partner_logo", partner_logo);
                    // The same aepsmode value is passed twice, once prefixed with "AEPS " as the
                    // display mode and once unchanged as the tab key.
                    intent.putExtra("transMode", "AEPS " + response.getString("aepsmode"));
                    intent.putExtra("tabKey", response.getString("aepsmode"));
                    intent.putExtra("merchantKey", txnInfo.getString("merchantKey"));
                    intent.putExtra("merchantId", txnInfo.getString("MerchantCode"));
                    intent.putExtra("txn_info", transactionInfo);
                    intent.putExtra("transactionId", data.getSnd_Trans_No());
                    intent.putExtra("customerMobileNo", data.getCustomerMobileNumber());
                    startActivity(intent);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    AepsHome.showMessage(this, "Unknown error occurred!");
                }
            } else {
                AepsHome.showMessage(this, "PDF not generated");
            }
        }
    }

    /**
     * Date picker dialog for both fields; mChosenDate decides whether a chosen date becomes the
     * start or the end date.
     */
    public static class DatePickerFragment extends DialogFragment implements
            DatePickerDialog.OnDateSetListener {
        private Utility.NewSelectedDate newSelectedDate;
        private int day;
        private int month;
        private int year;
        /**
         * 1 marks the start picker and 123 the end picker; any other value makes onDateSet do
         * nothing.
         */
        private int mChosenDate;

        /**
         * Public no-argument constructor, as required for the framework to re-create a fragment.
         */
        public DatePickerFragment() {
        }

        DatePickerFragment(Context context, int fromYear, int fromMonth, int fromDay) {
            // The context must implement Utility.NewSelectedDate, or this cast throws
            // ClassCastException.
            newSelectedDate = (Utility.NewSelectedDate) context;
            this.year = fromYear;
            this.month = fromMonth;
            this.day = fromDay;
        }

        @Override
        public void onAttach(@NonNull Context context) {
            super.onAttach(context);
            // A picker restored after the activity is recreated reports to the new activity.
            newSelectedDate = (Utility.NewSelectedDate) context;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            Bundle bundle = this.getArguments();
            if (bundle != null)
                mChosenDate = bundle.getInt("DATE", 1);
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
            // The maximum is now plus one second, so today stays selectable while future days are
            // blocked.
            dialog.getDatePicker().setMaxDate(System.currentTimeMillis() + 1000);
            switch (mChosenDate) {
                case 123:
                    // End date may not precede the chosen start date (stored with a 1-based month)
                    Calendar currentDate = Calendar.getInstance();
                    // Converts the stored 1-based month back to Calendar's 0-based month, so a
                    // stored 4 becomes Calendar month 3; subtracting 1000 ms keeps the start day
                    // itself selectable.
                    currentDate.set(this.year, this.month - 1, this.day);
                    dialog.getDatePicker().setMinDate(currentDate.getTimeInMillis() - 1000);
                    break;
                default:
                    break;
            }
            return dialog;
        }

        /**
         * DatePicker months are 0-based, so each is raised by one and zero-padded: month index 0
         * becomes "01" and day 5 becomes "05".
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            switch (mChosenDate) {
                case 1:
                    newSelectedDate.updateStartDate(dateFormate(year + "-" + String.format(locale, "%02d", (month + 1)) + "-" + String.format(locale, "%02d", day)));
                    // Picking a new start clears the end date, so an end date earlier than the new
                    // start cannot remain, and the start is stored for the end picker's minimum.
                    newSelectedDate.updateEndDate("");
                    newSelectedDate.updateCounter(year, (month + 1), day);
                    break;
                case 123:
                    // Only the end field changes here; the stored start date is left as it was.
                    newSelectedDate.updateEndDate(dateFormate(year + "-" + String.format(locale, "%02d", (month + 1)) + "-" + String.format(locale, "%02d", day)));
                    break;
                default:
                    break;
            }
        }
    }
}
