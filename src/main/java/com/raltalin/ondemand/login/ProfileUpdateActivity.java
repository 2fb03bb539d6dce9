/*
 * Asks a user who signed in through a social provider for the profile fields the server reported
 * missing, sends them, and finishes with a completed login token. The missing field names arrive
 * in the launch intent and are handed to the hosted CreateAccountStep3Fragment. The fragment
 * writes the chosen gender and birth year back through the listener methods here. Both values live
 * in this activity and survive recreation through the saved instance state. nextClicked checks
 * that each required field is set, sends the profile update, completes the login and returns the
 * token to the caller.
 */
package com.raltalin.ondemand.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.raltalin.ondemand.login.data.model.GenderOption;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

public class ProfileUpdateActivity extends LoginBaseActivity implements CreateAccountStep3Fragment.OnFragmentInteractionListener {

    public static Intent newIntent(final Context context, final String accessToken, final ArrayList<String> missing) {
        final Intent intent = new Intent(context, ProfileUpdateActivity.class);
        intent.putExtra("accessToken", accessToken);
        intent.putStringArrayListExtra("missing", missing);
        return intent;
    }

    /**
     * Field names the server reported as missing; nextClicked checks only "gender" and "birthday"
     * against it.
     */
    private ArrayList<String> mMissing;
    private String mAccessToken;
    /**
     * Kept as the API string rather than the enum so it can be saved in the Bundle and sent as is;
     * null means nothing has been chosen yet.
     */
    private String mGender;
    private String mYearOfBirth;
    private View mProgressBar;
    private View mProgressOverlay;
    private Disposable mProfileUpdateDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_update);

        mProgressBar = findViewById(R.id.progress_bar);
        mProgressOverlay = findViewById(R.id.progress_overlay);

        mAccessToken = getIntent().getStringExtra("accessToken");
        mMissing = getIntent().getStringArrayListExtra("missing");

        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores it; in that case the values the user had picked are restored instead.
        if (savedInstanceState == null) {
            final CreateAccountStep3Fragment fragment = CreateAccountStep3Fragment.newInstance(mMissing);
            getSupportFragmentManager().beginTransaction().add(R.id.frame_fragment, fragment).commit();
        } else {
            mGender = savedInstanceState.getString("gender");
            mYearOfBirth = savedInstanceState.getString("yearOfBirth");
        }

        Button whyButton = findViewById(R.id.btn_why);
        whyButton.setPaintFlags(whyButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // The screen-view analytics event is sent once per fresh launch, not again after
        // recreation.
        if (savedInstanceState == null) {
            LoginAnalytics.trackState("create-account:moredetails-facebook", "create-account", "moredetails-facebook", false, getString(R.string.language));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("gender", mGender);
        outState.putString("yearOfBirth", mYearOfBirth);
    }

    @Override
    protected void onDestroy() {
        if (mProfileUpdateDisposable != null) {
            mProfileUpdateDisposable.dispose();
        }
        super.onDestroy();
    }

    public void closePressed(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    //region Fragment Interaction
    @Override
    public void setYearOfBirth(String birthYear) {
        mYearOfBirth = birthYear;
    }

    @Override
    public String getBirthYear() {
        return mYearOfBirth;
    }

    @Override
    public void setGender(GenderOption gender) {
        // getGender converts this string back through optionFrom, so the fragment sees the same
        // choice after recreation.
        mGender = gender.getApiString();
    }

    @Override
    public GenderOption getGender() {
        return GenderOption.Companion.optionFrom(mGender);
    }

    @Override
    public String getSubstituteDetailText() {
        return getString(R.string.social_details_explanation);
    }

    //endregion

    @SuppressLint("CheckResult")
    public void nextClicked(View view) {

        SBSApiClient apiClient = ApiProvider.getSBSApiClient();

        // validate entries
        if (mMissing.contains("gender") && mGender == null) {
            return;
        }
        // Each field listed as missing must have been set through the fragment before anything is
        // sent; fields not listed may still be null and are sent as they are.
        if (mMissing.contains("birthday") && mYearOfBirth == null) {
            return;
        }

        // send profile update data
        final Single<String> loginSingle = apiClient.profileUpdate(mAccessToken, mGender, mYearOfBirth, true)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> showLoading(true))
                .flatMap(result -> LoginHelper.getCompleteLoginSingle(apiClient, Single.just(mAccessToken), null));

        // The update is observed on the main thread, so the loading view shown on subscribe and
        // both callbacks run there. A successful update then completes the login with the existing
        // access token and no email. onDestroy disposes this subscription so a late result does
        // not reach a finished activity.
        mProfileUpdateDisposable = loginSingle.subscribe(token -> {
                    Intent intent = new Intent();
                    intent.putExtra("accesstoken", token);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }, throwable -> {
                    showLoading(false);
                    Log.e("UPDATE_PROFILE", "Could not create account: " + throwable.getMessage());
                new AlertDialog.Builder(this).setTitle(getString(R.string.sorry)).setMessage(getString(R.string.error_try_again)).create().show();
        });
    }

    public void whyPressed(View view) {
        new PersonalDetailsExplanationFragment().show(this.getSupportFragmentManager(), null);
    }

    /**
     * Toggles the bar and overlay together and raises both above the fragment container.
     */
    private void showLoading(final boolean show) {
        final int visibility = show ? View.VISIBLE : View.GONE;
        mProgressBar.setVisibility(visibility);
        mProgressOverlay.setVisibility(visibility);
        mProgressOverlay.bringToFront();
        mProgressBar.bringToFront();
    }
}
