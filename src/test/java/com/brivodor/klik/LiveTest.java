/*
 * Drives the 360 Live mode end to end: each test attaches the accessory, starts local ingest,
 * YouTube, Periscope and Graph servers that share one IngestServer, and writes klik.conf so the
 * app's services point at them. startLive builds MainActivity and picks Live; openSheet presses
 * the shutter and selects a service tab in the bottom sheet; page finds that tab's page; sign-in
 * helpers play the web views and the Facebook login activity by hand, building the started
 * activities and delivering results to MainActivity. Time moves through step, run and runUntil,
 * which advance only the main looper in 33 ms slices while servers and app threads run in real
 * time. tearDown drains pending work, destroys the activity and resets process-wide Facebook state
 * before closing the servers.
 */
package com.brivodor.klik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brivodor.klik.host.PhoneUrlConnections;
import com.brivodor.klik.host.live.GraphServer;
import com.brivodor.klik.host.live.IngestServer;
import com.brivodor.klik.host.live.PeriscopeServer;
import com.brivodor.klik.host.live.YouTubeServer;
import com.brivodor.klik.live.YouTubeWebViewActivity;
import com.brivodor.score.lib.SimulatedAccessory;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.facebook.login.LoginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

/**
 * The 360 camera's Live mode: the setup sheet and streaming to YouTube, Facebook and Periscope
 * through their stand-in servers (stubs/host/java/com/brivodor/klik/host/live).
 */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    /**
     * Tab positions in the sheet's service_tab, as openSheet and page use them; they line up with
     * the services list written to klik.conf in setUp.
     */
    private static final int FACEBOOK = 0;
    private static final int PERISCOPE = 1;
    private static final int YOUTUBE = 2;

    /**
     * Shared by the three service servers, which receive it in their constructors, so latest() is
     * the newest push whatever the service.
     */
    private IngestServer mIngest;
    private YouTubeServer mYouTube;
    private PeriscopeServer mPeriscope;
    private GraphServer mGraph;
    /**
     * Stays null when a test fails before startLive, which tearDown checks.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        Phone.useMakersBrandWithPermissions();
        // Network access is needed for the app's calls to the local servers.
        Phone.grant(Manifest.permission.INTERNET);
        SimulatedAccessory.attach();
        mIngest = new IngestServer();
        mYouTube = new YouTubeServer(mIngest, "Kim Lee");
        mPeriscope = new PeriscopeServer(mIngest, "kimlee");
        mGraph = new GraphServer(mIngest, "Sam Park");
        // The phone trusts the Graph stand-in, and the Facebook SDK (started from the manifest
        // on the phone) talks to it.
        PhoneUrlConnections.install();
        // Makes the phone's HTTPS connections accept the Graph server's certificate, so the SDK's
        // requests to its domain succeed; tearDown clears this with nulls.
        PhoneUrlConnections.trust(mGraph.clientTls(), mGraph.trustManager());
        FacebookSdk.setFacebookDomain(mGraph.domain());
        Robolectric.setupContentProvider(FacebookInitProvider.class,
                "com.brivodor.klik.FacebookInitProvider");
        // The debug config turns Periscope on and points the services at the stand-ins.
        try (FileWriter config = new FileWriter(
                new File(Environment.getExternalStorageDirectory(), "klik.conf"))) {
            // The youtube_live_stats entry keeps a %s placeholder in the URL, and the periscope
            // entry is the server URL with v1/ appended; the file is written before any activity
            // is built.
            config.write("{\"live_streaming\": {"
                    + "\"services\": [\"facebook\", \"periscope\", \"youtube\"], \"servers\": {"
                    + "\"youtube\": \"" + mYouTube.url() + "\", "
                    + "\"youtube_live_stats\": \"" + mYouTube.url() + "live_stats?v=%s\", "
                    + "\"periscope\": \"" + mPeriscope.url() + "v1/\", "
                    + "\"periscope_chat\": \"" + mPeriscope.chatUrl() + "\"}}}");
        }
    }

    @After
    public void tearDown() throws Exception {
        // Lets the app's pending work run out, e.g. re-enabling the (process-wide) debounced
        // clicks, before the next test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Walks the activity through pause, stop and destroy only when a test got as far as
        // starting it.
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        // LoginManager and the SDK domain are process-wide, so each is reset here or the next test
        // would start logged in or talking to a closed server.
        LoginManager.getInstance().logOut();
        FacebookSdk.setFacebookDomain("facebook.com");
        // Clearing the trust before closing the Graph server keeps later connections from using
        // its certificate.
        PhoneUrlConnections.trust(null, null);
        SimulatedAccessory.detach();
        mGraph.close();
        mPeriscope.close();
        mYouTube.close();
        mIngest.close();
    }

    /** The sheet lists the services; the chosen one and the size set the accessory's stream. */
    @Test
    public void sheetSwitchesServiceAndStreamConfiguration() throws Exception {
        // Live is entered with no sheet opened, so the 12288 * 1000 rate and stereo audio come
        // from Live itself applying the first service.
        startLive();
        // Entering Live configures the accessory for the first service, Facebook, at 4K.
        assertEquals(12288 * 1000, SimulatedAccessory.getVideoBitrate());
        assertEquals("stereo", SimulatedAccessory.getAudioMode());

        // openSheet has already run for a second, long enough for the Periscope tab to set the
        // accessory's rate.
        Dialog sheet = openSheet(PERISCOPE);
        TabLayout tabs = sheet.findViewById(R.id.service_tab);
        assertEquals(3, tabs.getTabCount());
        assertEquals(6000 * 1000, SimulatedAccessory.getVideoBitrate());
        tabs.getTabAt(YOUTUBE).select();
        // One step lets the tab change reach the accessory before its rate is read.
        step();
        assertEquals(10000 * 1000, SimulatedAccessory.getVideoBitrate());
        // Nobody is signed in: no stream, no description or title.
        assertFalse(sheet.findViewById(R.id.stream_button).isEnabled());
        assertEquals(View.GONE, sheet.findViewById(R.id.stream_title).getVisibility());
        // page reads the selected tab, so this is the YouTube page.
        assertEquals(View.VISIBLE, page(sheet).findViewById(R.id.login_button).getVisibility());

        // Cancelled, the sheet gives the shutter back; at 2K the services stream at 2K rates.
        sheet.cancel();
        // One step lets the cancel handler enable the shutter again.
        step();
        assertTrue(mActivity.findViewById(R.id.shutter_button).isEnabled());
        mActivity.findViewById(R.id.slot2).performClick();
        // Waits for the 2K switch to finish loading before the sheet can be opened again.
        runUntil(() -> mActivity.findViewById(R.id.neko_loading).getVisibility() == View.GONE,
                "2K frames");
        openSheet(FACEBOOK);
        // At 2K Facebook expects 4096 * 1000, against 12288 * 1000 at 4K.
        assertEquals(4096 * 1000, SimulatedAccessory.getVideoBitrate());
    }

    /** Sign-in, profile, privacy, going live, chat, viewers, stop and sign-out. */
    @Test
    public void youTubeSignsInGoesLiveWithChatAndViewersThenStops() throws Exception {
        startLive();
        signInToYouTube();
        Dialog sheet = openSheet(YOUTUBE);
        // The channel name arrives from the server, so the test waits for a TextView holding it
        // rather than reading it at once.
        runUntil(() -> find(page(sheet), "Kim Lee") != null, "channel name");
        ImageView picture = page(sheet).findViewById(R.id.profile_picture);
        runUntil(() -> picture.getDrawable() != null, "channel picture");

        TextView privacy = page(sheet).findViewById(R.id.privacy_button);
        assertEquals(mActivity.getString(R.string.privacy_mode_private),
                privacy.getText().toString());
        // Opens the privacy dialog; checking the radio button sets the choice, and run(1000) lets
        // it apply and lets the click debounce expire.
        privacy.performClick();
        ((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.privacy_selection))
                .check(R.id.privacy_unlisted);
        run(1000);
        // The title is required.
        View stream = sheet.findViewById(R.id.stream_button);
        // With privacy set but no title, the stream button must stay disabled.
        assertFalse(stream.isEnabled());
        ((EditText) sheet.findViewById(R.id.stream_title)).setText("Morning walk");
        ((EditText) sheet.findViewById(R.id.stream_description)).setText("Around the lake");
        assertTrue(stream.isEnabled());
        stream.performClick();

        // Waits on the server's status, not the UI, so the broadcast is known to be live on the
        // service side.
        runUntil(() -> "live".equals(mYouTube.latestStatus()), "broadcast live");
        // The server records title, description, privacy and projection in that order.
        assertArrayEquals(new String[] {"Morning walk", "Around the lake", "unlisted", "360"},
                mYouTube.latestDetails());
        runUntil(() -> mActivity.findViewById(R.id.live_indicator).getVisibility()
                == View.VISIBLE, "live indicator");
        mYouTube.chat("Ann", "Hello there");
        runUntil(() -> find(mActivity.findViewById(R.id.live_comments), "Hello there") != null,
                "chat message");
        // A long broadcast outlives two access tokens (a refresh reply has no refresh token).
        for (String text : new String[] {"Still here", "Still watching"}) {
            // Expiring tokens before each message means the message only shows if the app
            // refreshed its access token; a second pass checks that refreshing twice still works
            // when the first refresh reply carried no refresh token.
            mYouTube.expireAccessTokens();
            mYouTube.chat("Ann", text);
            runUntil(() -> find(mActivity.findViewById(R.id.live_comments), text) != null,
                    "chat message after a refresh");
        }
        mYouTube.setViewers(42);
        TextView viewers = mActivity.findViewById(R.id.live_viewer_count_indicator);
        viewers.performClick();
        // contentEquals compares against the CharSequence the TextView holds, which need not be a
        // String.
        runUntil(() -> "42".contentEquals(viewers.getText()), "viewer count");

        // Kept before stopping, so the wait below checks the stream that was live rather than a
        // later one.
        IngestServer.Stream pushed = mIngest.latest();
        mActivity.findViewById(R.id.shutter_button).performClick();
        runUntil(() -> "complete".equals(mYouTube.latestStatus()), "broadcast complete");
        runUntil(() -> !pushed.connected, "push stopped");

        // Signing out shows the sign-in button again.
        Dialog signedIn = openSheet(YOUTUBE);
        // Signing out asks for confirmation, which confirm accepts.
        page(signedIn).findViewById(R.id.logout_button).performClick();
        confirm();
        Dialog signedOut = openSheet(YOUTUBE);
        assertEquals(View.VISIBLE, page(signedOut).findViewById(R.id.login_button).getVisibility());
    }

    /** A channel without live streaming is sent to enable it; an expired token is renewed. */
    @Test
    public void youTubeAsksToEnableLiveStreamingAndRefreshesExpiredTokens() throws Exception {
        // Set before start so the first sign-in already finds live streaming off.
        mYouTube.setLiveStreamingEnabled(false);
        startLive();
        ActivityController<YouTubeWebViewActivity> web = openYouTubeSignIn();
        WebView view = webViewOf(web.get());
        // follow hands the server the URL the web view loaded and feeds the server's redirect back
        // to the web view's client.
        follow(view, mYouTube::signIn);
        // The redirect makes the app show an AlertDialog; confirming it loads the live streaming
        // sign-up page checked below.
        runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, "enable dialog");
        confirm();
        assertEquals("https://m.youtube.com/live_streaming_signup",
                shadowOf(view).getLastLoadedUrl());
        // The user enables live streaming on that page, which then moves on.
        mYouTube.setLiveStreamingEnabled(true);
        // The sign-up page then moves on with a next_url parameter, which the client treats as
        // done and finishes the web activity.
        follow(view, url -> "https://m.youtube.com/live_streaming_signup?next_url=%2F");
        assertTrue(web.get().isFinishing());
        // The web activity is destroyed by hand and MainActivity resumed, undoing the pause done
        // by openYouTubeSignIn.
        web.destroy();
        mController.resume();

        // The channel name below only shows if the app renews the expired access token.
        mYouTube.expireAccessTokens();
        Dialog sheet = openSheet(YOUTUBE);
        runUntil(() -> find(page(sheet), "Kim Lee") != null, "channel name after a refresh");
    }

    /** Log-in, publish permission, privacy, going live, comments, reactions, views, end. */
    @Test
    public void facebookAsksToPublishThenGoesLiveWithCommentsAndReactions() throws Exception {
        startLive();
        // logInToFacebook needs a sheet open on the Facebook tab, since the login button lives on
        // that page.
        logInToFacebook(openSheet(FACEBOOK));
        Dialog sheet = openSheet(FACEBOOK);
        runUntil(() -> find(page(sheet), "Sam Park") != null, "user name");
        // The tooltip about pages shows until it is closed.
        Dialog tooltip = ShadowDialog.getLatestDialog();
        tooltip.findViewById(R.id.tooltip_close).performClick();
        sheet.cancel();
        openSheet(FACEBOOK);
        // The closed tooltip is not shown again when the sheet reopens.
        assertFalse(tooltip.isShowing());

        page(sheet).findViewById(R.id.privacy_button).performClick();
        ((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.privacy_selection))
                .check(R.id.privacy_friends);
        run(1000);
        ((EditText) sheet.findViewById(R.id.stream_description)).setText("Lake at dusk");
        // The first click only asks for the publish permission.
        sheet.findViewById(R.id.stream_button).performClick();
        playFacebookLogin();
        // The first stream click only ran the permission login, so no live video exists on the
        // server yet.
        assertNull(mGraph.latest());
        openSheet(FACEBOOK).findViewById(R.id.stream_button).performClick();

        // More than one video packet shows the push is sending, not just connected.
        runUntil(() -> mGraph.latest() != null && mIngest.latest() != null
                && mIngest.latest().videoPackets > 1, "live video receives");
        GraphServer.Video video = mGraph.latest();
        assertEquals("100001", video.owner);
        assertEquals("true", video.params.get("is_spherical"));
        assertEquals("equirect_uhd_aac_30fps", video.params.get("encoding_settings"));
        // The friends choice in the privacy dialog reaches the server as ALL_FRIENDS.
        assertEquals("{\"value\":\"ALL_FRIENDS\"}", video.params.get("privacy"));
        assertEquals("Lake at dusk", video.params.get("description"));

        // A reaction flies across the picture once (Robolectric runs animations to their end).
        List<View> reactions = new ArrayList<>();
        ((ViewGroup) mActivity.findViewById(R.id.engagement_container))
                .setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewAdded(View parent, View child) {
                        reactions.add(child);
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {
                    }
                });
        mGraph.comment("Lee", "Nice view");
        mGraph.react("Lee", "LOVE");
        runUntil(() -> find(mActivity.findViewById(R.id.live_comments), "Nice view") != null
                && !reactions.isEmpty(), "comment and reaction");
        mGraph.setLiveViews(9);
        TextView viewers = mActivity.findViewById(R.id.live_viewer_count_indicator);
        viewers.performClick();
        runUntil(() -> "9".contentEquals(viewers.getText()), "live views");

        mActivity.findViewById(R.id.shutter_button).performClick();
        // A live video the server has ended reports status VOD.
        runUntil(() -> "VOD".equals(video.status), "live video ended");
    }

    /**
     * With page permissions the user streams as a page, publicly; then logs out, and after a
     * new login streams as the user.
     */
    @Test
    public void facebookStreamsAsAPageOnceItsPermissionsAreGrantedThenLogsOut() throws Exception {
        // addPage returns the page's id, checked below as the owner of the live video.
        String lakeClub = mGraph.addPage("Lake Club");
        startLive();
        logInToFacebook(openSheet(FACEBOOK));
        // Tapping the picture asks for the page permissions first, then offers the pages.
        openSheet(FACEBOOK);
        // The picture gets a click listener only once the login has loaded, so the wait guards the
        // click below.
        runUntil(() -> page(sheet()).findViewById(R.id.profile_picture).hasOnClickListeners(),
                "logged in");
        // The first tap asks for page permissions through another login; only the tap after it
        // shows the page list.
        page(sheet()).findViewById(R.id.profile_picture).performClick();
        playFacebookLogin();
        page(openSheet(FACEBOOK)).findViewById(R.id.profile_picture).performClick();
        runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), "pages");
        AlertDialog pages = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the list must be the page added above.
        assertEquals("Lake Club", pages.getListView().getAdapter().getItem(1));
        shadowOf(pages).clickOnItem(1);
        Dialog sheet = sheet();
        assertNotNull(find(page(sheet), "Lake Club"));
        // Streaming as a page turns off the privacy choice, and the live video is then public
        // (EVERYONE).
        assertFalse(page(sheet).findViewById(R.id.privacy_button).isEnabled());

        sheet.findViewById(R.id.stream_button).performClick();
        runUntil(() -> mGraph.latest() != null, "live video");
        assertEquals(lakeClub, mGraph.latest().owner);
        assertEquals("{\"value\":\"EVERYONE\"}", mGraph.latest().params.get("privacy"));
        runUntil(() -> mActivity.findViewById(R.id.live_indicator).getVisibility()
                == View.VISIBLE, "streaming");
        mActivity.findViewById(R.id.shutter_button).performClick();
        runUntil(() -> "VOD".equals(mGraph.latest().status), "live video ended");

        page(openSheet(FACEBOOK)).findViewById(R.id.logout_button).performClick();
        confirm();
        assertEquals(View.VISIBLE,
                page(openSheet(FACEBOOK)).findViewById(R.id.login_button).getVisibility());
        // Logged in again, the user streams as themselves, no longer as the page.
        logInToFacebook(openSheet(FACEBOOK));
        Dialog again = openSheet(FACEBOOK);
        runUntil(() -> find(page(again), "Sam Park") != null, "user name");
        // Privacy is enabled again, showing the new login streams as the user, not the page.
        assertTrue(page(again).findViewById(R.id.privacy_button).isEnabled());
    }

    /**
     * Sign-in, broadcast published with its options, chat socket, stop (closing the chat), a
     * second broadcast once the token has expired again, sign-out. Each expired token is
     * refreshed; the refresh replies carry no new refresh token.
     */
    @Test
    public void periscopeBroadcastsWithChatAndStops() throws Exception {
        startLive();
        Dialog sheet = signInToPeriscope();
        // Expired right after sign-in, so going live requires a token refresh first.
        mPeriscope.expireTokens();
        ((CheckBox) page(sheet).findViewById(R.id.tweet_checkbox)).setChecked(true);
        ((EditText) sheet.findViewById(R.id.stream_description)).setText("Sunset");
        sheet.findViewById(R.id.stream_button).performClick();
        runUntil(() -> mIngest.latest() != null && mIngest.latest().videoPackets > 0,
                "broadcast receives");
        PeriscopeServer.Broadcast broadcast = mPeriscope.latest();
        assertEquals("RUNNING", broadcast.state);
        assertEquals("eu-central-1", broadcast.region);
        assertTrue(broadcast.is360);
        assertEquals("Sunset", broadcast.title);
        // The checked tweet box reaches the server as shouldNotTweet false.
        assertFalse(broadcast.shouldNotTweet);
        assertEquals(1, broadcast.chatClients());

        mPeriscope.chat("ann", "hi from the lake");
        // Periscope chat messages show as toasts, so the toast count is what the test waits on.
        runUntil(() -> ShadowToast.shownToastCount() == 1, "chat message");
        TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.message_text);
        assertEquals("hi from the lake", text.getText().toString());
        mPeriscope.setViewers(5);
        runUntil(() -> "5".contentEquals(((TextView) mActivity.findViewById(
                R.id.live_viewer_count_indicator)).getText()), "viewer count");

        mActivity.findViewById(R.id.shutter_button).performClick();
        runUntil(() -> "ENDED".equals(broadcast.state), "broadcast stopped");
        runUntil(() -> broadcast.chatClients() == 0, "chat closed");

        // Expired again so the second broadcast also needs a refresh; the first push is kept to
        // tell the new one apart by reference.
        mPeriscope.expireTokens();
        IngestServer.Stream firstPush = mIngest.latest();
        openSheet(PERISCOPE).findViewById(R.id.stream_button).performClick();
        runUntil(() -> mIngest.latest() != firstPush && mIngest.latest().videoPackets > 0,
                "second broadcast receives");
        // A new broadcast object shows the app created a second broadcast rather than reusing the
        // first.
        assertTrue(mPeriscope.latest() != broadcast);
        assertEquals("RUNNING", mPeriscope.latest().state);
        mActivity.findViewById(R.id.shutter_button).performClick();
        runUntil(() -> "ENDED".equals(mPeriscope.latest().state), "second broadcast stopped");
        page(openSheet(PERISCOPE)).findViewById(R.id.logout_button).performClick();
        confirm();
        assertEquals(View.VISIBLE,
                page(openSheet(PERISCOPE)).findViewById(R.id.login_button).getVisibility());
    }

    /** Leaving Live while the stream still connects starts no stream in the 360 mode. */
    @Test
    public void leavingLiveWhileTheStreamConnectsStartsNoStream() throws Exception {
        startLive();
        signInToPeriscope().findViewById(R.id.stream_button).performClick();
        // Gives the app time to start connecting before the push connection is awaited.
        run(600);
        runUntil(() -> mIngest.latest() != null, "push connects");
        // Switching to the 360 mode while the push is still connecting must leave it sending no
        // video packets even after 3 seconds.
        find(mActivity.findViewById(R.id.mode_list), mActivity.getString(R.string.neko_360_mode))
                .performClick();
        run(3000);
        assertEquals(0, mIngest.latest().videoPackets);
        assertFalse(mActivity.findViewById(R.id.shutter_button).isSelected());
    }

    /** The push starts with the parameter sets, slows down on a stalled network, stops on loss. */
    @Test
    public void rtmpPushLowersTheBitrateOnAStalledNetworkAndStopsWhenCut() throws Exception {
        startLive();
        signInToPeriscope().findViewById(R.id.stream_button).performClick();
        runUntil(() -> mIngest.latest() != null && mIngest.latest().videoPackets > 1,
                "push starts");
        IngestServer.Stream pushed = mIngest.latest();
        // The test expects the first video packet to begin with these bytes.
        assertEquals(1, pushed.firstVideo[3]);
        assertEquals(0x67, pushed.firstVideo[4]);
        assertEquals(6000 * 1000, SimulatedAccessory.getVideoBitrate());

        // While stalled the expected rate is 4200 * 1000, which is 70% of the 6000 * 1000 the push
        // started at.
        mIngest.stall(true);
        runUntil(() -> SimulatedAccessory.getVideoBitrate() == 4200 * 1000, "lower bitrate");
        mIngest.stall(false);
        // Dropping every connection must end the broadcast, show a dialog, and release the
        // shutter.
        mIngest.dropConnections();
        runUntil(() -> "ENDED".equals(mPeriscope.latest().state), "stream stopped");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(mActivity.findViewById(R.id.shutter_button).isSelected());
    }

    // ---- The phone and its user ----

    /** Starts the app with the accessory on and chooses Live once the 360 preview shows. */
    private void startLive() throws InterruptedException {
        // The controller is kept so helpers can pause and resume MainActivity around other
        // activities, and so tearDown can destroy it.
        mController = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN))
                .setup();
        mActivity = mController.get();
        String live = mActivity.getString(R.string.neko_360_live_mode);
        // The mode list shows the Live entry only after start-up has got far enough, so the test
        // waits before clicking it.
        runUntil(() -> find(mActivity.findViewById(R.id.mode_list), live) != null,
                "Live mode");
        find(mActivity.findViewById(R.id.mode_list), live).performClick();
        step();
    }

    /** Presses the shutter and picks a service's tab in the sheet that opens. */
    private Dialog openSheet(int tab) throws InterruptedException {
        // Both the enabled shutter and the hidden loading view are needed, or the shutter click
        // would not open the sheet.
        runUntil(() -> mActivity.findViewById(R.id.shutter_button).isEnabled()
                && mActivity.findViewById(R.id.neko_loading).getVisibility() == View.GONE,
                "shutter");
        mActivity.findViewById(R.id.shutter_button).performClick();
        step();
        // Bottom sheet dialogs are shown by the app, so sheet() finds the one just opened among
        // the shown dialogs.
        Dialog sheet = sheet();
        ((TabLayout) sheet.findViewById(R.id.service_tab)).getTabAt(tab).select();
        // A user takes a moment to read the sheet (clicks in quick succession are debounced).
        run(1000);
        return sheet;
    }

    /** Presses the positive button of the dialog on top. */
    private static void confirm() throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One step lets the button's handler run before the caller checks its effect.
        step();
    }

    private static Dialog sheet() {
        Dialog sheet = null;
        // Keeps the last BottomSheetDialog in the shown list, so the sheet opened most recently
        // wins; null when none was shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof BottomSheetDialog) {
                sheet = dialog;
            }
        }
        return sheet;
    }

    /** The page of the sheet's selected service. */
    private static View page(Dialog sheet) {
        ViewGroup pager = sheet.findViewById(R.id.service_viewpager);
        int tab = ((TabLayout) sheet.findViewById(R.id.service_tab)).getSelectedTabPosition();
        // A ViewPager's children are not kept in tab order, so the page is the child laid out at
        // tab times the pager width; for tab 2 on a 1080-pixel pager that is left edge 2160.
        // Throws when no child sits there, for example before layout.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == tab * pager.getWidth()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page for tab " + tab);
    }

    private ActivityController<YouTubeWebViewActivity> openYouTubeSignIn()
            throws InterruptedException {
        page(openSheet(YOUTUBE)).findViewById(R.id.login_button).performClick();
        // Robolectric records the started activity without launching it, so its intent is taken
        // and the activity built here, with MainActivity paused as it would be.
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        mController.pause();
        return Robolectric.buildActivity(YouTubeWebViewActivity.class, started).setup();
    }

    private void signInToYouTube() throws InterruptedException {
        ActivityController<YouTubeWebViewActivity> web = openYouTubeSignIn();
        // Waits for the web activity to finish, then destroys it and resumes MainActivity as the
        // platform would on return.
        follow(webViewOf(web.get()), mYouTube::signIn);
        runUntil(() -> web.get().isFinishing(), "sign-in done");
        web.destroy();
        mController.resume();
    }

    private Dialog signInToPeriscope() throws InterruptedException {
        Dialog sheet = openSheet(PERISCOPE);
        page(sheet).findViewById(R.id.login_button).performClick();
        // The Periscope sign-in web view sits in a dialog, so it is searched for under that
        // dialog's decor view.
        follow(webViewIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()),
                mPeriscope::signIn);
        // The stream button enabling is the sign of a completed sign-in.
        runUntil(() -> sheet.findViewById(R.id.stream_button).isEnabled(), "signed in");
        return sheet;
    }

    /** Logs in from the sheet's Facebook page, which closes the sheet first. */
    private void logInToFacebook(Dialog sheet) throws InterruptedException {
        page(sheet).findViewById(R.id.login_button).performClick();
        // The sheet must already be closed when the login starts.
        assertFalse(sheet.isShowing());
        playFacebookLogin();
    }

    /**
     * The Facebook SDK's login activity runs for the app (its web dialog answered by the Graph
     * stand-in); its result comes back to MainActivity, which returns to Live.
     */
    private void playFacebookLogin() throws InterruptedException {
        ShadowActivity.IntentForResult started =
                shadowOf(mActivity).getNextStartedActivityForResult();
        mController.pause();
        ActivityController<FacebookActivity> login =
                Robolectric.buildActivity(FacebookActivity.class, started.intent);
        // Setting the calling activity lets the SDK's activity return its result to MainActivity.
        shadowOf(login.get()).setCallingActivity(mActivity.getComponentName());
        login.setup();
        // One step lets the login activity show its web dialog, which is then the newest dialog.
        step();
        follow(webViewIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()),
                mGraph::signIn);
        runUntil(() -> login.get().isFinishing(), "login done");
        // The recorded result code and intent are handed to MainActivity by hand, since no real
        // activity stack delivers them.
        shadowOf(mActivity).receiveResult(started.intent, shadowOf(login.get()).getResultCode(),
                shadowOf(login.get()).getResultIntent());
        login.destroy();
        mController.resume();
        String live = mActivity.getString(R.string.neko_360_live_mode);
        // Waits until MainActivity is back in Live with loading done, so the caller can open the
        // sheet again.
        runUntil(() -> find(mActivity.findViewById(R.id.mode_list), live).isSelected()
                && mActivity.findViewById(R.id.neko_loading).getVisibility() == View.GONE,
                "back in Live");
    }

    /** The web view loads its page, the user signs in there, and the page redirects. */
    @SuppressWarnings("deprecation")
    private static void follow(WebView view, UnaryOperator<String> page) {
        // The page function receives the URL the web view last loaded and returns where that page
        // would redirect.
        String redirect = page.apply(shadowOf(view).getLastLoadedUrl());
        // A proxy request answers getUrl with the redirect, false for every boolean method and
        // null for any other, enough for a client's check.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
                WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(redirect)
                        : method.getReturnType() == boolean.class ? false : null);
        // The String overload is tried only when the request overload did not handle the URL, so
        // clients overriding either one get the redirect.
        if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request)) {
            shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, redirect);
        }
    }

    private static WebView webViewOf(YouTubeWebViewActivity activity) {
        return webViewIn(activity.findViewById(android.R.id.content));
    }

    private static WebView webViewIn(View root) {
        // Depth-first search returning the first WebView found, or null when the tree has none.
        if (root instanceof WebView) {
            return (WebView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                WebView found = webViewIn(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View find(View root, String text) {
        // Depth-first search returning the first TextView whose text equals the given string;
        // contentEquals also matches styled text.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Moves the phone's clock 100 ms on the main thread. Unlike Phone.run it does not wait for the
     * app's worker loopers: the RTMP thread blocks in writes while the network stalls.
     */
    private static void step() throws InterruptedException {
        // Three idles of 33 ms advance the main looper by 99 ms, and the 10 ms real sleep gives
        // the servers and app threads time to progress between slices.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
        }
        Thread.sleep(10);
    }

    /** Lets the user wait (the app debounces clicks that follow each other quickly). */
    private static void run(long millis) throws InterruptedException {
        // Steps in 100 ms slices, rounding up: run(1000) is 10 steps and run(600) is 6.
        for (long t = 0; t < millis; t += 100) {
            step();
        }
    }

    /** Runs the phone until the condition holds; the servers and workers run in real time. */
    private static void runUntil(BooleanSupplier condition, String what)
            throws InterruptedException {
        // The 20-second deadline is wall-clock time, not looper time, because the servers run in
        // real time.
        long deadline = System.currentTimeMillis() + 20_000;
        // The condition is checked before each step, so one already true returns without moving
        // the clock.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for: " + what);
            }
            step();
        }
    }
}
