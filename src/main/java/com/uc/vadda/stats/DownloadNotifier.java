/*
 * Shows a single status-bar notification, id 1, that tracks an update download. showNotification
 * must run first, because it creates the manager and the Notification that updateProgress and
 * showFailure later change. Each later call rebuilds the RemoteViews from the update_notify
 * layout, sets the bar (out of 100) and its label, and posts under the same id so the existing
 * entry is replaced. cancelNotification removes that entry.
 */
package com.uc.vadda.stats;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.uc.vadda.R;
import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.ui.MainActivity;

public class DownloadNotifier {

    private NotificationManager manager;
    private Notification notification;

    void showNotification(Activity activity) {
        manager = (NotificationManager) BaseApplication.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        notification = new Notification();
        notification.icon = R.drawable.ic_launcher;

        String title = activity.getString(R.string.app_name) + " Update";
        notification.tickerText = title;

        RemoteViews views = new RemoteViews(activity.getPackageName(),
                R.layout.update_notify);

        notification.contentView = views;

        // Tapping the notification launches MainActivity through this PendingIntent.
        Intent intent = new Intent(activity, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 1,
                intent, 0);
        notification.contentIntent = pendingIntent;

        manager.notify(1, notification);
    }

    void updateProgress(int progress) {
        // A new RemoteViews is built on every call. For example, progress 42 shows the bar at 42
        // of 100 and the label "42%".
        notification.contentView = new RemoteViews(BaseApplication
                .getInstance().getPackageName(), R.layout.update_notify);
        notification.contentView.setProgressBar(R.id.updateNotifyProgress, 100,
                progress, false);
        notification.contentView.setTextViewText(R.id.updateNotifyProgressTv,
                progress + "%");
        manager.notify(1, notification);
    }

    void cancelNotification() {
        manager.cancel(1);
    }

    /**
     * Keeps the bar at the last reported progress but replaces the percent label with a failure
     * message.
     */
    void showFailure(int progress) {
        notification.contentView = new RemoteViews(BaseApplication
                .getInstance().getPackageName(), R.layout.update_notify);
        notification.contentView.setProgressBar(R.id.updateNotifyProgress, 100,
                progress, false);
        notification.contentView.setTextViewText(R.id.updateNotifyProgressTv,
                "Download failed, please try again");
        manager.notify(1, notification);
    }
}
