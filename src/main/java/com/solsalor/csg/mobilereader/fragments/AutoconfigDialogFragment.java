/*
 * Declares a dialog fragment together with a listener interface for its dismissal.
 */
package com.solsalor.csg.mobilereader.fragments;

import androidx.fragment.app.DialogFragment;

public class AutoconfigDialogFragment extends DialogFragment {
    public static final String KEY_PART = "CAA6E8EB";

    public interface AutoconfigListener {
        void onAutoconfigDismissed();
    }
}
