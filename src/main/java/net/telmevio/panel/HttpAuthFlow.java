/*
 * Runs HTTP authentication against one panel origin in a hidden WebView with JavaScript off,
 * letting only the origin's root page load. The first challenge is answered automatically with the
 * candidate's token or with saved credentials; later challenges show a login dialog when allowed,
 * and otherwise fail. When the root page finishes loading, any credentials used are saved and the
 * success callback runs; errors, challenges for another page or host, navigation away, untrusted
 * certificates and cancelling run the failure callback. reset ends the flow in both cases, tearing
 * down the WebView and dialog, so start can be called again.
 */
package net.telmevio.panel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.text.InputType;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.net.URI;

import org.json.JSONObject;

final class HttpAuthFlow {
    private final Activity activity;
    private final CredentialStore credentialStore;
    private WebView webView;
    private AlertDialog loginDialog;
    /**
     * Holds a challenge waiting for the dialog's answer; onPageFinished does not report success
     * while it is set.
     */
    private HttpAuthHandler pendingAuth;
    /**
     * username and password come from saved or typed credentials, are saved on success, and are
     * cleared by reset.
     */
    private String baseUrl, rootUrl, username, password;
    private Runnable onSuccess, onFailure;
    /**
     * credentialsTried lets the automatic answer happen only once per start, so a rejected token
     * or password leads to the dialog or to failure instead of a loop; finished silences callbacks
     * after reset.
     */
    private boolean credentialsTried, finished;

    HttpAuthFlow(Activity activity, CredentialStore credentialStore) {
        this.activity = activity;
        this.credentialStore = credentialStore;
    }

    /**
     * reset clears webView, so the flow counts as started only between start and reset.
     */
    boolean isStarted() { return webView != null; }
    boolean isLoginShowing() { Dialog dialog = loginDialog; return dialog != null && dialog.isShowing(); }

    void start(String origin, LanClient.PanelConnection authCandidate, boolean loadServerAuth,
               Runnable success, Runnable failure) {
        // A second start while a flow runs is ignored, as is an origin that normalizeOrigin
        // rejects; neither runs a callback.
        if (isStarted()) return;
        baseUrl = CredentialStore.normalizeOrigin(origin);
        if (baseUrl == null) return;
        rootUrl = baseUrl + "/";
        onSuccess = success; onFailure = failure; credentialsTried = false; finished = false;
        username = null; password = null;
        webView = new WebView(activity);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setUserAgentString(settings.getUserAgentString() + " TelmevioApp/" + AppUpdater.getInstalledVersion(activity));
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                // Only a finished load of the root URL counts, and not while a challenge is
                // waiting for an answer.
                if (finished || pendingAuth != null || !rootUrl.equals(url)) return;
                // Credentials are saved only when a username is set; the token path leaves it
                // null, so tokens are never stored. A failed save shows a toast but still counts
                // as success.
                try { if (username != null) credentialStore.saveCredentials(baseUrl, username, password); }
                catch (Exception ignored) { Toast.makeText(activity, R.string.auth_storage_failed, Toast.LENGTH_LONG).show(); }
                // The callback is taken before reset because reset sets onSuccess to null.
                Runnable callback = onSuccess;
                reset();
                callback.run();
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) reportAuthFailure();
            }
            @Override public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // A challenge for any page other than the root, or for another host (compared
                // case-insensitively), is cancelled and fails the flow.
                if (finished || !rootUrl.equals(view.getUrl()) || !host.equalsIgnoreCase(URI.create(baseUrl).getHost())) {
                    handler.cancel();
                    reportAuthFailure();
                    return;
                }
                pendingAuth = handler;
                if (!credentialsTried) {
                    credentialsTried = true;
                    // The token is used only when the candidate's endpoint has the same origin as
                    // baseUrl, and it is sent with the fixed user name "telmevio-mobile".
                    if (authCandidate != null && authCandidate.token != null && baseUrl.equals(UrlChecks.originOf(authCandidate.endpoint))) {
                        pendingAuth = null;
                        handler.proceed("telmevio-mobile", authCandidate.token);
                        return;
                    }
                    try {
                        // If loading the saved credentials fails, a toast is shown and the code
                        // falls through to the dialog or to failure.
                        JSONObject saved = credentialStore.loadCredentials(baseUrl);
                        if (saved != null) {
                            username = saved.getString("user");
                            password = saved.getString("pass");
                            pendingAuth = null;
                            handler.proceed(username, password);
                            return;
                        }
                    } catch (Exception ignored) { Toast.makeText(activity, R.string.auth_storage_failed, Toast.LENGTH_LONG).show(); }
                }
                // The dialog is used only when server login is allowed and no token was offered;
                // for example, a rejected token brings a second challenge, which is cancelled and
                // fails the flow.
                if (loadServerAuth && (authCandidate == null || authCandidate.token == null)) showLoginDialog(); else {
                    handler.cancel(); pendingAuth = null; reportAuthFailure();
                }
            }
            @android.annotation.SuppressLint("WebViewClientOnReceivedSslError")
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Without a candidate, every certificate error cancels the load.
                if (authCandidate != null && authCandidate.trustsCertificate(error)) handler.proceed();
                else { handler.cancel(); reportAuthFailure(); }
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request.isForMainFrame()) reportAuthFailure();
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Subresources, non-GET requests and any other URL get an empty text response
                // without reaching the network, so only the root page GET goes to the server.
                if (!request.isForMainFrame() || !"GET".equals(request.getMethod())
                        || !rootUrl.equals(request.getUrl().toString())) {
                    return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
                }
                return null;
            }
            // Any navigation away from the root is treated as a failure.
            @Override public boolean shouldOverrideUrlLoading(WebView v, String u) { reportAuthFailure(); return true; }
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { reportAuthFailure(); return true; }
        });
        webView.loadUrl(rootUrl);
    }

    /**
     * This also runs after OK is pressed, but submitLogin has already cleared pendingAuth, so only
     * a dismissal with a challenge still waiting counts as failure.
     */
    private void onLoginDismissed(DialogInterface dialog) {
        loginDialog = null;
        if (pendingAuth != null) cancelAndRunFailure();
    }

    private void showLoginDialog() {
        if (loginDialog != null) return;
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(24, 12, 24, 0);
        EditText user = new EditText(activity);
        user.setHint(R.string.login_user);
        user.setSingleLine();
        user.setTextColor(0xFFFFFFFF);
        // Prefilled with the last username if there is one, otherwise "admin".
        user.setText(username != null ? username : "admin");
        EditText pass = new EditText(activity);
        pass.setHint(R.string.login_pass);
        pass.setSingleLine();
        pass.setTextColor(0xFFFFFFFF);
        pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        box.addView(user);
        box.addView(pass);
        loginDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.login_title)
                .setMessage(baseUrl)
                .setView(box)
                .setPositiveButton(R.string.setup_ok, (d, w) -> submitLogin(user, pass, d, w))
                .setNegativeButton(R.string.setup_cancel, (d, w) -> cancelLogin(d, w))
                .create();
        loginDialog.setOnDismissListener(this::onLoginDismissed);
        loginDialog.show();
    }

    private void submitLogin(EditText user, EditText pass, DialogInterface dialog, int which) {
        // The username is trimmed but the password is used exactly as typed.
        username = user.getText().toString().trim();
        password = pass.getText().toString();
        HttpAuthHandler handler = pendingAuth;
        pendingAuth = null;
        // If the server rejects these credentials, the next challenge opens a fresh dialog,
        // because credentialsTried is already true.
        if (handler != null) handler.proceed(username, password);
    }

    private void cancelLogin(DialogInterface dialog, int which) { cancelAndRunFailure(); }

    private void cancelAndRunFailure() {
        Runnable callback = onFailure;
        reset();
        if (callback != null) callback.run();
    }

    /**
     * Does nothing once the flow has finished, so several errors from one load are reported once;
     * the toast appears only when there is no failure callback.
     */
    private void reportAuthFailure() {
        if (finished) return;
        Runnable callback = onFailure;
        reset();
        if (callback != null) callback.run();
        else Toast.makeText(activity, R.string.auth_failed, Toast.LENGTH_LONG).show();
    }

    void reset() {
        // finished is set first so that WebView callbacks arriving during teardown are ignored;
        // loginDialog is cleared before dismiss so the dismiss listener finds no pending
        // challenge.
        finished = true;
        onSuccess = onFailure = null;
        if (pendingAuth != null) { pendingAuth.cancel(); pendingAuth = null; }
        if (loginDialog != null) { AlertDialog dialog = loginDialog; loginDialog = null; dialog.dismiss(); }
        if (webView != null) {
            WebView view = webView;
            webView = null;
            view.stopLoading();
            view.destroy();
        }
        username = null;
        password = null;
    }
}
