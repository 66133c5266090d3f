package com.valtaro.android.view;
// PLACEHOLDER
public class PayloadDialog {
    public interface CancelListener { void onAction(); }
    public interface SelectListener { void onPayloadSelected(String payload); }
    public PayloadDialog(android.content.Context c) {}
    public void setDialogTitle(String t) {}
    public void setCancelAction(String t, CancelListener l) {}
    public void setSelectAction(String t, SelectListener l) {}
    public void showDialog() {}
}
