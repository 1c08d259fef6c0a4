/*
 * A ListView adapter that holds the full account list plus a filtered view of it. getFilter
 * matches the query against each account's name and public key and publishes by swapping
 * filteredAccounts and refreshing. getCount, getItem, getView and getPositionByAccountId all index
 * filteredAccounts, so every position refers to the filtered rows. getView binds each row and
 * sends card clicks to the AccountsListener, getViewHeight reuses getView to measure a row, and
 * setSelectedAccount moves the selection mark.
 */
package com.garvavo.ui.main.accounts;

import android.app.Activity;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.card.MaterialCardView;
import com.mytelemed.android.R;
import com.garvavo.data.model.AccountInterface;

import java.util.ArrayList;
import java.util.List;

public class AccountAdapter extends BaseAdapter implements Filterable {

    private final Activity context;
    /**
     * The caller's list is kept as given, and an empty query publishes this same instance back.
     */
    private final List<AccountInterface> accounts;
    /**
     * This starts as the same instance as accounts and is replaced by each published filter
     * result.
     */
    private List<AccountInterface> filteredAccounts;
    /**
     * Together with the SDK level, this decides whether rows accept clicks; see isEnabled and the
     * end of getView.
     */
    private final boolean isEnabled;
    private AccountInterface selectedAccount;
    private final AccountsListener accountsListener;

    /**
     * AbstractAccountsFragment implements this with a reference to its onSelectAccount method.
     */
    interface AccountsListener {
        void onClick(AccountInterface account);
    }

    /**
     * Stored in the row's tag so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        MaterialCardView layoutAdapterAccount;
        TextView textViewAccountName;
        TextView textViewPublicKey;
        TextView textViewAccountAuthorizationPending;
        ImageView imgSelected;
    }

    public AccountAdapter(@NonNull Activity context,
                          @NonNull List<AccountInterface> accounts,
                          boolean isEnabled,
                          AccountInterface selectedAccount,
                          AccountsListener accountsListener) {
        this.accounts = accounts;
        this.context = context;
        this.filteredAccounts = accounts;
        this.isEnabled = isEnabled;
        this.selectedAccount = selectedAccount;
        this.accountsListener = accountsListener;
    }

    @Override
    public int getCount() {
        return filteredAccounts.size();
    }

    @NonNull
    public Filter getFilter() {
        // A new Filter is returned on each call; Android runs performFiltering on a worker thread
        // and publishResults on the UI thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                Log.d("MyGarvaVo","*** Search Filter: " + constraint.toString() + " ***");
                // An empty query restores the full list.
                if (constraint.length() == 0) {
                    filterResults.count = accounts.size();
                    filterResults.values = accounts;
                } else {
                    String query = constraint.toString().toLowerCase();
                    List<AccountInterface> filteredList = new ArrayList<>();
                    if (accounts != null && !accounts.isEmpty()) {
                        for (AccountInterface ai : accounts) {
                            String name = ai.getName().toLowerCase();
                            String publicKey = ai.getPublicKey().toLowerCase();
                            // Name matches anywhere and key matches only at the start: for the
                            // query "ab", the name "Cabin" matches, a key "ABC1" matches, and a
                            // key "XAB" does not.
                            if (name.contains(query) || publicKey.startsWith(query)) {
                                filteredList.add(ai);
                            }
                        }
                    }
                    filterResults.count = filteredList.size();
                    filterResults.values = filteredList;
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults filterResults) {
                // values is always a List set by performFiltering above, so the unchecked cast
                // holds.
                filteredAccounts = (List<AccountInterface>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public AccountInterface getItem(int i) {
        return filteredAccounts.get(i);
    }

    @Override
    public long getItemId(int i) {
        return getItem(i).getId();
    }

    @NonNull
    @Override
    public View getView(int i, View view, @NonNull ViewGroup viewGroup) {

        final AccountInterface account = getItem(i);
        final ViewHolder holder;

        // A new row is inflated only when the list offers no recycled view to reuse.
        if (view == null) {
            view = context.getLayoutInflater().inflate(R.layout.adapter_account, viewGroup, false);
            holder = new ViewHolder();
            holder.layoutAdapterAccount = view.findViewById(R.id.layoutAdapterAccount);
            holder.textViewAccountAuthorizationPending = view.findViewById(R.id.textViewAccountAuthorizationPending);
            holder.textViewAccountName = view.findViewById(R.id.textViewAccountName);
            holder.textViewPublicKey = view.findViewById(R.id.textViewAccountPublicKey);
            holder.imgSelected = view.findViewById(R.id.imageViewSelected);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if (account != null) {
            String preText = context.getString(R.string.accounts_text_public_key);
            SpannableString boldText = new SpannableString(preText + " " + account.getPublicKey());
            // Both spans start at the label's length and run to the end, so the space and the key
            // are styled while the label is not.
            boldText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), preText.length(), boldText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            boldText.setSpan(new TypefaceSpan("sans-serif-light"), preText.length(), boldText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.textViewAccountName.setText(account.getName());
            holder.textViewPublicKey.setText(boldText);

            if(this.selectedAccount != null && account.getId() == this.selectedAccount.getId()) {
                holder.imgSelected.setVisibility(View.VISIBLE);
            }
            else {
                holder.imgSelected.setVisibility(View.GONE);
            }

            // The listener is set on every bind, so a recycled card reports the account it
            // currently shows.
            holder.layoutAdapterAccount.setOnClickListener(view1 -> accountsListener.onClick(account));

            if (account.isPending()) {
                holder.textViewAccountAuthorizationPending.setVisibility(View.VISIBLE);
            } else {
                holder.textViewAccountAuthorizationPending.setVisibility(View.GONE);
            }

            ((ListView) viewGroup).setItemChecked(i, account.equals(this.selectedAccount));
        }

        // At API 22 and below, isEnabled returns true for every row, so a disabled list is
        // enforced here instead by making the card non-clickable.
        if (!isEnabled && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            holder.layoutAdapterAccount.setClickable(false);
            holder.layoutAdapterAccount.setFocusable(true);
        }

        return view;
    }

    /**
     * The search is a linear scan of the filtered rows; it returns null when the id is not among
     * them, including when the list is empty.
     */
    public Integer getPositionByAccountId(long accountId) {
        int size = filteredAccounts.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                if (getItem(i).getId() == accountId) {
                    return i;
                }
            }
        }

        return null;
    }

    /**
     * This builds a fresh row without a recycled view and measures it with unspecified size
     * constraints, giving its natural height. Because it goes through getView, it also sets the
     * click listener and the list's checked state for that position.
     */
    public int getViewHeight(int position, @NonNull ViewGroup listView) {

        // Gets an account view for measuring
        View view = getView(position, null, listView);

        // Measures the account view for use in calculating the positioning
        view.measure(0, 0);

        // Returns the measured height of the account view
        return view.getMeasuredHeight();
    }

    @Override
    public boolean isEnabled(int position) {
            // At API 22 and below every row reports enabled whatever isEnabled holds.
            return Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 || this.isEnabled;
    }

    /**
     * The refresh makes every visible row re-check its id against the new selection.
     */
    public void setSelectedAccount(AccountInterface selectedAccount) {
        this.selectedAccount = selectedAccount;
        notifyDataSetChanged();
    }
}
