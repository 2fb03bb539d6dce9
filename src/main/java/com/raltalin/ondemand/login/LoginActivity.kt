/*
 * Runs the sign-in screen, where email/password, Google and Facebook logins each become a
 * LoginHelper single that yields an access token. Every single is consumed by an observer from
 * getLoginSubscriber. Success finishes with RESULT_OK and the token in an extra. A failure either
 * shows an error on the password field or opens a follow-up activity (verify, missing email,
 * profile update, terms), whose RESULT_OK comes back through onActivityResult and finishes with
 * the token it returns. The intent extras "social" and "createAccount" skip the form and start a
 * provider login or account creation directly, and a cancel in that mode closes the screen.
 */
package com.raltalin.ondemand.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Scope
import com.raltalin.ondemand.login.data.model.AgreementToTermsRequiredException
import com.raltalin.ondemand.login.data.model.AuthException
import com.raltalin.ondemand.login.data.model.NoEmailException
import com.raltalin.ondemand.login.data.model.ProfileIncompleteException
import com.raltalin.ondemand.login.data.model.SocialProvider
import com.raltalin.ondemand.login.data.model.ValidationRequiredException
import io.reactivex.Observable
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.net.UnknownHostException

/**
 * Acts as the connection-failure listener that setupGoogle passes to enableAutoManage on the
 * GoogleApiClient.
 */
class LoginActivity : LoginBaseActivity(), GoogleApiClient.OnConnectionFailedListener {

    private var txtUsername: SBSInputField? = null
    private var txtPassword: SBSInputField? = null
    private var btnFacebook: Button? = null
    private var btnGoogle: View? = null
    private var btnClose: View? = null
    private var btnCreateAccount: Button? = null
    private var btnSignIn: Button? = null

    private var mApiClient: SBSApiClient? = null
    private var mFacebookCallbackManager: CallbackManager? = null
    private var mGoogleApiClient: GoogleApiClient? = null
    private var mProgressOverlay: View? = null
    private var mProgressBar: ProgressBar? = null
    private var mScrollView: View? = null
    /**
     * socialLogin sets these two fields before each social request, and they are read only when
     * AgreeToTermsActivity returns RESULT_OK, so the accepted terms can be followed by a retry of
     * the same login. An email login leaves them unchanged.
     */
    private var pendingSocialToken: String? = null
    private var pendingSocialProvider: String? = null

    /**
     * Holds the form-validation subscription and each login request's disposable, which is added
     * in the observer's onSubscribe. Clearing it in onDestroy disposes them, so no result reaches
     * the views after the activity is gone.
     */
    private val mCompositeDisposable = CompositeDisposable()

    /**
     * Holds the method label sent with the success and failure analytics events. It is overwritten
     * whenever a login starts, so it names the most recent attempt.
     */
    private var mLoginMethodAnalytics = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)
        mProgressBar = this.findViewById(R.id.progress_bar)
        txtUsername = this.findViewById(R.id.txt_email)
        txtPassword = this.findViewById(R.id.txt_password)

        btnFacebook = findViewById(R.id.btn_facebook)
        btnGoogle = findViewById(R.id.btn_google)
        mProgressOverlay = findViewById(R.id.progress_overlay)
        btnCreateAccount = findViewById(R.id.btn_createaccount)
        btnSignIn = findViewById(R.id.btn_login)
        mScrollView = findViewById(R.id.scroll_view)
        btnClose = findViewById(R.id.btn_close)
        val imgBackground: ImageView = findViewById(R.id.img_background)!!
        btnCreateAccount?.apply { setPaintFlags(paintFlags) }

        mApiClient = ApiProvider.getSBSApiClient()

        // Both providers must be set up before the social branch below runs, because doGoogleLogin
        // uses mGoogleApiClient and the Facebook result needs the callback registered in
        // setupFacebook.
        setupFacebook()
        setupGoogle()
        setupFormValidation()

        showLoading(false)
        showUI(true)
        imgBackground.setImageResource(R.drawable.sbslogin_background)

        val provider = intent.getSerializableExtra("social") as SocialProvider?
        if (provider != null) {
            when (provider) {
                SocialProvider.GOOGLE -> {
                    doGoogleLogin(false)
                    showUI(false)
                    imgBackground.setImageResource(R.drawable.sbslogin_social_background)
                }
                SocialProvider.FACEBOOK -> {
                    doFacebookLogin(false)
                    showUI(false)
                    imgBackground.setImageResource(R.drawable.sbslogin_social_background)
                }
                else -> {
                }
            }
        }
        // If both extras are set, the social flow is started and CreateAccountActivity is opened
        // as well.
        val isCreateAccount = intent.getBooleanExtra("createAccount", false)
        if (isCreateAccount) {
            gotoCreateAccount()
        } else if (provider == null) {
            LoginAnalytics.trackActionLogin("loginInitiated", "email", getString(R.string.language), "sign-in", "sign-in", "", "sign-in")
        }
    }

    override fun onResume() {
        super.onResume()

        // The listener is reattached on every resume. The password field's action button opens the
        // forgot-password screen.
        txtPassword?.setListener(object : SBSInputField.Listener {
            override fun actionClicked() {
                forgotPassword(txtPassword)
            }

            override fun onTextChanged(text: String) {}
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        mCompositeDisposable.clear()
    }

    /**
     * This method takes a View, the signature Android's XML onClick attribute expects. It cancels
     * without returning any token.
     */
    fun closePressed(view: View?) {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    fun createAccount(view: View?) {
        gotoCreateAccount()
    }

    /**
     * The result returns to onActivityResult with RC_SIGN_IN. The loading overlay stays up until
     * that result or a login error hides it.
     */
    private fun doGoogleLogin(sendAnalytics: Boolean) {
        showLoading(true)
        mLoginMethodAnalytics = "google"

        if(sendAnalytics)
            LoginAnalytics.trackActionLogin("loginInitiated", "google", getString(R.string.language), "sign-in", "sign-in", "", "sign-in")

        val signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient)

        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    fun forgotPassword(view: View?) {
        startActivity(ForgotPasswordActivity.newIntent(this))
    }

    /**
     * Called by the auto-managed client when Play services cannot connect. The generic ERROR
     * status string goes to the password field, which serves as the screen's only error display.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        txtPassword?.setError(GoogleSignInStatusCodes.getStatusCodeString(CommonStatusCodes.ERROR))
    }

    /**
     * setupFormValidation enables the sign-in button only while both fields are non-empty. This
     * path runs the same observer as the social logins.
     */
    fun traditionalLoginClicked(view: View?) {
        mLoginMethodAnalytics = "email"

        val username = txtUsername?.getText().toString()
        val password = txtPassword?.getText().toString()
        LoginHelper.getExpressLoginSingle(mApiClient, username, password)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getLoginSubscriber())
    }

    /**
     * The Facebook activity returns through the else branch of onActivityResult. That branch hands
     * the result to mFacebookCallbackManager, which invokes the callback registered in
     * setupFacebook.
     */
    private fun doFacebookLogin(sendAnalytics: Boolean) {
        showLoading(true)
        mLoginMethodAnalytics = "facebook"

        if(sendAnalytics)
            LoginAnalytics.trackActionLogin("loginInitiated", "facebook", getString(R.string.language), "sign-in", "sign-in", "", "sign-in")

        LoginManager.getInstance().logInWithReadPermissions(this@LoginActivity, listOf("public_profile", "email", "user_birthday"))
    }

    /**
     * Only RESULT_CANCELED is acted on, and only when the screen was opened in direct mode. In
     * normal mode the user stays on the form.
     */
    private fun finishIfDirectSocial(resultCode: Int) {
        val provider = intent.getSerializableExtra("social") as SocialProvider?
        val isCreateAccount = intent.getBooleanExtra("createAccount", false)
        if (resultCode == Activity.RESULT_CANCELED && (provider != null || isCreateAccount)) {
            // Launched straight into a social login or account creation, so a cancel
            // returns the user to the host app.
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }


    /**
     * A terms result is handled first: RESULT_OK replays the pending social login with agreement,
     * and any other code may close the activity. For every other request, a cancel hides the
     * loading overlay, may finish the activity, and then the result is dispatched by request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_AGREE_TO_TERMS) {
            if (resultCode == Activity.RESULT_OK) {
                socialLoginWithAgreement(pendingSocialToken, pendingSocialProvider)
            } else {
                finishIfDirectSocial(resultCode)
            }
        }else {
            if (resultCode == Activity.RESULT_CANCELED) {
                showLoading(false)
            }
            finishIfDirectSocial(resultCode)
            when (requestCode) {
                RC_SIGN_IN -> {
                    handleGoogleResult(Auth.GoogleSignInApi.getSignInResultFromIntent(data))
                }
                // REQUEST_CREATE_ACCOUNT also equals 1, so a RESULT_OK from CreateAccountActivity
                // lands in this branch as well and finishes with createAccount set to true.
                REQUEST_VERIFY_AND_SIGNIN -> {
                    if (resultCode == Activity.RESULT_OK) {
                        // If data is null or the extra is missing, the token becomes "" and the
                        // activity still finishes with RESULT_OK.
                        val accessToken = data?.getStringExtra("accesstoken") ?: ""
                        finishWithAccessToken(accessToken, true)
                    }
                }
                REQUEST_PROFILE_UPDATE, REQUEST_EMAIL -> {
                    if (resultCode == Activity.RESULT_OK) {
                        val accessToken = data?.getStringExtra("accesstoken") ?: ""
                        finishWithAccessToken(accessToken, false)
                    }
                }
                else -> {
                    // Request codes not listed above, including the Facebook login's, go to the
                    // superclass and then to the CallbackManager.
                    super.onActivityResult(requestCode, resultCode, data)
                    mFacebookCallbackManager?.onActivityResult(requestCode, resultCode, data)
                }
            }
        }
    }

    /**
     * Every successful path ends here. It sends loginSuccess with the current method label,
     * returns the token and the createAccount flag as extras, and closes the screen.
     */
    private fun finishWithAccessToken(accessToken: String, createAccount: Boolean) {
        LoginAnalytics.trackActionLogin("loginSuccess", mLoginMethodAnalytics, getString(R.string.language), "sign-in", "sign-in", "", "sign-in", "login")
        val intent = Intent()
        intent.putExtra(EXTRA_ACCESS_TOKEN, accessToken)
        intent.putExtra(EXTRA_CREATE_ACCOUNT_SUCCESS, createAccount)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * A new observer is built for each request, and the email, social and agreed-social paths all
     * share this logic. They differ only by the label held in mLoginMethodAnalytics.
     */
    private fun getLoginSubscriber(): SingleObserver<String> {
        return object : SingleObserver<String> {
            override fun onSubscribe(disposable: Disposable) {
                mCompositeDisposable.add(disposable)
                // Shows the overlay and clears the previous error as soon as the request is
                // subscribed.
                showLoading(true)
                txtPassword?.setError(null)
            }

            override fun onSuccess(accessToken: String) {
                finishWithAccessToken(accessToken, false)
            }

            override fun onError(ex: Throwable) {
                Log.e(TAG, "Could not login: " + ex.message)
                showLoading(false)
                // The form is shown again on every error, so a failed direct social login leaves
                // the user on the normal email screen.
                showUI(true)

                if (ex is AuthException) {
                    txtPassword?.setError(R.string.invalid_details)
                    LoginAnalytics.trackActionLogin("loginFailed", mLoginMethodAnalytics,
                            getString(R.string.language), "sign-in", "sign-in", getString(R.string.invalid_details), "sign-in")
                } else if (ex is UnknownHostException) {
                    txtPassword?.setError(R.string.could_not_connect)
                    LoginAnalytics.trackActionLogin("loginFailed", mLoginMethodAnalytics,
                            getString(R.string.language), mLoginMethodAnalytics, mLoginMethodAnalytics, getString(R.string.could_not_connect))
                } else if (ex is ValidationRequiredException) {
                    // Verification receives the login token from the exception together with the
                    // text currently in the email field.
                    val intent = VerifyActivity.newSecondLayoutIntent(this@LoginActivity, ex.loginToken, txtUsername?.getText().toString())
                    startActivityForResult(intent, REQUEST_VERIFY_AND_SIGNIN)
                    LoginAnalytics.trackActionLogin("loginFailed", mLoginMethodAnalytics, getString(R.string.language),
                            mLoginMethodAnalytics, mLoginMethodAnalytics, "ValidationRequired")
                } else if (ex is NoEmailException) {
                    val intent = MissingEmailActivity.newIntent(this@LoginActivity, ex.accessToken, ex.socialProvider)
                    startActivityForResult(intent, REQUEST_EMAIL)
                    LoginAnalytics.trackActionLogin("loginFailed", mLoginMethodAnalytics, getString(R.string.language),
                            mLoginMethodAnalytics, mLoginMethodAnalytics, "No email")
                } else if (ex is ProfileIncompleteException) {
                    // The profile-update and terms branches open their activities without sending
                    // a loginFailed event.
                    val intent = ProfileUpdateActivity.newIntent(this@LoginActivity, ex.accessToken, ex.missing)
                    startActivityForResult(intent, REQUEST_PROFILE_UPDATE)
                } else if (ex is AgreementToTermsRequiredException) {
                    val intent = AgreeToTermsActivity.newIntent(this@LoginActivity)
                    // On RESULT_OK, onActivityResult retries with pendingSocialToken and
                    // pendingSocialProvider and passes the agreement flag.
                    startActivityForResult(intent, REQUEST_AGREE_TO_TERMS)
                } else {
                    txtPassword?.setError(getString(R.string.unknown_error))
                    LoginAnalytics.trackActionLogin("loginFailed", mLoginMethodAnalytics,
                            getString(R.string.language), mLoginMethodAnalytics, mLoginMethodAnalytics, getString(R.string.unknown_error))
                }
            }
        }
    }

    private fun gotoCreateAccount() {
        LoginAnalytics.trackActionLogin("createAccountInitiated", "email", getString(R.string.language), "email", "email")
        val intent = CreateAccountActivity.newIntent(this)
        startActivityForResult(intent, REQUEST_CREATE_ACCOUNT)
    }

    /**
     * If the result succeeds but has a null account, nothing more happens. On failure the message
     * is the status message if it is non-empty, otherwise the string for the status code. If the
     * result or its status is null, the code falls back to DEVELOPER_ERROR, so a null result shows
     * DEVELOPER_ERROR's status string.
     */
    private fun handleGoogleResult(result: GoogleSignInResult?) {
        Log.d(TAG, "handleSignInResult:" + result?.isSuccess())
        if (result != null && result.isSuccess()) {
            val acct = result.signInAccount
            acct?.let {
                // Sends the server auth code requested in setupGoogle to the backend, not an ID
                // token.
                socialLogin(acct.serverAuthCode, "google")
            }
        } else {
            val statusMessage = result?.status?.statusMessage
            val message = if (statusMessage.isNullOrEmpty())
                GoogleSignInStatusCodes.getStatusCodeString(result?.status?.statusCode
                        ?: CommonStatusCodes.DEVELOPER_ERROR)
            else
                statusMessage
            txtPassword?.setError(message)
            LoginAnalytics.trackActionLogin("loginFailed", "google",
                    getString(R.string.language), "sign-in", "sign-in", message ?: "", "sign-in")
        }
    }

    private fun setupFacebook() {
        mFacebookCallbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(mFacebookCallbackManager,
                object : FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult) {
                        Log.d(TAG, "Facebook logged in!")
                        socialLogin(loginResult.accessToken.token, "facebook")
                    }

                    // A cancel only records analytics here. The Facebook activity returns
                    // RESULT_CANCELED, and that is what hides the loading overlay in
                    // onActivityResult.
                    override fun onCancel() {
                        LoginAnalytics.trackActionLogin("loginFailed", "facebook", getString(R.string.language), "facebook",
                                "facebook", "Sign in action cancelled")
                    }

                    override fun onError(error: FacebookException) {
                        val message = error.message
                        Log.e(TAG, "Could not sign in to facebook: " + message)
                        txtPassword?.setError(getString(R.string.unknown_error))
                        LoginAnalytics.trackActionLogin("loginFailed", "facebook", getString(R.string.language), "facebook",
                                "facebook", message ?: getString(R.string.unknown_error))
                    }
                })

        btnFacebook?.setOnClickListener { doFacebookLogin(true) }
        // Logging out at setup means the next Facebook login starts without a cached session.
        LoginManager.getInstance().logOut()
    }

    private fun setupFormValidation() {
        btnSignIn?.isEnabled = false
        // Each stream maps the field's text to whether it is non-empty.
        val usernameObservable =
                RxEditText
                        .textChanges(txtUsername?.editText)
                        .map { text: String -> text.isNotEmpty() }
        val passwordObservable =
                RxEditText
                        .textChanges(txtPassword?.editText)
                        .map { text: String -> text.isNotEmpty() }
        val disposable: Disposable = Observable.combineLatest(usernameObservable, passwordObservable,
                { usr: Boolean, pwd: Boolean -> usr && pwd }).doOnNext { enabled: Boolean -> btnSignIn?.isEnabled = enabled }.subscribe()
        mCompositeDisposable.add(disposable)
    }

    private fun setupGoogle() {
        btnGoogle?.setOnClickListener { doGoogleLogin(true) }
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(Scope("email"), Scope("profile"))
                .requestServerAuthCode(getString(R.string.google_signin_server))
                .build()

        // enableAutoManage ties connect and disconnect to this activity's lifecycle and sends
        // failures to onConnectionFailed.
        mGoogleApiClient = GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addConnectionCallbacks(object : GoogleApiClient.ConnectionCallbacks {
                    // Signing out on every connect clears the previously chosen Google account, so
                    // the next sign-in intent does not reuse it silently.
                    override fun onConnected(bundle: Bundle?) {
                        Auth.GoogleSignInApi.signOut(mGoogleApiClient)
                    }

                    override fun onConnectionSuspended(i: Int) {
                        txtPassword?.setError(GoogleSignInStatusCodes.getStatusCodeString(CommonStatusCodes.NETWORK_ERROR))
                    }
                })
                .build()
    }

    /**
     * bringToFront puts the overlay, and then the bar, above the form so both draw on top of it.
     */
    private fun showLoading(show: Boolean) {
        mProgressBar?.visibility = if (show) View.VISIBLE else View.GONE
        mProgressOverlay?.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            mProgressOverlay?.bringToFront()
            mProgressBar?.bringToFront()
        }
    }

    private fun showUI(show: Boolean) {
        mScrollView?.visibility = if (show) View.VISIBLE else View.GONE
        btnCreateAccount?.visibility = if (show) View.VISIBLE else View.GONE
        btnClose?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * The token and provider are saved first, so a terms-required error can retry them after
     * agreement.
     */
    private fun socialLogin(socialToken: String?, provider: String?) {
        pendingSocialToken = socialToken
        pendingSocialProvider = provider
        LoginHelper.getExpressSocialAuth(mApiClient, socialToken, provider)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getLoginSubscriber())
    }

    /**
     * Repeats the social login with the extra true argument, sent after the user accepts the
     * terms.
     */
    private fun socialLoginWithAgreement(socialToken: String?, provider: String?) {
        LoginHelper.getExpressSocialAuth(mApiClient, socialToken, provider, true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getLoginSubscriber())
    }

    companion object {
        /**
         * These request codes are the keys onActivityResult dispatches on.
         */
        private const val RC_SIGN_IN = 0
        private const val REQUEST_VERIFY_AND_SIGNIN = 1
        /**
         * This code has the same value as REQUEST_VERIFY_AND_SIGNIN, so onActivityResult cannot
         * tell the two results apart.
         */
        private const val REQUEST_CREATE_ACCOUNT = 1
        private const val REQUEST_PROFILE_UPDATE = 2
        private const val REQUEST_EMAIL = 3
        private const val REQUEST_AGREE_TO_TERMS = 4

        /**
         * These are the extra keys the caller reads from the RESULT_OK intent: the access token
         * and whether the account was created or verified.
         */
        private const val EXTRA_ACCESS_TOKEN = "com.raltalin.ondemand.login.LoginActivity.access_token"
        private const val EXTRA_CREATE_ACCOUNT_SUCCESS = "createAccountSuccess"

        private const val TAG = "SBSLoginFramework"

        @JvmStatic
        fun loginIntent(context: Context) = Intent(context, LoginActivity::class.java)
    }
}
