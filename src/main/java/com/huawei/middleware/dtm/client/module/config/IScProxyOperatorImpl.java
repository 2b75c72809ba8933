package com.huawei.middleware.dtm.client.module.config;

import com.huawei.fusionstage.middleware.dtm.common.configuration.PropertiesUtils;
import com.huawei.fusionstage.middleware.dtm.common.exception.ConfigException;
import com.huawei.fusionstage.middleware.dtm.common.exception.PropertiesInvalidException;
import com.huawei.fusionstage.middleware.dtm.common.module.config.IScProxyOperator;
import com.huawei.fusionstage.middleware.dtm.common.util.StringUtils;
import com.huawei.middleware.dtm.client.client.DtmClientConfigProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * Service-center module of the client: the addresses are the comma-separated "host:port" list of
 * the property "service-center-address" (not needed with "use-cache=on"). The register data needs
 * "dtm-app-name", so a start without it fails here.
 */
public class IScProxyOperatorImpl implements IScProxyOperator {
    @Override
    public void initScProxy(DtmClientConfigProxy proxy) throws ConfigException {
        List<String> addresses = new ArrayList<>();
        // Blank entries are dropped and the rest trimmed; for example "a:1, ,b:2" gives [a:1,
        // b:2], and an unset property gives an empty list.
        for (String address : PropertiesUtils.getStringProperty("service-center-address", "").split(",")) {
            if (!StringUtils.isBlank(address)) {
                addresses.add(address.trim());
            }
        }
        try {
            // Checked before the runner starts, so no register connection is opened without an app
            // name.
            PropertiesUtils.assertHasStringProperty("dtm-app-name");
            proxy.startRegisterConnectorRunner(addresses);
        } catch (ConfigException e) {
            // Passed through unchanged; only PropertiesInvalidException is wrapped.
            throw e;
        } catch (PropertiesInvalidException e) {
            throw new ConfigException(e.getMessage(), e);
        }
    }
}
