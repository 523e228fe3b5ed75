/*
 * Runs a foreground service that shows one custom game notification with text, a button label, an
 * icon chosen by type and, on layouts that have one, a progress bar that drains over time. Callers
 * send INIT or UPDATE intents with extras. Those are copied into fields, the update time is
 * persisted, the card is posted, and a ticker on a private HandlerThread redraws it once a second.
 * Every rebuild reads the same fields and UnityActivityWatcher.isUnityVisible() to decide whether
 * the card can be swiped away. CLEAR, task removal and onDestroy each stop the ticker before
 * removing or reposting the card.
 */
package com.valrinix.unity.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.safedk.android.utils.Logger;

public class LiveActivityService extends Service {
    /**
     * These action strings are matched in onStartCommand; CLEAR is also the action of the delete
     * PendingIntent attached to every notification.
     */
    public static final String ACTION_INIT   = "com.valrinix.unity.core.INIT_WIDGET";
    public static final String ACTION_UPDATE = "com.valrinix.unity.core.UPDATE_WIDGET";
    public static final String ACTION_CLEAR    = "com.valrinix.unity.core.CLEAR_WIDGET";
    public static final String ACTION_BUTTON_CLICKED = "com.valrinix.unity.core.BUTTON_CLICKED";

    public static final String CHANNEL_ID = "widget_channel";
    /**
     * Shared by startForeground, notify and cancel, so every rebuild replaces the same card
     * instead of adding another; ServiceKeeper uses a different id.
     */
    public static final int NOTIF_ID = 9001;

    // Цей флаг потрібен лише для foreground-канала (щоб знати, чи вже стартанули)
    private boolean isForeground = false;


    /**
     * progressValue is the bar fraction, expected in 0..1; progressTime is the drain period in
     * seconds. Both come from the last INIT or UPDATE intent.
     */
    private float progressValue = 0f;
    private float progressTime = 0f;

    private Handler progressHandler; // Handler for progress updates
    private HandlerThread progressThread; // Thread for the progress handler
    private Runnable progressRunnable; // Actual Runnable which updates notification
    private UnityActivityWatcher unityWatcher;
    private NotificationManager notificationManager;
    private String lastText = "";
    private String lastButtonText = "";
    /**
     * Wall-clock milliseconds of the last INIT or UPDATE; it feeds the seconds-ago half of the
     * payload sent back to the game.
     */
    private long lastUpdateTime = 0;

    /**
     * Stays 1, the food icon, until an intent sets it.
     */
    private int lastIconType = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The progress ticker runs on this looper thread, so its once-a-second rebuilds stay off
        // the main thread; the handler must exist before any UPDATE arrives.
        progressThread = new HandlerThread("ProgressUpdaterThread");
        progressThread.start();
        progressHandler = new Handler(progressThread.getLooper());

        // The channel must exist before the first startForeground, because every notification here
        // names CHANNEL_ID.
        createNotificationChannels();
        unityWatcher = new UnityActivityWatcher();
        getApplication().registerActivityLifecycleCallbacks(unityWatcher);
    }

    /**
     * The system keeps a channel's importance and sound settings once it has been created, so
     * edits here do not reach devices where the channel already exists.
     */
    private void createNotificationChannels() {
        // Канал лише для foreground
        NotificationChannel fg = new NotificationChannel(
                CHANNEL_ID,
                "Game Widget",
                NotificationManager.IMPORTANCE_LOW   // <- НЕ DEFAULT
        );
        fg.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        fg.setDescription("Custom in-game notification widget");

        // повністю тихий канал
        fg.setSound(null, null);
        fg.enableVibration(false);
        fg.enableLights(false);
        fg.setShowBadge(false);

        // bubbles вимикаємо
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            fg.setAllowBubbles(false);
        }

        notificationManager.createNotificationChannel(fg);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system recreating the sticky service; returning
        // START_NOT_STICKY means it is not recreated again after a further kill.
        if (intent == null) return START_NOT_STICKY;

        SharedPreferences prefs = getSharedPreferences("progress_prefs", MODE_PRIVATE);
        // Reloaded on every command so the seconds-ago count survives a process restart; when
        // nothing was stored, the current time is used and the count starts at 0.
        lastUpdateTime = prefs.getLong("last_update_time", System.currentTimeMillis());

        String action = intent.getAction();
        if (action == null) return START_STICKY;

        switch (action) {
            case ACTION_INIT:
            case ACTION_UPDATE:
                showOrUpdateNotification(intent);
                break;

            case ACTION_CLEAR:
                // Если Unity уже открыта — просто убираем уведомление, иначе останавливаем сервис
                if (UnityActivityWatcher.isUnityVisible()) {
                    clearNotification();           // остановит обновление прогресса и cancel
                } else {
                    stopSelf();
                }
                break;

            case ACTION_BUTTON_CLICKED:
                onButtonClicked(intent);
                break;
        }
        return START_STICKY;
    }

    private synchronized void clearNotification() {
        try {
            // 1) остановить фоновое обновление прогресса
            if (progressHandler != null && progressRunnable != null) {
                // Removing callbacks only drops ticks not yet run; nulling the field shows a
                // running tick, startProgressUpdater and onDestroy that no ticker is active.
                progressHandler.removeCallbacks(progressRunnable);
                progressRunnable = null;
            }
            // 2) если были в фореграунде — выходим из него
            if (isForeground) {
                // stopForeground(true) also removes the card; the cancel below covers a card
                // posted by plain notify outside the foreground state, as after onTaskRemoved.
                stopForeground(true);
                isForeground = false;
            }
            // 3) убрать само уведомление
            notificationManager.cancel(NOTIF_ID);
        } catch (Throwable ignored) {
        }
    }

    // Кнопка из уведомления: передаём в Unity данные и закрываем шторку
    private void onButtonClicked(Intent intent) {
        // Falls back to the last known icon type when the extra is missing.
        int iconType = (intent != null)
                ? intent.getIntExtra("extra_icon_type", lastIconType)
                : lastIconType;

        // расчёт seconds-ago
        int diff = (int) ((System.currentTimeMillis() - lastUpdateTime) / 1000);
        // Clamped because a clock set backwards makes the difference negative; for example, icon 3
        // updated 42.7 s ago gives diff 42 and the payload "3|42".
        if (diff < 0) diff = 0;
        String actionData = iconType + "|" + diff;

        try {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launchIntent == null) return;

            // NEW_TASK is required to start an activity from a service; the other flags bring an
            // existing game activity forward instead of stacking a new one.
            launchIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            );
            launchIntent.putExtra("notif_action_data", actionData);

            // On API 31 and up, the launch and the broadcast are posted to the main looper and run
            // 100 ms later instead of at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    try {
                        startActivityLogged(this, launchIntent);
                        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, 100);
            } else {
                startActivityLogged(this, launchIntent);
                sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void showOrUpdateNotification(Intent intent) {
        // A missing string extra becomes null and is shown as a single space; missing numbers
        // reset to icon 1 and zero progress and time, so each UPDATE must carry the full state.
        lastText = intent.getStringExtra("extra_text");
        lastButtonText = intent.getStringExtra("extra_button_text");
        lastIconType = intent.getIntExtra("extra_icon_type", 1);
        progressValue = intent.getFloatExtra("extra_progress_value", 0f);
        progressTime = intent.getFloatExtra("extra_progress_time", 0f);

        // время последнего обновления
        lastUpdateTime = System.currentTimeMillis();
        SharedPreferences.Editor e = getSharedPreferences("progress_prefs", MODE_PRIVATE).edit();
        e.putLong("last_update_time", lastUpdateTime).apply();

        // Posting must come before startProgressUpdater, because only this path calls
        // startForeground; the ticker only ever calls notify.
        showMainNotification();

        // Запуск фонового обновления через сервис
        startProgressUpdater();
    }

    // --- Публикация с учётом состояния Unity ---
    private void showMainNotification() {
        boolean unityHidden = !UnityActivityWatcher.isUnityVisible();
        Notification n = buildMainNotification(unityHidden);
        // The first post after creation, CLEAR or task removal must go through startForeground;
        // later posts just replace the card.
        if (!isForeground) {
            startForeground(NOTIF_ID, n);
            isForeground = true;
        } else {
            notificationManager.notify(NOTIF_ID, n);
        }
    }

    // Сборка уведомления с текущим прогрессом
    private Notification buildMainNotification(boolean unityHidden) {
        return buildMainNotification(unityHidden, progressValue); // по умолчанию — текущий прогресс
    }

    // Перегруженный вариант, чтобы можно было передать целевой прогресс (например, 0)
    private Notification buildMainNotification(boolean unityHidden, float targetProgress) {
        // The layout depends only on API level and manufacturer, which decides which views exist
        // and whether the bar is filled.
        RemoteViews customView = new RemoteViews(getPackageName(), getLayoutRes());

        // Заполняем кастомный вид значениями из переменных сервиса
        fillNotificationViews(customView, targetProgress);

        // Тап по всей карточке — возврат в Unity
        PendingIntent contentPI = PendingIntent.getActivity(
                this, 2, createLaunchIntent(), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        // Кнопку на кастомном вью тоже назначим (ID btn_action)
        customView.setOnClickPendingIntent(R.id.btn_action, contentPI);

        // Swipe-to-delete
        Intent clearIntent = new Intent(this, LiveActivityService.class);
        clearIntent.setAction(ACTION_CLEAR);
        // Request code 3 keeps the delete intent separate from the content intent; swiping the
        // card sends ACTION_CLEAR back to onStartCommand.
        PendingIntent clearPI = PendingIntent.getService(
                this, 3, clearIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        // OnlyAlertOnce matters because the ticker re-posts this id every second at high priority.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_app_small)
                .setCustomContentView(customView)
                .setDeleteIntent(clearPI)
                .setContentIntent(contentPI)
                .setOngoing(!unityHidden)  // закреплено, пока Unity видна
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setDefaults(0); // без звука/вибро

        // Стиль в зависимости от версии ОС
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // The decorated style is used on API 35+, and on 31 to 34 only for the manufacturer
            // that also gets the fixed layout in getLayoutRes, so the two checks must change
            // together.
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            } else {
                builder.setStyle(null);
            }
        } else {
            builder.setStyle(null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // IMMEDIATE shows the foreground card at once on API 34+; DEFERRED on 31 to 33 lets
            // the system delay it; older versions keep the default.
            builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_DEFERRED);
        }

        Notification n = builder.build();

        // These flags repeat setOngoing above and follow the same unityHidden value, so a hidden
        // game gives a swipeable card whose swipe triggers ACTION_CLEAR.
        if (!unityHidden) {
            // когда Unity видима — уведомление нельзя смахнуть
            n.flags |= Notification.FLAG_ONGOING_EVENT;
            n.flags |= Notification.FLAG_NO_CLEAR;
        }
        return n;
    }

    // Intent to open the app
    private Intent createLaunchIntent() {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Without a launcher entry for the package, the activity is addressed by class name.
        if (launch == null) {
            launch = new Intent();
            launch.setClassName(getPackageName(), "com.unity3d.player.UnityPlayerActivity");
        }
        launch.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
        );
        // Carries the same "iconType|seconds" payload as onButtonClicked, computed when the card
        // is built.
        launch.putExtra("notif_action_data", generateUnityArg(lastIconType));
        launch.putExtra("extra_icon_type", lastIconType); // и тип отдельно, если понадобится
        return launch;
    }

    private String generateUnityArg(int iconType) {
        // Integer division truncates, so 1999 ms counts as 1 second.
        int diff = (int) ((System.currentTimeMillis() - lastUpdateTime) / 1000);
        if (diff < 0) diff = 0;
        return iconType + "|" + diff;
    }

    private void fillNotificationViews(RemoteViews customView, float currentProgress) {
        customView.setTextViewText(R.id.text_title, lastText != null ? lastText : " ");
        customView.setTextViewText(R.id.btn_action, lastButtonText != null ? lastButtonText : " ");

        // Иконки
        customView.setImageViewResource(R.id.icon_left, R.drawable.cats_icon);
        // Unknown icon types fall back to the food drawable in getIconRes.
        customView.setImageViewResource(R.id.icon_right, getIconRes(lastIconType));

        if (layoutHasProgressBar(customView.getLayoutId())) {
            // Maps 0..1 onto 10..100 so the bar never looks empty: 0 gives 10, 0.5 gives about 55,
            // and 1 gives 100.
            float adjustedProgress = 0.1f + (currentProgress * 0.9f);
            int progress = (int) (adjustedProgress * 100);
            customView.setProgressBar(R.id.progress_bar, 100, progress, false);
        }
    }

    private boolean layoutHasProgressBar(int layoutId) {
        // Показываем полоску только если это RemoteViews-layout, где она реально есть
        return layoutId == R.layout.notif_widget_old;
    }

    private int getLayoutRes() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return R.layout.notif_widget_fixed;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return R.layout.notif_widget_dynamic;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Для Xiaomi — фиксированный layout
            if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                return R.layout.notif_widget_fixed;
            }
            return R.layout.notif_widget_dynamic;
        }
        // <= 30
        return R.layout.notif_widget_old;
    }

    private void startProgressUpdater() {
        // Остановить предыдущий апдейтер (если был)
        if (progressRunnable != null) {
            // Only one ticker runs at a time; a new UPDATE restarts the countdown from its own
            // values, and one without a time just stops it.
            progressHandler.removeCallbacks(progressRunnable);
            progressRunnable = null;
        }
        if (progressTime <= 0) return; // не тот случай, если нет времени

        // Обновлять нужно только layout с полоской прогресса
        if (!layoutHasProgressBar(getLayoutRes())) return;

        // Start time and initial progress are captured once, and the drain is linear: initial 0.8
        // over 60 s at 15 s elapsed gives 0.8 × 0.75 = 0.6, shown as about 64.
        final long startTime = System.currentTimeMillis();      // фиксированный старт цикла
        final float initialProgress = progressValue;

        final float fullTime = progressTime; // полное время цикла (в секундах)

        progressRunnable = new Runnable() {
            @Override
            public void run() {
                // CLEAR, an UPDATE and onDestroy hold the same lock while they stop this ticker,
                // so a tick that was already running cannot post the card after them.
                synchronized (LiveActivityService.this) {
                    if (progressRunnable != this) return;
                    // 1) если экран выключен — дальше не планируем
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    // With the screen off the ticker stops; only the next INIT or UPDATE restarts it,
                    // and the bar keeps its last drawn value.
                    if (!pm.isInteractive()) {
                        progressRunnable = null;
                        return;
                    }

                    // 2) считаем падение прогресса
                    float elapsed = (System.currentTimeMillis() - startTime) / 1000f;
                    float fraction = elapsed / fullTime;
                    float target = Math.max(0f, initialProgress * (1f - fraction));

                    // 3) пересобираем уведомление с учётом видимости Unity
                    boolean unityHidden = !UnityActivityWatcher.isUnityVisible();
                    Notification n = buildMainNotification(unityHidden, target);
                    notificationManager.notify(NOTIF_ID, n);

                    // 4) планируем следующий тик, только если реально ещё что-то убывает
                    if (target > 0f && elapsed < fullTime) {
                        progressHandler.postDelayed(this, 1000);
                    } else {
                        progressRunnable = null;

                        // фиксация окончания цикла
                        if (target <= 0f) {
                            // Zeroing the field makes later rebuilds through
                            // buildMainNotification(boolean) show the drained bar (10) instead of the
                            // initial value.
                            progressValue = 0f;
                            n = buildMainNotification(unityHidden, 0f);
                            notificationManager.notify(NOTIF_ID, n);
                        }
                    }
                }
            }
        };
        // The first tick runs as soon as the handler thread takes it, and each later tick follows
        // 1000 ms after the previous one.
        progressHandler.post(progressRunnable);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            // Built as hidden, so the card is neither ongoing nor no-clear and the user can swipe
            // it away.
            Notification n = buildMainNotification(true); // повторный показ с учётом «Unity скрыта»
            // stopForeground(false) leaves the card posted and notify swaps in the swipeable
            // version; resetting isForeground makes the next update call startForeground again.
            stopForeground(false);
            notificationManager.notify(NOTIF_ID, n);
            isForeground = false;

            // Стартуем «балласт», чтобы зафиксировать процесс (см. ServiceKeeper)
            Intent keeper = new Intent(getApplicationContext(), ServiceKeeper.class);
            // ServiceKeeper posts its own foreground card with a separate id;
            // startForegroundService requires it to call startForeground promptly, and its
            // onCreate does.
            ContextCompat.startForegroundService(getApplicationContext(), keeper);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private int getIconRes(int iconType) {
        // Types 1 to 4 pick an icon; any other value, including 0 or negative numbers, shows the
        // food icon.
        return switch (iconType) {
            case 1 -> R.drawable.icon_food;
            case 2 -> R.drawable.icon_game;
            case 3 -> R.drawable.icon_sleep;
            case 4 -> R.drawable.icon_toilet;
            default -> R.drawable.icon_food;
        };
    }

    @Override
    public synchronized void onDestroy() {
        try {
            // остановить обновления прогресса
            if (progressHandler != null && progressRunnable != null) {
                // Every step is inside the try, so a failure here still reaches super.onDestroy.
                progressHandler.removeCallbacks(progressRunnable);
                progressRunnable = null;
            }
            // покинуть фореграунд и убрать уведомление
            stopForeground(true);
            if (notificationManager != null) {
                notificationManager.cancel(NOTIF_ID);
            }
            // onCreate starts a new thread and watcher for the next instance.
            progressThread.quitSafely();
            getApplication().unregisterActivityLifecycleCallbacks(unityWatcher);
        } catch (Throwable ignored) {}

        isForeground = false;

        super.onDestroy();
    }

    // Запуск activity с записью в лог SafeDK
    public static void startActivityLogged(LiveActivityService service, Intent intent) {
        // The log line is written before the null check, so it appears even when nothing is
        // started.
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/valrinix/unity/core/LiveActivityService;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        service.startActivity(intent);
    }
}
