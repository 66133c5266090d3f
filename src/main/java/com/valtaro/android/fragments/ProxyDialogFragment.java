package com.valtaro.android.fragments;
// PLACEHOLDER
public class ProxyDialogFragment extends androidx.fragment.app.DialogFragment {
}
