package com.huawei.middleware.dtm.common;

/**
 * Server ids: a server group holds servers numbered by a local id; the real id of a server, unique
 * across groups, is the group id in the high 16 bits and the local id in the low 16 bits.
 */
public final class ServerIdUtils {
    private static final int LOCAL_ID_BITS = 16;

    /**
     * 31 - 16 leaves 15 bits, so 32767; keeping the sign bit free keeps every real id
     * non-negative.
     */
    private static final int MAX_SERVER_GROUP_ID = (1 << (31 - LOCAL_ID_BITS)) - 1;

    private ServerIdUtils() {
    }

    /**
     * @param serverGroupId server group id
     * @param serverLocalId id of the server in its group, 0..65535
     * @return id of the server across groups
     */
    public static int getRealServerId(int serverGroupId, int serverLocalId) {
        // Group 2 with local 5 gives 131072 | 5 = 131077. A local id above 65535 loses its high
        // bits, and the group id is not checked here.
        return (serverGroupId << LOCAL_ID_BITS) | (serverLocalId & ((1 << LOCAL_ID_BITS) - 1));
    }

    /**
     * @param serverGroupId server group id
     * @return whether the id is in 0..32767, so real server ids stay positive
     */
    public static boolean serverGroupIdValid(int serverGroupId) {
        return serverGroupId >= 0 && serverGroupId <= MAX_SERVER_GROUP_ID;
    }
}
