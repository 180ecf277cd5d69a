/*
 * Turns incoming broadcasts into AudioService requests: widget taps, restart and autostart alarms,
 * phone-state changes and media keys. Most branches build an Intent for AudioService, mark it with
 * an extra that names the request, and start it. On O and later a foreground start is tried first,
 * with startService as the fallback. The MSG_RUN branch, and media keys that arrive while the
 * service runs, call methods directly on the static AudioService.mInst instead. Service starts and
 * direct calls sit in try blocks whose failures are ignored.
 */
package com.selvodex.atr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

public class BootCompletedIntentReceiver extends BroadcastReceiver {
    static final String MSG_RESTART = "RESTART_ALARM";
    static final String MSG_AUTOSTART = "AUTOSTART_ALARM";

    @Override
    public void onReceive(Context context, Intent inIntent) {
        Intent intent;

        // The action is compared with each known value in turn. An action that matches none of
        // them does nothing.
        String cmd = inIntent.getAction();

        if (cmd.equals(AtrWidget1.MSG_REC)) {
            // A widget record tap starts the service with "Recording" set to true.
            intent = new Intent(context, AudioService.class);
            intent.putExtra("Recording", true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    context.startForegroundService(intent);
                } catch (Exception e1) {
                    try {
                        context.startService(intent);
                    } catch (Exception e2) {
                    }
                }
            } else {
                try {
                    context.startService(intent);
                } catch (Exception e2) {
                }
            }

        } else if (cmd.equals(AtrWidget1.MSG_RUN)) {
            try {
                // A pause toggle is sent only in recording state 2 with thread state 1, which
                // matches the condition AtrWidget2 uses to show an active pause icon.
                if (AudioService.mInst != null && AudioService.mRecordState == 2 && AudioService.mThreadState == 1)
                    AudioService.mInst.RecordPause();
            } catch (Exception e2) {
            }

        } else if (cmd.equals(MSG_RESTART)) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            intent = new Intent(context, AudioService.class);
            try {
                String prev_fn = pref.getString("PREV_RECORDING_FN", null);
                if (prev_fn != null && 3 < prev_fn.length()) {
                    intent.setData(Uri.parse("file://" + prev_fn));
                    intent.putExtra("Recording", true);
                }
            } catch (Exception e) {
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    context.startForegroundService(intent);
                } catch (Exception e1) {
                    try {
                        context.startService(intent);
                    } catch (Exception e2) {
                    }
                }
            } else {
                try {
                    context.startService(intent);
                } catch (Exception e2) {
                }
            }

        } else if (cmd.equals(MSG_AUTOSTART)) {
            intent = new Intent(context, AudioService.class);
            // The extra key is the action string itself, set to true.
            intent.putExtra(MSG_AUTOSTART, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    context.startForegroundService(intent);
                } catch (Exception e1) {
                    try {
                        context.startService(intent);
                    } catch (Exception e2) {
                    }
                }
            } else {
                try {
                    context.startService(intent);
                } catch (Exception e2) {
                }
            }

        } else if (cmd.equals("android.intent.action.PHONE_STATE")) {
            // The service is started for this broadcast only below O. On later versions the
            // broadcast is ignored here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                intent = new Intent(context, AudioService.class);
                intent.putExtra("PhoneState", true);
                try {
                    context.startService(intent);
                } catch (Exception e) {
                }
            }
        } else if (cmd.equals(Intent.ACTION_MEDIA_BUTTON)) {
            try {
                if (AudioService.mInst != null) {
                    KeyEvent event = (KeyEvent) inIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    // Only key-down and other non-up events act, so each press triggers one
                    // command and not two.
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        return;
                    switch (event.getKeyCode()) {
                        // PREVIOUS passes 1 and NEXT passes -1 to MoveFileSync.
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            AudioService.mInst.MoveFileSync(1);
                            return;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            AudioService.mInst.MoveFileSync(-1);
                            return;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            AudioService.mInst.PlayStop();
                            return;
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            // Play/pause toggles from the current player state. Any other state
                            // leaves playback untouched.
                            switch (AudioService.mInst.PlayGetState()) {
                                case 2: // playing
                                    AudioService.mInst.PlayPause();
                                    return;
                                case 3: // paused
                                    AudioService.mInst.PlayRun();
                                    return;
                                default:
                                    return;
                            }
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            AudioService.mInst.PlayPause();
                            return;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            AudioService.mInst.PlayRun();
                            // The break reaches the return below, so it has the same effect as the
                            // other cases.
                            break;
                    }
                    return;
                } else if (((KeyEvent) inIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {
                    intent = new Intent(context, AudioService.class);
                    intent.putExtra("MediaSessionPlay", true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            context.startForegroundService(intent);
                            return;
                        } catch (Exception e) {
                            context.startService(intent);
                            return;
                        }
                    } else {
                        context.startService(intent);
                        return;
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}
