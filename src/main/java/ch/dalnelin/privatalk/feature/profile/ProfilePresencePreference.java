/*
 * A list preference that shows a presence indicator image and offers Online, Busy, Away and
 * Offline; the chosen PRESENCE goes to a registered Callbacks listener. On bind it reads the
 * stored presence string under "PROFILE_KEYS.PRESENCE", converts it with SIPUtil and updates the
 * indicator. The fragment also calls setPresence directly when the presenter reports a change.
 */
package ch.dalnelin.privatalk.feature.profile;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.commons.data.PRESENCE;
import ch.dalnelin.privatalk.commons.util.SIPUtil;

import com.dalrovia.widget.circleimageview.CircleImageView;

/**
 * A preference for the user's presence status
 */
public class ProfilePresencePreference extends ListPreference {

  public interface Callbacks {

    void changePresenceTo(PRESENCE presence);
  }

  private Callbacks listener;
  /**
   * Stays null until onCreateView, so setPresence does nothing before the view exists.
   */
  private CircleImageView presenceIndicator;

  public ProfilePresencePreference(Context context, AttributeSet attrs) {

    super(context, attrs);
  }

  public ProfilePresencePreference(Context context, AttributeSet attrs, int defStyle) {

    super(context, attrs, defStyle);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public ProfilePresencePreference(Context context, AttributeSet attrs, int defStyleAttr,
      int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  public ProfilePresencePreference(Context context) {

    super(context);
  }

  @Override
  protected void onBindView(View view) {

    super.onBindView(view);

    // "offline" is the default when no presence string is stored.
    setPresence(SIPUtil.presenceActivityTypeFromString(getSharedPreferences().getString("PROFILE_KEYS.PRESENCE", "offline")));
  }

  @Override
  protected View onCreateView(ViewGroup parent) {

    View rootView = super.onCreateView(parent);
    presenceIndicator = rootView.findViewById(R.id.preference_presence);

    return rootView;
  }

  @Override
  protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

    builder.getContext().setTheme(R.style.AppTheme_Dialog_ProfilePreferences);
    // The item order matches the switch indexes 0 to 3 below.
    builder.setItems(new CharSequence[]{
        getContext().getString(R.string.title_online),
        getContext().getString(R.string.title_busy),
        getContext().getString(R.string.title_away),
        getContext().getString(R.string.title_offline)}, (dialog, which) -> {

      // Taps made after unregisterListener are ignored.
      if(listener == null) {
        return;
      }

      switch (which) {
        case 0:
          listener.changePresenceTo(PRESENCE.Online);
          break;
        case 1:
          listener.changePresenceTo(PRESENCE.Busy);
          break;
        case 2:
          listener.changePresenceTo(PRESENCE.Away);
          break;
        case 3:
          listener.changePresenceTo(PRESENCE.Offline);
          break;
        // Any index outside 0 to 3 also reports Offline.
        default:
          listener.changePresenceTo(PRESENCE.Offline);
      }
    });
    // Removing the buttons and the title leaves only the list in the dialog.
    builder.setPositiveButton(null, null);
    builder.setNegativeButton(null, null);
    builder.setTitle(null);
  }

  public void registerListener(Callbacks presenceListener) {
    listener = presenceListener;
  }

  public void setPresence(PRESENCE status) {

    // Calls made before the view exists are dropped, and onBindView applies the stored value
    // later.
    if (presenceIndicator == null) {
      return;
    }

    int resourceID;

    // Online, Busy and Away each have their own image. Offline and any other value fall to the
    // default image.
    switch (status) {
      case Online:
        resourceID = 2131100650;
        break;
      case Busy:
        resourceID = 2131099707;
        break;
      case Away:
        resourceID = 2131099686;
        break;
      default:
        resourceID = 2131100647;
    }

    presenceIndicator.setImageResource(resourceID);
  }

  public void unregisterListener() {
    listener = null;
  }
}
