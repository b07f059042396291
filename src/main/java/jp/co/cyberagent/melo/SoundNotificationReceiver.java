/*
 * Receives every broadcast for the scheduled sound notifications. Package-replaced and
 * boot-completed re-arm all stored alarms; any other action is read as an alarm that carries an
 * entry in its extras. The alarm the manager arms five minutes before startTime is handled as a
 * prewarm, and onPrewarm arms an exact alarm at startTime under requestCode * 100. That second
 * broadcast runs onAlarmEvent, which posts the notification with the custom WAV or the default
 * sound and arms the entry's sub-notifications. Broadcasts are dropped in the first minute after
 * boot, on a non-matching weekday for repeating entries, or when no stored entry matches.
 */
package jp.co.cyberagent.melo;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class SoundNotificationReceiver extends BroadcastReceiver
{
    /**
     * Returns false within 60 s of boot (elapsedRealtime counts time since boot), so a broadcast
     * at 45 s uptime is dropped. Also returns false when no AudioManager is available.
     */
    private boolean isReady(Context ctx)
    {
        if( ctx == null )
        {
            return false;
        }
        long uptime = SystemClock.elapsedRealtime();
        if( uptime < 60 * 1000 ) // 起動後60秒未満は処理しない
        {
            return false;
        }
        Object audio = ctx.getSystemService(Context.AUDIO_SERVICE);
        if( audio == null )
        {
            return false;
        }
        if( audio instanceof AudioManager == false )
        {
            return false;
        }
        return true;
    }

    /**
     * While the app is in the foreground nothing is posted; a main one-shot is only removed from
     * storage.
     */
    private void onAlarmEvent(Context ctx, SoundNotificationEntry entry)
    {
        Log.d(SoundNotificationUtil.TAG,"onAlarmEvent");

        if( SoundNotificationUtil.isForeground() )
        {
            if(entry.isSubNotification == false && entry.isOnce() )
            {
                SoundNotificationUtil.removeNotification(entry.requestCode);
            }
            return;
        }

        Intent launch = new Intent(ctx, entry.getCallbackActivity());
        NotificationManager nm
            = (NotificationManager) (ctx.getSystemService(Context.NOTIFICATION_SERVICE));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
                .setSmallIcon(entry.icon)
                .setTicker(entry.ticker)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(entry.title)
                .setContentText(entry.message)
                .setAutoCancel(true);

        // From Oreo on a notification needs a channel. The channel is created only if missing,
        // with vibration on and its own sound off.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            builder.setChannelId(SoundNotificationUtil.getNotificationChannelId());

            if( nm.getNotificationChannel(SoundNotificationUtil.getNotificationChannelId()) == null )
            {
                String channelId = SoundNotificationUtil.getNotificationChannelId();
                String channelName = SoundNotificationUtil.getNotificationChannelName();
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
                // バイブレーションは有効、チャンネルの通知音は無効
                channel.enableVibration(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                channel.setSound(null, null);
                nm.createNotificationChannel(channel);
            }
        }

        // When a sound file exists, DEFAULT_SOUND is left out so the default tone does not replace
        // the custom sound; without a file the default sound is added.
        int defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        if( entry.hasSoundFile() )
        {
            boolean isSetupSound = false;
            // The legacy path plays the file directly. If that fails, or the legacy API is not in
            // use, the sound is attached to the notification through a content URI.
            if( SoundNotificationUtil.isLegacySoundApi() )
            {
                if( playLegacySound(ctx,entry.soundName) )
                {
                    isSetupSound = true;
                }
            }
            if( isSetupSound == false )
            {
                setupSoundIntent(ctx,entry.soundName,launch,builder);
            }
        }
        else
        {
            defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        }

        builder.setDefaults(defaults);
        // Notifications share request code 1, so they share one PendingIntent whenever their
        // launch intents match (same activity, data and type); FLAG_UPDATE_CURRENT replaces its
        // extras with the latest ones.
        builder.setContentIntent(PendingIntent.getActivity(ctx, 1, launch, PendingIntent.FLAG_UPDATE_CURRENT));

        // 通知
        int notifyRequestCode = entry.isSubNotification? entry.targetRequestCode: entry.requestCode;

        nm.cancel(notifyRequestCode);
        nm.notify(notifyRequestCode,builder.build());

        // 別途仕掛けるものを仕込む
        if( entry.isSubNotification == false )
        {
            // Each stored sub-notification of this entry is armed at the time computed from the
            // current time.
            for(SoundNotificationEntry e:SoundNotificationUtil.getSubNotification(entry.requestCode))
            {
                long timing = e.getSubNotificationTimingByCurrentTime();
                setAlarm(ctx,e,timing);
            }

            // A main one-shot is removed from storage after it has fired.
            if(entry.isOnce() )
            {
                SoundNotificationUtil.removeNotification(notifyRequestCode);
            }
        }
    }

    private void onPrewarm(Context ctx, SoundNotificationEntry entry)
    {
        Log.d(SoundNotificationUtil.TAG,"onPrewarm");

        // The prewarm fired five minutes early. This arms the real alarm at startTime, moved
        // forward by whole days for a repeating entry; the intent keeps startTime as it is.
        long targetTime = entry.startTime;
        // A one-shot keeps its startTime even when it is past, and setExact with a past time fires
        // right away.
        while( !entry.isOnce() && targetTime < System.currentTimeMillis() )
        {
            targetTime += AlarmManager.INTERVAL_DAY;
        }
        setAlarm(ctx,entry,targetTime);
    }

    /**
     * MediaPlayer.create returns null on failure; the call on null then throws a RuntimeException,
     * which gives false. The player releases itself on completion.
     */
    private boolean playLegacySound(Context ctx,String path)
    {
        Uri u = SoundNotificationUtil.getVoiceFileUri(path);
        if( u == null )
        {
            return false;
        }
        try
        {
            MediaPlayer mp = MediaPlayer.create(ctx,u);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    mp.reset();
                    mp.release();
                }
            });
            mp.start();
        }
        catch(RuntimeException ex)
        {
            SoundNotificationUtil.logException(ex);
            return false;
        }
        return true;
    }

    /**
     * requestCode * 100 keeps this alarm apart from the prewarm alarm under requestCode, so arming
     * it does not cancel a repeating prewarm. Example: request code 7 arms under 700.
     */
    private void setAlarm(Context ctx,SoundNotificationEntry entry,long targetTime)
    {
        AlarmManager am = (AlarmManager)(ctx.getSystemService(Context.ALARM_SERVICE));
        if( am == null )
        {
            Log.e(SoundNotificationUtil.TAG,"am == null");
            return;
        }

        Intent i = entry.putExtra(new Intent(ctx,SoundNotificationReceiver.class));
        i.putExtra(SoundNotificationEntry.KEY_IS_PREWARM,false); // これは通知のフラグ

        PendingIntent pi = PendingIntent.getBroadcast(
            ctx,
            entry.requestCode * 100,
            i,
            PendingIntent.FLAG_CANCEL_CURRENT);

        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT )
        {
            am.set(AlarmManager.RTC_WAKEUP, targetTime, pi);
        }
        else
        {
            am.setExact(AlarmManager.RTC_WAKEUP, targetTime, pi);
        }
    }

    /**
     * With a null URI the builder gets no sound. The read grant to the system package lets it play
     * the content URI, and the flag on the launch intent lets the opened activity read it.
     */
    private void setupSoundIntent(Context ctx,String path,Intent launch,NotificationCompat.Builder builder)
    {
        Uri u = SoundNotificationUtil.getVoiceFileFileProviderUri(path);

        // uri取得エラー
        if( u == null )
        {
            return;
        }

        launch.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // SystemUIに読み取り権限を付与
        ctx.grantUriPermission(SoundNotificationDefine.ANDROID_SYSTEM, u, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        launch.setDataAndType(u, "audio/wav");
        builder.setSound(u);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(SoundNotificationUtil.TAG,"onReceive");

        if( intent == null )
        {
            Log.e(SoundNotificationUtil.TAG,"intent == null");
            return;
        }

        String action = intent.getAction();

        // Both re-register every stored alarm with forceOneshot, which rolls start times that have
        // passed forward by whole days.
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action))
        {
            Log.d(SoundNotificationUtil.TAG, "ACTION_MY_PACKAGE_REPLACED");
            SoundNotificationUtil.reRegister(context, true);
            return;
        }
        else if( Intent.ACTION_BOOT_COMPLETED.equals(action) )
        {
            Log.d(SoundNotificationUtil.TAG,"ACTION_BOOT_COMPLETED");
            SoundNotificationUtil.reRegister(context,true);
            return;
        }
        else
        {
            Log.d(SoundNotificationUtil.TAG,"Action:" + action);
            onReceiveNotification(context,intent);
            return;
        }
    }

    public void onReceiveNotification(Context ctx, Intent intent)
    {
        Log.d(SoundNotificationUtil.TAG,"onReceiveNotification");

        // A null context is only logged here; isReady then returns false, so processing stops
        // anyway.
        if( ctx == null )
        {
            Log.e(SoundNotificationUtil.TAG,"ctx == null");
        }
        if( intent == null )
        {
            Log.e(SoundNotificationUtil.TAG,"entry == null");
            return;
        }
        if( isReady(ctx) == false )
        {
            Log.e(SoundNotificationUtil.TAG,"not ready");
            return;
        }

        SoundNotificationEntry entry = SoundNotificationEntry.createFromIntent(intent);
        // The weekday check applies only to repeating entries.
        if( entry.isOnce() == false )
        {
            if(entry.checkDayOfWeek() == false)
            {
                return ;
            }
        }

        // 登録済みのデータでなければ無視
        if( SoundNotificationUtil.hasSameEntry(entry) == false )
        {
            return ;
        }

        if( entry.isPrewarm )
        {
            onPrewarm(ctx,entry); // アラームのセットやり直しだけ
        }
        else
        {
            onAlarmEvent(ctx,entry);
        }
    }
}
