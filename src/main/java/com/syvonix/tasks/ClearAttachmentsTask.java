/*
 * Runs Prefs.clearAttachments on a background AsyncTask, keeping at most one current task in a
 * static field guarded by one lock. restart cancels any current task and starts a fresh one; await
 * blocks the caller until the current task finishes.
 */
package com.syvonix.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.syvonix.utils.CTLog;
import com.syvonix.utils.Prefs;

public class ClearAttachmentsTask extends AsyncTask<Void, Void, Void>
{
    private Context mContext = null;

    private ClearAttachmentsTask(Context ctx)
    {
        super();
        mContext = ctx;
    }

    private static ClearAttachmentsTask mTask = null;
    private static final Object mLock = new Object();

    /**
     * Holds the lock for the whole wait, so a concurrent restart also waits. If get throws, the
     * error is logged and mTask stays set.
     */
    public static void await()
    {
        synchronized(mLock)
        {
            if(mTask != null)
            {
                try
                {
                    mTask.get();
                    mTask = null;
                }
                catch(Exception e)
                {
                    CTLog.getInstance().log("shell", 40000, "Error: " + e.toString());
                }
            }
        }
    }   

    public static void restart(Context ctx)
    {
        synchronized(mLock)
        {
            if(mTask != null)
            {
                mTask.cancel(true);
            }

            mTask = new ClearAttachmentsTask(ctx);
            mTask.execute();
        }
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        Prefs.clearAttachments(mContext);
        return null;
    }

}
