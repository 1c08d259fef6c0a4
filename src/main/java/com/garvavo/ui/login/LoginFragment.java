/*
 * Signs the user in by one of two routes and then hands off to the host activity. In the form
 * route, a WebView loads an authentication page, login() types the entered credentials into that
 * page with JavaScript, and every finished page sends its HTML back through
 * GarvaVoJavaScriptInterface, where Jsoup looks for error text or token input fields. In the
 * single sign-on route, openWebSSO fetches the issuer's discovery document and opens the browser,
 * and onActivityResult exchanges the returned code for tokens. Both routes store tokens in the
 * shared AuthenticationModel and run LoginActivity.FetchProfileTask before calling goToNextScreen.
 * The WebViewClient writes hasError and currentPageUrl, which login() and showHTML then read.
 */
package com.garvavo.ui.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.auth0.android.jwt.JWT;
import com.mytelemed.android.R;
import com.garvavo.config.Constants;
import com.garvavo.data.model.AuthenticationModel;
import com.garvavo.data.model.SSOProviderModel;
import com.garvavo.databinding.DialogAcceptanceOfTermsAndPrivacyBinding;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The host activity must implement LoginFragmentInteractionInterface, or onAttach throws.
 * mListener is cleared in onDetach, so callbacks that arrive after detaching take the error
 * branches instead of navigating.
 */
public class LoginFragment extends Fragment {
    /**
     * Shown in red through showError whenever a step fails and neither the page nor the library
     * gives a more specific message.
     */
    private static final String LOGIN_PROBLEM_MESSAGE = "There was a problem completing the login process. Please try again.";
    private LoginFragmentInteractionInterface mListener;
    private TextView textViewStatusMessage;
    private Button buttonLogin;
    private EditText editTextUsername;
    private EditText editTextPassword;
    private ProgressBar progressBar;
    private SharedPreferences preferences;
    private WebView webView;
    private TextView btnSSO;
    /**
     * Set to true by onReceivedError, but only for the main frame, and reset to false in
     * onPageStarted. login() reads it to decide whether to reload the page instead of submitting
     * credentials.
     */
    private Boolean hasError = false;
    private ScrollView appLogin;
    private SSOProviderModel ssoProvider;
    /**
     * Written by WebViewClient callbacks on the UI thread and read in showHTML, which the WebView
     * calls on its own JavaScript bridge thread. volatile makes the latest URL visible across that
     * boundary.
     */
    private volatile String currentPageUrl;
    /**
     * Owned by this fragment. It is replaced for each authorization request and disposed of in
     * onDestroy.
     */
    AuthorizationService authService;
    /**
     * Created once the issuer configuration is fetched and updated with the browser result.
     * onSaveInstanceState saves it as JSON so that it survives recreation while the browser is
     * open.
     */
    AuthState authState;

    public LoginFragment() {
    }

    /**
     * Used by the single sign-on route after the token exchange, and built the same way as the
     * block inside showHTML. Which branch is taken depends on whether a host is still attached
     * when the task reports back.
     */
    private void fetchProfileTask() {

        LoginActivity.FetchProfileTask fetchProfileTask = new LoginActivity.FetchProfileTask(requireActivity().getApplicationContext(), mListener);


        fetchProfileTask.setOnFetchProfileListener(success -> {
            if (mListener != null) {
                mListener.goToNextScreen();
            } else {
                // The host has detached, so the login button comes back and the generic problem
                // message is shown. showError does nothing once the fragment is no longer added.
                buttonLogin.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                showError(LOGIN_PROBLEM_MESSAGE);
            }
        });

        fetchProfileTask.execute();

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Log.d("MyGarvaVo", "*** Login Fragment Attached ***");
        if (context instanceof LoginFragmentInteractionInterface) {
            // Kept as the target for goToNextScreen and trackScreenView, and passed on to each
            // FetchProfileTask.
            mListener = (LoginFragmentInteractionInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement LoginFragmentInteractionInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MyGarvaVo", "*** Login Fragment Created ***");

        // This must be set before onCreateView, because initializeWebView reads the provider name
        // when it builds the first page URL.
        ssoProvider = SSOProviderModel.getInstance(requireActivity().getApplicationContext());
        // The browser may be open for sign-in while the activity is recreated; the new fragment
        // takes up the state of the authorization it started.
        if (savedInstanceState != null && savedInstanceState.getString("authState") != null) {
            try {
                authState = AuthState.jsonDeserialize(savedInstanceState.getString("authState"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only after openWebSSO has created a state, so a fragment that never started single
        // sign-on saves nothing.
        if (authState != null) {
            outState.putString("authState", authState.jsonSerializeString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("MyGarvaVo", "*** Login Fragment View Created ***");

        // Inflate the layout for this fragment
        View rootView;

        rootView = inflater.inflate(R.layout.fragment_loginsso, container, false);
        // The same preferences file that onViewCreated reads. It holds isAgreementSigned, which
        // dialogAgreement sets.
        preferences = requireActivity().getSharedPreferences("MyGarvaVoData", Context.MODE_PRIVATE);

        buttonLogin = rootView.findViewById(R.id.buttonLogin);
        btnSSO = rootView.findViewById(R.id.buttonSSO);
        editTextUsername = rootView.findViewById(R.id.editTextUsername);
        editTextPassword = rootView.findViewById(R.id.editTextPassword);
        progressBar = rootView.findViewById(R.id.progressBar);
        textViewStatusMessage = rootView.findViewById(R.id.textViewStatusMessage);
        webView = rootView.findViewById(R.id.webView);
        appLogin = rootView.findViewById(R.id.app_login);

        btnSSO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWebSSO();
            }
        });

        // Values are checked after trimming, so a field of only spaces counts as empty, but
        // login() sends the untrimmed text. The agreement dialog appears only until it has been
        // accepted once.
        buttonLogin.setOnClickListener(view -> {
            if (editTextUsername.getText().toString().trim().equals("")) {
                editTextUsername.setError(getString(R.string.loginsso_error_username_required));
                editTextUsername.requestFocus();
            } else if (editTextPassword.getText().toString().trim().equals("")) {
                editTextPassword.setError(getString(R.string.loginsso_error_password_required));
                editTextPassword.requestFocus();
            } else if (preferences.getBoolean("isAgreementSigned", false)) {
                login();
            } else {
                dialogAgreement(requireContext(), getLayoutInflater());
            }

        });

        // The Done key acts as a tap on the login button only when the password is non-empty.
        // Returning false leaves the key event unconsumed.
        editTextPassword.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (textView.length() > 0) {
                    buttonLogin.performClick();
                }
            }
            return false;
        });

        // The authentication page starts loading as soon as the view exists, so its form fields
        // are usually present by the time login() fills them.
        initializeWebView(webView);

        final InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {
            // The short delay lets the new view get attached before the keyboard is forced open.
            new Handler().postDelayed(() -> imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                    0), 50);
        }

        return rootView;
    }

    /**
     * Runs only when the single sign-on button is tapped. Its result arrives later, in
     * onActivityResult.
     */
    private void openWebSSO() {
        // The issuer's discovery document is fetched asynchronously. On failure the exception is
        // logged and shown to the user, and authState stays unset.
        AuthorizationServiceConfiguration.fetchFromIssuer(Uri.parse(Constants.SSO_ISSUER_URL), new AuthorizationServiceConfiguration.RetrieveConfigurationCallback() {
            @Override
            public void onFetchConfigurationCompleted(@Nullable AuthorizationServiceConfiguration serviceConfiguration, @Nullable AuthorizationException ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    Log.e("MyGarvaVo", "failed to fetch configuration");
                    showError(LOGIN_PROBLEM_MESSAGE);
                    return;
                }
                // With no exception, AppAuth passes a non-null configuration, so this dereference
                // follows only the success path.
                Log.e("MyGarvaVo", "success to fetch configuration " + serviceConfiguration.toJsonString());
                // This is an authorization code request. The "login" prompt asks the identity
                // provider for credentials even if a session exists, and offline_access asks for a
                // refresh token. The redirect URI must match the one the browser returns to.
                AuthorizationRequest authRequest = new AuthorizationRequest.Builder(
                        serviceConfiguration,
                        "YOUR_CLIENT_ID",
                        ResponseTypeValues.CODE,
                        Uri.parse("com.portal.mytelemedprovider://signin-oidc"))
                        .setScope("UserApi.READ openid profile offline_access")
                        .setPrompt("login")
                        .build();

                doAuthorization(authRequest);

                // This is assigned after the browser intent has been launched. It is still set in
                // time, because the browser result is delivered only after this callback has
                // returned.
                authState = new AuthState(serviceConfiguration);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("MyGarvaVo", "*** Login Fragment View Created ***");

        // If there is a reason we logged out then display it to the user
        SharedPreferences sharedPreferences = requireActivity().getSharedPreferences("MyGarvaVoData", Context.MODE_PRIVATE);

        // Uses showMessage with isError false, so the text appears in white on wider screens, or
        // in a dialog on very small ones.
        if (sharedPreferences.contains("reasonApplicationDidLogout")) {
            showMessage(sharedPreferences.getString("reasonApplicationDidLogout", ""), false);

            // Only display once
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("reasonApplicationDidLogout");
            editor.apply();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("MyGarvaVo", "*** Login Fragment Started ***");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("MyGarvaVo", "*** Login Fragment Resumed ***");
        // mListener is non-null between onAttach and onDetach, and onResume always falls inside
        // that span.
        mListener.trackScreenView("LoginFragment");

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("MyGarvaVo", "*** Login Fragment Paused ***");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("MyGarvaVo", "*** Login Fragment Stopped ***");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("MyGarvaVo", "*** Login Fragment View Destroyed ***");
    }

    @Override
    public void onDestroy() {
        // Releases the browser connection the service holds. The field is cleared so that a later
        // result would create a fresh service.
        if (authService != null) {
            authService.dispose();
            authService = null;
        }
        super.onDestroy();
        Log.d("MyGarvaVo", "*** Login Fragment Destroyed ***");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("MyGarvaVo", "*** Login Fragment Detached ***");
        // After this, the FetchProfileTask listeners and showHTML see a null listener and show an
        // error instead of navigating.
        mListener = null;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initializeWebView(final WebView webView) {

        webView.getSettings().setLoadsImagesAutomatically(true);
        // The credential script that login() sends and the HTML callback in onPageFinished both
        // need JavaScript turned on.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setDomStorageEnabled(true);
        // Lets the page call back into showHTML; onPageFinished depends on the name
        // "GarvaVoInterface".
        webView.addJavascriptInterface(new GarvaVoJavaScriptInterface(), "GarvaVoInterface");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Records which URL the HTML about to be sent belongs to. showHTML checks this URL
                // against the authentication origin before accepting tokens.
                currentPageUrl = url;
                // The error flag is cleared when a page starts, so a page that finishes after
                // onReceivedError was raised keeps it.
                webView.pageUp(true);
                // Sends the inner HTML of the page's html element to showHTML. This happens after
                // every finished page, including the one that follows a form submission.
                webView.loadUrl("javascript:window.GarvaVoInterface.showHTML(document.getElementsByTagName('html')[0].innerHTML);");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only the page itself counts; a missing image or script does not stop the login.
                if (request.isForMainFrame()) {
                    hasError = true;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // A new navigation clears any earlier error, so hasError describes only the
                // current page.
                currentPageUrl = url;
                hasError = false;
                Log.d("MyGarvaVo", url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A URL starting with the issuer address plus "/connect/authorize/callback" is
                // loaded in this WebView. Any other URL gets the default handling.
                if (request.getUrl().toString().startsWith(String.format("%s%s", Constants.SSO_ISSUER_URL, "/connect/authorize/callback"))) {
                    return false;
                }

                return super.shouldOverrideUrlLoading(view, request);
            }
        });
        // Clears every WebView cookie in the app before the first page is requested. The call
        // passes no completion callback.
        CookieManager.getInstance().removeAllCookies(null);
        // Produces base/Authentication?idp=<provider name>&aud=<audience string>. login() rebuilds
        // the same URL when it reloads after an error.
        String url = String.format("%s/Authentication?idp=%s&aud=%s", Constants.AUTHENTICATION_BASE_URL, ssoProvider.getName(), getString(R.string.login_audience));
        Log.d("MyGarvaVo", "*** URL: " + url);
        webView.loadUrl(url);
    }

    private void doAuthorization(AuthorizationRequest authRequest) {
        // A tap before releases the service of the earlier request.
        if (authService != null) {
            authService.dispose();
        }
        // The service is tied to the activity. Request code 1001 must match the check in
        // onActivityResult.
        authService = new AuthorizationService(requireActivity());
        Intent authIntent = authService.getAuthorizationRequestIntent(authRequest);
        startActivityForResult(authIntent, 1001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only a successful return with code 1001 is handled. A cancelled browser or any other
        // request code falls through with no message.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {

            AuthorizationResponse authResp = AuthorizationResponse.fromIntent(data);
            AuthorizationException authEx = AuthorizationException.fromIntent(data);
            Log.d("MyGarvaVo", "onActivityResult: ");

            // Stores the response or exception in authState, so a later recreation saves the
            // outcome.
            authState.update(authResp, authEx);

            if (authResp == null) {
                showError(LOGIN_PROBLEM_MESSAGE);
                return;
            }
            // AppAuth builds this exchange from the returned code and the original request,
            // including its code verifier.
            TokenRequest tokenRequest = authResp.createTokenExchangeRequest();
            // A recreated fragment has no service of its own yet.
            if (authService == null) {
                authService = new AuthorizationService(requireActivity());
            }
            authService.performTokenRequest(tokenRequest, new AuthorizationService.TokenResponseCallback() {
                @Override
                public void onTokenRequestCompleted(@Nullable TokenResponse resp, @Nullable AuthorizationException ex) {
                    if (resp != null) {
                        Log.d("MyGarvaVo", "onTokenRequestCompleted: ");
                        // The tokens this app uses are carried as the custom claims
                        // tm_access_token and tm_refresh_token inside the OIDC access token. If
                        // resp is null the failure is shown to the user.
                        JWT jwt = new JWT(resp.accessToken);

                        // asString gives null when a claim is absent, and that value is stored in
                        // the model as it is.
                        String accessToken = jwt.getClaim("tm_access_token").asString();
                        String refreshToken = jwt.getClaim("tm_refresh_token").asString();

                        AuthenticationModel authenticationModel = AuthenticationModel.getInstance();
                        authenticationModel.setAccessToken(accessToken);
                        authenticationModel.setRefreshToken(refreshToken);
                        fetchProfileTask();
                    } else {
                        showError(LOGIN_PROBLEM_MESSAGE);
                    }
                }
            });
        }
    }


    private void showError(final String message) {
        showMessage(message, true);
    }

    /**
     * Returns early when the fragment is detached, because requireActivity would throw there. The
     * smallest screen side in dp chooses the display. For example, 720x1280 px at density 2.0 is
     * 360x640 dp, so the message goes inline. 240x320 px at density 1.0 gives 240 dp, so a dialog
     * is used.
     */
    private void showMessage(final String message, boolean isError) {
        if (!isAdded()) {
            return;
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        float screenWidthInDp = displayMetrics.widthPixels / displayMetrics.density;
        float screenHeightInDp = displayMetrics.heightPixels / displayMetrics.density;
        final float smallestWidthInDp = Math.min(screenWidthInDp, screenHeightInDp);

        // Callers include showHTML on the JavaScript bridge thread, so view changes are posted to
        // the UI thread.
        requireActivity().runOnUiThread(() -> {
            // Attempt to compensate for apps running on small screen devices.
            if (smallestWidthInDp < 320 || displayMetrics.widthPixels < 320) {
                // The dialog is titled "Login Error" even when isError is false.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle("Login Error");
                alertDialogBuilder.setMessage(message);
                alertDialogBuilder.setPositiveButton(getString(R.string.button_ok), null);
                alertDialogBuilder.show();
                progressBar.setVisibility(View.GONE);
                buttonLogin.setVisibility(View.VISIBLE);
            } else {
                // Errors are shown in red and plain messages in white, and the message replaces
                // any earlier status text.
                int textColor = isError ? R.color.red : R.color.white;
                progressBar.setVisibility(View.GONE);
                buttonLogin.setVisibility(View.VISIBLE);
                textViewStatusMessage.setText(message);
                textViewStatusMessage.setTextColor(requireActivity().getResources().getColor(textColor));
            }
        });
    }

    private boolean isAuthenticationOrigin(String url) {
        if (url == null) {
            return false;
        }
        Uri page = Uri.parse(url);
        Uri base = Uri.parse(String.valueOf(Constants.AUTHENTICATION_BASE_URL));
        return page.getScheme() != null && page.getScheme().equalsIgnoreCase(base.getScheme())
                && page.getHost() != null && page.getHost().equalsIgnoreCase(base.getHost())
                && page.getPort() == base.getPort();
    }

    /**
     * Returns true only when an active network exists and is both available and connected.
     */
    private boolean isInternetConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
    }

    /**
     * A non-static inner class, so the page callback can reach the fragment's fields and methods.
     * The WebView calls its methods on a background thread.
     */
    public class GarvaVoJavaScriptInterface {

        @JavascriptInterface
        public void showHTML(String html) {
            Log.d("MyGarvaVo", "*** HTML RESPONSE ***");

            Document doc = Jsoup.parse(html);
            String title = doc.title();

            // A non-empty errorMessageLabel element wins over the page title. Otherwise the title
            // decides between the error and success handling, and any other title is ignored.
            Element errorMessage = doc.getElementById("errorMessageLabel");

            if (errorMessage != null && errorMessage.hasText()) {
                showError(errorMessage.text());
            } else {
                if (title.equalsIgnoreCase("Error")) {
                    // An "Error" page shows the text of its first h2 element, or the generic
                    // message when that element is missing or empty.
                    Elements elements = doc.getElementsByTag("h2");
                    if (!elements.isEmpty() && elements.get(0).hasText()) {
                        showError(elements.get(0).text());
                    } else {
                        showError(LOGIN_PROBLEM_MESSAGE);
                    }
                } else if (title.equalsIgnoreCase("Successful Authentication")) {
                    // Tokens are read only from pages whose recorded URL has the authentication
                    // base's scheme, host and port. Any other page returns silently.
                    if (!isAuthenticationOrigin(currentPageUrl)) {
                        return;
                    }
                    // Input ids are compared ignoring case. If several inputs match, the last one
                    // wins, and a missing input leaves the model's earlier token in place.
                    Elements elements = doc.getElementsByTag("input");

                    // Capture Access and Refresh Tokens
                    AuthenticationModel authenticationModel = AuthenticationModel.getInstance();

                    for (int i = 0; i < elements.size(); i++) {
                        final String elemId = elements.get(i).attr("id");

                        if (elemId.equalsIgnoreCase("AccessToken")) {
                            Log.d("MyGarvaVo", "*** Access Token received ***");
                            authenticationModel.setAccessToken(elements.get(i).attr("value"));
                        } else if (elemId.equalsIgnoreCase("RefreshToken")) {
                            Log.d("MyGarvaVo", "*** Refresh Token received ***");
                            authenticationModel.setRefreshToken(elements.get(i).attr("value"));
                        }
                    }

                    // The fragment may have detached while the page was loading, and
                    // requireActivity would throw then.
                    if (!isAdded()) {
                        return;
                    }
                    // Same profile fetch as fetchProfileTask, started here from the bridge thread.
                    LoginActivity.FetchProfileTask fetchProfileTask = new LoginActivity.FetchProfileTask(requireActivity().getApplicationContext(), mListener);

                    fetchProfileTask.setOnFetchProfileListener(success -> {
                        if (mListener != null) {
                            mListener.goToNextScreen();
                        } else {
                            buttonLogin.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            showError(LOGIN_PROBLEM_MESSAGE);
                        }
                    });

                    fetchProfileTask.execute();
                }
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so only Agree or Decline closes it. Agree works only when
     * the checkbox is ticked, and it records acceptance before calling login(). Decline just
     * closes the dialog and leaves the form as it was.
     */
    private void dialogAgreement(Context context, LayoutInflater layoutInflater) {

        Dialog dialogAgreement = new Dialog(context);
        dialogAgreement.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Makes the window background transparent, so only the inflated layout is drawn.
        dialogAgreement.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialogAgreement.setCancelable(false);

        DialogAcceptanceOfTermsAndPrivacyBinding binding = DialogAcceptanceOfTermsAndPrivacyBinding.inflate(layoutInflater);

        dialogAgreement.setContentView(binding.getRoot());

        binding.txtPrivacy.setOnClickListener(view -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.portal.example/privacy-notices/")));
        });

        binding.txtTerms.setOnClickListener(view -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.portal.example/terms-of-use/")));
        });

        binding.agree.setOnClickListener(view -> {
            if (binding.policyCheckbox.isChecked()) {
                // Once stored, later taps on the login button skip this dialog. apply() writes to
                // disk asynchronously.
                preferences.edit().putBoolean("isAgreementSigned", true).apply();
                dialogAgreement.dismiss();
                login();
            } else {
                Toast.makeText(context, "Check agreement", Toast.LENGTH_SHORT).show();
            }
        });

        binding.decline.setOnClickListener(view -> {
            dialogAgreement.dismiss();
        });

        // A newly built dialog is never showing yet, so this always shows it.
        if (!dialogAgreement.isShowing()) {
            dialogAgreement.show();
        }
    }

    private void login() {
        // Backslashes are escaped before quotes, so the value fits inside a single-quoted
        // JavaScript string. For example, O'Neil\ becomes O\'Neil\\. Escaping quotes first would
        // double the backslash just added: ' becomes \' and then \\'.
        String username = editTextUsername.getText().toString().replace("\\", "\\\\").replace("'", "\\'");
        String password = editTextPassword.getText().toString().replace("\\", "\\\\").replace("'", "\\'");

        textViewStatusMessage.setText("");

        try {
            // The order matters: no network shows a message, an errored page is reloaded, and only
            // otherwise are the credentials submitted.
            if (!isInternetConnection()) {
                buttonLogin.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                textViewStatusMessage.setText("No internet connection!");
                textViewStatusMessage.setTextColor(requireActivity().getResources().getColor(R.color.red));
            } else if (hasError) {
                // The credentials are not sent on this tap. The page is reloaded so that the next
                // tap submits to a fresh page.
                webView.loadUrl(String.format("%s/Authentication?idp=%s&aud=%s", Constants.AUTHENTICATION_BASE_URL, ssoProvider.getName(), getString(R.string.login_audience)));
                buttonLogin.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                textViewStatusMessage.setText("Something went wrong. Try again!");
                textViewStatusMessage.setTextColor(requireActivity().getResources().getColor(R.color.red));
            } else {
                // The progress bar stays visible until showHTML either navigates away or calls
                // showMessage, which restores the button.
                buttonLogin.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                if (imm != null && requireActivity().getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(requireActivity().getCurrentFocus().getWindowToken(), 0);
                }

                // The page must contain inputs with the ids userNameTextBox and passwordTextBox
                // and a loginButton element. The page that results is then handled through
                // onPageFinished and showHTML.
                webView.loadUrl("javascript: document.getElementById('userNameTextBox').value = '" + username + "';document.getElementById('passwordTextBox').value = '" + password + "';document.getElementById('loginButton').click();");
            }
        } catch (Exception e) {
            // Exceptions are only logged. Whatever visibility changes had already happened stay as
            // they are.
            Log.d("LoginFragment", "login: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
