/*
 * Registry and Lookup share one Microservice, which the synchronized self() builds lazily with
 * random service and instance ids. Schemas, endpoints and paths added through Registry are
 * therefore exactly what Lookup hands back.
 */
package com.huawei.middleware.dtm.stubs.servicecomb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.servicecomb.foundation.common.event.EventManager;
import org.apache.servicecomb.registry.api.Discovery;
import org.apache.servicecomb.registry.api.Registration;
import org.apache.servicecomb.registry.api.event.MicroserviceInstanceRegisteredEvent;
import org.apache.servicecomb.registry.api.registry.BasePath;
import org.apache.servicecomb.registry.api.registry.FindInstancesResponse;
import org.apache.servicecomb.registry.api.registry.Microservice;
import org.apache.servicecomb.registry.api.registry.MicroserviceFactory;
import org.apache.servicecomb.registry.api.registry.MicroserviceInstance;
import org.apache.servicecomb.registry.api.registry.MicroserviceInstanceStatus;
import org.apache.servicecomb.registry.api.registry.MicroserviceInstances;

/**
 * Stand-in for a ServiceComb service center: keeps this JVM's own microservice and instance in
 * memory, "registers" them without any server and answers discovery from them, so a consumer
 * calls a provider of the same JVM over the real transport. (The local registry module of
 * java-chassis cannot be resolved from Maven Central for the vert.x 3 line.) Loaded through
 * META-INF/services in the test resources.
 */
public final class LocalServiceCenter {
    private static Microservice self;

    private LocalServiceCenter() {
    }

    private static synchronized Microservice self() {
        if (self == null) {
            self = new MicroserviceFactory().create();
            self.setServiceId(UUID.randomUUID().toString());
            self.getInstance().setServiceId(self.getServiceId());
            self.getInstance().setInstanceId(UUID.randomUUID().toString());
        }
        return self;
    }

    /** The registration side. */
    public static class Registry implements Registration {
        @Override
        public void init() {
            self();
        }

        @Override
        public void run() {
            EventManager.getEventBus().post(
                new MicroserviceInstanceRegisteredEvent(name(), self().getInstance().getInstanceId(), false));
        }

        @Override
        public void destroy() {
        }

        @Override
        public boolean enabled() {
            return true;
        }

        @Override
        public String name() {
            return "local service center registration";
        }

        @Override
        public MicroserviceInstance getMicroserviceInstance() {
            return self().getInstance();
        }

        @Override
        public Microservice getMicroservice() {
            return self();
        }

        @Override
        public String getAppId() {
            return self().getAppId();
        }

        @Override
        public boolean updateMicroserviceInstanceStatus(MicroserviceInstanceStatus status) {
            self().getInstance().setStatus(status);
            return true;
        }

        @Override
        public void addSchema(String schemaId, String content) {
            self().addSchema(schemaId, content);
        }

        @Override
        public void addEndpoint(String endpoint) {
            self().getInstance().getEndpoints().add(endpoint);
        }

        @Override
        public void addBasePath(Collection<BasePath> basePaths) {
            self().getPaths().addAll(basePaths);
        }
    }

    /** The discovery side: knows only this JVM's microservice. */
    public static class Lookup implements Discovery {
        @Override
        public void init() {
        }

        @Override
        public void run() {
        }

        @Override
        public void destroy() {
        }

        @Override
        public boolean enabled() {
            return true;
        }

        @Override
        public String name() {
            return "local service center discovery";
        }

        @Override
        public Microservice getMicroservice(String microserviceId) {
            return self().getServiceId().equals(microserviceId) ? self() : null;
        }

        @Override
        public List<Microservice> getAllMicroservices() {
            return Collections.singletonList(self());
        }

        @Override
        public String getSchema(String microserviceId, Collection<MicroserviceInstance> instances, String schemaId) {
            return self().getServiceId().equals(microserviceId) ? self().getSchemaMap().get(schemaId) : null;
        }

        @Override
        public MicroserviceInstance getMicroserviceInstance(String serviceId, String instanceId) {
            // This stub ignores serviceId and matches on instanceId alone, unlike a real
            // service-center discovery.
            return self().getInstance().getInstanceId().equals(instanceId) ? self().getInstance() : null;
        }

        @Override
        public MicroserviceInstances findServiceInstances(String appId, String serviceName, String versionRule,
            String revision) {
            // This stub ignores versionRule and revision, so any version rule matches this JVM's
            // microservice. ServiceComb's service-center discovery filters instances by version
            // rule.
            boolean found = self().getAppId().equals(appId) && self().getServiceName().equals(serviceName);
            FindInstancesResponse response = new FindInstancesResponse();
            response.setInstances(new ArrayList<>(found ? Collections.singletonList(self().getInstance())
                : Collections.emptyList()));
            MicroserviceInstances result = new MicroserviceInstances();
            result.setMicroserviceNotExist(!found);
            result.setInstancesResponse(response);
            return result;
        }
    }
}
