/*
 * Gathers asynchronous answers from both a RequestTask and UgcFeedLoader into one first-in,
 * first-out list, so a test can start requests and take their results in order. The listener
 * methods only append. next() polls through StandIns.await until an answer exists, takes the
 * oldest one and turns an Exception into an AssertionError. Each feed page goes to pages while its
 * Task goes to got, so the n-th page matches the n-th Task.
 */
package com.uc.vadda.ui.ugc;

import com.uc.vadda.network.RequestTask;
import com.ucweb.vmate.task.Task;
import com.ucweb.vmate.task.UgcFeedLoader;

import java.util.ArrayList;
import java.util.List;

/** Test helper: keeps, in order, what a request or the feed loader hands back, and waits for it. */
public final class Replies implements RequestTask.ResultListener, UgcFeedLoader.LoadListener {
    /** Each answer not taken yet: a ParsedResult, an Exception or a feed Task. */
    public final List<Object> got = new ArrayList<>();
    /** The feed loader's pages, one for each Task. */
    public final List<List<UgcVideo>> pages = new ArrayList<>();

    public void onSuccess(RequestTask.ParsedResult result) {
        got.add(result);
    }

    public void onError(Exception e) {
        got.add(e);
    }

    public void onLoaded(List<UgcVideo> list, Task task) {
        pages.add(list);
        got.add(task);
    }

    /** Waits for the next answer and takes it; an error fails the test. */
    public Object next() throws Exception {
        StandIns.await(() -> !got.isEmpty());
        Object answer = got.remove(0);
        if (answer instanceof Exception) {
            throw new AssertionError(answer);
        }
        return answer;
    }

    /** Runs the request and takes its answer. */
    public RequestTask.ParsedResult of(RequestTask request) throws Exception {
        // The listener must already be set on request. The cast fails if the oldest pending answer
        // is a feed Task rather than a ParsedResult.
        request.execute();
        return (RequestTask.ParsedResult) next();
    }
}
