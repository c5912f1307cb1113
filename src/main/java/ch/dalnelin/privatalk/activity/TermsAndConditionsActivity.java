/*
 * Shows the terms and conditions from a bundled HTML asset in a WebView under a toolbar, whose up
 * arrow closes the screen.
 */
package ch.dalnelin.privatalk.activity;

import ch.dalnelin.privatalk.R;

import annotations.FieldKeep;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

public class TermsAndConditionsActivity extends SekurActivity {

    /**
     * Assigned in onCreate after the layout is inflated.
     */
    WebView webView;

    @FieldKeep
    @Override
    protected View mainView() {

        return findViewById(R.id.terms_main);
    }

    @Override
    protected boolean getFitInsideSystemBoundaries() {

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_terms_and_conditions);

        webView = findViewById(R.id.webView);

        // The toolbar becomes the support action bar, with an up arrow and the terms title.
        setupActionBar();

        // The file is read from the app's assets folder, so no network is involved.
        webView.loadUrl("file:///android_asset/tc.html");
    }

    private void setupActionBar() {

        Toolbar toolbar = findViewById(R.id.tool_bar);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.title_activity_terms_and_conditions);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow only finishes this activity, returning to whichever screen opened it rather
        // than to a declared parent.
        if (item.getItemId() == android.R.id.home) {

            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
