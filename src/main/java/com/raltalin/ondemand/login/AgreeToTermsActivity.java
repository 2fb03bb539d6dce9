/*
 * Shows the fine print and the terms and conditions, and returns the user's choice to the activity
 * that started it. The fine print comes from a local HTML string, while the terms text is loaded
 * from the API as the "tc" policy. It does this only when the layout has a visible terms view.
 * agree and disagree set RESULT_OK or RESULT_CANCELED and then finish the activity.
 */
package com.raltalin.ondemand.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class AgreeToTermsActivity extends AppCompatActivity {

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, AgreeToTermsActivity.class);
        return intent;
    }

    /**
     * The client is obtained when the field is initialised, before onCreate runs.
     */
    private final SBSApiClient mSBSApiClient = ApiProvider.getSBSApiClient();
    private Disposable mTermsDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agree_to_terms);

        TextView lblFinePrint = findViewById(R.id.lbl_finePrint);
        lblFinePrint.setText(Html.fromHtml(getString(R.string.sbslogin_fineprint)));

        int linkTextColor = ContextCompat.getColor(this, R.color.sbslogin_heading_text);
        lblFinePrint.setMovementMethod(LinkMovementMethod.getInstance());
        lblFinePrint.setLinkTextColor(linkTextColor);

        TextView lblTerms = findViewById(R.id.lbl_terms);
        // The terms are fetched only when the layout has a terms view and it is visible, so
        // layouts without one skip the network call.
        if (lblTerms != null && lblTerms.getVisibility() == View.VISIBLE) {
            mTermsDisposable = mSBSApiClient.displayPolicy("tc")
                    .toObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        // response.string() reads the whole response body as text, and the label
                        // then scrolls rather than following links.
                        lblTerms.setText(Html.fromHtml(response.string()));
                        lblTerms.setMovementMethod(ScrollingMovementMethod.getInstance());
                    }, throwable -> {
                        // On failure the error is only logged, and the terms view keeps whatever
                        // text the layout gave it.
                        Log.e("GetPolicy", throwable.getMessage());
                    });
        }

        // A null state means this is a new start and not a recreation after rotation, so the
        // screen is tracked once.
        if(savedInstanceState == null){
            LoginAnalytics.trackState("create-account:confirmation", "create-account", "confirmation", false,
                    getString(R.string.language));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTermsDisposable != null) {
            mTermsDisposable.dispose();
        }
    }

    /**
     * These handlers take a View, so the layout's buttons can call them; the result code tells the
     * caller whether the user accepted.
     */
    public void agree(View view) {
        setResult(Activity.RESULT_OK);
        finish();
    }

    public void disagree(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

}
