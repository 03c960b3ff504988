/*
 * Starts an AsyncTask in parallel or serially and reports whether it started: false for a null
 * task or when starting threw, true otherwise.
 */
package com.uc.vadda.util;

import android.os.AsyncTask;
import android.os.Build;

public class AsyncTaskRunner<Params, Progress, Result>
{
    public boolean executeTask(AsyncTask<Params, Progress, Result> asyncTask, boolean runParallel, Params... params)
    {
        if (asyncTask == null)
        {
            return false;
        }
        try
        {
            // Below API 11 runParallel is ignored, and the default executor of execute decides.
            if (Build.VERSION.SDK_INT >= 11)
            {
                if (runParallel)
                {
                    asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                }
                else
                {
                    asyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
                }
            }
            else
            {
                asyncTask.execute(params);
            }
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }
}
