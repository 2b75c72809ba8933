package com.huawei.middleware.dtm.client.all.register;

import com.huawei.middleware.dtm.client.annotations.DTMTxBegin;
import com.huawei.middleware.dtm.client.callback.DTMGlobalTxRegister;
import com.huawei.middleware.dtm.client.saga.annotations.DTMSagaBranch;
import com.huawei.middleware.dtm.client.saga.callback.SagaBranchTxRegister;
import com.huawei.middleware.dtm.client.tcc.annotations.DTMTccBranch;
import com.huawei.middleware.dtm.client.tcc.callback.TccBranchTxRegister;

import java.lang.reflect.Method;

import org.springframework.util.ReflectionUtils;

/**
 * DTMTransactionRegister provides register interfaces for the scanned beans including
 * DTMTxBegin, DTMTccBranch and DTMSagaBranch.
 *
 */
public enum DTMTransactionRegister {
    /**
     * Stateless enum singleton; it only forwards to the three type-specific registers.
     */
    INSTANCE;

    /**
     * Register all dtm transactions with specific annotations in a bean,
     * which call all the sub methods respectively.
     *
     * @param bean bean
     * @param <T> generic bean
     */
    public <T> void registerTransactionWithAnnotation(T bean) {
        // Checks one bean for all three annotation kinds; a method carrying more than one
        // annotation is registered once per kind.
        registerGlobalTransactionWithAnnotation(bean);
        registerTccBranchTransactionWithAnnotation(bean);
        registerSagaBranchTransactionWithAnnotation(bean);
    }

    /**
     * Register global transaction with dtm annotation
     *
     * @param globalTxBean global transaction bean
     * @param <T> generic bean
     */
    public <T> void registerGlobalTransactionWithAnnotation(T globalTxBean) {
        // doWithMethods also visits superclass methods, so annotated inherited methods are
        // registered too.
        ReflectionUtils.doWithMethods(globalTxBean.getClass(), method -> {
            if (!method.isAnnotationPresent(DTMTxBegin.class)) {
                return;
            }
            // The Method itself is registered, unlike the branch variants, which pass only the
            // annotation.
            registerGlobalTransaction(globalTxBean, method);
        });
    }

    /**
     * Register global transaction with global transaction bean and
     * specific transaction method
     *
     * @param globalTxBean global transaction bean
     * @param method global transaction method
     * @param <T> generic bean
     */
    public <T> void registerGlobalTransaction(T globalTxBean, Method method) {
        DTMGlobalTxRegister.getSingleton().registerDTMTxBegin(globalTxBean, method);
    }

    /**
     * Register Tcc Branch transaction with the bean which scans dtm tcc annotation
     *
     * @param tccTxBean tcc transaction bean
     * @param <T> generic bean
     */
    public <T> void registerTccBranchTransactionWithAnnotation(T tccTxBean) {
        // doWithMethods also visits superclass methods; only the annotation, not the Method, goes
        // to the TCC register.
        ReflectionUtils.doWithMethods(tccTxBean.getClass(), method -> {
            if (!method.isAnnotationPresent(DTMTccBranch.class)) {
                return;
            }
            DTMTccBranch dtmTccBranch = method.getAnnotation(DTMTccBranch.class);
            registerTccBranchTransaction(tccTxBean, dtmTccBranch);
        });
    }

    /**
     * Register tcc transaction with tcc transaction bean and
     * dtm tcc branch annotation
     *
     * @param tccTxBean tcc transaction bean
     * @param dtmTccBranch dtm tcc branch annotation
     * @param <T> generic bean
     */
    public <T> void registerTccBranchTransaction(T tccTxBean, DTMTccBranch dtmTccBranch) {
        TccBranchTxRegister.getSingleton().registerDTMTccBranch(tccTxBean, dtmTccBranch);
    }

    /**
     * Register Saga Branch transaction with the bean which scans dtm saga annotation
     *
     * @param sagaTxBean saga transaction bean
     * @param <T> generic bean
     */
    public <T> void registerSagaBranchTransactionWithAnnotation(T sagaTxBean) {
        // doWithMethods also visits superclass methods; only the annotation, not the Method, goes
        // to the Saga register.
        ReflectionUtils.doWithMethods(sagaTxBean.getClass(), method -> {
            if (!method.isAnnotationPresent(DTMSagaBranch.class)) {
                return;
            }
            DTMSagaBranch dtmSagaBranch = method.getAnnotation(DTMSagaBranch.class);
            registerSagaBranchTransaction(sagaTxBean, dtmSagaBranch);
        });
    }

    /**
     * Register Saga transaction with saga transaction bean and
     * dtm saga branch annotation
     *
     * @param sagaTxBean saga transaction bean
     * @param dtmSagaBranch dtm Saga branch annotation
     * @param <T> generic bean
     */
    public <T> void registerSagaBranchTransaction(T sagaTxBean, DTMSagaBranch dtmSagaBranch) {
        SagaBranchTxRegister.getSingleton().registerDTMSagaBranch(sagaTxBean, dtmSagaBranch);
    }
}
