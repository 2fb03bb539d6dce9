/*
 * Runs a three-step account creation wizard. A ViewPager shows step fragments, and each fragment
 * reports field edits back through its listener interface into one CreateAccountData held here.
 * Every setter stores the value, makes the pager re-read its page count and then re-checks whether
 * Next can be used. Next moves forward until the last page. On the last page it sends the
 * collected data to registerAccount, and a success opens a verification screen with request code
 * 1, whose result is passed on to this activity's caller. Back returns to the previous page, or
 * cancels the wizard from the first page.
 */
package com.raltalin.ondemand.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.raltalin.ondemand.login.data.model.CreateAccountData;
import com.raltalin.ondemand.login.data.model.GenderOption;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class CreateAccountActivity extends LoginBaseActivity
        implements CreateAccountStep1Fragment.OnFragmentInteractionListener,
        CreateAccountStep2Fragment.OnFragmentInteractionListener,
        CreateAccountStep3Fragment.OnFragmentInteractionListener {
    /**
     * Client used only for the final registration request in nextClicked.
     */
    private final SBSApiClient mApiClient = ApiProvider.getSBSApiClient();
    /**
     * Holds every value entered in the wizard. Fragments read and write it only through the
     * listener methods, so the values outlive any page's views.
     */
    private final CreateAccountData mCreateAccountData = new CreateAccountData();
    /**
     * Supplies the numeric suffix that getPregeneratedDisplayName appends when no display name has
     * been chosen yet.
     */
    private final Random random = new SecureRandom();
    private Button btnNext;
    private ImageButton btnBack;
    private TextView txtStep;
    private ProgressBar mProgressBar;
    private ViewPager mViewPager;
    /**
     * Kept so that onDestroy can cancel a registration request that is still in flight.
     */
    private Disposable mRegisterDisposable;
    public static Intent newIntent(Context context) {
        return new Intent(context, CreateAccountActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);
        mViewPager = findViewById(R.id.view_pager);
        mProgressBar = findViewById(R.id.progress_bar);
        txtStep = findViewById(R.id.txt_step);
        btnNext = findViewById(R.id.btn_next);
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        Button btnSub = findViewById(R.id.btn_bottom);
        btnBack = findViewById(R.id.btn_back);

        // Underline the bottom button text
        btnSub.setPaintFlags(btnSub.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(adapter);
        // A limit of 2 keeps both neighbours on each side alive. With three pages, every step
        // fragment stays attached while the user swipes.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(
                    int position, float positionOffset, int positionOffsetPixels) {
                // ignored
            }

            @Override
            public void onPageSelected(int position) {
                // ViewPager positions are zero-based, but the progress bar and labels count from
                // 1. For example, position 2 is step 3.
                int step = position + 1;
                mProgressBar.setProgress(step, true);
                updateStepText();
                updateNextEnabled();
                // The first two steps use the secondary "next" styling. The third step turns the
                // button into the primary "create account" action.
                if (step < 3) {
                    btnNext.setText(getString(R.string.next));
                    btnNext.setBackgroundResource(R.drawable.next_button_background);
                    btnNext.setTextColor(ContextCompat.getColor(btnNext.getContext(), R.color.sbslogin_nextbutton_text_color));
                } else {
                    btnNext.setText(getString(R.string.create_account));
                    btnNext.setBackgroundResource(R.drawable.primary_button_background);
                    btnNext.setTextColor(ContextCompat.getColor(btnNext.getContext(), R.color.sbslogin_white));
                }

                // The first page shows a close icon because Back there leaves the wizard, as
                // onBackPressed shows.
                if (position == 0) {
                    btnBack.setImageResource(R.drawable.ic_close_black);
                } else {
                    btnBack.setImageResource(R.drawable.ic_back_black);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // ignored
            }
        });
        // Passing false for autoRefresh means the tabs are not rebuilt when the adapter reports
        // data changes.
        tabLayout.setupWithViewPager(mViewPager, false);
        // This runs after the pager and tabs are wired up. It calls notifyDataSetChanged, so
        // getCount switches from getTotalPages to the data-driven getPageCount.
        adapter.setRestrictedScroll(true);
        findViewById(R.id.parent_frame).setOnClickListener(view -> hideKeyboard());
        // onPageSelected does not fire for the initial page, so the step text and Next state are
        // set here once.
        updateStepText();
        updateNextEnabled();
    }

    /**
     * Sends the analytics event for step 1, 2 or 3. Any other value logs nothing.
     */
    private void trackCreateAccountAnalyticsWith(int step) {
        switch (step) {
            case 1:
                // User visits page 1
                LoginAnalytics.trackActionLogin(
                        "createAccountStep1",
                        "email",
                        getString(R.string.language),
                        "create-account",
                        "step-1",
                        "",
                        "create-account:step-1",
                        "anonymous"
                );
                break;
            case 2:
                // User visits page 2
                LoginAnalytics.trackActionLogin(
                        "createAccountStep2",
                        "email",
                        getString(R.string.language),
                        "create-account",
                        "step-2",
                        "",
                        "create-account:step-2",
                        "anonymous"
                );
                break;
            case 3:
                // User finish Create Account
                LoginAnalytics.trackActionLogin(
                        "createAccountStep3",
                        "email",
                        getString(R.string.language),
                        "create-account",
                        "step-3",
                        "",
                        "create-account:step-3",
                        "anonymous"
                );
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the verification screen started in nextClicked's onSuccess. On
        // RESULT_OK, the access token is copied into a new result flagged createAccountSuccess.
        // Any other result code cancels. Either way the wizard closes.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent();
                intent.putExtra("accesstoken", data.getStringExtra("accesstoken"));
                intent.putExtra("createAccountSuccess", true);
                setResult(RESULT_OK, intent);
            }
            else {
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    }

    /**
     * Uses the same rule as the hardware Back key: go back one page, or exit from the first page.
     */
    public void closePressed(View view) {
        onBackPressed();
    }

    @Override
    public String getBirthYear() {
        return mCreateAccountData.yearOfBirth;
    }

    @Override
    public String getFirstName() {
        return mCreateAccountData.firstName;
    }

    @Override
    public void setFirstName(String text) {
        mCreateAccountData.firstName = text;
        if (mViewPager.getAdapter() != null) {
            mViewPager.getAdapter().notifyDataSetChanged();
        }
        updateNextEnabled();
    }

    @Override
    public GenderOption getGender() {
        // The gender is stored as its API string, so it is mapped back to a GenderOption each time
        // it is read.
        return GenderOption.Companion.optionFrom(
                mCreateAccountData.gender);
    }

    @Override
    public void setGender(GenderOption value) {
        mCreateAccountData.gender = value.getApiString();
        if (mViewPager.getAdapter() != null) {
            mViewPager.getAdapter().notifyDataSetChanged();
        }
        updateNextEnabled();
    }

    @Override
    public String getLastName() {
        return mCreateAccountData.lastName;
    }

    /**
     * Returns the stored display name when one is set. Otherwise it builds firstName + first
     * letter of lastName + a random number from 0 to 9998 with no padding. For example, "Ab", "Cd"
     * and 42 give "AbC42". Each call with no stored name can return a different suffix.
     */
    @Override
    public String getPregeneratedDisplayName() {
        return mCreateAccountData.displayName != null ? mCreateAccountData.displayName :
                String.format(
                        Locale.ENGLISH,
                        "%s%s%d",
                        mCreateAccountData.firstName,
                        mCreateAccountData.lastName.charAt(0),
                        random.nextInt(9999)
                );
    }

    @Override
    public void hideKeyboard() {
        // Moving focus to the background frame takes it away from any edit field before the soft
        // keyboard is hidden.
        findViewById(R.id.parent_frame).requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
        }
    }

    public void nextClicked(View view) {
        // Moves to the next page while one is left in the full page total. Only the last page can
        // submit.
        if (mViewPager.getCurrentItem() < mCreateAccountData.getTotalPages() - 1) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
            updateNextEnabled();
            // This passes the new zero-based index, so moving from the first page to the second
            // sends the step-1 event.
            trackCreateAccountAnalyticsWith(mViewPager.getCurrentItem());
        } else if (mCreateAccountData.getSection3Complete()) {
            showLoading(true);
            mApiClient.registerAccount(mCreateAccountData)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<HashMap<String, Object>>() {
                        @Override
                        public void onError(Throwable e) {
                            showLoading(false);
                            Log.e("SBSLogin.CreateAccount", "Could not create account: " + e.getMessage());
                            AlertDialog alertDialog = new AlertDialog.Builder(CreateAccountActivity.this)
                                    .setTitle(getString(R.string.sorry))
                                    .setMessage(getString(R.string.error_creating_account_try_again))
                                    .create();
                            alertDialog.show();
                            // Re-enables the button after a failure so the user can try again.
                            view.setEnabled(true);
                        }

                        @Override
                        public void onSubscribe(Disposable d) {
                            mRegisterDisposable = d;
                            // Disables the button as soon as the request starts, which blocks
                            // repeat submissions. After a success it stays disabled.
                            view.setEnabled(false);
                        }

                        @Override
                        public void onSuccess(HashMap<String, Object> map) {
                            Log.d("SBSLogin.CreateAccount", "Created account");

                            Intent intent =
                                    VerifyActivity.newIntent(
                                            CreateAccountActivity.this,
                                            mCreateAccountData.emailAddress,
                                            mCreateAccountData.password
                                    );
                            // Request code 1 links this launch to the branch in onActivityResult.
                            startActivityForResult(intent, 1);
                        }
                    });

            // This is logged as soon as the request is sent, before its outcome is known.
            trackCreateAccountAnalyticsWith(3);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending registration, so its callbacks never touch a destroyed activity.
        if (mRegisterDisposable != null) {
            mRegisterDisposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Steps back one page. Only on the first page does Back log an exit event and cancel the
        // wizard.
        if (mViewPager.getCurrentItem() > 0) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
        } else {
            LoginAnalytics.trackActionLogin(
                    "loginFailed",
                    "email",
                    getString(R.string.language),
                    "email",
                    "email",
                    "User exited login",
                    "create-account:step-1",
                    "anonymous"
            );
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void setDisplayName(String text) {
        // A null value clears the name. Step 2 sends null when the name is already taken. Each
        // setter below follows the same pattern: store the value, refresh the adapter count,
        // re-check Next.
        mCreateAccountData.displayName = text;
        if (mViewPager.getAdapter() != null) {
            mViewPager.getAdapter().notifyDataSetChanged();
        }
        updateNextEnabled();
    }

    @Override
    public void setEmail(String text) {
        mCreateAccountData.emailAddress = text;
        if (mViewPager.getAdapter() != null) {
            mViewPager.getAdapter().notifyDataSetChanged();
        }
        updateNextEnabled();
    }

    /**
     * Always returns null.
     */
    @Override
    public String getSubstituteDetailText() {
        return null;
    }

    @Override
    public void setPassword(String text) {
        mCreateAccountData.password = text;
        if (mViewPager.getAdapter() != null) {
            mViewPager.getAdapter().notifyDataSetChanged();
        }
        updateNextEnabled();
    }

    @Override
    public void setLastName(String text) {
        mCreateAccountData.lastName = text;
        mViewPager.getAdapter().notifyDataSetChanged();
        updateNextEnabled();
    }

    @Override
    public void setYearOfBirth(String text) {
        mCreateAccountData.yearOfBirth = text;
        if (mViewPager.getAdapter() != null) {
            mViewPager.getAdapter().notifyDataSetChanged();
        }
        updateNextEnabled();
    }

    public void whyPressed(View view) {
        // Opens the explanation dialog and logs the info click.
        AccountExplanationFragment fragment = new AccountExplanationFragment();
        fragment.show(getSupportFragmentManager(), null);

        // Track analytics
        LoginAnalytics.trackActionLogin(
                "loginInfoClick",
                "email",
                getString(R.string.language),
                "email",
                "email",
                "",
                "",
                "anonymous"
        );
    }

    private void showLoading(boolean loading) {
        View loadingProgressBar = findViewById(R.id.loading_progress_bar);
        View progressOverlay = findViewById(R.id.progress_overlay);
        int visibility = loading ? View.VISIBLE : View.GONE;
        loadingProgressBar.setVisibility(visibility);
        progressOverlay.setVisibility(visibility);
        // The overlay is raised first and the spinner second, so the spinner ends up above the
        // overlay, and both sit above the pager.
        if (loading) {
            progressOverlay.bringToFront();
            loadingProgressBar.bringToFront();
        }
    }

    private void updateNextEnabled() {
        // Starts in the dimmed, unclickable state, and only the branches below re-enable it.
        btnNext.setAlpha(0.3f);
        btnNext.setClickable(false);
        // Any page before the adapter's last page lets the user continue. The adapter count comes
        // from getPageCount while scrolling is restricted.
        if (mViewPager.getCurrentItem() < mViewPager.getAdapter().getCount() - 1) {
            btnNext.setAlpha(1);
            btnNext.setClickable(true);
        } else {
            if (mCreateAccountData.getSection3Complete()) {
                btnNext.setAlpha(1);
                btnNext.setClickable(true);
            }
        }
    }

    private void updateStepText() {
        // Builds text such as "Step 2/3", with the current step in dark bold and the total in
        // grey. That example assumes getTotalPages returns 3 on the second page.
        int current = mViewPager.getCurrentItem() + 1;

        String stepLabel = getResources().getString(R.string.step);
        txtStep.setText(Html.fromHtml(
                String.format(
                        Locale.getDefault(),
                        "<b><font color=\"#1B2024\">" + stepLabel + " %d</font>" +
                                "<font color=\"#9FA9B3\">/%d</font></b>",
                        current,
                        mCreateAccountData.getTotalPages()
                )
        ));
    }

    /**
     * Creates the step fragments on demand. Its page count can be limited to the pages the
     * collected data currently allows.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {
        private boolean restrictedScroll = false;

        PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // When restricted, the count comes from the data's getPageCount. Otherwise it is the
            // full getTotalPages.
            return restrictedScroll ?
                    mCreateAccountData.getPageCount() : mCreateAccountData.getTotalPages();
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return CreateAccountStep1Fragment.newInstance();
                case 1:
                    return CreateAccountStep2Fragment.newInstance();
                case 2:
                    return CreateAccountStep3Fragment.newInstance();
                default:
                    // Only three step fragments exist, so any larger position fails here.
                    throw new IllegalStateException("Shouldn't be able to get more than 3 pages");
            }
        }

        void setRestrictedScroll(boolean restrictedScroll) {
            this.restrictedScroll = restrictedScroll;
            // Makes the pager re-query getCount right away under the new mode.
            notifyDataSetChanged();
        }
    }
}
