/*
 * Static helpers that each wrap one platform call: casts from Object to topics types, the
 * TopicsManager class literal, building a tracing config builder or job content trigger, and
 * reading encrypted topics. No state is shared, so calls can come in any order.
 */
package androidx.tracing;

import android.adservices.topics.GetTopicsResponse;
import android.adservices.topics.Topic;
import android.adservices.topics.TopicsManager;
import android.app.job.JobInfo;
import android.net.Uri;
import android.webkit.TracingConfig;

import java.util.List;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * Throws ClassCastException for a non-TopicsManager, while null passes through.
     */
    public static /* synthetic */ TopicsManager m_5(Object obj) {
        return (TopicsManager) obj;
    }
    public static /* synthetic */ TracingConfig.Builder m() {
        return new TracingConfig.Builder();
    }
    public static /* synthetic */ Class m_6() {
        return TopicsManager.class;
    }

    public static /* synthetic */ void m_7() {
    }

    public static /* synthetic */ Topic m_4(Object obj) {
        return (Topic) obj;
    }

    public static /* synthetic */ GetTopicsResponse m(Object obj) {
        return (GetTopicsResponse) obj;
    }
    /**
     * The flags int i is passed on unchanged.
     */
    public static /* synthetic */ JobInfo.TriggerContentUri m(Uri uri,int i) {
        return new JobInfo.TriggerContentUri(uri,i);
    }
    /**
     * A null response throws NullPointerException.
     */
    public static /* synthetic */ List m$1(GetTopicsResponse getTopicsResponse) {
        return getTopicsResponse.getEncryptedTopics();
    }

}
