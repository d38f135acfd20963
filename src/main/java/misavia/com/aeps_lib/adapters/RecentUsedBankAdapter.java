/*
 * Lists recently used banks in a SelectableCellAdapter, labelled by bank name, and passes the
 * chosen one to the BankSelectListener; updateClick marks a bank as chosen by provider id.
 */
package misavia.com.aeps_lib.adapters;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class RecentUsedBankAdapter extends SelectableCellAdapter<ProviderBankModel> {
    private final BankSelectListener listener;

    public RecentUsedBankAdapter(Context context, BankSelectListener listener, ArrayList<ProviderBankModel> banks) {
        super(banks);
        this.listener = listener;
    }

    @Override
    String label(ProviderBankModel item) {
        return item.getBankName();
    }

    @Override
    void onChosen(ProviderBankModel item) {
        listener.onBankSelect(item);
    }

    /**
     * Marks the recent bank with this code as chosen, or none when it is not a recent bank.
     */
    public void updateClick(long bankCode) {
        // Example: ids [11, 42, 11] and bankCode 11 give position 2, since the loop keeps the last
        // match; no match passes NO_POSITION (-1) to choose.
        int position = RecyclerView.NO_POSITION;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getProviderId() == bankCode) {
                position = i;
            }
        }
        choose(position);
    }

    public interface BankSelectListener {
        void onBankSelect(ProviderBankModel selectedBank);
    }
}
