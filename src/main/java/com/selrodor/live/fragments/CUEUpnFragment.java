/*
 * Full-screen fragment for one UPN message. newInstance stores the tone in the arguments,
 * onCreateView inflates the layout and keeps its four views, and each onCUEDataUpdate call fills
 * those views from the first UPN container that TriggerUtils.matchesTone accepts. The update
 * writes to fields that only onCreateView sets, so it relies on the view existing first. Back
 * always pops the parent manager's back stack and reports the press as handled.
 */
package com.selrodor.live.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.drawee.view.SimpleDraweeView;
import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.upn.CUEUpnContainer;

import app.cue.content.TriggerUtils;

/**
 * Shows the UPN of its tone: image, title, message and a link that opens in the browser. It sits
 * on top of the current screen and back closes it.
 */
@Keep
public class CUEUpnFragment extends BaseCueFragment {
    /**
     * Set in onCreateView and written on every data update; they point into the current view
     * hierarchy.
     */
    private SimpleDraweeView mImage;
    private TextView mTitle;
    private TextView mMessage;
    private TextView mLink;

    @Keep
    public static CUEUpnFragment newInstance(CUETone tone) {
        CUEUpnFragment fragment = new CUEUpnFragment();
        Bundle arguments = new Bundle(1);
        // Kept in the arguments so the tone survives the system recreating the fragment.
        arguments.putParcelable("cue:tone", tone);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected boolean isToneRequired() {
        return true;
    }

    @Override
    protected int getCameraType() {
        return Integer.MIN_VALUE;
    }

    @Override
    public boolean onBackPressed() {
        getParentFragmentManager().popBackStack();
        // Returning true stops SupportFragmentUtils.handleBackPress from popping the back stack a
        // second time.
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cue_fragment_upn, container, false);
        mImage = view.findViewById(R.id.cue_upn_image);
        mTitle = view.findViewById(R.id.cue_upn_title);
        mMessage = view.findViewById(R.id.cue_upn_message);
        mLink = view.findViewById(R.id.cue_upn_link);
        return view;
    }

    /**
     * Shows the first UPN whose triggers hold the tone; an empty link hides the link line.
     */
    @Override
    protected void onCUEDataUpdate(@NonNull CUEData cueData) {
        super.onCUEDataUpdate(cueData);
        CUEServices services = cueData.getServices();
        // With no services or no UPN list, the views keep whatever they showed before.
        if (services == null || services.getUpns() == null) {
            return;
        }

        CUETone tone = getTone();
        for (CUEUpnContainer container : services.getUpns()) {
            if (!TriggerUtils.INSTANCE.matchesTone(container, tone)) {
                continue;
            }

            mImage.setImageURI(container.getUpn().getImageUrl());
            mTitle.setText(container.getUpn().getTitle());
            mMessage.setText(container.getUpn().getMessage());
            final String link = container.getUpn().getLinkUrl();
            // isEmpty is true for a null link as well as a zero-length one, so both hide the line.
            if (TextUtils.isEmpty(link)) {
                mLink.setVisibility(View.GONE);
            } else {
                mLink.setText(link);
                mLink.setVisibility(View.VISIBLE);
                mLink.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))));
            }
            // Stop at the first match so that a later container in the list cannot overwrite it.
            break;
        }
    }
}
