/*
 * Keeps each thread's distributed-transaction context: the global, branch and parent ids, the
 * server channel keys, the pattern, the trace id and the custom data. Incoming headers are parsed
 * into it by setContextData(Map), and getContextData turns it back into a header map under the
 * same keys. Three thread-local slots work together. The live slot always yields a context.
 * suspendTransaction and resumeTransaction move that live object aside and back.
 * backupBranchContext and recoverBranchContext copy field values into and out of a separate
 * per-thread instance. A global id of -1 means no transaction and -2 means the global transaction
 * failed.
 */
package com.huawei.middleware.dtm.client.context;

import com.huawei.fusionstage.middleware.dtm.common.exception.ShouldNeverHappenException;
import com.huawei.fusionstage.middleware.dtm.common.util.StringUtils;
import com.huawei.middleware.dtm.client.DTMClientData;
import com.huawei.middleware.dtm.client.client.sender.DtmChannel;
import com.huawei.middleware.dtm.client.exception.NotSupportedException;

import lombok.Data;

import java.util.HashMap;
import java.util.Map;

@Data
public class DTMContext implements Cloneable {
    public static final String GLOBAL_TX_ID_KEY = "X-Dtm-Global-Transaction-Id";

    public static final String BRANCH_TX_ID_KEY = "X-Dtm-Branch-Transaction-Id";

    public static final String BRANCH_CHANNEL_KEY = "X-Dtm-Branch-Channel-Key";

    public static final String BRANCH_BACKUP_CHANNEL_KEY = "X-Dtm-Branch-Backup-Channel-Key";

    public static final String DTM_PATTERN_TYPE_KEY = "X-Dtm-Context-Pattern-Key";

    public static final String DTM_BRANCH_CUSTOM_DATA = "X-Dtm-Branch-Custom-Data-Key";

    public static final String TRACE_ID_KEY = "X-Dtm-Trace-Id-Key";

    public static final String DTM_CONTEXT_KEY = "SS_DTM_CONTEXT_KEY";

    /**
     * withInitial means get never returns null; after remove, the next get builds a fresh default
     * context.
     */
    private static final ThreadLocal<DTMContext> CONTEXT_LOCAL = ThreadLocal.withInitial(DTMContext::new);

    /**
     * Has no initial value, so get returns null until suspendTransaction stores something.
     */
    private static final ThreadLocal<DTMContext> CONTEXT_LOCAL_BACKUP = new ThreadLocal<>();

    /**
     * A distinct object per thread; the backup and recover methods copy values into it and never
     * replace it.
     */
    private static final ThreadLocal<DTMContext> CONTEXT_BRANCH_BACKUP = ThreadLocal.withInitial(DTMContext::newContext);

    private String customizedData;

    private String lockData;

    private String identifier;

    private Map<String, String> globalOptionalData;

    private Map<String, String> branchOptionalData;

    private long globalTxId;

    private long branchTxId;

    private long parentTxId;

    private String channelKey;

    private String backupChannelKey;

    private String traceId;

    private boolean waitLockTimeout = false;

    private int pattern;

    private DTMContext() {
        this.globalOptionalData = new HashMap<>();
        this.branchOptionalData = new HashMap<>();
        this.customizedData = "";
        this.lockData = "";
        this.traceId = "";
        this.globalTxId = -1;
        this.branchTxId = -1;
        this.parentTxId = -1;
        this.channelKey = "";
        this.backupChannelKey = "";
        this.pattern = -1;
    }

    /**
     * Leaves the context unchanged if the map is null, either id is blank, or the channel key is
     * blank. The channel key may be blank only when the global id is "-2". When it does proceed,
     * the pattern key must hold an integer and the custom data must be present and at most 1024
     * characters, or parsing and setCustomizedData throw.
     */
    public static void setContextData(Map<String, String> request) {
        if (request == null) {
            return;
        }
        if (StringUtils.isBlank(request.get(GLOBAL_TX_ID_KEY))
                || StringUtils.isBlank(request.get(BRANCH_TX_ID_KEY))) {
            return;
        }
        // a failed global transaction (-2) carries no channel key
        if (!"-2".equals(request.get(GLOBAL_TX_ID_KEY))) {
            if (StringUtils.isBlank(request.get(BRANCH_CHANNEL_KEY))) {
                return;
            }
        }
        // A blank trace id leaves the thread's earlier trace id in place.
        if (!StringUtils.isBlank(request.get(TRACE_ID_KEY))) {
            CONTEXT_LOCAL.get().setTraceId(request.get(TRACE_ID_KEY));
        }
        CONTEXT_LOCAL.get().setGlobalTxId(Long.parseLong(request.get(GLOBAL_TX_ID_KEY)));
        CONTEXT_LOCAL.get().setBranchTxId(Long.parseLong(request.get(BRANCH_TX_ID_KEY)));
        CONTEXT_LOCAL.get().setChannelKey(request.get(BRANCH_CHANNEL_KEY));
        CONTEXT_LOCAL.get().setBackupChannelKey(request.get(BRANCH_BACKUP_CHANNEL_KEY));
        CONTEXT_LOCAL.get().setPattern(Integer.parseInt(request.get(DTM_PATTERN_TYPE_KEY)));
        CONTEXT_LOCAL.get().setCustomizedData(request.get(DTM_BRANCH_CUSTOM_DATA));
    }

    /**
     * Builds the same keys setContextData reads, except the trace id. Ids are rendered in decimal,
     * so a default context gives "-1" for both ids and the pattern.
     */
    public static Map<String, String> getContextData() {
        Map<String, String> contextMap = new HashMap<>();
        if (StringUtils.isBlank(CONTEXT_LOCAL.get().getGlobalTxIdStr())) {
            return contextMap;
        }
        contextMap.put(GLOBAL_TX_ID_KEY, CONTEXT_LOCAL.get().getGlobalTxIdStr());
        contextMap.put(BRANCH_TX_ID_KEY, CONTEXT_LOCAL.get().getBranchTxIdStr());
        contextMap.put(BRANCH_CHANNEL_KEY, CONTEXT_LOCAL.get().getChannelKey());
        contextMap.put(BRANCH_BACKUP_CHANNEL_KEY, CONTEXT_LOCAL.get().getBackupChannelKey());
        contextMap.put(DTM_PATTERN_TYPE_KEY, (CONTEXT_LOCAL.get().getPattern() + ""));
        contextMap.put(DTM_BRANCH_CUSTOM_DATA, CONTEXT_LOCAL.get().getCustomizedData());
        return contextMap;
    }

    private static DTMContext newContext() {
        return new DTMContext();
    }

    /**
     * Copies values into the target's existing objects. The maps are cleared and refilled, so
     * source and target never share a map instance. The identifier and waitLockTimeout fields are
     * not copied.
     */
    private static void setContextData(DTMContext source, DTMContext target) {
        target.setGlobalTxId(source.getGlobalTxId());
        target.setParentTxId(source.getParentTxId());
        target.setBranchTxId(source.getBranchTxId());
        target.setChannelKey(source.getChannelKey());
        target.setBackupChannelKey(source.getBackupChannelKey());
        target.setCustomizedData(source.getCustomizedData());
        target.setLockData(source.getLockData());
        target.setTraceId(source.getTraceId());
        target.setPattern(source.getPattern());

        target.getGlobalOptionalData().clear();
        target.getBranchOptionalData().clear();
        target.getGlobalOptionalData().putAll(source.getGlobalOptionalData());
        target.getBranchOptionalData().putAll(source.getBranchOptionalData());
    }

    /**
     * Must run before branch work overwrites the live context, so that recoverBranchContext has
     * values to restore.
     */
    public static void backupBranchContext() {
        setContextData(CONTEXT_LOCAL.get(), CONTEXT_BRANCH_BACKUP.get());
    }

    public static void recoverBranchContext() {
        setContextData(CONTEXT_BRANCH_BACKUP.get(), CONTEXT_LOCAL.get());
    }

    public static boolean hasAvailableServer() {
        return !DTMClientData.getSingleton()
                .getFullRunChannelList()
                .isEmpty();
    }

    public static String showAvailableServer() {
        return DTMClientData.getSingleton()
                .getFullRunChannelList()
                .toString();
    }

    /**
     * Stores the live object itself, not a copy, then empties the live slot so the next get starts
     * from defaults.
     */
    public static void suspendTransaction() {
        CONTEXT_LOCAL_BACKUP.set(CONTEXT_LOCAL.get());
        CONTEXT_LOCAL.remove();
    }

    /**
     * Resume does not clear the backup slot. If no suspend ran before it, the live slot is
     * cleared, and the next get returns a fresh default context.
     */
    public static void resumeTransaction() {
        DTMContext backup = CONTEXT_LOCAL_BACKUP.get();
        if (backup == null) {
            CONTEXT_LOCAL.remove();
        } else {
            CONTEXT_LOCAL.set(backup);
        }
    }

    public static DTMContext getDTMContext() {
        return CONTEXT_LOCAL.get();
    }

    /**
     * Both -1 and -2 count as outside a transaction, so notInGlobalTransaction is the exact
     * negation.
     */
    public static boolean inGlobalTransaction() {
        return getDTMContext().getGlobalTxId() != -1
                && getDTMContext().getGlobalTxId() != -2;
    }

    public static boolean notInGlobalTransaction() {
        return getDTMContext().getGlobalTxId() == -1
                || getDTMContext().getGlobalTxId() == -2;
    }

    /**
     * Pattern 0 is tested as TCC; the default is -1.
     */
    public static boolean inTCC() {
        return getDTMContext().getPattern() == 0;
    }

    public static boolean globalTranFailed() {
        return getDTMContext().getGlobalTxId() == -2;
    }

    public static void assertNotInGlobalTransaction() {
        if (inGlobalTransaction()) {
            throw new NotSupportedException("Not support this type of transaction right now.");
        }
    }

    @Override
    public DTMContext clone() throws CloneNotSupportedException {
        DTMContext dtmContext = (DTMContext) super.clone();
        dtmContext.setGlobalOptionalData(new HashMap<>(this.globalOptionalData));
        dtmContext.setBranchOptionalData(new HashMap<>(this.branchOptionalData));
        return dtmContext;
    }

    public String getGlobalTxIdStr() {
        return globalTxId + "";
    }

    public String getBranchTxIdStr() {
        return branchTxId + "";
    }

    public String getParentTxIdStr() {
        return parentTxId + "";
    }

    /**
     * Lengths up to and including 1024 are accepted; 1025 throws. A null argument fails on the
     * length call.
     */
    public void setCustomizedData(String customizedData) {
        if (customizedData.length() > 1024) {
            throw new ShouldNeverHappenException("dtm custom data's length can not longer than 1024");
        }
        this.customizedData = customizedData;
    }

    public void clearLockKeys() {
        this.lockData = "";
    }

    /**
     * Restores the constructor defaults but empties the existing maps rather than replacing them.
     * The identifier and waitLockTimeout fields are left untouched.
     */
    public void clearThreadContext() {
        if (this.globalOptionalData != null) {
            this.globalOptionalData.clear();
        }
        if (this.branchOptionalData != null) {
            this.branchOptionalData.clear();
        }
        this.customizedData = "";
        this.lockData = "";
        this.traceId = "";
        this.globalTxId = -1;
        this.branchTxId = -1;
        this.parentTxId = -1;
        this.channelKey = "";
        this.backupChannelKey = "";
        this.pattern = -1;
    }

    /**
     * After this, inGlobalTransaction is false and globalTranFailed is true. getContextData then
     * sends "-2", which setContextData accepts without a channel key.
     */
    public void signalGlobalTranFailed() {
        this.globalTxId = -2;
    }

    /**
     * Takes both addresses from the channel, overwriting any keys that setContextData read from
     * headers.
     */
    public void setChannelDetail(DtmChannel channel) {
        this.channelKey = channel.getActiveAddress();
        this.backupChannelKey = channel.getBackupAddr();
    }
}
