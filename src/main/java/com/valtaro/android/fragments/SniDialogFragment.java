package com.valtaro.android.fragments;
// PLACEHOLDER
public class SniDialogFragment extends androidx.fragment.app.DialogFragment {
}
