/*
 * Shows a searchable list of banks built from a JSON object passed in as the tabData argument. On
 * submit, it opens the complaint URL tied to the chosen bank in whichever app handles ACTION_VIEW.
 * onCreate stores the JSON string, and onCreateView builds the spinner adapter and calls setData
 * to fill it and the name-to-URL map. onClick reads both. Each name added to the spinner is put in
 * the map in the same loop step.
 */
package misavia.com.aeps_lib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class ComplaintBankFragment extends Fragment implements View.OnClickListener, AepsHome.FragmentInterface {
    private SearchableSpinner spinnerBank;
    private Button btnSubmit;
    private String strComplaintJson = "";
    private ArrayAdapter<String> bankAdapter;
    /**
     * Keyed by bank name. If two URLs share one name, the key met later wins, and both spinner
     * entries open that URL.
     */
    private HashMap<String, String> hashBankUrl = new HashMap<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // getString returns null when the key is absent. setData treats null and empty the
            // same way and leaves the list empty.
            strComplaintJson = bundle.getString("tabData");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_complaint_bank, container, false);

        spinnerBank = view.findViewById(R.id.spinnerBank);
        btnSubmit = view.findViewById(R.id.btnSubmit);

        // Application of the Array to the Spinner
        bankAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, new ArrayList<>());
        bankAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // The drop down view
        spinnerBank.setAdapter(bankAdapter);

        setData();
        btnSubmit.setOnClickListener(this);
        return view;
    }

    @Override
    public void fragmentBecameVisible() {

    }


    @Override
    public void onClick(View v) {
        if (v == btnSubmit) {
            // An empty bank list has no selected item, so there is no URL to open.
            if (spinnerBank.getSelectedItem() == null) {
                Toast.makeText(getActivity(), getResources().getString(R.string.select_bank_option), Toast.LENGTH_SHORT).show();
                return;
            }
            // The lookup uses the displayed text, so the spinner items and the map keys must stay
            // identical strings.
            String url = hashBankUrl.get(spinnerBank.getSelectedItem().toString());
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
    }

    // The complaint JSON maps each complaint URL to its bank name.
    private void setData() {
        try {
            if (strComplaintJson != null && strComplaintJson.length() > 0) {
                JSONObject jsonComplaint = new JSONObject(strComplaintJson);
                bankAdapter.clear();
                bankAdapter.notifyDataSetChanged();
                spinnerBank.setTitle(getResources().getString(R.string.payment_sdus_bank));
                // Example: {"u1":"Bank A","u2":"Bank B"} gives the spinner items Bank A and Bank B
                // and the map entries Bank A→u1 and Bank B→u2. JSONObject does not promise key
                // order, so the display order may differ.
                for (Iterator<String> iter = jsonComplaint.keys(); iter.hasNext(); ) {
                    String url = iter.next();
                    String bankName = jsonComplaint.getString(url);
                    bankAdapter.add(bankName);
                    hashBankUrl.put(bankName, url);
                }
                bankAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            // Malformed JSON lands here and keeps only the items added before the failure. With
            // none added, submit hits the null-selection check.
            e.printStackTrace();
        }
    }
}
