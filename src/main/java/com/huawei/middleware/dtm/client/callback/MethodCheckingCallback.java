/*
 * Inspects one reflected method at a time and, for methods carrying DTMTxBegin, validates the
 * appName and stores a DtmTxBeginEntity with its timeout, async-callback and global-sync settings
 * into the shared map.
 */
package com.huawei.middleware.dtm.client.callback;

import com.huawei.middleware.dtm.client.annotations.DTMTxBegin;
import com.huawei.middleware.dtm.client.callback.entity.DtmTxBeginEntity;
import com.huawei.middleware.dtm.client.exception.DTMClientInitializeException;

import java.lang.reflect.Method;
import java.util.Map;

import org.springframework.util.ReflectionUtils;

class MethodCheckingCallback implements ReflectionUtils.MethodCallback {
    private Map<String, DtmTxBeginEntity> dtmTxBeginEntities;

    MethodCheckingCallback(Map<String, DtmTxBeginEntity> dtmTxBeginEntities) {
        this.dtmTxBeginEntities = dtmTxBeginEntities;
    }

    public void doWith(Method method) {
        if (!method.isAnnotationPresent(DTMTxBegin.class)) {
            return;
        }

        String appName = method.getAnnotation(DTMTxBegin.class).appName();
        // The duplicate check runs before the length check and spans every bean sharing the map; a
        // second method with the same appName aborts initialization with
        // DTMClientInitializeException.
        if (dtmTxBeginEntities.containsKey(appName)) {
            throw new DTMClientInitializeException("Duplicate global app name : " + appName +
                " ,please check.");
        }
        // Names of exactly 100 characters pass; 101 or more are rejected.
        if (appName.length() > 100) {
            throw new DTMClientInitializeException("global app name : " + appName + "'s length is larger than " +
                100 + " ,please check.");
        }
        DtmTxBeginEntity dtmTxBeginEntity = new DtmTxBeginEntity(appName);
        dtmTxBeginEntity.setAppName(appName);
        dtmTxBeginEntity.setTimeout(method.getAnnotation(DTMTxBegin.class).timeout());
        dtmTxBeginEntity.setCallbackAsync(method.getAnnotation(DTMTxBegin.class).callbackAsync());
        dtmTxBeginEntity.setEnableGlobalSyncType(method.getAnnotation(DTMTxBegin.class).enableGlobalSyncType());

        // Stored only after both checks pass, so a rejected name leaves the map unchanged.
        dtmTxBeginEntities.put(appName, dtmTxBeginEntity);
    }
}
