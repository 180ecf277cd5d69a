/*
 * Larger variant of the recording widget that adds a pause/run button and a second background
 * image. Settings are reloaded and AudioService may be started first. Then the record icon, the
 * pause icon and the elapsed time are derived from AudioService's static state. UpdateAppWidget
 * builds one RemoteViews and applies it to all ids of this provider. Both buttons send broadcasts
 * (AtrWidget1.MSG_REC and AtrWidget1.MSG_RUN) to BootCompletedIntentReceiver, and the label opens
 * AtrActivity.
 */
package com.selvodex.atr;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

public class AtrWidget2 extends AppWidgetProvider {
    private void UpdateAppWidget(Context context, int rec_id, int record_time, int pause_id) {
        String text;
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, getClass());

            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

            // Construct the RemoteViews object
            int[] layoutIds = {R.layout.widget20, R.layout.widget21, R.layout.widget22, R.layout.widget23};
            // S.gWidgetShape must be 0 to 3 to index layoutIds. An out-of-range value is caught
            // below and no update happens.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutIds[S.gWidgetShape]);

            // make bitmap for back
            if (S.mWidgetBackBitmapId != S.gWidgetColor)
                S.MakeWidgetBack();
            // Both background views share the single cached bitmap, which is regenerated just
            // above when the colour setting has changed.
            remoteViews.setImageViewBitmap(R.id.widget_back1, S.mWidgetBackBitmap);
            remoteViews.setImageViewBitmap(R.id.widget_back2, S.mWidgetBackBitmap);

            remoteViews.setImageViewResource(R.id.widget_rec2, rec_id);
            // Register an onClickListener
            Intent intent = new Intent(context, BootCompletedIntentReceiver.class);
            intent.setAction(AtrWidget1.MSG_REC);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.widget_rec2, pendingIntent);

            remoteViews.setImageViewResource(R.id.widget_run2, pause_id);
            // Register an onClickListener
            Intent intent2 = new Intent(context, BootCompletedIntentReceiver.class);
            intent2.setAction(AtrWidget1.MSG_RUN);
            // Both broadcasts use request code 0, but their actions differ. Android therefore
            // treats them as separate PendingIntents, and FLAG_UPDATE_CURRENT on one does not
            // replace the other.
            PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.widget_run2, pendingIntent2);

            // Shape 0 carries no label view text.
            if (0 < S.gWidgetShape) {
                if (0 <= record_time) {
                    // Unlike AtrWidget1, the raw value is split into hours, minutes and seconds
                    // after the short name. For example, 3725 gives "01:02:05" when
                    // S.gUpdateInterval is below 60, and "01:02" otherwise.
                    if (S.gUpdateInterval < 60) {
                        text = String.format(S.gShortName + " %02d:%02d:%02d", record_time / 3600, (record_time / 60) % 60, record_time % 60);
                    } else {
                        text = String.format(S.gShortName + " %02d:%02d", record_time / 3600, (record_time / 60) % 60);
                    }
                } else
                    text = "Диктофон";
                remoteViews.setTextViewText(R.id.widget_open2, text);
            }
            Intent intent3 = new Intent(context, AtrActivity.class);
            remoteViews.setOnClickPendingIntent(R.id.widget_open2, PendingIntent.getActivity(context, 0, intent3, PendingIntent.FLAG_UPDATE_CURRENT));

            appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        S.GetPreference(context);
        if (intent.getAction().equals(AtrWidget1.MSG_UPDATE))
            onUpdate(context, null, null);
        else
            super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager Manager, int[] IDs) {
        S.GetPreference(context);
        // The service starts only when it is absent and a feature needing it is on. Every start
        // failure is swallowed.
        if (AudioService.mInst == null && (S.gUseShake || S.gUseCallrecord || S.gUseAutoStart)) {
            Intent service = new Intent(context, AudioService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    context.startForegroundService(service);
                } catch (Exception e1) {
                    try {
                        context.startService(service);
                    } catch (Exception e2) {
                    }
                }
            } else {
                try {
                    context.startService(service);
                } catch (Exception e2) {
                }
            }
        }

        int rec_id = R.drawable.ib_record1;
        int recTime = -1;
        try {
            // The record icon follows the same rules as AtrWidget1: ib_record5 or ib_record3 for
            // thread state 1 (paused or not), and ib_record4 for other thread states while
            // mRecordState is above 0.
            if (AudioService.mInst != null && AudioService.mRecordState > 0) {
                if (AudioService.mThreadState == 1)
                    rec_id = (AudioService.mRecordPause) ? R.drawable.ib_record5 : R.drawable.ib_record3;
                else
                    rec_id = R.drawable.ib_record4;
                recTime = AudioService.mInst.RecordGetTime();
            }
        } catch (Exception e) {
        }

        // The pause icon is active only under the same condition the receiver checks before
        // calling RecordPause: state 2 with thread 1. It shows ib_pause4 when paused and ib_pause1
        // when running. Otherwise it stays ib_pause3.
        int pause_id = R.drawable.ib_pause3;
        try {
            if (AudioService.mInst != null && AudioService.mRecordState == 2 && AudioService.mThreadState == 1)
                pause_id = (AudioService.mRecordPause) ? R.drawable.ib_pause4 : R.drawable.ib_pause1;
        } catch (Exception e) {
        }

        UpdateAppWidget(context, rec_id, recTime, pause_id);
    }
}
