/*
 * Robolectric tests for the community and ranking web pages of the main menu. Each test picks a
 * menu section by list position and checks the fragment it opens. When logged in, the page URL
 * carries the device language, and the loading spinner stays until the page has finished. Against
 * an unreachable backend, a no-connection message is shown instead. When logged out, the login
 * page opens, and back returns to the new-run section.
 */
package com.jalvonex.android.fragments;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalvonex.android.AppTestSupport;
import com.jalvonex.android.R;
import com.jalvonex.android.activities.MainMenuActivity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import java.net.ServerSocket;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CommunityTest extends AppTestSupport {
    /**
     * Positions in the section list passed to pickSection, not section enum values.
     */
    private static final int COMMUNITY = 2;
    private static final int RANKING = 3;

    /** Loads the section's page when logged in; the spinner stays until the page has finished. */
    private void assertPageLoads(int position, String url) throws Exception {
        registerAndLogin("ann@example.com");
        launch(false);
        pickSection(position);
        View root = current().getView();
        WebView webView = root.findViewById(R.id.webview);
        ShadowWebView shadow = Shadows.shadowOf(webView);
        // The spinner must already be in the layout before any page has finished, or the later
        // null check proves nothing.
        assertNotNull(root.findViewById(R.id.invoked_loading_spinner));
        // The URL is set asynchronously after the login check, so the test polls until the shadow
        // has recorded it.
        waitFor(() -> shadow.getLastLoadedUrl() != null);
        assertEquals(backend.getUrl() + url, shadow.getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView.getVisibility());
        // The shadow only records URLs and never finishes a page, so the test fires onPageFinished
        // itself to make the fragment drop the spinner.
        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
        assertNull(root.findViewById(R.id.invoked_loading_spinner));
    }

    @Test
    public void communityPageLoadsInEnglish() throws Exception {
        assertPageLoads(COMMUNITY, "/community?lang=en");
        assertTrue(current() instanceof CommunityFragment);
    }

    @Test
    public void rankingPageLoadsInFrenchOnAFrenchDevice() throws Exception {
        Locale before = Locale.getDefault();
        // The lang parameter follows the default locale, so France must be set before the fragment
        // builds its URL.
        Locale.setDefault(Locale.FRANCE);
        try {
            assertPageLoads(RANKING, "/challenges-wv?lang=fr");
        } finally {
            // Restored in finally so a failed assertion cannot leak the French locale into later
            // tests.
            Locale.setDefault(before);
        }
        assertTrue(current() instanceof RankingFragment);
    }

    @Test
    public void offlineShowsTheNoConnectionMessageAndStays() throws Exception {
        int closedPort;
        // Binding port 0 takes a free port, and closing the socket right away leaves a port on
        // which connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        registerAndLogin("ann@example.com");
        // Points the app at the closed port, so the backend call fails as if there were no
        // connection.
        prefs().edit().putString("backend_url", "http://127.0.0.1:" + closedPort).commit();
        launch(false);
        pickSection(COMMUNITY);
        View root = current().getView();
        TextView message = root.findViewById(R.id.error_message);
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.no_internet_connection), message.getText().toString());
        assertNull(root.findViewById(R.id.invoked_loading_spinner));
        // The web view must not have been asked to load anything.
        assertNull(Shadows.shadowOf((WebView) root.findViewById(R.id.webview)).getLastLoadedUrl());
        assertTrue(current() instanceof CommunityFragment);
    }

    @Test
    public void notLoggedInOpensLoginAndBackReturnsToNewRun() {
        MainMenuActivity activity = launch(false);
        // Both sections run in the same activity, and each pass must end back on the new-run page
        // for the next pick to start from there.
        for (int position : new int[] {COMMUNITY, RANKING}) {
            pickSection(position);
            waitFor(() -> current() instanceof LoginFragment);
            assertEquals(position == COMMUNITY ? MainMenuActivity.Section.COMMUNITY : MainMenuActivity.Section.RANKING,
                    activity.getCurrentSection());
            activity.onBackPressed();
            idle();
            assertTrue(current() instanceof RunFragment);
            assertEquals(MainMenuActivity.Section.NEWRUN, activity.getCurrentSection());
        }
    }
}
