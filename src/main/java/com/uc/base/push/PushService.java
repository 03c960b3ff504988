/*
 * Keeps the push channels alive and periodically polls for notices and trumpet messages. onCreate
 * starts the daemon, the analytics sub-sink, the GCM manager, a sync five seconds later, and a TCP
 * client whose messages send a fresh start command to this same service. Each onStartCommand
 * records where the start came from, reschedules both polls from scratch, and starts the upload
 * service. The shared source field tags each poll request. The trumpet task resets it to "timed"
 * after running, so later polls report "timed" until the next start command. onDestroy cancels the
 * polls, stops the TCP client and asks for the service to be started again.
 */
package com.uc.base.push;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.daemon.service.DaemonImpl;
import com.uc.base.push.gcm.GcmManager;
import com.uc.base.push.sync.SyncManager;
import com.uc.base.push.tcp.DeviceInfo;
import com.uc.base.push.tcp.TcpConfig;
import com.uc.base.push.tcp.TcpMessageListener;
import com.uc.base.push.tcp.TcpPushClient;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.language.LanguageManager;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.ui.me.notice.NoticeNotifier;
import com.uc.vadda.util.TaskScheduler;
import com.uc.vadda.util.log.Logger;

public class PushService extends Service {
    private String source;

    /**
     * Default poll period of 30 minutes (1,800,000 ms), kept until a valid configured value
     * replaces it.
     */
    private static final long NOTICE_INTERVAL = 30 * 60 * 1000L;
    /**
     * Static, so the last accepted interval carries over to later instances in the same process.
     */
    private static long noticeIntervalMs = NOTICE_INTERVAL;
    private final Runnable noticeTask = new Runnable() {
        @Override
        public void run() {
            NoticeNotifier.getInstance(PushService.this).requestNotice(source);

            if (AppConfig.DEBUG) {
                noticeIntervalMs = 300 * 1000L;
            } else {
                int interval = AppConfig.getInt("config_notice_interval");
                // Only 20 to 120 minutes is accepted; 600000 is ignored and the previous interval
                // stays, while 3600000 delays the next poll by an hour.
                if (interval >= 1200 * 1000L && interval <= 7200 * 1000L) {
                    noticeIntervalMs = interval;
                }
            }

            // Reposting itself keeps the poll repeating until onStartCommand or onDestroy removes
            // it.
            TaskScheduler.getInstance().postDelayed(noticeTask, noticeIntervalMs);
        }
    };

    private static final long TRUMPET_INTERVAL = 30 * 60 * 1000L;
    private static long trumpetIntervalMs = TRUMPET_INTERVAL;
    private final Runnable trumpetTask = new Runnable() {
        @Override
        public void run() {
            TrumpetPushHelper.requestTrumpet(PushService.this, source);
            TrumpetPushHelper.restoreCachedMsgs(PushService.this);

            if (AppConfig.DEBUG) {
                trumpetIntervalMs = 300 * 1000L;
            } else {
                int interval = AppConfig.getInt("config_trumpet_interval");
                // Same 1,200,000 to 7,200,000 ms window as the notice interval.
                if (interval >= 1200 * 1000L && interval <= 7200 * 1000L) {
                    trumpetIntervalMs = interval;
                }
            }

            TaskScheduler.getInstance().postDelayed(trumpetTask, trumpetIntervalMs);

            // reset it to 'timed'
            source = "timed";
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // daemon
        DaemonImpl.getInstance().startDaemonService(this, PushService.class.getName(),
                "source", "native_daemon");

        // analytics
        Analytics.getInstance().initSubSink();

        // gcm
        GcmManager.getInstance().start();

        // Defers the sync five seconds so it does not run during service creation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startSync();
            }
        }, 5000L);

        TcpPushClient client = TcpPushClient.getInstance();
        // A TCP message only restarts this service with source "tcp", which triggers immediate
        // notice and trumpet polls through onStartCommand.
        client.init("usermsgnotify", new TcpMessageListener() {
            @Override
            public void onMessage(String msg) {
                Logger.logInfo("PushService", "onTCPMsgResponse msg=" + msg);
                NavigationUtils.startPushService(PushService.this, "tcp");
            }
        }, new TcpConfig() {
            @Override
            public int getEnabled() {
                return AppConfig.getInt("push_tcp_enable");
            }

            @Override
            public String getServer() {
                return AppConfig.readValue("push_tcp_server");
            }

            @Override
            public int getReconnectInterval() {
                return AppConfig.getInt("push_tcp_reconnect");
            }

            @Override
            public int getHeartbeatInterval() {
                return AppConfig.getInt("push_tcp_heartbeat");
            }

            @Override
            public int getTimeout() {
                return AppConfig.getInt("push_tcp_timeout");
            }

            @Override
            public String getRegisterContent() {
                return DeviceInfo.getPushRegisterContent();
            }
        });
        client.startService();

        LanguageManager.getInstance().applyLocale(this);
    }

    private void startSync() {
        try {
            // Sync failures are printed and not rethrown, so the posted runnable cannot crash the
            // handler's thread.
            SyncManager.sync(PushService.this, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logTagged(this, "onStartCommand flags=" + flags + ", startId=" + startId);

        // schedule interval task
        TaskScheduler.getInstance().removeTask(noticeTask);
        // Removing the task before posting keeps repeated start commands from stacking duplicate
        // polls; the notice poll runs after 1 s.
        TaskScheduler.getInstance().postDelayed(noticeTask, 1000L);

        try {
            // analytics
            if (intent == null) {
                source = "other";
            } else {
                // A null intent or an empty or missing extra both fall back to "other".
                source = intent.getStringExtra("source");
                if (TextUtils.isEmpty(source)) {
                    source = "other";
                }
            }

            Analytics.getInstance().logEvent("push_service_start", "source", source);
        } catch (Exception e) {
            Logger.logTaggedWithThrowable(this, "onStartCommand error", e);
        }

        Logger.logTagged(this, "Tudoo.Push receive a message from " + source + ", now begin push task after 2s.");

        // schedule interval task
        TaskScheduler.getInstance().removeTask(trumpetTask);
        // The trumpet poll runs one second after the notice poll, so both still see the start
        // source.
        TaskScheduler.getInstance().postDelayed(trumpetTask, 2 * 1000L);

        NavigationUtils.startUploadService(this, source);

        // If the process is killed, the system restarts the service and redelivers the last
        // intent, which keeps its source extra.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service can only be started.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels pending polls so none runs after this instance is destroyed.
        TaskScheduler.getInstance().removeTask(noticeTask);
        TaskScheduler.getInstance().removeTask(trumpetTask);

        TcpPushClient.getInstance().stopService();
        TcpPushClient.getInstance().releaseHandlerThread();

        try {
            // Requests a restart tagged "self_on_destroy"; a failed start is printed only.
            NavigationUtils.startPushService(this, "self_on_destroy");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
