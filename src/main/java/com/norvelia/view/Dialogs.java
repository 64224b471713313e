/*
 * Builds two dialogs: a tunings picker kept in one static MaterialDialog, and a microphone-in-use
 * alert that cannot be cancelled. showTuningsDialog rebuilds the shared dialog through
 * initTuningsDialog, fills its recycler view with the given adapter and shows it. hideTuningDialog
 * dismisses whichever dialog that field last held, so a tunings dialog must have been built first.
 */
package com.norvelia.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.l4digital.fastscroll.FastScrollRecyclerView;
import com.norvelia.R;
import com.norvelia.adapters.TuningAdapter;
import com.norvelia.util.Helper;

public class Dialogs {

    /**
     * Each initTuningsDialog call replaces this instance, and hideTuningDialog uses it without a
     * null check.
     */
    public static MaterialDialog dialog;

    public static void initTuningsDialog(Context context) {
        dialog = new MaterialDialog
            .Builder(context)
            .canceledOnTouchOutside(true)
            .customView(R.layout.dialog_tunings, false)
            .build();

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Sizes come from the whole display's metrics, not the activity window; if the height is
        // 2000 px and dpToPx(52) is 156, the height becomes (2000 - 156) / 2 = 922.
        int height = (Resources.getSystem().getDisplayMetrics().heightPixels - Helper.dpToPx(52)) / 2;
        int width = Resources.getSystem().getDisplayMetrics().widthPixels - Helper.dpToPx(108);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = width;
        layoutParams.height = height;
        // Anchored to the top and pushed down by the same 52 dp that the height calculation
        // subtracts.
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER;
        layoutParams.y = Helper.dpToPx(52);
        window.setAttributes(layoutParams);
        // Leaves the content behind the dialog undimmed.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    public static AlertDialog showMicrophoneInUseDialog(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout viewGroup = (LinearLayout) inflater.inflate(R.layout.dialog_microphone_retry, null, false);
        Button closeButton = viewGroup.findViewById(R.id.closeButtonMic);
        Button reCheckButton = viewGroup.findViewById(R.id.recheckButtonMic);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomDialog);
        reCheckButton.setVisibility(View.GONE);
        builder.setView(viewGroup);
        // With cancelling off, the back key does not close it, so the close button is the way out.
        builder.setCancelable(false);

        AlertDialog alertDialog = builder.create();

        closeButton.setOnClickListener(v -> alertDialog.dismiss());

        // Returned unshown, so the caller must call show().
        return alertDialog;
    }

    public static void showTuningsDialog(Activity activity, TuningAdapter tuningAdapter, int selectedPosition) {
        Dialogs.initTuningsDialog(activity);
        FastScrollRecyclerView tuningRecyclerView = (FastScrollRecyclerView) Dialogs.dialog.findViewById(R.id.tuningsRecyclerView);
        tuningRecyclerView.setAdapter(tuningAdapter);
        tuningRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // Scrolls to the row just before selectedPosition, for example row 4 for a
        // selectedPosition of 5.
        tuningRecyclerView.scrollToPosition(selectedPosition - 1);
        Dialogs.dialog.show();
    }

    public static void hideTuningDialog() {
        Dialogs.dialog.dismiss();
    }
}
