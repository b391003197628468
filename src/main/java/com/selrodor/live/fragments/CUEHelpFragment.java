/*
 * Builds the FAQ screen through one path, showFaqs. onCreateView fills the list from the localizer
 * with no data passed in. After that, each CUEData update delivered by BaseCueFragment rebuilds
 * the list from the data's FAQs. showFaqs clears the container before adding entries, so repeated
 * updates replace the list instead of appending to it.
 */
package com.selrodor.live.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEFaq;

import app.cue.content.CueContentLocalizer;

/**
 * Shows the FAQs of the client data, with the app name filled in. The bundled FAQs are shown until
 * data arrives, and whenever the data has none.
 */
@Keep
public class CUEHelpFragment extends BaseCueFragment {

    private LinearLayout mFaqList;

    @Keep
    public static CUEHelpFragment newInstance() {
        return new CUEHelpFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cue_fragment_help, container, false);
        // mFaqList must be assigned before showFaqs runs just below. BaseCueFragment delivers data
        // only after onViewCreated, so onCUEDataUpdate also finds it set.
        mFaqList = view.findViewById(R.id.cue_help_list);

        showFaqs(CueContentLocalizer.localizeFaqs(requireContext(), null));
        return view;
    }

    @Override
    protected void onCUEDataUpdate(@NonNull CUEData cueData) {
        showFaqs(CueContentLocalizer.localizeFaqs(requireContext(), cueData.getFaqs()));
    }

    @Override
    protected int getTitle() {
        // Used as the action bar title only when the screen was opened with the navigation menu
        // enabled.
        return R.string.fragment_title_help;
    }

    /**
     * Replaces the shown list, one title and body per FAQ.
     */
    private void showFaqs(CUEFaq[] faqs) {
        mFaqList.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        for (CUEFaq faq : faqs) {
            // The item is inflated with the list as parent for its layout params but not attached,
            // so the addView below adds it exactly once.
            View item = inflater.inflate(R.layout.cue_li_help_item, mFaqList, false);
            TextView title = item.findViewById(R.id.cue_help_item_title);
            TextView body = item.findViewById(R.id.cue_help_item_body);
            title.setText(faq.getTitle());
            body.setText(faq.getBody());
            mFaqList.addView(item);
        }
    }
}
