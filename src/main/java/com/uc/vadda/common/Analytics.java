/*
 * Collects analytics events as flat string lists, holds them until a sink exists, and uploads them
 * in batches. logEvent, track and logEventMap move the work off the main thread and build a list
 * of event name, network type and Unix seconds, followed by key/value pairs, then hand it to
 * dispatch. dispatch keeps events in pendingEvents until an init*Sink method installs a
 * LogUploader, then replays them in order. LogUploader appends each record to a file-backed batch
 * and queues finished batches. It posts at most one batch at a time as AES-encrypted JSON, and
 * flushes again from a 60 second timer and after each successful upload.
 */
package com.uc.vadda.common;

import android.os.Looper;
import android.text.TextUtils;

import com.uc.base.async.AsyncTask2;
import com.uc.vadda.entity.NameValue;
import com.uc.vadda.entity.NameValueList;
import com.uc.vadda.manager.OpenSourceHolder;
import com.uc.vadda.manager.UtdidHelper;
import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpException;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.operate.OperateManager;
import com.uc.vadda.util.AesCipher;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.util.NetworkUtils;
import com.uc.vadda.util.ProcessUtils;
import com.uc.vadda.util.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class Analytics {
    private static Analytics instance;

    private final String tag = "Analytics";

    /**
     * True only in the main process; when set, every event gets an extra "sr" pair carrying the
     * open source type.
     */
    private boolean debugEnabled = false;

    private Analytics() {
        debugEnabled = ProcessUtils.isMainProcess();
    }

    public static Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    private int level = 0;

    public interface LogSink {
        void onLogEntry(ArrayList<String> params);
    }

    /**
     * Receiver for finished events. It is null until an init*Sink method runs, and each of those
     * methods replaces it with a new LogUploader.
     */
    private LogSink sink;

    /**
     * Events logged while sink is null, kept in arrival order; reset to null once dispatch replays
     * them.
     */
    ArrayList<ArrayList<String>> pendingEvents;

    /**
     * A null subdirectory keeps this uploader's batch files directly under the gPathLog directory.
     */
    public void initSink() {
        sink = new LogUploader(null);
    }

    /**
     * The "sub" and "upload" variants keep their batch files in separate subdirectories, so each
     * uploader reloads only its own files on construction.
     */
    public void initSubSink() {
        sink = new LogUploader("sub");
    }

    public void initUploadSink() {
        sink = new LogUploader("upload");
    }

    /**
     * On the main thread the event is built later on an AsyncTask2 background task, so log_time is
     * the moment that task runs. On any other thread the event is built and dispatched before this
     * method returns.
     */
    public void logEvent(final String event, final Object... args) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AsyncTask2.fromRunnable(new Runnable() {
                @Override
                public void run() {
                    logEventArgsSync(event, args);
                }
            }).execute();
        } else {
            logEventArgsSync(event, args);
        }
    }

    /** The tracker the editing and chat screens name: this Analytics. */
    public static Analytics getTracker() {
        return getInstance();
    }

    /** logEvent under the name the editing and chat screens use. */
    public void track(final String event, final Object... args) {
        logEvent(event, args);
    }

    public void logEventMap(final String event, final Map<String, String> params) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AsyncTask2.fromRunnable(new Runnable() {
                @Override
                public void run() {
                    logEventMapSync(event, params);
                }
            }).execute();
        } else {
            logEventMapSync(event, params);
        }
    }

    /**
     * Synchronized, so events are built and dispatched one at a time. An empty event name or a
     * null or empty map drops the event. Pairs follow the map's iteration order, and any exception
     * is printed and swallowed.
     */
    synchronized void logEventMapSync(String event, Map<String, String> params) {
        try {
            if (TextUtils.isEmpty(event) || params == null || params.isEmpty()) {
                return;
            }
            ArrayList<String> fields = new ArrayList<>();
            fields.add(event);
            appendCommonParams(fields);

            for (Map.Entry<String, String> entry : params.entrySet()) {
                fields.add(entry.getKey());
                String value = entry.getValue();
                if (value == null) {
                    // A null value becomes the text "null" so keys and values stay in alternating
                    // positions.
                    value = "null";
                }
                fields.add(value);
            }
            printLog(fields);
            dispatch(fields);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads args as alternating key/value pairs, or splices in a whole NameValueList. Example:
     * ("play", "id", 7, "ok", null) yields [play, net, secs, ..., id, 7, ok, null], where 7 is
     * turned into text with toString and null becomes "null".
     */
    synchronized void logEventArgsSync(String event, Object... args) {
        try {
            ArrayList<String> fields = new ArrayList<>();
            fields.add(event);
            appendCommonParams(fields);

            for (int n = 0; n < args.length; ++n) {
                Object keyObject = args[n];
                if (keyObject instanceof NameValueList) {
                    for (NameValue nv : (NameValueList) keyObject) {
                        fields.add(nv.name);
                        fields.add(nv.value);
                    }
                } else if (keyObject instanceof String) {
                    // If the last key has no value, this read throws. The catch below prints the
                    // exception and the event is not dispatched.
                    Object valueObject = args[n + 1];
                    if (valueObject == null) {
                        valueObject = "null";
                    }

                    fields.add((String) keyObject);
                    if (valueObject instanceof String) {
                        fields.add((String) valueObject);
                    } else {
                        fields.add(valueObject.toString());
                    }

                    // Skip the value slot consumed above.
                    ++n;
                } else {
                    // Any argument that is neither a String key nor a NameValueList abandons the
                    // whole event, including pairs already added.
                    return;
                }
            }

            printLog(fields);
            dispatch(fields);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills indexes 1 and 2, which printLog and sendBatch read as network type and log time; the
     * optional pairs start at index 3.
     */
    private void appendCommonParams(ArrayList<String> fields) {
        String netType = AppConfig.readValue("network_type");
        fields.add(netType);
        // Seconds, not milliseconds: for example, 12345678 ms becomes 12345.
        fields.add(String.valueOf(System.currentTimeMillis() / 1000));

        String tags = OperateManager.getInstance().getResCodes();
        if (!TextUtils.isEmpty(tags)) {
            fields.add("abtest_tag");
            fields.add(tags);
        }

        if (debugEnabled) {
            fields.add("sr");
            fields.add(String.valueOf(OpenSourceHolder.getSourceType()));
        }
    }

    private void printLog(ArrayList<String> fields) {
        if (AppConfig.debugEnabled) {
            // Relies on at least three entries and on pairs from index 3, which both event
            // builders always produce.
            StringBuilder sb = new StringBuilder("action[" + fields.get(0) + "][" + fields.get(1) + "][" + fields.get(2) + "]");
            for (int i = 3; i < fields.size(); i += 2) {
                sb.append("\n");
                sb.append("add:" + fields.get(i) + "=" + fields.get(i + 1));
            }
            Logger.logObject(tag, sb.toString());
        }
    }

    /**
     * While no sink exists, events pile up. The first call after a sink is installed sends the
     * buffered events in order, then the current one.
     */
    public void dispatch(ArrayList<String> fields) {
        if (sink == null) {
            if (pendingEvents == null) {
                pendingEvents = new ArrayList<>();
            }
            pendingEvents.add(fields);
        } else {
            if (pendingEvents != null) {
                for (ArrayList<String> eventFields : pendingEvents) {
                    sink.onLogEntry(eventFields);
                }
                pendingEvents = null;
            }

            sink.onLogEntry(fields);
        }
    }

    /**
     * Sink that writes each record to disk and uploads queued batches through HttpManager. Its own
     * monitor guards currentBatch and flushing. The batches list is also locked on itself because
     * the HTTP callback changes it outside that monitor.
     */
    class LogUploader implements LogSink {
        File logDir;
        /**
         * Batches waiting to upload; index 0 is the next one sent. flushBatches adds a batch only
         * while fewer than 200 are queued.
         */
        ArrayList<FileBackedList> batches = new ArrayList<>();
        /**
         * True from a post until its onData or onError; while true, flushBatches starts no new
         * upload.
         */
        boolean sending = false;
        /**
         * Batch still receiving records; it moves into batches once needsRefresh returns true.
         */
        FileBackedList currentBatch;

        Timer timer = new Timer(true);

        public LogUploader(String subDir) {
            // First flush runs one minute after construction and then every minute, so queued
            // batches go out even when no new events arrive.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    flushBatches();
                }
            }, 60000L, 60000L);

            // With a null subDir the files live directly under gPathLog; otherwise they live in
            // gPathLog/subDir.
            logDir = new File(AppConfig.readValue("gPathLog") + (subDir == null ? "" : "/" + subDir));
            if (!logDir.exists()) {
                logDir.mkdirs();
            }

            // Reloads batch files already in the directory. Files with no records are deleted
            // rather than queued, and the 200 limit is not applied here.
            File[] fileList = logDir.listFiles();
            if (fileList != null) {
                for (File file : fileList) {
                    if (file != null && file.exists() && file.isFile()) {
                        FileBackedList batch = new FileBackedList();
                        batch.load(logDir, file.getName());
                        if (batch.size() == 0) {
                            batch.deleteFile(logDir);
                        } else {
                            batches.add(batch);
                        }
                    }
                }
            }
        }

        /**
         * Turns each record into action_code, network_type, log_time and a log_content object
         * holding the pairs from index 3; log_content is left out when there are no pairs. A
         * repeated key keeps its last value, because JSONObject.put overwrites.
         */
        void sendBatch(FileBackedList batch) {
            if (AppConfig.debugEnabled) {
                Logger.logVerbose("sendToServer count=" + batch.size());
            }

            String jsonArrayString = null;

            try {
                JSONArray jsonArray = new JSONArray();
                for (ArrayList<String> fields : (ArrayList<ArrayList<String>>) batch) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("action_code", fields.get(0));
                    jsonObject.put("network_type", fields.get(1));
                    jsonObject.put("log_time", fields.get(2));
                    if(AppConfig.debugEnabled) {
                        Logger.logVerbose("send action:" + jsonObject.toString());
                    }
                    if (fields.size() > 3) {
                        JSONObject content = new JSONObject();
                        for (int i = 3; i < fields.size(); i += 2) {
                            content.put(fields.get(i), fields.get(i + 1));
                        }
                        jsonObject.put("log_content", content);
                    }

                    jsonArray.put(jsonObject);
                }
                jsonArrayString = jsonArray.toString();
            } catch (Exception e) {
                // If the JSON can't be built, nothing is sent, sending stays false, and the batch
                // is dropped so later batches can still go out.
                batch.deleteFile(logDir);
                synchronized (batches) {
                    batches.remove(batch);
                }
                return;
            }

            sending = true;

            RequestParams requestParams = RequestParams.createDefault();
            requestParams.addUrlParam("request_time", String.valueOf(System.currentTimeMillis() / 1000L));
            // The batch label, set to a random UUID in onLogEntry for new batches, is sent as
            // log_id.
            requestParams.addUrlParam("log_id", batch.label);
            requestParams.addUrlParam("log_data", AesCipher.encrypt(jsonArrayString));

            String vparam = UtdidHelper.getDsParam();
            if (!TextUtils.isEmpty(vparam)) {
                requestParams.addUrlParam("vparam_str", AesCipher.encrypt(vparam));
            }

            // Asynchronous post. A response that is not OK leaves the batch first in the queue to
            // be retried by the next flush.
            HttpManager.getInstance().postAsync(
                    ApiUrls.buildConfiguredUrl(ApiUrls.logPath), requestParams, new HttpManager.ResponseHandler() {
                        @Override
                        public boolean onData(String content) {
                            sending = false;
                            if (!DeviceUtils.isStatusOk(content)) {
                                if (AppConfig.debugEnabled) {
                                    Logger.logVerbose(tag, "sendError=" + content);
                                }
                            } else {
                                // log success
                                if (AppConfig.debugEnabled) {
                                    Logger.logVerbose("sendOK count=" + batch.size());
                                }

                                // Only a confirmed upload deletes the batch file and its queue
                                // entry. The next batch is then tried at once on a background task
                                // instead of waiting for the timer.
                                batch.deleteFile(logDir);
                                synchronized (batches) {
                                    batches.remove(batch);
                                }
                                AsyncTask2.fromRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        flushBatches(); // see if we can send more
                                    }
                                }).execute();
                            }

                            return false;
                        }

                        @Override
                        public void onError(HttpException error) {
                            // A failed request only clears sending; the batch stays first in the
                            // queue for the next flush.
                            sending = false;
                        }
                    });
        }

        @Override
        public synchronized void onLogEntry(ArrayList<String> fields) {
            if (currentBatch == null) {
                currentBatch = new FileBackedList();
                currentBatch.label = String.valueOf(UUID.randomUUID());
            }
            currentBatch.addRecord(fields);
            currentBatch.save(logDir);

            flushBatches();
        }

        /**
         * Moves currentBatch into the queue once needsRefresh reports true. It then uploads the
         * oldest queued batch if no upload is in flight and the network is available.
         */
        synchronized void flushBatches() {
            if (currentBatch != null) {
                if (currentBatch.needsRefresh()) {
                    synchronized (batches) {
                        // When 200 batches are already queued, the current batch is not queued,
                        // yet currentBatch is still cleared so the next record starts a new batch.
                        if (batches.size() < 200) {
                            batches.add(currentBatch);
                        }
                    }

                    currentBatch = null;
                }
            }

            if (!sending) {
                if (NetworkUtils.isNetworkAvailable()) {
                    synchronized (batches) {
                        if (batches.size() != 0) {
                            sendBatch(batches.get(0));
                        }
                    }
                }
            }
        }
    }
}
