package ch.dalnelin.privatalk.fragment;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.dalrovia.commons.execution.Executor;

/**
 * Base of the home screen's tab fragments.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Runs at once on the main thread, else posts there. Unlike the activity's, it runs also once
     * the fragment is detached.
     */
    public void runOnUiThread(Runnable action) {

        if (Looper.myLooper() == Looper.getMainLooper()) {

            action.run();

        } else {

            Executor.UI.execute(action);
        }
    }
}
