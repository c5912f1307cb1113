/*
 * Shows a one-page onboarding screen. A ViewPager holds an adapter that reports a single page, a
 * PlaceholderFragment with section number 1. That page's enter button opens the home activity and
 * closes the onboarding activity. The button disables itself on tap so repeated taps cannot start
 * home twice, and onResume re-enables it.
 */
package ch.dalnelin.privatalk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import annotations.FieldKeep;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.navigation.Navigator;

public class OnBoardingActivity extends SekurActivity {

    @Override
    @FieldKeep
    protected View mainView() {

        return findViewById(R.id.onBoardingRootLayout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.onboarding_activity_main);

        SectionsPagerAdapter sectionsPagerAdapter =
                new SectionsPagerAdapter(getSupportFragmentManager());

        ViewPager viewPager = findViewById(R.id.onboardingViewPager);

        viewPager.setAdapter(sectionsPagerAdapter);
    }

    /**
     * getCount is 1, so the pager only ever requests position 0. Pages have no titles.
     */
    private static class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {

            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Adds one so that section numbers start at 1; position 0 gives section 1.
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {

            return 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            return null;
        }
    }

    public static class PlaceholderFragment extends Fragment {

        private static final String ARG_SECTION_NUMBER = "section_number";

        private Button button;

        /**
         * Stores the section number in the fragment arguments, so it is restored with the
         * fragment's saved state.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {

            PlaceholderFragment fragment = new PlaceholderFragment();

            Bundle args = new Bundle();

            args.putInt(ARG_SECTION_NUMBER, sectionNumber);

            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.onboarding_fragment_main, container, false);

            button = rootView.findViewById(R.id.onboardingEnterButton);

            if (button != null) {

                // The button is disabled before navigating, so a second tap is ignored. If the
                // activity is gone or already finishing, nothing starts and the button stays
                // disabled until the next onResume.
                button.setOnClickListener(v -> {

                    v.setEnabled(false);

                    Activity a = getActivity();

                    if (a != null && !a.isFinishing()) {

                        Navigator.startHomeActivity(a, null, null, null);

                        a.finish();
                    }
                });
            }

            return rootView;
        }

        @Override
        public void onResume() {

            super.onResume();

            // Re-enables the button that was disabled by a tap, for example when the user returns
            // to this screen.
            button.setEnabled(true);
        }
    }
}
