/*
 * Runs the customer signature step of the task finish flow. It captures a drawn signature and,
 * depending on settings, the signee's email, the signee's name and a satisfaction rating, then
 * writes them into mStateFinished. onCreateView wires the views and prefills them through
 * fillForm. The next button runs saveSignature, which validates and stores the values, and
 * nextStep follows only when it returns true. The first stroke locks screen rotation and clearing
 * or destroying unlocks it; keyboard resizing is switched off while the view is built and switched
 * back on in onPause.
 */
package com.mivalin.nemofive.fragments;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import businessobjects.MAS.Signature;
import businessobjects.MDS.Translation;
import businessobjects.Utils;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import views.DiscloseImageView;
import views.DrawingView;
import views.EditLabeledText;

public class FinishSignatureCustomerFragment extends FinishFragmentBase
{
    private DrawingView mSignature;
    private EditLabeledText mEmail;
    private EditLabeledText mSignee;
    private RatingBar mRating;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName("FinishSignatureCustomerFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        postCreateView();
        mTitle = Translation.Translate(inflater.getContext(), R.string.signature);
        View view = inflater.inflate(R.layout.finishsignaturecustomer, parent, false);

        // Only an unfinished task gets its fields looked up and its listeners attached; otherwise
        // the inflated layout is returned bare and the member views stay unset.
        if (mTask != null && !mTask.isTaskFinished())
        {
            mSignature = view.findViewById(R.id.drawingview_signature);
            mSignature.setOnSignedListener(onSigned);
            TextView labelRating = view.findViewById(R.id.textview_rating);

            mEmail = view.findViewById(R.id.edittext_email);
            mSignee = view.findViewById(R.id.edittext_signee);
            mRating = view.findViewById(R.id.ratingBar1);

            // Caps typed input at 255 characters for the email and 50 for the signee name.
            mEmail.setMaxLength(255);
            mSignee.setMaxLength(50);

            // A hidden field is still filled by fillForm, but saveSignature checks the same
            // settings, so hidden values are neither validated nor stored.
            if (!NemoApplication.getSettings().isSigneeEmailEnabled())
                mEmail.setVisibility(View.GONE);

            if (!NemoApplication.getSettings().isSigneeNameEnabled())
                mSignee.setVisibility(View.GONE);

            if (!NemoApplication.getSettings().isSigneeSatisfactionEnabled())
            {
                labelRating.setVisibility(View.GONE);
                mRating.setVisibility(View.GONE);
            }

            // The cast expects the signature area's background to be a GradientDrawable; it is
            // recoloured in code rather than in the layout.
            GradientDrawable signatureBackground = (GradientDrawable) view.findViewById(R.id.signature_background).getBackground();
            signatureBackground.setColor(ContextCompat.getColor(inflater.getContext(), R.color.blue_edit_pca));

            // Must come after the findViewById calls above, because fillForm writes straight into
            // mEmail, mSignee and mRating.
            fillForm();

            DiscloseImageView clearImage = view.findViewById(R.id.clearButton);
            clearImage.setOnClickListener(onclick);

            DiscloseImageView deferBtn = view.findViewById(R.id.deferSignatureButton);
            // The defer button is shown only when this signature has not already been deferred and
            // the "signature" main-menu tile is active; in every other case it is hidden.
            if (!mDeferredSignature && NemoApplication.getSettings().tileMainMenuActive("signature"))
                deferBtn.setOnClickListener(onclick);
            else
                deferBtn.setVisibility(View.GONE);

            DiscloseImageView nextBtn = view.findViewById(R.id.nextButton);
            setNextButton(nextBtn, onclick);
        }
        // Runs whether or not the form was set up; onPause turns keyboard resizing back on.
        if (getActivity() != null)
            ((MainActivity)getActivity()).setKeyboardResize(false);

        return view;
    }

    @Override
    public void onPause()
    {
        if (getActivity() != null)
            ((MainActivity)getActivity()).setKeyboardResize(true);
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        mEmail = null;
        mSignee = null;
        mRating = null;
    }

    /**
     * Prefill order: the contact person's email and name when a contact person exists, otherwise
     * the customer address email and customer name; values already in mStateFinished then override
     * both. Example: contact email "a", saved state email "b", so "b" is shown.
     */
    private void fillForm()
    {
        String email = "";
        String signee = "";

        if (mTask.getDetails().getCustomer().getDetails().contactperson != null) {
            email = mTask.getDetails().getCustomer().getDetails().contactperson.getEmail();
            signee = mTask.getDetails().getCustomer().getDetails().contactperson.getName();
        } else {
            email = mTask.getDetails().getCustomer().getDetails().getAddress().getEmail();
            signee = mTask.getDetails().getCustomer().getDetails().getName();
        }

        if (mStateFinished.email != null)
            email = mStateFinished.email;

        if (mStateFinished.getSignature() != null && mStateFinished.getSignature().name != null)
            signee = mStateFinished.getSignature().name;

        mEmail.setText(email);
        // With the signeeEmpty setting on, the name field is not prefilled, though a saved name is
        // still read above.
        if (!NemoApplication.getSettings().signeeEmpty())
            mSignee.setText(signee);

        // A rating that was never stored shows as 5.
        if (NemoApplication.getSettings().isSigneeSatisfactionEnabled())
            mRating.setRating(mStateFinished.performanceindicator != null ? mStateFinished.performanceindicator : 5f);
    }

    /**
     * Returns true only when the form passes validation. Field errors are set first; a missing
     * mandatory signature then raises its own alert and returns false, before the generic
     * required-fields alert.
     */
    private boolean saveSignature()
    {
        if (getContext() != null)
        {
            Signature savedSignature = null;
            Boolean validForm = true;

            if (NemoApplication.getSettings().signeeMandatory() && NemoApplication.getSettings().isSigneeNameEnabled() && mSignee.getValue().isEmpty())
            {
                validForm = false;
                mSignee.setError(Translation.Translate(getContext(), R.string.required_field));
            }
            else
            {
                mSignee.setError(null);
            }

            // An empty email passes. Only a non-empty value that fails the platform email pattern
            // is rejected, e.g. "abc".
            if (NemoApplication.getSettings().isSigneeEmailEnabled() && !mEmail.getValue().isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(mEmail.getValue()).matches())
            {
                validForm = false;
                mEmail.setError(Translation.Translate(getContext(), R.string.invalid_email));
            }
            else
            {
                mEmail.setError(null);
            }

            // Checked after the field errors are set, so those errors stay visible behind this
            // alert.
            if (NemoApplication.getSettings().signatureMandatory() && (mSignature == null || !mSignature.isSigned()))
            {
                Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning), Translation.Translate(getContext(), R.string.signature_mandatory), Translation.Translate(getContext(), R.string.ok), null);
                return false;
            }

            // An invalid form skips encoding even when the pad is signed, so the image is stored
            // only together with valid fields.
            if (validForm && mSignature != null && mSignature.isSigned())
            {
                String encodedImage;
                String contentType;
                // Any image-type setting other than "PNG" (in any letter case) yields JPEG. The 80
                // quality value matters only for JPEG, because PNG compression is lossless.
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

                // A null or empty encoding leaves any previously stored signature unchanged.
                if (encodedImage != null && !encodedImage.isEmpty())
                {
                    // Reuses the existing Signature so that the image and the signee name below
                    // end up on the same object.
                    savedSignature = (mStateFinished.getSignature() == null) ? new Signature() : mStateFinished.getSignature();
                    savedSignature.image = encodedImage;
                    savedSignature.contenttype = contentType;
                    mStateFinished.setSignature(savedSignature);
                }
            }

            if (validForm)
            {
                if (NemoApplication.getSettings().isSigneeEmailEnabled())
                    mStateFinished.email = mEmail.getValue();

                if (NemoApplication.getSettings().isSigneeNameEnabled())
                {
                    savedSignature = (mStateFinished.getSignature() == null) ? new Signature() : mStateFinished.getSignature();
                    savedSignature.name = mSignee.getValue();
                    mStateFinished.setSignature(savedSignature);
                }

                if (NemoApplication.getSettings().isSigneeSatisfactionEnabled())
                    mStateFinished.performanceindicator = (int)mRating.getRating();

                return true;
            }
            else
            {
                Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning), Translation.Translate(getContext(), R.string.required_fields_warning), Translation.Translate(getContext(), R.string.ok), null);
            }
        }
        // Also reached when there is no context, in which case nothing is validated or stored.
        return false;
    }

    /****************************************
     * Events
     ****************************************/

    private final DrawingView.OnSignedListener onSigned = new DrawingView.OnSignedListener() {
        @Override
        public void onSigned() {
            if (getActivity() == null)
                return;

            // Rotation is locked on each stroke because a rotation would rebuild the fragment's
            // view.
            int orientation = (getActivity().getResources().getConfiguration().orientation);
            // An orientation matching no case leaves rotation free.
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
            // Requests the chosen orientation; a value outside the listed cases keeps
            // SCREEN_ORIENTATION_UNSPECIFIED.
            getActivity().setRequestedOrientation(requestOrientation);
        }

        @Override
        public void onClear()
        {
            // Clearing the pad frees rotation again until the next stroke.
            if (getActivity() != null)
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    };

    /**
     * One listener serves the next, clear and defer buttons and dispatches by view id.
     */
    private final View.OnClickListener onclick = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            switch(v.getId())
            {
                case R.id.nextButton:
                    // nextStep runs only after a successful save, so a failed validation keeps the
                    // user on this step.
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


    /**
     * Hands the bundle through as fragment arguments without changing it.
     */
    public static BaseFragment newInstance(Bundle extra)
    {
        FinishSignatureCustomerFragment fragment = new FinishSignatureCustomerFragment();
        fragment.setArguments(extra);
        return fragment;
    }

    @Override
    public void onDestroy()
    {
        // Frees rotation when the fragment is destroyed, so an orientation lock set while signing
        // does not persist on the activity.
        if (getActivity() != null)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        super.onDestroy();
    }
}
