/*
 * Collects the inputs for one transaction tab: the Aadhaar number, an optional customer mobile
 * number and amount, a bank and a biometric device. It validates them and hands capture and
 * submission to the hosting AepsHome activity. Configuration arrives as JSON strings in the
 * fragment arguments. bindViews parses the tab settings, and PrepareViewData builds the bank,
 * provider, recent-bank, fast-cash and device adapters in the background, then attaches them on
 * the main thread. btnCapture starts a capture through AepsHome.checkBiometricProvider, and
 * onActivityResult parses the returned PID XML, passes it to AepsHome.updatePidJson and, when its
 * errCode is 0, submits through onClick(btnSubmit) and locks the form with captureSuccess.
 */
package misavia.com.aeps_lib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

import misavia.com.aeps_lib.adapters.BiometricDeviceAdapter;
import misavia.com.aeps_lib.adapters.FastCashAdapter;
import misavia.com.aeps_lib.adapters.ProviderBankAdapter;
import misavia.com.aeps_lib.adapters.ProviderBankModel;
import misavia.com.aeps_lib.adapters.RecentUsedBankAdapter;

/**
 * Listens for its own clicks and for the callbacks of the four adapters it uses, so bank,
 * provider, device and amount choices all land in this class's fields; the host activity must be
 * an AepsHome, since several paths cast getActivity() to it.
 */
public class AepsUiFragment extends Fragment implements View.OnClickListener, AepsHome.FragmentInterface, BiometricDeviceAdapter.BiometricProviderListener, ProviderBankAdapter.ProviderChangeListener, RecentUsedBankAdapter.BankSelectListener, FastCashAdapter.AmountSelectListener {

    private Button btnCapture, btnSubmit, btnReset;
    private ImageButton imgbtnScanner;
    private ImageView imgFinger;
    private TextInputLayout etAadhaarNo, etMobileNo, etAmount;
    private TextView note, tvTncAgent, tvTncCustomer, focusThief;
    private LinearLayout amountLay, llSubmit, mobileInputLay;
    private RelativeLayout deviceTypeLay;
    private CheckBox cbTncCustomer, cbTncAgent;
    private Spinner spnDeviceType;
    private SearchableSpinner spnBank;
    /**
     * bankNameCode holds the code of the chosen bank, set from the spinner or a recent-bank tap;
     * marginType is sent as typefor on submit.
     */
    private String bankNameCode = "", marginType = "",  jsonBiometricProviders = "", noteMessage = "";
    private RecyclerView lastUsedBank, fastWithdrawal, deviceType, providerBanks;
    /**
     * Maps each bank name shown in the spinner to its key in the bankData JSON; it is filled in
     * doInBackground, read on selection and on submit, and searched in reverse by
     * onProviderChanged.
     */
    private HashMap<String, String> BANK_NAME_CODE = new HashMap<>();
    /**
     * Bank names grouped by provider id, so switching provider can refill the spinner without
     * parsing the bank JSON again; a bank whose entry holds "12": true lands in the list under key
     * 12.
     */
    private HashMap<Integer, ArrayList<String>> hashMapBanks = new HashMap<>();
    private ProviderBankAdapter proBankAdapter;
    private RecentUsedBankAdapter usedBankAdapter;
    private ArrayList<BiometricProvider> providerList = new ArrayList<>();
    private BiometricDeviceAdapter bioDeviceAdapter;
    private ArrayAdapter<String> bankAdapter;
    private FastCashAdapter cashAdapter;
    /**
     * device_type and biometricFormat describe the chosen biometric device and go to AepsHome when
     * capture starts; tabKey names the boolean that marks a bank as usable on this tab.
     */
    private String device_type, settlementType, bankData , fragmentData, biometricFormat, tabKey;
    /**
     * Reused buffer for the error report in onActivityResult; it is emptied after each send so
     * reports do not pile up.
     */
    private StringBuilder reportData = new StringBuilder();
    private IntentGenerate qrScan;
    private View viewBlocker;
    /**
     * Inclusive bounds for the amount field, read from minAmt and maxAmt in the tab JSON only when
     * the amount field is enabled.
     */
    private int minAmount, maxAmount;
    /**
     * Allowed first digits of the customer mobile number; an empty array lets any first digit
     * through.
     */
    private int[] mobNoPrefixArray;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All values come from the arguments; without them the strings keep their defaults, and
        // bindViews still needs tabData to hold a JSON object.
        Bundle bundle = getArguments();
        if (bundle != null) {
            bankData = bundle.getString("jsonBankList");
            device_type = bundle.getString("device_type");
            fragmentData = bundle.getString("tabData");
            settlementType = bundle.getString("txn_settle_type");
            jsonBiometricProviders = bundle.getString("jsonBiometricProviders");
            noteMessage = bundle.getString("noteMessage");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fgmt_aeps, container, false);
        // findViews must run first because bindViews uses the view fields it sets.
        findViews(view);
        bindViews();
        return view;
    }

    private void findViews(View view) {
        focusThief = view.findViewById(R.id.focus_thief);
        providerBanks = view.findViewById(R.id.providerBanks);
        mobileInputLay = view.findViewById(R.id.mobile_input_lay);
        etMobileNo = view.findViewById(R.id.etMobileNo);
        etAadhaarNo = view.findViewById(R.id.etAadhaarNo);
        imgbtnScanner = view.findViewById(R.id.imgbtn_scanner);
        lastUsedBank = view.findViewById(R.id.lastUsedBankList);
        spnBank = view.findViewById(R.id.spnBank);
        amountLay = view.findViewById(R.id.amount_lay);
        fastWithdrawal = view.findViewById(R.id.fastWithdrawal);
        etAmount = view.findViewById(R.id.etAmount);
        deviceType = view.findViewById(R.id.deviceTypeList);
        deviceTypeLay = view.findViewById(R.id.deviceTypeLay);
        spnDeviceType = view.findViewById(R.id.spnDeviceType);
        cbTncCustomer = view.findViewById(R.id.cb_tnc_customer);
        tvTncCustomer = view.findViewById(R.id.tvTncCustomer);
        cbTncAgent = view.findViewById(R.id.cb_tnc_agent);
        tvTncAgent = view.findViewById(R.id.tvTncAgent);
        imgFinger = view.findViewById(R.id.imgFinger);
        btnCapture = view.findViewById(R.id.btnCapture);
        llSubmit = view.findViewById(R.id.ll_submit);
        btnSubmit = view.findViewById(R.id.btnSubmit);
        btnReset = view.findViewById(R.id.btnReset);
        viewBlocker = view.findViewById(R.id.viewBlocker);
        note = view.findViewById(R.id.note);
    }

    private void bindViews() {
        imgbtnScanner.setOnClickListener(this);
        btnCapture.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        btnReset.setOnClickListener(this);
        tvTncAgent.setOnClickListener(this);
        tvTncCustomer.setOnClickListener(this);
        note.setText(noteMessage);

        // Each of these grids shows three items per row.
        RecyclerView.LayoutManager lastUsedBanksLM = new GridLayoutManager(getActivity(), 3);
        RecyclerView.LayoutManager fastWithdrawLM = new GridLayoutManager(getActivity(), 3);
        RecyclerView.LayoutManager deviceTypesLM = new GridLayoutManager(getActivity(), 3);

        lastUsedBank.setLayoutManager(lastUsedBanksLM);
        fastWithdrawal.setLayoutManager(fastWithdrawLM);
        deviceType.setLayoutManager(deviceTypesLM);

        try{
            // Any parse failure in this block, such as a missing tabKey, jumps to the catch and
            // skips PrepareViewData, so no adapters are built.
            JSONObject fragDataJSON = new JSONObject(fragmentData);
            if (fragDataJSON.has("providerBanks")) {
                JSONArray providerBankArray = fragDataJSON.optJSONArray("providerBanks");
                // When providers are offered, focusThief and viewBlocker are shown;
                // onProviderChanged hides viewBlocker on the first provider pick.
                if (providerBankArray != null && providerBankArray.length() != 0) {
                    focusThief.setVisibility(View.VISIBLE);
                    viewBlocker.setVisibility(View.VISIBLE);
                } else {
                    focusThief.setVisibility(View.GONE);
                    viewBlocker.setVisibility(View.GONE);
                }
            }

            tabKey = fragDataJSON.getString("tabKey");

            // The mobile field appears only when CustomerMobileNumber is true, and
            // mobNoPrefixArray is then read from the JSON.
            if (fragDataJSON.has("CustomerMobileNumber") && fragDataJSON.getBoolean("CustomerMobileNumber")) {
                mobileInputLay.setVisibility(View.VISIBLE);
                etMobileNo.setVisibility(View.VISIBLE);

                JSONArray jsonArray = fragDataJSON.getJSONArray("mobNoPrefixArray");
                if (jsonArray.length() > 0) {
                    // A JSON array such as [6, 7, 8, 9] becomes an int array of four entries.
                    mobNoPrefixArray = new int[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        mobNoPrefixArray[i] = jsonArray.getInt(i);
                    }
                } else {
                    mobNoPrefixArray = new int[0];
                }
            } else {
                mobileInputLay.setVisibility(View.GONE);
                etMobileNo.setVisibility(View.GONE);
            }

            // minAmt and maxAmt are required whenever amount is true; otherwise the bounds stay
            // zero and the field stays hidden.
            if (fragDataJSON.has("amount") && fragDataJSON.getBoolean("amount")) {
                amountLay.setVisibility(View.VISIBLE);
                etAmount.setVisibility(View.VISIBLE);

                minAmount = fragDataJSON.getInt("minAmt");
                maxAmount = fragDataJSON.getInt("maxAmt");
            } else {
                amountLay.setVisibility(View.GONE);
                etAmount.setVisibility(View.GONE);
            }

            // The bank and provider JSON is parsed off the main thread.
            new PrepareViewData().execute("testing");

        } catch (Exception e) {
            Utility.showMessageDialogue(getActivity(), e.getCause() + " : " + e.getMessage(), "Error.1102");
            e.printStackTrace();
        }

        etMobileNo.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Once ten characters are typed, focus jumps to the Aadhaar field.
                if (s.length() == 10) {
                    etAadhaarNo.requestFocus();
                }
            }
        });

    }

    /**
     * Builds the adapters in doInBackground and attaches them to their views in onPostExecute; as
     * an inner class it writes straight into the fragment's fields.
     */
    class PrepareViewData extends AsyncTask<String, String, String> {
        private ProgressDialog ringProgressDialog;
        private RecyclerView.LayoutManager providerBanksLM;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog obtained here is dismissed in onPostExecute.
            ringProgressDialog = Utility.getProgressDialog(getActivity());
        }

        @Override
        protected String doInBackground(String... strings) {
            try{
                JSONObject jsonBankData = new JSONObject(bankData);
                JSONObject fragDataJSON = new JSONObject(fragmentData);
                // A tab JSON without providerBanks throws here, and the outer catch then leaves
                // every adapter unbuilt.
                String providerBankArray = fragDataJSON.optJSONArray("providerBanks").toString();
                Gson gson = new Gson();

                Type type = new TypeToken<ArrayList<ProviderBankModel>>() {}.getType();
                ArrayList<ProviderBankModel> providerBankList = gson.fromJson(providerBankArray, type);
                ArrayList<String> listBank = new ArrayList<>();

                // Walks every bank code key in bankData; a bank is kept only when its entry holds
                // true under tabKey, and getBoolean throws if that key is absent, ending the loop
                // through the outer catch.
                for (Iterator<String> iterator = jsonBankData.keys(); iterator.hasNext(); ) {
                    String key = iterator.next();
                    JSONObject bankDetail = jsonBankData.getJSONObject(key);

                    if (bankDetail.getBoolean(tabKey)) {
                        String bankName = bankDetail.getString("bank_name");
                        BANK_NAME_CODE.put(bankName, key);
                        // With providers, banks are grouped per provider and the spinner is filled
                        // later; without providers, all kept banks go straight into listBank.
                        if (providerBankList.size() > 0) {
                            // Group bank names by the providers that support them
                            for (ProviderBankModel model : providerBankList) {
                                // A bank joins a provider's group only when its entry holds true
                                // under that provider's id, so one bank can join several groups.
                                if (bankDetail.has(String.valueOf(model.getProviderId())) && bankDetail.getBoolean(String.valueOf(model.getProviderId()))) {
                                    if (hashMapBanks.containsKey((int) model.getProviderId())) {
                                        ArrayList<String> list = hashMapBanks.get((int) model.getProviderId());
                                        list.add(bankName);
                                        hashMapBanks.put((int) model.getProviderId(), list);
                                    } else {
                                        ArrayList<String> list = new ArrayList<>();
                                        list.add(bankName);
                                        hashMapBanks.put((int) model.getProviderId(), list);
                                    }
                                }
                            }
                        } else {
                            listBank.add(bankName);
                        }
                    }
                }

                JSONArray biometricProviders = new JSONArray(jsonBiometricProviders);

                if (biometricProviders.length() > 0) {
                    // The device list is replaced only when the array is non-empty; an empty array
                    // keeps the initial empty list.
                    providerList = new Gson().fromJson(biometricProviders.toString(), new TypeToken<List<BiometricProvider>>() {}.getType());
                }

                try {
                    bioDeviceAdapter = new BiometricDeviceAdapter(getActivity(), AepsUiFragment.this, providerList);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Columns match the provider count up to three: two providers give a
                    // two-column row, five give three columns over two rows.
                    if (providerBankList.size() < 3) {
                        providerBanksLM = new GridLayoutManager(getActivity(), providerBankList.size());
                    } else {
                        providerBanksLM = new GridLayoutManager(getActivity(), 3);
                    }
                    proBankAdapter = new ProviderBankAdapter(getActivity(), AepsUiFragment.this, providerBankList);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // With providers the spinner starts empty and onProviderChanged fills it;
                // otherwise it lists every bank enabled for this tab.
                if (providerBankList.size() > 0) {
                    bankAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.spinner_item, new ArrayList<>());
                } else {
                    bankAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.spinner_item, listBank);
                }
                bankAdapter.setDropDownViewResource(R.layout.spinner_dopdown_item);

                try {
                    Type typeLastUsedBank = new TypeToken<ArrayList<ProviderBankModel>>() {}.getType();
                    // Recent banks and fast cash are optional; when a key is missing the adapter
                    // stays null and the view is given null.
                    if (fragDataJSON.has("lastUsedBanks")) {
                        ArrayList<ProviderBankModel> lastUsedBankList = gson.fromJson(fragDataJSON.getJSONArray("lastUsedBanks").toString(), typeLastUsedBank);
                        usedBankAdapter = new RecentUsedBankAdapter(getActivity(), AepsUiFragment.this, lastUsedBankList);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (fragDataJSON.has("fastCash")) {
                        Type typeTokenCash = new TypeToken<ArrayList<String>>() {}.getType();
                        ArrayList<String> fastCashList = gson.fromJson(fragDataJSON.getJSONArray("fastCash").toString(), typeTokenCash);
                        cashAdapter = new FastCashAdapter(AepsUiFragment.this, fastCashList);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // The delayed posts attach the same adapters again after 100 to 1000 ms, in addition
            // to the immediate calls below.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    spnBank.setAdapter(bankAdapter);
                }
            }, 100);

            // The device layout is hidden when a biometric provider list exists and shown when
            // that list is empty.
            if (providerList.size() > 0) {
                deviceTypeLay.setVisibility(View.GONE);
            } else {
                deviceTypeLay.setVisibility(View.VISIBLE);
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    deviceType.setAdapter(bioDeviceAdapter);
                }
            }, 400);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    providerBanks.setAdapter(proBankAdapter);
                }
            }, 600);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    lastUsedBank.setAdapter(usedBankAdapter);
                }
            }, 800);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fastWithdrawal.setAdapter(cashAdapter);
                }
            }, 1000);

            spnBank.setAdapter(bankAdapter);
            deviceType.setAdapter(bioDeviceAdapter);
            // The layout manager built in the background is set here, on the main thread.
            providerBanks.setLayoutManager(providerBanksLM);
            providerBanks.setAdapter(proBankAdapter);
            lastUsedBank.setAdapter(usedBankAdapter);
            fastWithdrawal.setAdapter(cashAdapter);

            try {
                // The dialog is dismissed before the bank JSON is parsed again; a parse error is
                // shown as a dialog.
                ringProgressDialog.dismiss();
                JSONObject jsonBankData = new JSONObject(bankData);

                if (jsonBankData.has("typeOptions")) {
                    jsonBankData.getJSONObject("typeOptions");
                }
            } catch (Exception e) {
                Utility.showMessageDialogue(getActivity(), e.getMessage(), "Error 2101");
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // qrScan is built here, with the activity and this fragment, before a scanner tap can use
        // it.
        qrScan = new IntentGenerate(getActivity());
        qrScan.forSupportFragmentT(this);
        // The spinner title uses the same string that validateRequest treats as no bank chosen.
        spnBank.setTitle(getResources().getString(R.string.payment_sdus_bank));
        spnBank.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Turns the selected bank name into its code; the recent-bank adapter then
                // highlights it, which needs the code to parse as a long.
                bankNameCode = BANK_NAME_CODE.get(spnBank.getSelectedItem().toString().trim());

                if (usedBankAdapter != null && !bankNameCode.isEmpty()) {
                    usedBankAdapter.updateClick(Long.parseLong(bankNameCode));
                }

                // Any selection re-arms the capture button.
                btnCapture.setClickable(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                btnCapture.setClickable(true);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity, so each branch handles exactly one control.
        if(v == imgbtnScanner) {
            qrScan.startScannerForResult();
        } else if (v == btnCapture) {
            try {
                // The button is disarmed at once so a second tap cannot start another capture; a
                // validation failure, a missing activity or an exception re-arms it, and
                // onActivityResult re-arms it when a result comes back.
                btnCapture.setClickable(false);
                if (validateRequest()) {
                    if (getActivity() != null) {
                        // AepsHome picks the capture intent from the device type and format; a
                        // null intent starts nothing.
                        Intent intent = ((AepsHome) getActivity()).checkBiometricProvider(device_type, biometricFormat);
                        if (intent != null) {
                            startActivityForResult(intent, ((AepsHome) getActivity()).getRequestCode());
                        }
                    } else {
                        btnCapture.setClickable(true);
                    }
                } else {
                    btnCapture.setClickable(true);
                }
            } catch (Exception e) {
                Utility.showMessageDialogue(getActivity(), "EXCEPTION- " + e.getMessage(), "EXCEPTION");
                btnCapture.setClickable(true);
            }
        } else if (v == btnSubmit) {
            btnSubmit.setClickable(false);
            // Validation runs again here, including when onActivityResult calls this method after
            // a capture.
            if (validateRequest()) {
                try {
                    // The body is built from the current field values; tabvalue is the tab key in
                    // upper case, and bank is the code looked up from the spinner's shown name.
                    JSONObject jsonBody = new JSONObject();

                    jsonBody.put("bc_aadharNo", etAadhaarNo.getEditText().getText().toString());
                    jsonBody.put("bank", BANK_NAME_CODE.get(spnBank.getSelectedItem().toString()));
                    jsonBody.put("amount", etAmount.getEditText().getText().toString());
                    jsonBody.put("typefor", marginType);
                    jsonBody.put("scanner_device", device_type);
                    jsonBody.put("user_mobileno", etMobileNo.getEditText().getText().toString());
                    jsonBody.put("tabvalue", tabKey.toUpperCase());

                    if (getActivity() != null) {
                        ((AepsHome) getActivity()).submitRequest(jsonBody);
                    }
                    btnSubmit.setClickable(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        } else if (v == btnReset) {
            // Reset reuses fragmentBecameVisible, which clears the fields and undoes the lock from
            // captureSuccess.
            fragmentBecameVisible();

        } else if (v == tvTncCustomer) {
            Utility.displayFinishAlert(getActivity(), getResources().getString(R.string.aeps_tnc_customer), false);
        } else if (v == tvTncAgent) {
            Utility.displayFinishAlert(getActivity(), getResources().getString(R.string.aeps_tnc_agent), false);
        }
    }

    /**
     * Checks the mobile number, then the Aadhaar number and bank, then the amount, then the device
     * and terms, stopping at the first failure with a toast and, for most fields, focus on that
     * input.
     */
    private boolean validateRequest() {
        boolean flag = true;
        String aadhaarNo = etAadhaarNo.getEditText().getText().toString().trim();

        // Hidden fields are skipped, since isShown is false for a field whose layout is gone.
        if (etMobileNo.isShown()) {
            String mobileNo = etMobileNo.getEditText().getText().toString().trim();
            if (TextUtils.isEmpty(mobileNo)) {
                Toast.makeText(getActivity(), getResources().getString(R.string.enter_customer_mobile), Toast.LENGTH_SHORT).show();
                etMobileNo.requestFocus();
                flag = false;
            } else {
                // The first digit must be an allowed prefix and the whole value must parse as a
                // positive number; with prefixes {6, 7, 8, 9}, "9876543210" passes and
                // "5123456789" fails.
                if (!isNoPrefixValid(mobileNo.substring(0, 1)) || Double.parseDouble(mobileNo) <= 0) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.valid_customer_mobile), Toast.LENGTH_SHORT).show();
                    etMobileNo.requestFocus();
                    flag = false;
                } else if (mobileNo.length() < 10) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.ten_digit_mobile), Toast.LENGTH_SHORT).show();
                    etMobileNo.requestFocus();
                    flag = false;
                }
            }
        }

        if (flag) {
            if (TextUtils.isEmpty(aadhaarNo)) {
                Toast.makeText(getActivity(), getResources().getString(R.string.enter_aadhaar_number), Toast.LENGTH_SHORT).show();
                etAadhaarNo.requestFocus();
                flag = false;
            } else {
                // The Aadhaar number must be positive and may not start with 0 or 1, so
                // "123456789012" is rejected here before its length is checked.
                if (Double.parseDouble(aadhaarNo) <= 0 || etAadhaarNo.getEditText().getText().toString().substring(0, 1).equals("0") || etAadhaarNo.getEditText().getText().toString().substring(0, 1).equals("1")) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.enter_valid_adhar), Toast.LENGTH_SHORT).show();
                    etAadhaarNo.requestFocus();
                    flag = false;
                } else if (aadhaarNo.length() < 12) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.twenter_adhar), Toast.LENGTH_SHORT).show();
                    etAadhaarNo.requestFocus();
                    flag = false;
                } else if (AepsHome.adhaarVerifyReruired && !VerhoeffAlgorithm.validateVerhoeff(aadhaarNo)) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.enter_valid_adhar), Toast.LENGTH_SHORT).show();
                    etAadhaarNo.requestFocus();
                    flag = false;
                } else if (spnBank.getSelectedItem().toString().equals(getResources().getString(R.string.payment_sdus_bank))) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.select_bank_option), Toast.LENGTH_SHORT).show();
                    flag = false;
                }
            }
        }

        if (flag && etAmount.isShown()) {
            String amount = etAmount.getEditText().getText().toString().trim();
            if (TextUtils.isEmpty(amount)) {
                Toast.makeText(getActivity(), getResources().getString(R.string.enter_amount), Toast.LENGTH_SHORT).show();
                etAmount.requestFocus();
                flag = false;
            } else {
                // Bounds are inclusive, and the maximum is tested before the minimum: with
                // minAmount 100 and maxAmount 10000, "100" and "10000" pass, "50" fails the
                // minimum and "20000" fails the maximum.
                if (Integer.parseInt(amount) <= 0) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.enter_valid_amount), Toast.LENGTH_SHORT).show();
                    etAmount.requestFocus();
                    flag = false;
                } else if (Integer.parseInt(amount) > maxAmount) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.enter_less_amount) + " " + maxAmount, Toast.LENGTH_SHORT).show();
                    etAmount.requestFocus();
                    flag = false;
                } else if (Integer.parseInt(amount) < minAmount){
                    Toast.makeText(getActivity(), getResources().getString(R.string.enter_more_amount) + " " + minAmount, Toast.LENGTH_SHORT).show();
                    etAmount.requestFocus();
                    flag = false;
                }
            }
        }

        if (flag) {
            // A device must be chosen whenever a provider list exists, though device_type may
            // already be non-empty from the arguments; each terms box is checked only while
            // visible.
            if (providerList.size() > 0 && device_type.isEmpty()) {
                Toast.makeText(getActivity(), getResources().getString(R.string.select_device_provider), Toast.LENGTH_SHORT).show();
                spnDeviceType.requestFocus();
                flag = false;
            } else if(cbTncCustomer.getVisibility() == View.VISIBLE && !cbTncCustomer.isChecked()) {
                Toast.makeText(getActivity(), getResources().getString(R.string.error_aeps_customer_tnc), Toast.LENGTH_SHORT).show();
                flag = false;
            } else if(cbTncAgent.getVisibility() == View.VISIBLE && !cbTncAgent.isChecked()) {
                Toast.makeText(getActivity(), getResources().getString(R.string.error_aeps_agent_tnc), Toast.LENGTH_SHORT).show();
                flag = false;
            }
        }

        return flag;
    }

    /**
     * Compares the mobile number's first digit with the allowed prefixes; it is called only while
     * the mobile field is shown.
     */
    private boolean isNoPrefixValid(String firstDigit) {
        // An empty prefix list accepts any first digit.
        if (mobNoPrefixArray.length < 1) {
            return true;
        }
        boolean valid = false;
        int prefix = Integer.parseInt(firstDigit);

        for (int j : mobNoPrefixArray) {
            if (j == prefix) {
                valid = true;
                break;
            }
        }
        return valid;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning result re-arms the capture button first.
        btnCapture.setClickable(true);
        // parseActivityResult returns a result only for the scanner's request code, so every other
        // code falls through to the else branch.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        if (result != null) {
            if (result.getContents() == null) {
                Toast.makeText(getActivity(), "Result Not Found", Toast.LENGTH_LONG).show();
            } else {
                try {
                    // The scanned text is read as XML, and the uid attribute of
                    // PrintLetterBarcodeData fills the Aadhaar field; content without it shows
                    // Invalid QR Code.
                    JSONObject jsonObjData = XML.toJSONObject(result.getContents());
                    JSONObject json = jsonObjData.getJSONObject("PrintLetterBarcodeData");
                    String uid = json.getString("uid");
                    etAadhaarNo.getEditText().setText(uid);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Invalid QR Code", Toast.LENGTH_LONG).show();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            // A successful result for request 1000 resets the form.
            if (requestCode == 1000) {
                if (resultCode == Activity.RESULT_OK) {
                    fragmentBecameVisible();
                }
            } else if (requestCode == 1100) {
                if (getActivity() != null) {
                    // For 1100, AepsHome turns the result into a follow-up intent, which is
                    // started with AepsHome's request code; a null intent shows an error.
                    Intent intent = ((AepsHome) getActivity()).verifyActivityResult(requestCode, data, biometricFormat);
                    if (intent != null) {
                        startActivityForResult(intent, ((AepsHome) getActivity()).getRequestCode());
                    } else {
                        AepsHome.showMessage(getActivity(), "Some error occurred!");
                        btnCapture.setClickable(true);
                    }
                }
            } else if ((requestCode == 1200 || requestCode == 1500 || requestCode == 3500 || requestCode == 4500 || requestCode == 5500 || requestCode == 1300) && data != null) {
                    // These codes carry capture results; the PID_DATA extra is XML whose
                    // PidData/Resp element holds errCode and, on failure, errInfo.
                    String pidData = data.getStringExtra("PID_DATA");
                    if (pidData != null) {
                        try {
                            JSONObject jsonObjPidData = XML.toJSONObject(pidData);
                            JSONObject jsonPid = jsonObjPidData.getJSONObject("PidData");
                            JSONObject jsonResp = jsonPid.getJSONObject("Resp");

                            String errCode = jsonResp.getString("errCode");

                            // The whole PID JSON goes to AepsHome before errCode is checked, so
                            // AepsHome receives it on failure too.
                            if (getActivity() != null) {
                                ((AepsHome) getActivity()).updatePidJson(jsonObjPidData);
                            }

                            if (errCode.equals("0")) {
                                // Submission runs through onClick, which validates again, and only
                                // then does captureSuccess lock the form.
                                onClick(btnSubmit);
                                captureSuccess();
                            } else {
                                if (jsonResp.has("errInfo")) {
                                    String errInfo = jsonResp.getString("errInfo");
                                    if (!TextUtils.isEmpty(errInfo)) {
                                        AepsHome.showMessage(getActivity(), errInfo);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // The parse error is passed to Utility.sendReportEmail, then the
                            // buffer is cleared for the next report.
                            reportData.append("Excep message: ");
                            reportData.append(e.getMessage());
                            reportData.append(", Cause: ");
                            reportData.append(e.getCause());
                            Utility.sendReportEmail(getActivity(), "onActivityResultCW()", reportData.toString());
                            reportData.setLength(0);
                            e.printStackTrace();
                        }
                    } else {
                        Utility.showMessageDialogue(getActivity(), "Empty Response!", "PID DATA XML");
                    }
            } else {
                // A capture cancelled without a result intent ends here too.
                if (resultCode == Activity.RESULT_CANCELED) {
                    // A cancelled result gets an abort message; any other result code asks for the
                    // device to be connected.
                    Utility.showMessageDialogue(getActivity(), "Scan Failed/Aborted!", "CAPTURE RESULT");
                    btnCapture.setClickable(true);
                } else {
                    Utility.showMessageDialogue(getActivity(), "Please Connect Device", "RESULT");
                    btnCapture.setClickable(true);
                }
            }
            // The keyboard is hidden after every non-scanner result.
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Locks the form after a good capture: inputs and spinners are disabled, both terms boxes are
     * ticked, and isViewClickable is cleared on each adapter that exists.
     */
    private void captureSuccess() {
        Toast.makeText(getActivity(), "Capture Success", Toast.LENGTH_SHORT).show();
        imgFinger.setImageResource(R.drawable.biometric_icon);
        imgFinger.setVisibility(View.VISIBLE);
        btnCapture.setVisibility(View.VISIBLE);
        llSubmit.setVisibility(View.GONE);
        etAadhaarNo.setEnabled(false);
        etMobileNo.setEnabled(false);
        etAmount.setEnabled(false);
        spnBank.setEnabled(false);
        spnDeviceType.setEnabled(false);
        cbTncCustomer.setChecked(true);
        cbTncAgent.setChecked(true);

        if (usedBankAdapter != null) {
            usedBankAdapter.isViewClickable = false;
        }
        if (bioDeviceAdapter != null) {
            bioDeviceAdapter.isViewClickable = false;
        }
        if (proBankAdapter != null) {
            proBankAdapter.isViewClickable = false;
        }
        if (cashAdapter != null) {
            cashAdapter.isViewClickable = false;
        }
    }

    @Override
    public void fragmentBecameVisible() {
        // Clears the three text fields and undoes captureSuccess: inputs and spinners are enabled,
        // the bank spinner returns to position 0, capture is re-armed, and isViewClickable is set
        // again on each existing adapter.
        etAadhaarNo.getEditText().setText("");
        etAmount.getEditText().setText("");
        etMobileNo.getEditText().setText("");

        etAadhaarNo.setEnabled(true);
        etMobileNo.setEnabled(true);
        etAmount.setEnabled(true);
        spnBank.setEnabled(true);
        spnBank.setSelection(0);
        spnDeviceType.setEnabled(true);
        spnDeviceType.requestFocus();

        imgFinger.setVisibility(View.GONE);
        btnCapture.setVisibility(View.VISIBLE);
        btnCapture.setClickable(true);
        llSubmit.setVisibility(View.GONE);

        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        if (usedBankAdapter != null) {
            usedBankAdapter.isViewClickable = true;
        }
        if (bioDeviceAdapter != null) {
            bioDeviceAdapter.isViewClickable = true;
        }
        if (proBankAdapter != null) {
            proBankAdapter.isViewClickable = true;
        }
        if (cashAdapter != null) {
            cashAdapter.isViewClickable = true;
        }
    }

    @Override
    public void onAmountSelect(String selectedAmount) {
        // Picking a fast-cash amount writes it into the amount field and re-arms capture.
        btnCapture.setClickable(true);
        etAmount.getEditText().setText(selectedAmount);
    }

    @Override
    public void onBiometricDeviceSelected(BiometricProvider selectedProvider) {
        btnCapture.setClickable(true);
        // The chosen device replaces any device_type from the arguments, and both values go to
        // AepsHome when capture starts.
        device_type = selectedProvider.getValue();
        biometricFormat = String.valueOf(selectedProvider.getBiometricFormat());
    }

    @Override
    public void onBankSelect(ProviderBankModel selectedBank) {
        btnCapture.setClickable(true);
        // The spinner is moved to the position of the tapped bank's name in the current list.
        bankNameCode = String.valueOf(selectedBank.getProviderId());
        spnBank.setSelection(bankAdapter.getPosition(selectedBank.getBankName()));
    }

    @Override
    public void onProviderChanged(ProviderBankModel selectedProviderBank) {
        // The first provider pick removes the blocker that bindViews showed.
        if (viewBlocker.getVisibility() == View.VISIBLE) {
            viewBlocker.setVisibility(View.GONE);
        }

        if (bankAdapter != null) {
            // The spinner is emptied first, so a provider without a group leaves it empty and
            // shows a toast.
            bankAdapter.clear();
            bankAdapter.notifyDataSetChanged();

            if (hashMapBanks.containsKey((int) selectedProviderBank.getProviderId())) {
                bankAdapter.addAll(hashMapBanks.get((int) selectedProviderBank.getProviderId()));
                bankAdapter.notifyDataSetChanged();

                // Reselect the previously chosen bank if the new provider supports it
                String bankName = "";
                // The stored code is mapped back to its name by scanning BANK_NAME_CODE; code
                // "101" finds whichever name was stored with "101", and the spinner is then moved
                // to that name in the new list.
                if (bankNameCode != null && !bankNameCode.isEmpty()) {
                    for (Map.Entry<String, String> entry : BANK_NAME_CODE.entrySet()) {
                        System.out.println("Key = " + entry.getKey() + ", Value = " + entry.getValue());
                        if (bankNameCode.equals(entry.getValue())) {
                            bankName = entry.getKey();
                            break;
                        }
                    }
                }
                if (!bankName.isEmpty()) {
                    spnBank.setSelection(bankAdapter.getPosition(bankName));
                }
            } else {
                Toast.makeText(getActivity(), "This provider is temporarily unavailable", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
