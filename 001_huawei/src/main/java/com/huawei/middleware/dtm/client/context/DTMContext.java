package com.huawei.middleware.dtm.client.context;

import com.huawei.middleware.dtm.client.DTMClientConfig;
import com.huawei.middleware.dtm.common.exception.ShouldNeverHappenException;

import java.util.HashMap;
import java.util.Map;

/**
 * DTM context inside client process.
 *
 */
public class DTMContext {

    /**
     * Each thread lazily gets its own context with ids set to -1, meaning it is not in a global
     * transaction.
     */
    private static final ThreadLocal<DTMContext> CONTEXT_LOCAL =
            ThreadLocal.withInitial(() -> new DTMContext());

    /**
     * Holds the context taken out by suspendTransaction. It has no initial value, so resuming
     * without a prior suspend sets null.
     */
    private static final ThreadLocal<DTMContext> CONTEXT_LOCAL_BACKUP = new ThreadLocal<>();

    private static DTMContext newContext() {
        return new DTMContext();
    }

    /**
     * A separate per-thread context used to save and restore branch state. It is reused across
     * backups, not replaced.
     */
    private static final ThreadLocal<DTMContext> CONTEXT_BRANCH_BACKUP =
            ThreadLocal.withInitial(DTMContext::newContext);

    private String customizedData;
    private Map<String, String> globalOptionalData = new HashMap<>();
    private Map<String, String> branchOptionalData = new HashMap<>();

    /**
     * Return user defined auxiliary data
     *
     * @return the customized data
     */
    public String getCustomizedData() {
        return customizedData;
    }

    private long globalTxId;
    private long branchTxId;
    private long parentTxId;

    private String channelKey;

    @Override
    protected DTMContext clone() throws CloneNotSupportedException {
        // The optional data maps are copied so that the clone and the source do not share mutable
        // maps. The other fields are copied by super.clone.
        DTMContext context = (DTMContext) super.clone();
        context.setGlobalOptionalData(new HashMap<>(getGlobalOptionalData()));
        context.setBranchOptionalData(new HashMap<>(getBranchOptionalData()));
        return context;
    }

    /**
     * Copies field values and map contents into the backup object instead of storing a reference,
     * so later changes to the live context do not affect the backup.
     */
    public static void backupBranchContext() {
        DTMContext branchContext = CONTEXT_BRANCH_BACKUP.get();
        DTMContext context = CONTEXT_LOCAL.get();
        branchContext.setGlobalTxId(context.getGlobalTxId());
        branchContext.setParentTxId(context.getParentTxId());
        branchContext.setBranchTxId(context.getBranchTxId());
        branchContext.setChannelKey(context.getChannelKey());
        branchContext.setCustomizedData(context.getCustomizedData());
        branchContext.getGlobalOptionalData().clear();
        branchContext.getBranchOptionalData().clear();
        branchContext.getGlobalOptionalData().putAll(context.getGlobalOptionalData());
        branchContext.getBranchOptionalData().putAll(context.getBranchOptionalData());
    }

    public static void recoverBranchContext() {
        DTMContext branchContext = CONTEXT_BRANCH_BACKUP.get();
        DTMContext context = CONTEXT_LOCAL.get();
        context.setGlobalTxId(branchContext.getGlobalTxId());
        context.setParentTxId(branchContext.getParentTxId());
        context.setBranchTxId(branchContext.getBranchTxId());
        context.setChannelKey(branchContext.getChannelKey());
        context.setCustomizedData(branchContext.getCustomizedData());
        context.getGlobalOptionalData().clear();
        context.getBranchOptionalData().clear();
        context.getGlobalOptionalData().putAll(branchContext.getGlobalOptionalData());
        context.getBranchOptionalData().putAll(branchContext.getBranchOptionalData());
    }

    public static boolean hasAvailableServer() {
        return !DTMClientConfig.RUNNING_CHANNELS_LIST.isEmpty();
    }

    public static String showAvailableServer() {
        return DTMClientConfig.RUNNING_CHANNELS_LIST.toString();
    }

    /**
     * After remove, the next getDTMContext on this thread creates a fresh context that is not in a
     * transaction.
     */
    public static void suspendTransaction() {
        CONTEXT_LOCAL_BACKUP.set(CONTEXT_LOCAL.get());
        CONTEXT_LOCAL.remove();
    }

    /**
     * This does not clear the backup, so a second resume restores the same object again.
     */
    public static void resumeTransaction() {
        CONTEXT_LOCAL.set(CONTEXT_LOCAL_BACKUP.get());
    }

    private DTMContext() {
        customizedData = "";
        globalTxId = -1L;
        branchTxId = -1L;
        parentTxId = -1L;
        channelKey = "";
    }

    public static DTMContext getDTMContext() {
        return CONTEXT_LOCAL.get();
    }

    public long getGlobalTxId() {
        return globalTxId;
    }

    public void setGlobalTxId(long globalTxId) {
        this.globalTxId = globalTxId;
    }

    public long getBranchTxId() {
        return branchTxId;
    }

    public void setBranchTxId(long branchTxId) {
        this.branchTxId = branchTxId;
    }

    public long getParentTxId() {
        return parentTxId;
    }

    public void setParentTxId(long parentTxId) {
        this.parentTxId = parentTxId;
    }

    /**
     * Rejects strings longer than 100 characters or containing a comma. A null argument throws
     * NullPointerException.
     */
    public void setCustomizedData(String customizedData) {
        if (customizedData.length() > 100) {
            throw new RuntimeException("dtm custom data's length can not longer than 100");
        }
        if (customizedData.contains(",")) {
            throw new RuntimeException("dtm custom data can not contain ',' 100");
        }
        this.customizedData = customizedData;
    }

    public Map<String, String> getGlobalOptionalData() {
        return globalOptionalData;
    }

    public void setGlobalOptionalData(Map<String, String> globalOptionalData) {
        this.globalOptionalData = globalOptionalData;
    }

    public Map<String, String> getBranchOptionalData() {
        return branchOptionalData;
    }

    public void setBranchOptionalData(Map<String, String> branchOptionalData) {
        this.branchOptionalData = branchOptionalData;
    }

    public String getChannelKey() {
        return channelKey;
    }

    public void setChannelKey(String channelKey) {
        this.channelKey = channelKey;
    }

    /**
     * Relies on -1 as the "no transaction" value set by the constructor and by clearThreadContext.
     */
    public static boolean inGlobalTransaction() {
        return DTMContext.getDTMContext().getGlobalTxId() != -1L;
    }

    public static void assertNotInGlobalTransaction() {
        if (inGlobalTransaction()) {
            throw new ShouldNeverHappenException();
        }
    }

    /**
     * Resets the context in place, keeping the same map instances, instead of removing the
     * ThreadLocal entry.
     */
    public void clearThreadContext() {
        if (globalOptionalData != null) {
            globalOptionalData.clear();
        }
        if (branchOptionalData != null) {
            branchOptionalData.clear();
        }
        customizedData = "";
        globalTxId = -1L;
        branchTxId = -1L;
        parentTxId = -1L;
        channelKey = "";
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("GlobalTxId=").append(globalTxId).append(", BranchTxId=").append(branchTxId)
                .append(", ParentTxId=").append(parentTxId)
                .append(", ChannelKey=").append(channelKey)
                .append(", CustomizeData=").append(customizedData)
                .append(", GlobalOptionalData={ ");
        globalOptionalData.forEach((key, value) -> stringBuilder.append(key).append(":").append(value).append(","));
        // Removes the trailing comma. When the map is empty, it removes the space after "{"
        // instead.
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        stringBuilder.append(" },").append("branchOptionalData={ ");
        branchOptionalData.forEach((key, value) -> stringBuilder.append(key).append(":").append(value).append(","));
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        stringBuilder.append(" }");
        return stringBuilder.toString();
    }
}
