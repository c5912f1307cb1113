/*
 * Base dialog fragment that, on every resume, fits itself inside the system boundaries unless a
 * subclass turns this off.
 */
package com.dalrovia.commons.activity;

import androidx.fragment.app.DialogFragment;

import com.dalrovia.commons.extensions.ActivityKt;

public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * Subclasses return false here to skip the fitting done in onResume.
     */
    protected boolean getFitInsideSystemBoundaries() {

        return true;
    }

    @Override
    public void onResume() {

        super.onResume();

        if (getFitInsideSystemBoundaries()) {

            ActivityKt.fitInsideSystemBoundaries(this);
        }
    }
}
