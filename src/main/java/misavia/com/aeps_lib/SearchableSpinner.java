/*
 * Replaces the spinner's dropdown with a filterable dialog. performClick copies every adapter item
 * as text and shows the copy in a second adapter. That adapter narrows as the search text changes,
 * and a tapped row is mapped back to its index in the full copy before it is selected.
 */
package misavia.com.aeps_lib;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A spinner whose tap opens a dialog with the title, a search field and the items that contain
 * the typed text. Picking one selects it in the spinner.
 */
public class SearchableSpinner extends AppCompatSpinner {
    private String title;

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Title of the search dialog; it must be set before the spinner is tapped to show.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean performClick() {
        // Items are copied as their String.valueOf text, so the adapter's items need a readable
        // toString.
        final ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            items.add(String.valueOf(getItemAtPosition(i)));
        }
        // The shown adapter gets its own list, so clearing it while filtering leaves items intact.
        final ArrayAdapter<String> shown = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<>(items));
        EditText search = new EditText(getContext());
        search.setHint("Search");
        ListView list = new ListView(getContext());
        list.setAdapter(shown);
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(search);
        content.addView(list);

        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setView(content)
                .setNegativeButton("Close", null)
                .show();

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Case-insensitive substring match; an empty query matches every item.
                String query = s.toString().toLowerCase(Locale.ROOT);
                shown.clear();
                for (String item : items) {
                    if (item.toLowerCase(Locale.ROOT).contains(query)) {
                        shown.add(item);
                    }
                }
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example: items ["SBI", "State Bank"] and query "bank" leave only "State Bank" at
                // row 0, and indexOf maps it to 1 for setSelection; with duplicate labels the
                // first one is selected.
                setSelection(items.indexOf(shown.getItem(position)));
                dialog.dismiss();
            }
        });
        // The base click is not called, so the normal dropdown never opens.
        return true;
    }
}
