/*
 * Builds RxJava Single chains that turn the login API's responses into either a single token
 * string or a typed exception callers can branch on. The traditional, express and social variants
 * each map a response to a token or to errors such as AuthException, ValidationRequiredException,
 * ProfileIncompleteException or AgreementToTermsRequiredException. getCompleteLoginSingle takes an
 * access-token Single and checks verification and profile before calling completeLogin. The social
 * paths fall back to getSocialErrorSingle, which either demands agreement to the terms or looks up
 * the social account's email and runs the express social process.
 */
package com.raltalin.ondemand.login;

import com.raltalin.ondemand.login.data.model.AgreementToTermsRequiredException;
import com.raltalin.ondemand.login.data.model.AuthException;
import com.raltalin.ondemand.login.data.model.AuthResponse;
import com.raltalin.ondemand.login.data.model.NoEmailException;
import com.raltalin.ondemand.login.data.model.ProfileCheckResponse;
import com.raltalin.ondemand.login.data.model.ProfileIncompleteException;
import com.raltalin.ondemand.login.data.model.SocialInfo;
import com.raltalin.ondemand.login.data.model.ValidationRequiredException;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;

import java.util.AbstractMap;
import java.util.Map;

public class LoginHelper {
    /**
     * Runs the verification and profile checks together with zip; completeLogin is called only
     * when both pass, and its result string is emitted. A failure of either check call fails the
     * whole chain.
     */
    static Single<String> getCompleteLoginSingle(final SBSApiClient apiClient, Single<String> accessTokenSingle, final String email) {
        return accessTokenSingle.flatMap(new Function<String, SingleSource<? extends String>>() {
            @Override
            public SingleSource<? extends String> apply(final String accessToken) {
                return Single.zip(apiClient.verificationCheck(accessToken), apiClient.profileCheck(accessToken), new BiFunction<Boolean, ProfileCheckResponse, String>() {
                    @Override
                    public String apply(Boolean isVerified, ProfileCheckResponse profileCheckResponse) throws Exception {
                        if (isVerified && profileCheckResponse.isComplete()) {
                            return accessToken;
                        }

                        // Verification is checked first: unverified with an incomplete profile
                        // gives ValidationRequiredException, while verified with an incomplete
                        // profile gives ProfileIncompleteException.
                        if (!isVerified) {
                            throw new ValidationRequiredException(email, accessToken);
                        }

                        throw new ProfileIncompleteException(accessToken, profileCheckResponse.getMissing());
                    }
                });
            }
        }).flatMap(new Function<String, SingleSource<String>>() {
            @Override
            public SingleSource<String> apply(String accessToken) {
                return apiClient.completeLogin(accessToken);
            }
        });
    }

    /**
     * Checks in order: no user state gives AuthException; a session token is emitted as the
     * result; then an unverified account fails, then an incomplete profile fails. A verified,
     * complete account with no session token gives IllegalStateException.
     */
    static Single<String> getExpressLoginSingle(final SBSApiClient apiClient, final String email, final String password) {
        return apiClient.expressTraditionalAuth(email, password).flatMap(new Function<AuthResponse, SingleSource<String>>() {
            @Override
            public SingleSource<String> apply(AuthResponse authResponse) {
                if (authResponse.getUserState() == null) {
                    return Single.error(new AuthException());
                } else if (authResponse.getSessionToken() != null) {
                    return Single.just(authResponse.getSessionToken());
                } else if (!authResponse.getVerified()) {
                    return Single.error(new ValidationRequiredException(email, authResponse.getAccessToken()));
                } else if (!authResponse.getProfileComplete()) {
                    return Single.error(new ProfileIncompleteException(authResponse.getAccessToken(), authResponse.getMissing()));
                }

                return Single.error(new IllegalStateException("No access token returned but account verified and complete"));
            }
        });
    }

    /**
     * Defaults userAgreedToTerms to false. With no session token this yields
     * AgreementToTermsRequiredException, and the fallback called with false returns that same
     * error without another request.
     */
    static Single<String> getExpressSocialAuth(final SBSApiClient apiClient, final String socialToken, final String socialProvider) {
        return getExpressSocialAuth(apiClient, socialToken, socialProvider, false);
    }

    /**
     * Terms agreement is checked after the session token but before verification. Only "terms
     * required" and "no account" (AuthException) are replaced by getSocialErrorSingle; any other
     * error, a network failure included, is passed on.
     */
    static Single<String> getExpressSocialAuth(final SBSApiClient apiClient, final String socialToken, final String socialProvider, final boolean userAgreedToTerms) {
        // With agreement given, a null user state becomes AuthException and is replaced by the
        // social-information lookup and the express social process. Errors raised inside that
        // fallback are passed on, not caught again. The ValidationRequiredException here carries a
        // null email and the social token.
        return apiClient.expressSocialAuth(socialToken, socialProvider).flatMap(new Function<AuthResponse, SingleSource<String>>() {
            @Override
            public SingleSource<String> apply(AuthResponse authResponse) {
                if (authResponse.getUserState() == null) {
                    return Single.error(new AuthException());
                } else if (authResponse.getSessionToken() != null) {
                    return Single.just(authResponse.getSessionToken());
                } else if (!userAgreedToTerms) {
                    return Single.error(new AgreementToTermsRequiredException());
                } else if (!authResponse.getVerified()) {
                    return Single.error(new ValidationRequiredException(null, socialToken, authResponse.getAccessToken()));
                } else if (!authResponse.getProfileComplete()) {
                    return Single.error(new ProfileIncompleteException(authResponse.getAccessToken(), authResponse.getMissing()));
                }

                return Single.error(new IllegalStateException("No access token returned but account verified and complete"));
            }
        }).onErrorResumeNext(e -> e instanceof AgreementToTermsRequiredException || e instanceof AuthException
                ? getSocialErrorSingle(apiClient, socialToken, socialProvider, userAgreedToTerms) : Single.error(e));
    }

    /**
     * socialErrorSingle is built with agreement false, so it is always an
     * AgreementToTermsRequiredException. onErrorResumeNext therefore turns every socialAuth
     * failure, including a missing access_token, into that one error.
     */
    static Single<String> getSocialLoginSingle(final SBSApiClient apiClient, final String socialToken, final String socialProvider) {
        Single<String> socialErrorSingle = getSocialErrorSingle(apiClient, socialToken, socialProvider);

        return apiClient.socialAuth(socialToken, socialProvider).map(new Function<AbstractMap<String, Object>, String>() {
            @Override
            public String apply(AbstractMap<String, Object> authResult) throws Exception {
                final String accessToken = (String) authResult.get("access_token");

                if (accessToken == null) {
                    throw new AuthException();
                } else {
                    return accessToken;
                }
            }
        }).onErrorResumeNext(socialErrorSingle);
    }

    /**
     * Only checks that an access token is present, with no verification or profile check. The
     * result fits the accessTokenSingle parameter of getCompleteLoginSingle.
     */
    static Single<String> getTraditionalLoginSingle(final SBSApiClient apiClient, final String email, final String password) {
        return apiClient.traditionalAuth(email, password).flatMap(new Function<AuthResponse, SingleSource<String>>() {
            @Override
            public SingleSource<String> apply(AuthResponse authResponse) throws Exception {
                if (authResponse.getAccessToken() == null) {
                    throw new AuthException();
                } else {
                    return Single.just(authResponse.getAccessToken());
                }
            }
        });
    }

    /**
     * Without agreement this always returns an error and makes no request.
     */
    private static Single<String> getSocialErrorSingle(final SBSApiClient apiClient, final String socialToken, final String socialProvider) {
        return getSocialErrorSingle(apiClient, socialToken, socialProvider, false);
    }

    private static Single<String> getSocialErrorSingle(final SBSApiClient apiClient, final String socialToken, final String socialProvider, final boolean userAgreedToTerms) {
        if (userAgreedToTerms) {
            // Requires a valid token and an email in the social info; otherwise it throws
            // NoEmailException carrying the token and provider.
            return apiClient.socialInformation(socialToken, socialProvider).flatMap(new Function<SocialInfo, SingleSource<Map<String, Object>>>() {
                @Override
                public SingleSource<Map<String, Object>> apply(SocialInfo socialInfo) throws Exception {
                    if (socialInfo.getTokenValid() && socialInfo.getEmail() != null) {
                        return apiClient.expressSocialProcess(socialToken, socialProvider, socialInfo.getEmail());
                    }

                    throw new NoEmailException(socialToken, socialProvider);
                }
            }).map(new Function<Map<String, Object>, String>() {
                @Override
                public String apply(Map<String, Object> responseMap) throws Exception {
                    // The auth response sits under "social_process" and then "response". If either
                    // key is absent, the chain fails with a NullPointerException or a
                    // ClassCastException.
                    Map socialProcess = (Map) responseMap.get("social_process");
                    Map<String, Object> response = (Map<String, Object>) socialProcess.get("response");
                    AuthResponse authResponse = AuthResponse.Companion.fromMap(response);

                    // A session token wins. Otherwise the same order holds as in the express
                    // paths: unverified, then incomplete profile, then IllegalStateException.
                    if (authResponse.getSessionToken() != null) {
                        return authResponse.getSessionToken();
                    } else {
                        if (!authResponse.getVerified()) {
                            throw new ValidationRequiredException(null, socialToken, authResponse.getAccessToken());
                        } else if (!authResponse.getProfileComplete()) {
                            throw new ProfileIncompleteException(authResponse.getAccessToken(), authResponse.getMissing());
                        }
                    }

                    throw new IllegalStateException("No access token returned but account verified and complete");
                }
            });
        } else {
            return Single.error(new AgreementToTermsRequiredException());
        }
    }
}
