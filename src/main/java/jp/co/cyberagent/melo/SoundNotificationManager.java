/*
 * Keeps the scheduled sound notifications in an in-memory map and mirrors that map to a file with
 * one JSON entry per line in the app's files directory. It arms and cancels AlarmManager
 * broadcasts to SoundNotificationReceiver for those entries. The constructor binds a weakly held
 * context and the save file, then loads the file. register, addSubNotification and
 * removeSubNotification save afterwards, so the file follows the map. register arms an alarm under
 * the entry's requestCode, while sub-notification alarms live under requestCode * 100, which is
 * the code that removeSubNotification and stopSubNotificationByTargetRequestCode cancel. WAV files
 * are copied into a voice_cache directory under the files dir and handed out as file or
 * FileProvider URIs.
 */
package jp.co.cyberagent.melo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SoundNotificationManager
{
    /**
     * Directory name under getFilesDir() that holds the sound files; getVoiceCaches lists only the
     * .wav files in it.
     */
    public static final String VOICE_DIR = "voice_cache";

    // context
    private WeakReference<Context> contextWeakReference;

    // Entries
    private HashMap<SoundNotificationEntry.RequestCodeAndTargetRequestCode,SoundNotificationEntry>
        entries = new HashMap<>();
    /**
     * notification_settings.dat in the files dir, set by init; read by load and rewritten whole by
     * save.
     */
    private File saveFile;

    public SoundNotificationManager(Context ctx)
    {
        // init must run before load, because load reads saveFile.
        init(ctx);
        load();
    }

    /**
     * PendingIntent matching ignores extras, so a bare intent to the receiver with the same
     * requestCode finds the alarm that was armed with the entry's extras. The PendingIntent and
     * the AlarmManager alarm are then both cancelled.
     */
    private void cancel(int requestCode)
    {
        Context ctx = getContext();
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ctx, SoundNotificationReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        pi.cancel();
        am.cancel(pi);
    }

    /**
     * Creates missing parent directories and the destination, then copies the whole source through
     * file channels. Any exception is logged and gives false.
     */
    public static boolean copyFile(File src, File dest)
    {
        FileChannel ch1 = null;
        FileChannel ch2 = null;
        try
        {
            if (dest.getParentFile().exists() == false)
            {
                dest.getParentFile().mkdirs();
            }
            if (dest.exists() == false)
            {
                dest.createNewFile();
            }
            try
            {
                ch1 = new FileInputStream(src).getChannel();
                ch2 = new FileOutputStream(dest).getChannel();
                ch2.transferFrom(ch1, 0, ch1.size());
            }
            finally
            {
                if(ch1!=null) ch1.close();
                if(ch2!=null) ch2.close();
            }
        }catch (Exception ex)
        {
            SoundNotificationUtil.logException(ex);
            return  false;
        }
        return true;
    }

    /**
     * Returns null when the context has been collected or the files dir is unavailable.
     */
    private File getVoiceCacheDir()
    {
        Context ctx = getContext();
        if( ctx == null )
        {
            return null;
        }
        File filesDir = ctx.getFilesDir();
        if( filesDir == null )
        {
            return null;
        }
        return new File(filesDir,VOICE_DIR);
    }

    /**
     * Also called by rebuildByContext to rebind to a new context and its save file.
     */
    private void init(Context ctx)
    {
        contextWeakReference = new WeakReference<>(ctx);
        saveFile = new File(ctx.getFilesDir(), "notification_settings.dat");
    }

    /**
     * Never returns null: if the file can't be opened the list is empty, and a read error keeps
     * the lines read so far.
     */
    public static ArrayList<String> readAllLines(File in)
    {
        ArrayList<String> ret = new ArrayList<>();

        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new FileReader(in));
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                ret.add(line);
            }
        }catch (Exception ex)
        {
            SoundNotificationUtil.logException(ex);
        }
        finally
        {
            if( reader !=null )
            {
                try
                {
                    reader.close();
                }catch (Exception ex)
                {
                    SoundNotificationUtil.logException(ex);
                }
            }
        }
        return ret;
    }

    /**
     * FileWriter truncates the file. The result is true only if every line was written and the
     * flush and close also succeeded.
     */
    public static boolean writeAllLines(List<String> lines,File out)
    {
        boolean result = false;
        BufferedWriter writer = null;
        try
        {
            writer = new BufferedWriter(new FileWriter(out));
            for(String l:lines)
            {
                writer.write(l);
                writer.newLine();
            }
            result = true;
        }catch (Exception ex)
        {
            SoundNotificationUtil.logException(ex);
        }
        finally
        {
            if( writer !=null )
            {
                try
                {
                    writer.flush();
                    writer.close();
                }catch (Exception ex)
                {
                    SoundNotificationUtil.logException(ex);
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Copies the parent stored under targetRequestCode through a JSON round trip, then overrides
     * the timing, sound and texts and marks the copy as a sub-notification. title is set from
     * ticker. No alarm is armed here; the receiver arms sub-notifications when their parent fires.
     */
    public boolean addSubNotification(int requestCode,int targetRequestCode, long startTime, String soundPath,String ticker,String message)
    {
        SoundNotificationEntry.RequestCodeAndTargetRequestCode key
            = new SoundNotificationEntry.RequestCodeAndTargetRequestCode(targetRequestCode);
        SoundNotificationEntry parent = entries.get(key);
        SoundNotificationEntry entry = new SoundNotificationEntry();
        entry.loadFromJson(parent.toJsonString());

        // 変更
        entry.requestCode = requestCode;
        entry.targetRequestCode = targetRequestCode;
        entry.startTime = startTime;
        entry.soundName = soundPath;
        entry.ticker = ticker;
        entry.title = ticker;
        entry.message = message;
        entry.isSubNotification = true;

        // 再保存
        entries.put(entry.getRequestCodeAndTargetRequestCode(),entry);
        save();

        return true;
    }

    /**
     * Cancels the alarm under each key's requestCode and empties the map, but does not call
     * save(), so the file keeps its entries.
     */
    public void clear(boolean deleteFiles)
    {
        if( deleteFiles )
        {
            deleteSoundFileAll();
        }
        for(SoundNotificationEntry.RequestCodeAndTargetRequestCode r:entries.keySet())
        {
            cancel(r.requestCode);
        }
        entries.clear();
    }

    /**
     * Copies the file at the given path into the voice cache under name.
     */
    public boolean copySoundFile(String input,String name)
    {
        File from = new File(input);
        File to = getVoiceFile(name);
        return copyFile(from,to);
    }

    /**
     * A file that is already missing counts as success; an unwritable file returns false without
     * trying to delete it.
     */
    public boolean deleteSoundFile(String name)
    {
        File f = getVoiceFile(name);
        if( f.exists() == false )
        {
            return true;
        }
        if( f.canWrite() == false )
        {
            return false;
        }
        return f.delete();
    }

    /**
     * Returns false if listing fails or yields null, or if any single delete fails. A missing
     * directory gives an empty array, so the result is true.
     */
    public boolean deleteSoundFileAll()
    {
        File[] caches = null;
        try
        {
            caches = getVoiceCaches();
        }
        catch (Exception ex)
        {
            SoundNotificationUtil.logException(ex);
            return false;
        }

        if( caches == null)
        {
            return false;
        }

        boolean hasError = false;

        for(File f:caches)
        {
            try
            {
                if(f==null)
                {
                    continue;
                }
                if(f.delete()==false)
                {
                    hasError = true;
                }
            }catch (Exception ex)
            {
                SoundNotificationUtil.logException(ex);
                hasError = true;
            }
        }

        return !hasError;
    }

    public Context getContext()
    {
        return contextWeakReference.get();
    }

    /**
     * Entries whose JSON is null or blank are skipped.
     */
    public String[] getEntryJson()
    {
        ArrayList<String> jsons = new ArrayList<>();
        for(SoundNotificationEntry e:entries.values())
        {
            String json = e.toJsonString();
            if( json == null || json.trim().isEmpty() )
            {
                continue;
            }
            jsons.add(json);
        }
        String[] ret = new String[jsons.size()];
        jsons.toArray(ret);
        return ret;
    }

    /**
     * Reads the value from app metadata and falls back to the given default.
     */
    public String getNotificationChannelId()
    {
        return SoundNotificationUtil.getMetadataStringValue(SoundNotificationDefine.KEY_META_DATA_CHANNEL_ID,"channel_00");
    }

    public String getNotificationChannelName()
    {
        return SoundNotificationUtil.getMetadataStringValue(SoundNotificationDefine.KEY_META_DATA_CHANNEL_NAME,"channel_name");
    }

    public ArrayList<SoundNotificationEntry> getSubNotification(int targetRequestCode)
    {
        // Reloads first, so callers see entries saved by another manager instance.
        load();
        ArrayList<SoundNotificationEntry> ret = new ArrayList<>();

        for(SoundNotificationEntry e:entries.values())
        {
            if(e.isSubNotification && e.targetRequestCode == targetRequestCode)
            {
                ret.add(e);
            }
        }
        return ret;
    }

    /**
     * The match is case-insensitive, so "A.WAV" is accepted and "a.mp3" is not.
     */
    public FilenameFilter getVoiceCacheFilter()
    {
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name)
            {
                if( dir == null )
                {
                    return false;
                }
                if( name == null )
                {
                    return false;
                }
                return name.toLowerCase().endsWith(".wav");
            }
        };
    }

    public File[] getVoiceCaches()
    {
        File dir = getVoiceCacheDir();
        if( dir == null )
        {
            return new File[0];
        }
        if( dir.exists() == false )
        {
            return new File[0];
        }
        // listFiles returns null if the path is not a directory or on an I/O error;
        // deleteSoundFileAll checks for that.
        return dir.listFiles(getVoiceCacheFilter());
    }

    public File getVoiceFile(String name)
    {
        return new File(getVoiceCacheDir(),name);
    }

    /**
     * The authority is the package name plus ".fileprovider". FileProvider.getUriForFile throws
     * IllegalArgumentException unless a provider with that authority declares a path covering
     * voice_cache.
     */
    public Uri getVoiceFileFileProviderUri(String name)
    {
        Context ctx = getContext();
        String authority = ctx.getPackageName() + ".fileprovider";
        return FileProvider.getUriForFile(ctx, authority,getVoiceFile(name));
    }

    public Uri getVoiceFileUri(String name)
    {
        return Uri.fromFile(getVoiceFile(name));
    }

    /**
     * Matches on startTime and message only. The receiver uses it to drop broadcasts whose entry
     * is no longer stored or whose startTime has since changed.
     */
    public boolean hasSameEntry(SoundNotificationEntry entry)
    {
        if( entry == null )
        {
            return false;
        }

        if( entry.message == null )
        {
            return  false;
        }

        // 最新情報を取得しないといけない
        load();

        for(SoundNotificationEntry e:entries.values())
        {
            if( entry.startTime == e.startTime && entry.message.equals(e.message) )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Compares by equals against the context currently held.
     */
    public boolean isTargetingContext(Context ctx)
    {
        if( ctx == null )
        {
            return false;
        }
        if( getContext() == null )
        {
            return false;
        }
        return ctx.equals(getContext());
    }

    /**
     * Returns false only when there is no save file or it can't be read, for example before the
     * first save. Lines that fail to parse are logged and skipped, and the result is still true.
     */
    public boolean load()
    {
        if( saveFile == null )
        {
            return false;
        }
        if (saveFile.canRead() == false)
        {
            Log.e(SoundNotificationUtil.TAG,"saveFile.canRead() == false");
            return false;
        }
        ArrayList<String> lines = readAllLines(saveFile);
        for(String l:lines)
        {
            try
            {
                SoundNotificationEntry e = new SoundNotificationEntry();
                if (e.loadFromJson(l))
                {
                    entries.put(e.getRequestCodeAndTargetRequestCode(), e);
                    continue;
                }
                Log.e(SoundNotificationUtil.TAG,"JsonParseError:" + l);
            }catch (Exception ex)
            {
                SoundNotificationUtil.logException(ex);
            }
        }
        return true;
    }

    public void reRegister(boolean forceOneshot)
    {
        // A copy: register() drops a missed one-shot from entries.
        for(SoundNotificationEntry e: new ArrayList<>(entries.values()))
        {
            // forceOneshot is passed through, so past start times are rolled forward before
            // arming.
            register(e,forceOneshot);
        }
    }

    /**
     * Saves under the old context's file before rebinding, then loads the new file into the same
     * map, which merges the two.
     */
    public void rebuildByContext(Context ctx)
    {
        if( ctx == null )
        {
            return;
        }

        // 今あるものを保存
        save();

        init(ctx);

        load();
    }

    /**
     * Sub-notifications are never armed here. The entry is put into the map before the
     * AlarmManager check.
     */
    public void register(SoundNotificationEntry entry,boolean forceOneshot)
    {
        if( entry == null )
        {
            return ;
        }

        if( entry.isSubNotification )
        {
            return;
        }

        Context ctx = getContext();
        if( ctx == null )
        {
            return;
        }

        entries.put(entry.getRequestCodeAndTargetRequestCode(), entry);

        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if( am == null )
        {
            Log.e(SoundNotificationUtil.TAG,"am == null");
            return;
        }

        // A one-shot whose time has passed is removed and its alarm cancelled instead of being
        // armed.
        if( entry.isOnce() && entry.startTime < System.currentTimeMillis() )
        {
            unregister(entry);
            save();
            return;
        }

        // Rolls startTime forward by whole days until it is not in the past, and this also changes
        // the stored entry. Example: startTime yesterday 10:00 and now 09:00 gives 10:00 today.
        if( forceOneshot )
        {
            while(entry.startTime < System.currentTimeMillis())
            {
                entry.startTime += AlarmManager.INTERVAL_DAY;
            }
        }

        // The intent carries the moved startTime, so hasSameEntry finds the saved entry.
        Intent intent = entry.putExtra(new Intent(ctx, SoundNotificationReceiver.class));
        PendingIntent pi = PendingIntent.getBroadcast(
                ctx,
                entry.requestCode,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // 開始時刻の5分前にプリウォームを発火
        long interval = AlarmManager.INTERVAL_DAY;
        // startTime minus 300000 ms. If startTime is less than five minutes away, this time is
        // already past, and AlarmManager delivers such an alarm right away.
        long prewarm = entry.startTime - (1000L * 60 * 5);

        // A one-shot uses setExact from KitKat on, where set became inexact. A repeating entry
        // fires daily through setRepeating, which is inexact from KitKat.
        if( entry.isOnce() )
        {

            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT )
            {
                am.set(AlarmManager.RTC_WAKEUP, prewarm, pi);
            }
            else
            {
                am.setExact(AlarmManager.RTC_WAKEUP, prewarm, pi);
            }
        }
        else
        {
            am.setRepeating(AlarmManager.RTC_WAKEUP, prewarm, interval, pi);
        }

        // 保存
        save();
    }


    /**
     * Cancels under requestCode * 100, the code the receiver's setAlarm uses. It saves even when
     * nothing matched and always returns true.
     */
    public boolean removeSubNotification(int requestCode, int targetRequestCode)
    {
        ArrayList<SoundNotificationEntry> subs = getSubNotification(targetRequestCode);
        for(SoundNotificationEntry e:subs)
        {
            if(e.requestCode == requestCode )
            {
                // The receiver arms a sub-notification's alarm under requestCode * 100.
                cancel(e.requestCode * 100);
                entries.remove(e.getRequestCodeAndTargetRequestCode());
            }
        }
        save();
        return true;
    }

    /**
     * Creates the file if it is missing and writes every entry as one line. An entry whose
     * serialization throws is logged and left out.
     */
    public boolean save()
    {
        if( saveFile == null )
        {
            return false;
        }
        if( saveFile.exists() == false )
        {
            try
            {
                saveFile.createNewFile();
            }catch (Exception ex)
            {
                SoundNotificationUtil.logException(ex);
            }
        }
        if( saveFile.canWrite() == false )
        {
            return false;
        }
        ArrayList<String> lines = new ArrayList<>();
        for(SoundNotificationEntry e:entries.values())
        {
            try
            {
                lines.add(e.toJsonString());
            }catch (Exception ex)
            {
                SoundNotificationUtil.logException(ex);
            }
        }
        return writeAllLines(lines,saveFile);
    }

    /**
     * Cancels the pending sub-notification alarms but keeps their entries, so they are armed again
     * the next time the parent fires.
     */
    public boolean stopSubNotificationByTargetRequestCode(int targetRequestCode)
    {
        ArrayList<SoundNotificationEntry> subs = getSubNotification(targetRequestCode);
        for(SoundNotificationEntry e:subs)
        {
            cancel(e.requestCode * 100);
        }
        return true;
    }

    /**
     * Builds the key from requestCode alone. The alarm is cancelled even when no entry matched,
     * and nothing is saved here.
     */
    public void unregister(int requestCode)
    {
        SoundNotificationEntry.RequestCodeAndTargetRequestCode key
            = new SoundNotificationEntry.RequestCodeAndTargetRequestCode(requestCode);
        if( entries.containsKey(key) )
        {
            entries.remove(key);
        }
        cancel(requestCode);
    }

    public void unregister(SoundNotificationEntry entry)
    {
        if( entry == null )
        {
            return;
        }
        unregister(entry.requestCode);
    }
}
