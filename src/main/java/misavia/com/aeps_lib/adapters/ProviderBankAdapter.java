/*
 * Lists provider banks in a SelectableCellAdapter, labelled by bank name, and passes the chosen
 * ProviderBankModel to the ProviderChangeListener.
 */
package misavia.com.aeps_lib.adapters;

import android.content.Context;

import java.util.ArrayList;

public class ProviderBankAdapter extends SelectableCellAdapter<ProviderBankModel> {
    private final ProviderChangeListener listener;

    public ProviderBankAdapter(Context context, ProviderChangeListener listener, ArrayList<ProviderBankModel> providers) {
        super(providers);
        this.listener = listener;
    }

    @Override
    String label(ProviderBankModel item) {
        return item.getBankName();
    }

    @Override
    void onChosen(ProviderBankModel item) {
        listener.onProviderChanged(item);
    }

    public interface ProviderChangeListener {
        void onProviderChanged(ProviderBankModel selectedProviderBank);
    }
}
