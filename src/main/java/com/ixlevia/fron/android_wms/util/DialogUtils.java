/*
 * Keeps at most one progress dialog on screen, in a static field that every caller shares. Showing
 * a new dialog first dismisses the old one, and closing it clears the field.
 */
package com.ixlevia.fron.android_wms.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 加载中对话框, 同一时间只有一个
 */
public class DialogUtils {

    private static ProgressDialog loadingDialog;

    public static void showLoadingDialog(Context context, String msg, boolean cancelable, int theme) {
        closeLoadingDialog();
        loadingDialog = new ProgressDialog(context, theme);
        loadingDialog.setMessage(msg);
        loadingDialog.setCancelable(cancelable);
        loadingDialog.show();
    }

    public static void closeLoadingDialog() {
        // The null check lets close be called when nothing is showing, and lets it be called more
        // than once.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
