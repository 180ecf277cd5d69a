/*
 * Home-screen widget with a record button and, for shapes above 0, a text label. Both update paths
 * first reload settings through S.GetPreference. They may then start AudioService, derive the
 * button icon and a time value from AudioService's static fields, and build one RemoteViews that
 * is pushed to every widget id of this provider. A tap on the record button sends a MSG_REC
 * broadcast to BootCompletedIntentReceiver, and a tap on the label opens AtrActivity. AtrWidget2
 * and the receiver reuse the MSG_* action names declared here.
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

public class AtrWidget1 extends AppWidgetProvider {
    static final String MSG_REC = "REC";
    static final String MSG_RUN = "RUN";
    static final String MSG_UPDATE = "UPDATE";

    private void UpdateAppWidget(Context context, int rec_id, int record_time) {
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, getClass());

            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

            // Construct the RemoteViews object
            int[] layoutIds = {R.layout.widget10, R.layout.widget11, R.layout.widget12, R.layout.widget13};
            // S.gWidgetShape indexes the four layouts, so it must be 0 to 3. Any other value
            // throws, the catch swallows it, and the widgets are left as they were.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutIds[S.gWidgetShape]);

            // make bitmap for back
            if (S.mWidgetBackBitmapId != S.gWidgetColor)
                S.MakeWidgetBack();
            remoteViews.setImageViewBitmap(R.id.widget_back1, S.mWidgetBackBitmap);

            remoteViews.setImageViewResource(R.id.widget_rec1, rec_id);
            // Register an onClickListener
            Intent intent = new Intent(context, BootCompletedIntentReceiver.class);
            intent.setAction(MSG_REC);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.widget_rec1, pendingIntent);

            // Shape 0 has no label, so no text is set for it.
            if (0 < S.gWidgetShape) {
                String text;
                // A negative record_time means nothing is being recorded, and the short name is
                // shown. When S.gUpdateInterval is 60 or more, the value is divided by 60 before
                // being split into two pairs. For example, 3725 becomes 62 and shows "01:02". With
                // a shorter interval, 125 shows "02:05".
                if (0 <= record_time) {
                    if (60 <= S.gUpdateInterval)
                        record_time /= 60;
                    text = String.format("%02d:%02d", record_time / 60, record_time % 60);
                } else
                    text = S.gShortName;
                remoteViews.setTextViewText(R.id.widget_open1, text);
            }
            Intent intent2 = new Intent(context, AtrActivity.class);
            remoteViews.setOnClickPendingIntent(R.id.widget_open1, PendingIntent.getActivity(context, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT));

            // One RemoteViews is applied to the whole id array, so all instances of this widget
            // look the same.
            appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Settings are loaded before dispatch, so both the custom MSG_UPDATE path and framework
        // broadcasts see current values. onUpdate ignores its manager and id arguments, so passing
        // nulls is allowed.
        S.GetPreference(context);
        if (intent.getAction().equals(MSG_UPDATE))
            onUpdate(context, null, null);
        else
            super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager Manager, int[] IDs) {
        S.GetPreference(context);
        // The service starts only if it is not already running and at least one feature that needs
        // it is on. On O and later a foreground start is tried first, with startService as the
        // fallback, and all failures are ignored.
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
            // While recording, thread state 1 picks ib_record5 (paused) or ib_record3, and any
            // other thread state picks ib_record4. Otherwise the icon stays ib_record1 and recTime
            // stays -1, which later selects the name label.
            if (AudioService.mInst != null && AudioService.mRecordState > 0) {
                if (AudioService.mThreadState == 1)
                    rec_id = (AudioService.mRecordPause) ? R.drawable.ib_record5 : R.drawable.ib_record3;
                else
                    rec_id = R.drawable.ib_record4;
                recTime = AudioService.mInst.RecordGetTime();
            }
        } catch (Exception e) {
        }

        UpdateAppWidget(context, rec_id, recTime);
    }
}
