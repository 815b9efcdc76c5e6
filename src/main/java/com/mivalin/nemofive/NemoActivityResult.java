/*
 * Wraps an androidx ActivityResultLauncher so the result callback can be supplied at launch time
 * rather than only at registration. The constructor registers with the caller and routes every
 * result through callOnActivityResult, which forwards it to whichever callback is stored at that
 * moment. Instances come only from the static factories because the constructor is private. As the
 * androidx API requires, registration has to happen before the caller is started.
 */
package com.mivalin.nemofive;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

public class NemoActivityResult<Input, Result> {

    private final ActivityResultLauncher<Input> launcher;

    /**
     * Not final, because launch may replace it; the newest non-null callback receives all later
     * results, including those of earlier launches still pending.
     */
    private OnActivityResult<Result> onActivityResult;

    public interface OnActivityResult<O> {
        void onActivityResult(O result);
    }

    public static <Input, Result> NemoActivityResult<Input, Result> registerForActivityResult(
            @NonNull ActivityResultCaller caller,
            @NonNull ActivityResultContract<Input, Result> contract,
            OnActivityResult<Result> onActivityResult) {
        return new NemoActivityResult<>(caller, contract, onActivityResult);
    }

    public static <Input, Result> NemoActivityResult<Input, Result> registerForActivityResult(
            @NonNull ActivityResultCaller caller,
            @NonNull ActivityResultContract<Input, Result> contract) {
        return registerForActivityResult(caller, contract, null);
    }

    /**
     * Shortcut for starting another activity with an Intent and getting its ActivityResult back;
     * no callback is set until launch supplies one.
     */
    public static NemoActivityResult<Intent, ActivityResult> registerActivityForResult(@NonNull ActivityResultCaller caller) {
        ActivityResultContracts.StartActivityForResult contract = new ActivityResultContracts.StartActivityForResult();
        return registerForActivityResult(caller, contract);
    }

    private NemoActivityResult(
            @NonNull ActivityResultCaller caller,
            @NonNull ActivityResultContract<Input, Result> contract,
            OnActivityResult<Result> onActivityResult) {
        this.onActivityResult = onActivityResult;
        launcher  = caller.registerForActivityResult(contract,this::callOnActivityResult);
    }

    public void launch(Input input, OnActivityResult<Result> onActivityResult)  {
        // A null argument keeps the earlier callback instead of clearing it.
        if (onActivityResult != null)
            this.onActivityResult = onActivityResult;

        launcher.launch(input);
    }

    private void callOnActivityResult(Result result) {
        // When no callback has ever been set, the result is dropped.
        if (onActivityResult != null)
            onActivityResult.onActivityResult(result);
    }

}
