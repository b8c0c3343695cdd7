/*
 * Shows a full-screen transparent WebView overlay holding a radial menu and two subpages, help and
 * report, and turns what the player picks into chat commands sent through the sender. The page
 * script calls the public JavascriptInterface methods, which move to the UI thread and check that
 * the overlay still exists and that the current page fits before acting. open must run first, and
 * reset is the shared exit that destroys the view and restores the HUD. Server replies come back
 * through showHelpStatus and showReportResult, and a report in flight is tracked by a cycling
 * request number with a timeout.
 */
package com.zalrolio.online;

import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.text.Normalizer;
import java.util.function.Consumer;

import org.json.JSONObject;

final class SpcRadialBridge {
    /**
     * Decides which HTML is loaded and which bridge calls are accepted: select acts only on MENU,
     * help only on HELP, report only on REPORT.
     */
    private enum Page { MENU, HELP, REPORT }

    private static final String ORIGIN = "https://spc-radial.local/";
    /**
     * Also limits report details, and is checked against the raw text before cleaning.
     */
    private static final int MAX_HELP_LENGTH = 100;
    private static final int REPORT_TIMEOUT_MS = 8000;

    private final SAMP activity;
    private final SpcInventoryBridge.Sender sender;
    private final SpcInventoryBridge.Hud hud;
    private final Consumer<Boolean> animations;
    private WebView web;
    private Page page = Page.MENU;
    /**
     * Zero means no report is in flight; otherwise it holds the number sent with /spcreport that
     * showReportResult must match.
     */
    private int pendingReport;
    /**
     * Kept across reports so that back-to-back requests carry different numbers.
     */
    private int nextReportRequest;

    SpcRadialBridge(SAMP activity, SpcInventoryBridge.Sender sender,
                    SpcInventoryBridge.Hud hud, Consumer<Boolean> animations) {
        this.activity = activity;
        this.sender = sender;
        this.hud = hud;
        this.animations = animations;
    }

    void open() {
        // Returns early when already open so repeated calls never stack overlays.
        if (web != null) return;

        hud.set(true);
        web = new WebView(activity);
        web.setBackgroundColor(Color.TRANSPARENT);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setTextZoom(100);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setBlockNetworkLoads(true);
        // Exposes this object to the page script as RadialNative; reset removes it again before
        // destroying the view.
        web.addJavascriptInterface(this, "RadialNative");
        web.setWebViewClient(new WebViewClient() {
            @Override @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Bloqueia navegação; todas as ações saem via JavascriptInterface.
                return true;
            }
            // Covers the request-based overload as well, so no navigation leaves the loaded page.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }
        });
        // The overlay covers the whole content area.
        activity.addContentView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        web.bringToFront();
        loadPage(Page.MENU);
    }

    private void loadPage(Page next) {
        // The report page comes from SpcReportPage, while the menu and help pages come from
        // nativePage.
        String html = next == Page.REPORT ? SpcReportPage.html(activity) : nativePage(next == Page.HELP);
        if (html == null || html.isEmpty()) {
            // On missing HTML the overlay is torn down and page stays untouched, so it only
            // changes after a successful load.
            reset();
            Toast.makeText(activity, "Não foi possível abrir o menu.", Toast.LENGTH_SHORT).show();
            return;
        }
        page = next;
        String url = ORIGIN + (next == Page.REPORT ? "reportar/" : next == Page.HELP ? "ajuda/" : "");
        web.loadDataWithBaseURL(url, html, "text/html", "UTF-8", null);
    }

    @JavascriptInterface
    public void select(String action) {
        // JavascriptInterface methods run on a WebView background thread, so all work is posted to
        // the UI thread and the guards are checked there.
        activity.runOnUiThread(() -> {
            if (web == null || page != Page.MENU || action == null) return;
            switch (action) {
                case "animacoes":
                case "animacoes_jogador":
                    reset();
                    // Passes true for "animacoes" and false for "animacoes_jogador", after the
                    // overlay is already closed.
                    animations.accept("animacoes".equals(action));
                    break;
                case "ajuda":
                    loadPage(Page.HELP);
                    break;
                case "reportar":
                    loadPage(Page.REPORT);
                    break;
                case "inventario":
                    openCommand("/inventario", "Não foi possível abrir a mochila. Tente novamente.");
                    break;
                case "celular":
                    openCommand("/spcphoneopen", "Não foi possível abrir o celular. Tente novamente.");
                    break;
                case "identidade":
                    openCommand("/rg", "Não foi possível abrir o RG. Tente novamente.");
                    break;
                case "tablet":
                    openCommand("/tablet", "Não foi possível abrir o tablet. Tente novamente.");
                    break;
                case "missoes":
                    openCommand("/spcmissions", "Não foi possível consultar as missões. Tente novamente.");
                    break;
                default:
                    // Unknown actions leave the menu open and only show a toast.
                    Toast.makeText(activity, "Opção ainda indisponível", Toast.LENGTH_SHORT).show();
                    break;
            }
        });
    }

    private void openCommand(String command, String failureMessage) {
        // The overlay is closed before sending, so the failure toast appears over the game rather
        // than the menu.
        reset();
        if (!sender.send(command)) Toast.makeText(activity, failureMessage, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void requestHelpStatus() {
        activity.runOnUiThread(() -> {
            // Only asks from the help or report page; the reply arrives later through
            // showHelpStatus.
            if (web != null && page != Page.MENU) sender.send("/spcajudastatus");
        });
    }

    /**
     * Numbers are written straight into the script call; the menu page ignores the status, and
     * only the help page receives notify.
     */
    void showHelpStatus(int open, int free, boolean notify) {
        if (web == null) return;
        if (page == Page.HELP) {
            web.evaluateJavascript("window.renderHelpStatus(" +
                open + "," + free + "," + notify + ")", null);
        } else if (page == Page.REPORT) {
            web.evaluateJavascript("window.renderReportStatus(" +
                open + "," + free + ")", null);
        }
    }

    private static String cleanDetail(String value) {
        // NFD splits accented letters into base letter plus mark, the marks are dropped, so "ação"
        // becomes "acao"; any other character outside the allowed set becomes a space, and the
        // trimmed result may be empty.
        return Normalizer.normalize(value, Normalizer.Form.NFD)
            .replaceAll("\\p{M}+", "")
            .replaceAll("[^a-zA-Z0-9 .,!?:()_-]", " ").trim();
    }

    @JavascriptInterface
    public void help(String details) {
        activity.runOnUiThread(() -> {
            if (web == null || page != Page.HELP) return;
            // Null or overlong text asks the page to retry without sending anything.
            if (details == null || details.length() > MAX_HELP_LENGTH) {
                web.evaluateJavascript("window.retryHelp()", null);
                return;
            }
            String clean = cleanDetail(details);
            // An empty cleaned text or a failed send also asks for a retry; only a delivered
            // command closes the overlay.
            if (clean.isEmpty() || !sender.send("/ajudaadm " + clean)) {
                web.evaluateJavascript("window.retryHelp()", null);
                return;
            }
            reset();
        });
    }

    @JavascriptInterface
    public void report(String playerIdText, String details) {
        activity.runOnUiThread(() -> {
            if (web == null || page != Page.REPORT) return;
            // A second submission is ignored while one is still waiting for the server.
            if (pendingReport != 0) return;

            int playerId = 0;
            // One to ten digits are parsed as long so that a value like 9999999999 stays 0 instead
            // of overflowing, and then fails the check below.
            if (playerIdText != null && playerIdText.matches("[0-9]{1,10}")) {
                long rawId = Long.parseLong(playerIdText);
                if (rawId <= Integer.MAX_VALUE) playerId = (int) rawId;
            }

            // IDs below 1000 are rejected, which also catches the 0 left by unparsable input.
            if (playerId < 1000) {
                finishReport(false, "Confira o ID fixo do personagem.");
                return;
            }

            String clean = details == null || details.length() > MAX_HELP_LENGTH
                ? "" : cleanDetail(details);
            if (clean.isEmpty()) {
                finishReport(false, "Descreva o motivo em até 100 caracteres.");
                return;
            }

            // Cycles through 1 to 9999: 0 becomes 1, 5 becomes 6, 9999 wraps to 1, so a pending
            // number is never 0.
            nextReportRequest = nextReportRequest % 9999 + 1;
            pendingReport = nextReportRequest;
            if (!sender.send("/spcreport " + pendingReport + " " + playerId + " " + clean)) {
                finishReport(false, "Não foi possível enviar. Tente novamente.");
                return;
            }

            hideKeyboard();
            // The timeout fires finishReport after eight seconds unless a result, a return to the
            // menu or a reset removes it first.
            web.postDelayed(reportTimeout, REPORT_TIMEOUT_MS);
        });
    }

    void showReportResult(int request, boolean success, String message) {
        // Results whose number does not match the pending request, including late ones after a
        // timeout, are dropped.
        if (request != 0 && request == pendingReport) finishReport(success, message);
    }

    private void finishReport(boolean success, String message) {
        if (web == null || page != Page.REPORT) return;
        clearReportRequest();
        // JSONObject.quote turns the message into a valid JavaScript string literal, escaping
        // quotes and line breaks.
        web.evaluateJavascript("window.reportResult(" + success + ',' +
            JSONObject.quote(message) + ')', null);
    }

    /**
     * Uses web, so every caller must already know the overlay exists.
     */
    private void clearReportRequest() {
        pendingReport = 0;
        web.removeCallbacks(reportTimeout);
    }

    /**
     * Built once as a field so the same Runnable instance can later be removed by
     * clearReportRequest.
     */
    private final Runnable reportTimeout = () -> finishReport(false,
        "O servidor ainda não confirmou o envio. Tente novamente.");

    @JavascriptInterface
    public void returnToRadial() {
        activity.runOnUiThread(() -> {
            if (web != null && page != Page.MENU) backToMenu();
        });
    }

    private void backToMenu() {
        // Cancels the pending report and its timer first, so a late result for it is ignored on
        // the menu.
        clearReportRequest();
        hideKeyboard();
        loadPage(Page.MENU);
    }

    @JavascriptInterface
    public void close() {
        activity.runOnUiThread(this::reset);
    }

    boolean onBack() {
        if (web == null) return false;
        // Back on a subpage returns to the menu; on the menu the page's closeRadial gets a chance
        // to close itself.
        if (page != Page.MENU) {
            backToMenu();
        } else {
            WebView activeWeb = web;
            activeWeb.evaluateJavascript(
                "typeof closeRadial === 'function' && (closeRadial(), true)",
                result -> {
                    // The callback runs later, so it checks that the same WebView is still open on
                    // the menu before resetting.
                    if (!"true".equals(result) && web == activeWeb && page == Page.MENU) reset();
                });
        }
        return true;
    }

    private void hideKeyboard() {
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Uses web's window token, so it may only run while web is non-null.
        if (input != null) input.hideSoftInputFromWindow(web.getWindowToken(), 0);
    }

    void reset() {
        if (web == null) return;
        // The report timer and keyboard are cleared while web still exists, because both helpers
        // dereference it.
        clearReportRequest();
        hideKeyboard();
        WebView oldWeb = web;
        // Nulling web before destroying makes any queued UI-thread bridge call fail its guard.
        web = null;
        page = Page.MENU;
        oldWeb.removeJavascriptInterface("RadialNative");
        oldWeb.stopLoading();
        if (oldWeb.getParent() instanceof ViewGroup) ((ViewGroup) oldWeb.getParent()).removeView(oldWeb);
        oldWeb.destroy();
        hud.set(false);
    }

    /**
     * Returns the HTML for the menu when help is false and for the help page when true.
     */
    private static native String nativePage(boolean help);
}
