/*
 * Lists strings as their own labels in a SelectableCellAdapter and passes the chosen one to the
 * AmountSelectListener.
 */
package misavia.com.aeps_lib.adapters;

import java.util.ArrayList;

public class FastCashAdapter extends SelectableCellAdapter<String> {
    private final AmountSelectListener listener;

    public FastCashAdapter(AmountSelectListener listener, ArrayList<String> amounts) {
        super(amounts);
        this.listener = listener;
    }

    @Override
    String label(String item) {
        return item;
    }

    @Override
    void onChosen(String item) {
        listener.onAmountSelect(item);
    }

    public interface AmountSelectListener {
        void onAmountSelect(String selectedAmount);
    }
}
