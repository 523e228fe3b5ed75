/*
 * Drives LiveActivityService under Robolectric by passing intents straight to onStartCommand on
 * one lazily built service, then reading the posted card back from the shadow NotificationManager
 * and inflating its RemoteViews to inspect the views. SDK_INT and MANUFACTURER are overwritten
 * inside tests and put back by restore(), which also pauses any running game activity so the
 * watcher's static visibility flag does not leak into the next test. The progress ticker is
 * advanced by idling the looper of the service's private progressThread, and time checks move the
 * shadow clock.
 */
package com.valrinix.unity.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.valrinix.unity.core")
public class LiveActivityServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * JUnit builds a fresh instance for each test method, so these two capture the values as they
     * were before that test overwrote them.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private final String manufacturer = Build.MANUFACTURER;
    /**
     * Stays null until the first service() call, so every helper in one test reaches the same
     * service instance.
     */
    private ServiceController<LiveActivityService> controller;
    private ActivityController<Activity> game;

    @After
    public void restore() {
        // Runs before the Build fields are restored; pausing the activity sets the static visible
        // flag back to false, which a later test's first assertion depends on.
        hideGame();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
    }

    private LiveActivityService service() {
        // create() runs onCreate only once per test; later calls reuse the controller, so state
        // such as the ticker thread persists between sends.
        if (controller == null) controller = Robolectric.buildService(LiveActivityService.class).create();
        return controller.get();
    }

    /**
     * Value is a fraction of the bar and time a duration in seconds, as the ticker test bears out:
     * value 1 with time 10 starts at 100 and reaches 10 after ten seconds.
     */
    private static Intent intent(String action, String text, int iconType, float value, float time) {
        return new Intent(action).putExtra("extra_text", text).putExtra("extra_button_text", "Go")
                .putExtra("extra_icon_type", iconType).putExtra("extra_progress_value", value)
                .putExtra("extra_progress_time", time);
    }

    private void send(Intent intent) {
        // Called directly with flags 0 and start id 1 rather than through startService, so only
        // create and this call touch the service.
        service().onStartCommand(intent, 0, 1);
    }

    private Notification card() {
        return shadowOf(manager).getNotification(LiveActivityService.NOTIF_ID);
    }

    private View shown() {
        // Each call inflates a new view tree from the currently posted card, so it always shows
        // the latest update; the FrameLayout only serves as the parent.
        return card().contentView.apply(app, new FrameLayout(app));
    }

    private static int imageOf(View card, int id) {
        // Reads the resource id the ImageView keeps after a resource image is set, because a
        // Drawable cannot be compared against a drawable id.
        return ReflectionHelpers.getField(card.findViewById(id), "mResource");
    }

    private Looper ticker() {
        // Ticks are posted to this thread's Looper, so idling it is what advances the bar; the
        // test depends on the private field name.
        return ReflectionHelpers.<HandlerThread>getField(service(), "progressThread").getLooper();
    }

    private int progressShown() {
        return ((ProgressBar) shown().findViewById(R.id.progress_bar)).getProgress();
    }

    private static boolean swipeable(Notification n) {
        // A card counts as dismissable only when neither the ongoing nor the no-clear flag is set.
        return (n.flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR)) == 0;
    }

    private void showGame() {
        service(); // its onCreate registers the watcher
        // setup() takes the activity through create, start and resume, and the resume marks the
        // game visible; it must follow service() so the watcher is already registered.
        game = Robolectric.buildActivity(Activity.class).setup();
    }

    private void hideGame() {
        // Pausing alone is enough to mark the game hidden; the activity is not destroyed.
        if (game != null) game.pause();
        game = null;
    }

    @Test
    public void initAndUpdateShowTheCardWithTextButtonAndIcons() {
        send(intent(LiveActivityService.ACTION_INIT, "Feed the cat", 3, 0.5f, 0f));
        View view = shown();
        assertEquals(R.layout.notif_widget_fixed, card().contentView.getLayoutId());
        assertEquals("widget_channel", card().getChannelId());
        assertEquals(LiveActivityService.NOTIF_ID, shadowOf(service()).getLastForegroundNotificationId());
        assertEquals("Feed the cat", ((TextView) view.findViewById(R.id.text_title)).getText().toString());
        assertEquals("Go", ((TextView) view.findViewById(R.id.btn_action)).getText().toString());
        assertEquals(R.drawable.cats_icon, imageOf(view, R.id.icon_left));
        assertEquals(R.drawable.icon_sleep, imageOf(view, R.id.icon_right));
        assertTrue(swipeable(card()));
        // The init stores the current clock time, which later becomes the seconds-since-update in
        // tap data.
        assertEquals(ShadowSystem.currentTimeMillis(),
                app.getSharedPreferences("progress_prefs", 0).getLong("last_update_time", -1));

        send(intent(LiveActivityService.ACTION_UPDATE, "Play", 2, 0.5f, 0f));
        // The update replaces the card under the same id instead of posting a second one.
        assertEquals(1, shadowOf(manager).size());
        assertEquals("Play", ((TextView) shown().findViewById(R.id.text_title)).getText().toString());
        assertEquals(R.drawable.icon_game, imageOf(shown(), R.id.icon_right));
    }

    @Test
    public void tickerDrainsTheOldLayoutsBarAndStopsWhenDrained() {
        // Level 30 selects the old layout, the one these ticker checks read the bar from.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        send(intent(LiveActivityService.ACTION_INIT, "Sleep", 3, 1f, 10f));
        assertEquals(R.layout.notif_widget_old, card().contentView.getLayoutId());
        shadowOf(ticker()).idle();
        assertEquals(100, progressShown());

        shadowOf(ticker()).idleFor(Duration.ofSeconds(5));
        // Five seconds into ten, 100 drops by 45 to about 55, hence the tolerance of 1.
        assertEquals(55, progressShown(), 1);

        shadowOf(ticker()).idleFor(Duration.ofSeconds(5));
        assertEquals(10, progressShown());
        // A zero next task time means nothing is queued, so the ticker stopped once the bar
        // reached 10.
        assertEquals(Duration.ZERO, shadowOf(ticker()).getNextScheduledTaskTime());

        send(intent(LiveActivityService.ACTION_INIT, "Sleep", 3, 1f, 10f));
        shadowOf(ticker()).idle();
        // An update with value 0.2 and time 0 lands while the ticker runs; five seconds later the
        // bar reads 28 and no tick is left queued.
        send(intent(LiveActivityService.ACTION_UPDATE, "Toilet", 4, 0.2f, 0f));
        shadowOf(ticker()).idleFor(Duration.ofSeconds(5));
        assertEquals(28, progressShown());
        assertEquals(Duration.ZERO, shadowOf(ticker()).getNextScheduledTaskTime());
    }

    @Test
    public void tickerStopsWhileTheScreenIsOff() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        send(intent(LiveActivityService.ACTION_INIT, "Sleep", 3, 1f, 10f));
        shadowOf(ticker()).idle();
        // Reporting the device as not interactive stands for the screen being off; the next tick
        // then neither moves the bar from 100 nor schedules another.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);

        shadowOf(ticker()).idleFor(Duration.ofSeconds(5));
        assertEquals(100, progressShown());
        assertEquals(Duration.ZERO, shadowOf(ticker()).getNextScheduledTaskTime());
    }

    @Test
    public void clearRemovesTheCardWhileTheGameIsShownAndStopsTheServiceOtherwise() {
        showGame();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        send(intent(LiveActivityService.ACTION_INIT, "Food", 1, 1f, 10f));
        shadowOf(ticker()).idle();
        send(new Intent(LiveActivityService.ACTION_CLEAR));
        assertNull(card());
        // With the game on screen, clear only removes the card and keeps the service alive.
        assertFalse(shadowOf(service()).isStoppedBySelf());
        assertEquals(Duration.ZERO, shadowOf(ticker()).getNextScheduledTaskTime());

        hideGame();
        send(intent(LiveActivityService.ACTION_INIT, "Food", 1, 0.5f, 0f));
        send(new Intent(LiveActivityService.ACTION_CLEAR));
        // With the game hidden, clear stops the service; the card is gone only after destroy runs.
        assertTrue(shadowOf(service()).isStoppedBySelf());
        controller.destroy();
        assertNull(card());
    }

    @Test
    public void buttonAndCardGoBackToTheGameWithTypeAndSecondsSinceUpdate() {
        send(intent(LiveActivityService.ACTION_INIT, "Toilet", 4, 0.5f, 0f));
        Intent tap = shadowOf(card().contentIntent).getSavedIntent();
        // Tap data is the icon type and whole seconds since the last update, joined by a bar.
        assertEquals("4|0", tap.getStringExtra("notif_action_data"));
        assertEquals(4, tap.getIntExtra("extra_icon_type", 0));
        ShadowSystemClock.advanceBy(Duration.ofMillis(42_700));

        send(new Intent(LiveActivityService.ACTION_BUTTON_CLICKED).putExtra("extra_icon_type", 3));
        // The launch is posted with a delay, so nothing starts until the main looper is idled for
        // 100 ms.
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals("com.unity3d.player.UnityPlayerActivity", launched.getComponent().getClassName());
        // 42,700 ms since the init gives 42 whole seconds, and the button's own type 3 replaces
        // the card's type 4.
        assertEquals("3|42", launched.getStringExtra("notif_action_data"));
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, shadowOf(app).getBroadcastIntents().get(0).getAction());

        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        send(new Intent(LiveActivityService.ACTION_BUTTON_CLICKED));
        // Without a type extra the click falls back to type 4 from the init.
        assertEquals("4|42", shadowOf(app).getNextStartedActivity().getStringExtra("notif_action_data"));
    }

    @Test
    public void taskRemovalLeavesASwipeableCardAndStartsTheKeeper() {
        showGame();
        send(intent(LiveActivityService.ACTION_INIT, "Game", 2, 0.5f, 0f));
        // A card posted while the game is visible is pinned.
        assertFalse(swipeable(card()));

        // A null intent is passed, so the removal path must not need one.
        service().onTaskRemoved(null);
        assertTrue(swipeable(card()));
        assertTrue(shadowOf(service()).isForegroundStopped());
        Intent keeper = shadowOf(app).getNextStartedService();
        assertEquals(ServiceKeeper.class.getName(), keeper.getComponent().getClassName());

        ServiceKeeper started = Robolectric.buildService(ServiceKeeper.class, keeper).create().get();
        // The keeper posts its own card under id 9101, while the service's card stays posted
        // beside it.
        Notification kept = shadowOf(manager).getNotification(9101);
        assertEquals("Game widget active", shadowOf(kept).getContentTitle());
        assertEquals(9101, shadowOf(started).getLastForegroundNotificationId());
        assertNotNull(card());
    }

    @Test
    public void watcherFollowsTheGamesResumeAndPause() {
        service();
        assertFalse(UnityActivityWatcher.isUnityVisible());
        showGame();
        assertTrue(UnityActivityWatcher.isUnityVisible());
        send(intent(LiveActivityService.ACTION_INIT, "Game", 2, 0.5f, 0f));
        assertFalse(swipeable(card()));

        hideGame();
        assertFalse(UnityActivityWatcher.isUnityVisible());
        send(intent(LiveActivityService.ACTION_UPDATE, "Game", 2, 0.5f, 0f));
        assertTrue(swipeable(card()));
    }

    @Test
    public void layoutFollowsApiLevelAndManufacturer() {
        // Each row holds level, manufacturer and expected layout: at 33 the first manufacturer
        // gets the dynamic layout, at 31 it gets the fixed one, and at 31 another manufacturer
        // gets the dynamic one.
        Object[][] cases = {{33, "xiaomi", R.layout.notif_widget_dynamic},
                {31, "Xiaomi", R.layout.notif_widget_fixed}, {31, "Google", R.layout.notif_widget_dynamic}};
        for (Object[] c : cases) {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", c[0]);
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", c[1]);
            send(intent(LiveActivityService.ACTION_UPDATE, "Food", 1, 0.5f, 0f));
            // The message names the failing row by its level and manufacturer.
            assertEquals(c[0] + " " + c[1], c[2], card().contentView.getLayoutId());
        }
    }

    @Test
    public void unknownIconTypeShowsFood() {
        // Type 7 matches no known icon, so the right icon falls back to the food drawable.
        send(intent(LiveActivityService.ACTION_INIT, "Food", 7, 0.5f, 0f));
        assertEquals(R.drawable.icon_food, imageOf(shown(), R.id.icon_right));
    }
}
