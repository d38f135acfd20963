/*
 * Shows AEPS transaction report rows in a RecyclerView, one row per Aeps_Report_Model. The adapter
 * keeps its own list, filled at construction and replaced wholesale by updateView.
 * onBindViewHolder writes the text fields, shows or hides the receipt and complaint-letter views
 * from the row's status and flags, and then has the holder attach click handlers. Every handler
 * forwards the clicked view, the position and the row model to the single
 * RecyclerViewItemClickListener given by the caller, which tells the clicks apart by view id.
 */
package misavia.com.aeps_lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class AEPSAdapterReport extends RecyclerView.Adapter<AEPSAdapterReport.MyViewHolder> {
    private Context context;
    private String partner_logo;
    private RecyclerViewItemClickListener itemClickListener;
    /**
     * The adapter's own list; the constructor and updateView copy element references into it, so
     * later changes to a caller's list show only after updateView.
     */
    private ArrayList<Aeps_Report_Model> txnHistory = new ArrayList<>();

    public AEPSAdapterReport(Context context, ArrayList<Aeps_Report_Model> txnHistory, String partner_logo, RecyclerViewItemClickListener itemClickListener) {
        this.context = context;
        this.txnHistory.addAll(txnHistory);
        this.partner_logo = partner_logo;
        this.itemClickListener = itemClickListener;
    }

    /**
     * Clears the list, refills it from txnDetails and redraws every row, so the whole list is
     * replaced rather than appended to.
     */
    public void updateView(ArrayList<Aeps_Report_Model> txnDetails, boolean isClear) {
        txnHistory.clear();
        txnHistory.addAll(txnDetails);
        notifyDataSetChanged();
    }

    @androidx.annotation.NonNull
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.aeps_report_view, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@androidx.annotation.NonNull MyViewHolder holder, int position) {
        Aeps_Report_Model txnDetail = txnHistory.get(position);
        holder.date.setText(txnDetail.getDate());
        holder.transno.setText(txnDetail.getSnd_Trans_No());
        holder.adhaarno.setText(txnDetail.getAadhaar());
        holder.amount.setText(txnDetail.getAmount());
        holder.tvService.setText(txnDetail.getService());
        holder.trans_status.setText(txnDetail.getTrans_status());
        holder.credit_date.setText(txnDetail.getCredit_date());
        holder.tvBankName.setText(txnDetail.getBank());

        // The receipt link shows only when a stored response exists and the status is not exactly
        // "PENDING"; the comparison is case-sensitive.
        if (!txnDetail.getResponse().isEmpty() && !txnDetail.getTrans_status().equals("PENDING")) {
            holder.receipt.setVisibility(View.VISIBLE);
        } else {
            holder.receipt.setVisibility(View.GONE);
        }

        // Null and empty numbers both display as "N/A".
        if (txnDetail.getCustomerMobileNumber() != null && !txnDetail.getCustomerMobileNumber().isEmpty()) {
            holder.customerMobileNo.setText(txnDetail.getCustomerMobileNumber());
        } else {
            holder.customerMobileNo.setText("N/A");
        }

        // INVISIBLE keeps the complaint link's space in the row, so rows line up whether or not it
        // shows; the receipt uses GONE instead.
        if (txnDetail.isManualComplaintAllowed()) {
            holder.complaintLetter.setVisibility(View.VISIBLE);
        } else {
            holder.complaintLetter.setVisibility(View.INVISIBLE);
        }

        // Handlers are set again on each bind because holders are recycled and must capture the
        // model of the row now shown.
        holder.bindView(txnDetail, null);
    }


    @Override
    public int getItemCount() {
        return txnHistory.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView date;
        private TextView transno;
        private TextView adhaarno;
        private TextView amount;
        private TextView tvService;
        private TextView trans_status;
        private TextView credit_date;
        View view;
        private TextView customerMobileNo;
        private TextView tvBankName;
        private TextView complaintLetter;
        private TextView receipt;
        private LinearLayout llMain;

        MyViewHolder(View view) {
            super(view);
            this.view = view;

            llMain = view.findViewById(R.id.llMain);
            date = view.findViewById(R.id.date);
            transno = view.findViewById(R.id.transno);
            adhaarno = view.findViewById(R.id.adhaarno);
            amount = view.findViewById(R.id.amount);
            tvService = view.findViewById(R.id.tvService);
            trans_status = view.findViewById(R.id.trans_status);
            credit_date = view.findViewById(R.id.credit_date);
            customerMobileNo = view.findViewById(R.id.customerMobileNo);
            complaintLetter = view.findViewById(R.id.complaintLetter);
            receipt = view.findViewById(R.id.receipt);
            tvBankName = view.findViewById(R.id.tvBankName);
        }

        /**
         * All three handlers call the same listener; the position is read at click time through
         * getAdapterPosition, so it reflects the row's current place.
         */
        void bindView(final Aeps_Report_Model data, final callItem callItem) {
            llMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // For a pending row the tap shows a toast and is not forwarded.
                    if (!data.getTrans_status().equals("PENDING")) {
                        itemClickListener.onRecyclerItemClick(view, getAdapterPosition(), data);
                    } else {
                        Toast.makeText(context, "This transaction is in progress, unable to view receipt.", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            receipt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Pending rows are ignored here without a message; at bind time the receipt is
                    // already hidden for them.
                    if (!data.getTrans_status().equals("PENDING")) {
                        itemClickListener.onRecyclerItemClick(view, getAdapterPosition(), data);
                    }
                }
            });
            complaintLetter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Complaint taps are forwarded whatever the status; visibility alone limits
                    // them to rows that allow manual complaints.
                    itemClickListener.onRecyclerItemClick(v, getAdapterPosition(), data);
                }
            });
        }
    }

    interface callItem {
        void itemClick(Aeps_Report_Model item);
    }

    /**
     * Callback that receives every row click; implementers branch on the view's id.
     */
    public interface RecyclerViewItemClickListener {
        void onRecyclerItemClick(View v, int position, Aeps_Report_Model txnDetail);
    }
}
