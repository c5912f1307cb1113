/*
 * A DialogFragment that shows the login progress layout. onCreate makes it non-cancelable, so back
 * presses and outside taps do not dismiss it. onCreateView inflates the layout without attaching
 * it to the container and leaves the attaching to the fragment.
 */
package ch.dalnelin.privatalk.activity.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import ch.dalnelin.privatalk.R;

/**
 * Shown while signing in; only the login screen closes it.
 */
public class LoginProgressDialog extends DialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.dialog_login_progress, container, false);
    }
}
