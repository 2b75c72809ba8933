/*
 * Spring bean post-processor that looks for methods annotated with DTMTccBranch in ROCKET_MQ mode
 * on RocketMQ client beans, registers their confirm and cancel method names as a TCC branch, and
 * writes a computed identifier into the annotation. The identifier is derived from the bean's name
 * server address, instance name and namespace. The processor is a holder-idiom singleton.
 */
package com.huawei.middleware.dtm.client.tcc.rocketmq.callback;

import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.middleware.dtm.client.tcc.DTMTccBranchMode;
import com.huawei.middleware.dtm.client.tcc.annotations.DTMTccBranch;
import com.huawei.middleware.dtm.client.tcc.callback.TccBranchTxRegister;
import com.huawei.middleware.dtm.client.tcc.callback.entity.DtmTccBranchEntity;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Map;

import org.apache.rocketmq.client.ClientConfig;
import org.slf4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.util.ReflectionUtils;

/**
 * rocketmq processor to register cancel/confirm branch
 *
 */
public class DtmTccRocketMqCallbackProcessor implements BeanPostProcessor {

  private DtmTccRocketMqCallbackProcessor() {
  }

  /**
   * The holder class is loaded on the first getSingleInstance call, so the instance is created
   * lazily and once, with thread safety from class initialization.
   */
  private static class SingletonHolder {
    private static final DtmTccRocketMqCallbackProcessor INSTANCE =
      new DtmTccRocketMqCallbackProcessor();
  }

  public static DtmTccRocketMqCallbackProcessor getSingleInstance() {
    return SingletonHolder.INSTANCE;
  }

  private static final Logger LOGGER = DTMLoggerFactory.getLogger(DtmTccRocketMqCallbackProcessor.class);

  private static final String MQ_IDENTIFIER_FORMAT = "dtm_rocketmq_identifier_%s_%s_%s";

  @Override
  public Object postProcessBeforeInitialization(final Object bean, String beanName) throws BeansException {
    // doWithMethods also visits superclass methods, so a bean subclassing DtmRocketMqProducer
    // still matches the inherited annotated method.
    ReflectionUtils.doWithMethods(bean.getClass(), method -> {
      if (!method.isAnnotationPresent(DTMTccBranch.class)) {
        return;
      }
      DTMTccBranch dtmTccBranch = method.getAnnotation(DTMTccBranch.class);
      // Annotated methods on beans that are not RocketMQ ClientConfig instances, or with another
      // mode, are skipped.
      if (dtmTccBranch.mode() == DTMTccBranchMode.ROCKET_MQ && bean instanceof ClientConfig) {
        ClientConfig mqConfig = (ClientConfig) bean;
        String commitMethod = dtmTccBranch.confirmMethod();
        String cancelMethod = dtmTccBranch.cancelMethod();
        // Example: name server "ns1:9876", instance "DEFAULT", null namespace gives
        // "dtm_rocketmq_identifier_ns1:9876_default_null" after lowercasing.
        String identifier = String.format(MQ_IDENTIFIER_FORMAT, mqConfig.getNamesrvAddr(),
            mqConfig.getInstanceName(), mqConfig.getNamespace()).toLowerCase();
        DtmTccBranchEntity branchEntity = new DtmTccBranchEntity(identifier, commitMethod,
          cancelMethod, dtmTccBranch.callbackAsync(), dtmTccBranch.cleanContext(), dtmTccBranch.mode());
        TccBranchTxRegister.getSingleton().registerDTMTccBranch(mqConfig, branchEntity);
        // Afterwards, code reading this annotation sees the computed identifier instead of the
        // empty one declared on sendMessageInTransaction.
        tryModifyAnnotation(dtmTccBranch, identifier);
        // Returning ends only this method's callback; scanning continues over the remaining
        // methods.
        return;
      }
    });
    return bean;
  }

  // rewrites the annotation's identifier through the JDK annotation proxy's member map
  private void tryModifyAnnotation(DTMTccBranch dtmTccBranch, String identifier) {
    try {
      InvocationHandler handler = Proxy.getInvocationHandler(dtmTccBranch);
      Field f = handler.getClass().getDeclaredField("memberValues");
      f.setAccessible(true);
      Map<String, Object> memberValue = (Map<String, Object>) f.get(handler);
      memberValue.put("identifier", identifier);
    } catch (Throwable e) {
      LOGGER.error("Failed to modify rocketmq annotation: {}", identifier, e);
      throw new RuntimeException("Failed to modify rocketmq exception: " + identifier);
    }
  }

  /**
   * Nothing to do after initialization; the bean is returned unchanged.
   */
  @Override
  public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
    return bean;
  }

}
