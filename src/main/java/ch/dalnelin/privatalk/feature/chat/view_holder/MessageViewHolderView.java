/*
 * A LinearLayout subclass that only forwards the three standard view constructors; the
 * Context-and-AttributeSet one is what lets XML layouts inflate it by name.
 */
package ch.dalnelin.privatalk.feature.chat.view_holder;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MessageViewHolderView extends LinearLayout {

    public MessageViewHolderView(Context context) {

        super(context);
    }

    public MessageViewHolderView(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public MessageViewHolderView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
    }
}
