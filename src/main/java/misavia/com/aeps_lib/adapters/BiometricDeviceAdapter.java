/*
 * Lists biometric providers in a SelectableCellAdapter, labelled by name, and passes the chosen
 * one to the BiometricProviderListener given at construction.
 */
package misavia.com.aeps_lib.adapters;

import android.content.Context;

import java.util.ArrayList;

import misavia.com.aeps_lib.BiometricProvider;

public class BiometricDeviceAdapter extends SelectableCellAdapter<BiometricProvider> {
    private final BiometricProviderListener listener;

    public BiometricDeviceAdapter(Context context, BiometricProviderListener listener, ArrayList<BiometricProvider> devices) {
        super(devices);
        this.listener = listener;
    }

    @Override
    String label(BiometricProvider item) {
        return item.getName();
    }

    @Override
    void onChosen(BiometricProvider item) {
        listener.onBiometricDeviceSelected(item);
    }

    public interface BiometricProviderListener {
        void onBiometricDeviceSelected(BiometricProvider selectedProvider);
    }
}
