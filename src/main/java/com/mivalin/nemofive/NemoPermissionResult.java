/*
 * Wraps an androidx launcher for permission requests so the result callback can be chosen for each
 * launch. The launcher takes an array of permission names and yields a map from each name to
 * whether it was granted. The constructor routes that map to callOnActivityResult, which hands it
 * to the stored callback. Instances come only from the static factories, which must run before the
 * caller starts, as the androidx API requires.
 */
package com.mivalin.nemofive;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import java.util.Map;

public class NemoPermissionResult<Input, Result> {

    private final ActivityResultLauncher<String[]> launcher;

    /**
     * Replaced by any non-null callback passed to launch, and the latest one handles every result
     * that arrives afterwards.
     */
    private OnActivityResult<Map<String, Boolean>> onActivityResult;

    public interface OnActivityResult<O> {
        void onActivityResult(O result);
    }

    public static <Input, Result> NemoPermissionResult<Input, Result> registerForActivityResult(
            @NonNull ActivityResultCaller caller,
            @NonNull ActivityResultContract<String[], Map<String, Boolean>> contract,
            OnActivityResult<Map<String, Boolean>> onActivityResult) {
        return new NemoPermissionResult<>(caller, contract, onActivityResult);
    }

    public static <Input, Result> NemoPermissionResult<Input, Result> registerForActivityResult(
            @NonNull ActivityResultCaller caller,
            @NonNull ActivityResultContract<String[], Map<String, Boolean>> contract) {
        return registerForActivityResult(caller, contract, null);
    }

    /**
     * Builds on the RequestMultiplePermissions contract with no callback yet, so results are seen
     * only once launch supplies one.
     */
    public static NemoPermissionResult<Intent, ActivityResult> registerActivityForResult(@NonNull ActivityResultCaller caller) {
        ActivityResultContracts.RequestMultiplePermissions contract = new ActivityResultContracts.RequestMultiplePermissions();
        return registerForActivityResult(caller, contract);
    }

    private NemoPermissionResult(
            @NonNull ActivityResultCaller caller,
            @NonNull ActivityResultContract<String[], Map<String, Boolean>> contract,
            OnActivityResult<Map<String, Boolean>> onActivityResult) {
        this.onActivityResult = onActivityResult;
        launcher = caller.registerForActivityResult(contract, this::callOnActivityResult);
    }

    public void launch(String[] permissions, OnActivityResult<Map<String, Boolean>> onActivityResult) {
        // Passing null keeps the earlier callback, for instance one given at registration.
        if (onActivityResult != null)
            this.onActivityResult = onActivityResult;

        launcher.launch(permissions);
    }

    private void callOnActivityResult(Map<String, Boolean> result) {
        // A result that arrives while no callback is set is discarded.
        if (onActivityResult != null)
            onActivityResult.onActivityResult(result);
    }

}
