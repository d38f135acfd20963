/*
 * Builds and launches a ZXing scan intent from a support Fragment, so the scan result returns to
 * that fragment's onActivityResult under REQUEST_CODE. forSupportFragmentT must be called before
 * startScannerForResult or createScanIntent, because both read the fragment field it sets. It also
 * returns a separate integrator made by the library's forSupportFragment, not this instance.
 */
package misavia.com.aeps_lib;

import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;

public class IntentGenerate extends IntentIntegrator {

    Fragment fragment;

    public IntentGenerate(FragmentActivity activity) {
        super(activity);
    }

    public IntentIntegrator forSupportFragmentT(Fragment fragment) {
        this.fragment = fragment;
        return IntentIntegrator.forSupportFragment(fragment);
    }

    public void startScannerForResult() {
        fragment.startActivityForResult(createScanIntent(), REQUEST_CODE);
    }


    public Intent createScanIntent() {
        // The capture activity comes from the inherited getCaptureActivity. CLEAR_TOP brings a
        // running instance of it forward by removing the activities above it, instead of stacking
        // a new copy.
        Intent intentScan = new Intent(fragment.getContext(), getCaptureActivity());
        intentScan.setAction(Intents.Scan.ACTION);
        intentScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        return intentScan;
    }

    private void flashLightOn() {
        CameraManager cameraManager = (CameraManager) fragment.getActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cameraId = cameraManager.getCameraIdList()[0];
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cameraManager.setTorchMode(cameraId, true);
            }
        } catch (Exception e) {
            // ignore
        }
    }


}
