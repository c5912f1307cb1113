/*
 * Shows a dialog offering three ways to start a chat, each opening its own screen through
 * Navigator, plus a cancel button. Each choice disables its button, dismisses the dialog and then
 * starts the screen, so a quick second tap is ignored.
 */
package ch.dalnelin.privatalk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.navigation.Navigator;

public class CreateChatDialog extends DialogFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // A window feature must be requested before the dialog gets its content, and that happens
        // only after onCreateView returns, so this runs first.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Taps outside the dialog no longer close it.
        getDialog().setCanceledOnTouchOutside(false);

        View view = inflater.inflate(R.layout.dialog_create_chat, container, false);

        Button createChatInviterButton = view.findViewById(R.id.create_chat_inviter_btn);
        Button createChatInviteesButton = view.findViewById(R.id.create_chat_invitees_btn);
        Button createChatBySMSButton = view.findViewById(R.id.create_chat_by_sms_btn);
        Button cancelButton = view.findViewById(R.id.cancel_btn);

        createChatInviterButton.setOnClickListener(v -> {

            createChatInviterButton.setEnabled(false);
            dismiss();
            // The hosting Activity serves as the Context; Navigator still adds
            // FLAG_ACTIVITY_NEW_TASK to the intent.
            Navigator.startCreateChatActivity(CreateChatDialog.this.getActivity());
        });

        createChatInviteesButton.setOnClickListener(v -> {

            createChatInviteesButton.setEnabled(false);
            dismiss();
            Navigator.startCreateInviteesChatActivity(CreateChatDialog.this.getActivity());
        });

        createChatBySMSButton.setOnClickListener(v -> {

            createChatBySMSButton.setEnabled(false);
            dismiss();
            Navigator.startCreateBySMSChatActivity(CreateChatDialog.this.getActivity());
        });

        // Cancel only dismisses; nothing is started.
        cancelButton.setOnClickListener(v -> CreateChatDialog.this.dismiss());

        return view;
    }
}
