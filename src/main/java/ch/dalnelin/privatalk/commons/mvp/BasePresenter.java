/*
 * Base for presenters that redraw a bound view through updateView whenever both a view and a model
 * are present. bindView stores the view, registers the SIP error receiver if this presenter has
 * one, runs the postViewBind hook and then redraws. unbindView runs preViewUnbind, drops the view
 * and unregisters. setModel stores the model at once but defers the redraw to the main thread, and
 * subclasses supply the hooks, updateView and onSIPError.
 */
package ch.dalnelin.privatalk.commons.mvp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import ch.dalnelin.privatalk.commons.receivers.ErrorBroadcastReceiver;
import ch.dalnelin.privatalk.commons.util.Const;

import com.dalrovia.commons.logging.Console;

public abstract class BasePresenter<MODEL, VIEW extends BaseView> implements

        Presenter<MODEL, VIEW>, ErrorBroadcastReceiver.Callbacks {

    protected MODEL model;

    private VIEW view;

    /**
     * Non-null only when built by the no-argument constructor; the Context constructor leaves it
     * null, so bind and unbind then skip all receiver work.
     */
    private final ErrorBroadcastReceiver sipErrorReceiver;

    protected Context context;

    /**
     * Leaves context unset, so context must be assigned before bindView registers the receiver.
     */
    protected BasePresenter() {

        sipErrorReceiver = new ErrorBroadcastReceiver(this);
    }

    public BasePresenter(Context ctx) {

        context = ctx;

        ErrorBroadcastReceiver receiver = null;

        sipErrorReceiver = receiver;
    }

    @Override
    public void bindView(@NonNull VIEW view) {

        this.view = view;

        // The receiver is registered before postViewBind runs, and the first updateView comes
        // after it, so the hook's setup is in place before the first redraw.
        if (sipErrorReceiver != null) {

            IntentFilter filter = new IntentFilter(Const.BROADCAST_ERROR);

            registerBroadcastReceiver(sipErrorReceiver, filter);
        }

        postViewBind();

        if (setupDone()) {

            updateView();
        }
    }

    @Override
    public MODEL getModel() {

        return model;
    }

    protected abstract void postViewBind();

    protected abstract void preViewUnbind();

    /**
     * For a finishing Activity the receiver is not registered; unregisterBroadcastReceiver later
     * tolerates that missing registration.
     */
    protected void registerBroadcastReceiver(BroadcastReceiver receiver, IntentFilter filter) {

        if (context instanceof AppCompatActivity) {

            if (((AppCompatActivity) context).isFinishing()) {

                Console.warning("We will not register receiver: %s Finishing activity: %s", receiver, context);

                return;
            }
        }

        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void setModel(MODEL model) {

        this.model = model;

        Handler handler;

        BasePresenter presenter = this;

        // Posting to the main looper runs updateView on the UI thread even when setModel is called
        // from another thread. setupDone is checked when the task runs, so a view unbound in the
        // meantime is not redrawn.
        handler = new Handler(Looper.getMainLooper());

        handler.post(() -> {

            if (presenter.setupDone()) {

                presenter.updateView();
            }
        });
    }

    protected boolean setupDone() {

        return (view() != null) && (model != null);
    }

    @Override
    public void unbindView() {

        // Runs while the view is still set, so the subclass can still reach it.
        preViewUnbind();

        view = null;

        if (sipErrorReceiver != null) {

            unregisterBroadcastReceiver(sipErrorReceiver);
        }
    }

    protected void unregisterBroadcastReceiver(BroadcastReceiver receiver) {

        try {

            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, such as after a skipped registration or a second unbind.
            context.unregisterReceiver(receiver);

        } catch (IllegalArgumentException e) {

            // Ignore
        }
    }

    protected abstract void updateView();

    public VIEW view() {

        return view;
    }
}
