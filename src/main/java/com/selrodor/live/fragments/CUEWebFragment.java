package com.selrodor.live.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrodor.live.R;

/**
 * Shows the page of a custom drawer item under the item's title.
 */
@Keep
public class CUEWebFragment extends BaseCueFragment {

    private static final String ARG_URL = "arg:url";

    private static final String ARG_TITLE = "arg:title";

    private WebView mWebView;

    @Keep
    public static CUEWebFragment newInstance(String url, String title) {
        CUEWebFragment fragment = new CUEWebFragment();
        Bundle arguments = new Bundle(2);
        arguments.putString(ARG_URL, url);
        arguments.putString(ARG_TITLE, title);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mWebView = (WebView) inflater.inflate(R.layout.cue_fragment_web, container, false);
        // Links open inside this screen instead of an outside browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(requireArguments().getString(ARG_URL));
        return mWebView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title is a text of the data, not a string resource, so it is set here.
        requireActivity().setTitle(requireArguments().getString(ARG_TITLE));
    }

    /**
     * Back goes back through the pages opened here first.
     */
    @Override
    public boolean onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }
}
