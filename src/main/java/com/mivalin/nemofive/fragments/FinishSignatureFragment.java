/*
 * Runs a signature-only variant of the finish step, with no email, name or rating fields.
 * onCreateView wires the drawing pad and the clear, defer and next buttons for an unfinished task.
 * The next button calls saveSignature, which encodes the drawing into mStateFinished, and nextStep
 * runs only when it returns true. The first stroke locks rotation, and clearing the pad or
 * destroying the fragment unlocks it.
 */
package com.mivalin.nemofive.fragments;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import businessobjects.MAS.Signature;
import businessobjects.MDS.Translation;
import businessobjects.Utils;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import views.DiscloseImageView;
import views.DrawingView;

public class FinishSignatureFragment extends FinishFragmentBase
{
    private DrawingView mSignature;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName("FinishSignatureFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        postCreateView();
        mTitle = Translation.Translate(inflater.getContext(), R.string.signature);
        View view = inflater.inflate(R.layout.finishsignature, parent, false);

        // A missing or already finished task gets the bare layout with no listeners attached.
        if (mTask == null || mTask.isTaskFinished())
            return view;

        mSignature = view.findViewById(R.id.drawingview_signature);
        mSignature.setOnSignedListener(onSigned);

        GradientDrawable signatureBackground = (GradientDrawable) view.findViewById(R.id.signature_background).getBackground();
        signatureBackground.setColor(ContextCompat.getColor(inflater.getContext(), R.color.blue_edit_pca));

        DiscloseImageView clearImage = view.findViewById(R.id.clearButton);
        clearImage.setOnClickListener(onclick);

        DiscloseImageView deferBtn = view.findViewById(R.id.deferSignatureButton);
        // Defer stays available only when the signature has not been deferred yet and the
        // "signature" main-menu tile is active; otherwise the button is hidden.
        if (!mDeferredSignature && NemoApplication.getSettings().tileMainMenuActive("signature"))
            deferBtn.setOnClickListener(onclick);
        else
            deferBtn.setVisibility(View.GONE);

        DiscloseImageView nextBtn = view.findViewById(R.id.nextButton);
        setNextButton(nextBtn, onclick);

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Drops the pad reference once the view is gone; saveSignature then treats the signature
        // as absent.
        mSignature = null;
    }

    /**
     * Unless a mandatory signature is missing, the method returns true. An unsigned pad with the
     * mandatory setting off, or a signed pad whose encoding comes back empty, passes without
     * changing the stored signature.
     */
    private boolean saveSignature()
    {
        if (mSignature != null && mSignature.isSigned())
        {
            String encodedImage;
            String contentType;
            // Any setting other than "PNG", ignoring case, falls back to JPEG; quality 80 affects
            // only JPEG output.
            if (NemoApplication.getSettings().signatureImageType().equalsIgnoreCase("PNG"))
            {
                encodedImage = Utils.Image.encodeTobase64(mSignature.getBitmap(), Bitmap.CompressFormat.PNG, 80);
                contentType = "image/png";
            }
            else
            {
                encodedImage = Utils.Image.encodeTobase64(mSignature.getBitmap(), Bitmap.CompressFormat.JPEG, 80);
                contentType = "image/jpeg";
            }

            if (encodedImage != null && !encodedImage.isEmpty()) {
                // Updates the existing Signature in place when there is one, so a name stored on
                // it earlier is kept.
                Signature signature = (mStateFinished.getSignature() == null) ? new Signature() : mStateFinished.getSignature();
                signature.image = encodedImage;
                signature.contenttype = contentType;
                mStateFinished.setSignature(signature);
            }

        }
        else if (NemoApplication.getSettings().signatureMandatory())
        {
            // The method still returns false without a context, just with no alert shown.
            if (getContext() != null)
                Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning), Translation.Translate(getContext(), R.string.signature_mandatory), Translation.Translate(getContext(), R.string.ok), null);
            return false;
        }

        return true;
    }


    /****************************************
     * Events
     ****************************************/

    private final DrawingView.OnSignedListener onSigned = new DrawingView.OnSignedListener() {
        @Override
        public void onSigned() {
            if (getActivity() == null)
                return;

            // After the first stroke, rotation is locked to the current portrait or landscape
            // family; undefined and square count as portrait, and the initial unspecified
            // orientation stays for any other value.
            int orientation = (getActivity().getResources().getConfiguration().orientation);
            int requestOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            switch(orientation)
            {
                case Configuration.ORIENTATION_UNDEFINED:
                case Configuration.ORIENTATION_PORTRAIT:
                case Configuration.ORIENTATION_SQUARE:
                {
                    requestOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                    break;
                }
                case Configuration.ORIENTATION_LANDSCAPE:
                {
                    requestOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                    break;
                }
                default:
                {
                    break;
                }
            }
            getActivity().setRequestedOrientation(requestOrientation);
        }

        @Override
        public void onClear()
        {
            // Frees rotation after the pad is cleared; the next stroke locks it again.
            if (getActivity() != null)
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    };

    /**
     * Dispatches the next, clear and defer buttons by view id.
     */
    private final View.OnClickListener onclick = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            switch(v.getId())
            {
                case R.id.nextButton:
                    // Advances only when saveSignature allows it.
                    if (saveSignature())
                        nextStep();
                    break;
                case R.id.clearButton:
                    mSignature.clear();
                    break;
                case R.id.deferSignatureButton:
                    deferSignature();
                    break;
            }
        }
    };

    public static BaseFragment newInstance(Bundle extra)
    {
        FinishSignatureFragment fragment = new FinishSignatureFragment();
        fragment.setArguments(extra);
        return fragment;
    }

    @Override
    public void onDestroy()
    {
        // Frees rotation so an orientation lock set while signing does not outlive this fragment.
        if (getActivity() != null)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        super.onDestroy();
    }
}
