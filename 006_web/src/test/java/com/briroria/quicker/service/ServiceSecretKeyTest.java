package com.briroria.quicker.service;

import com.alibaba.fastjson.TypeReference;
import com.briroria.quicker.app.BookService;
import com.briroria.quicker.app.TestApp;
import com.briroria.quicker.base.KeyValuePair;
import com.briroria.quicker.domain.web.RestResult;
import com.briroria.quicker.utils.EncryptUtils;
import com.briroria.quicker.web.configuration.ApplicationConfiguration;

import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.verify;

/**
 * An application without server.secret.key (application.properties is not read): the service identity header it
 * sends is sealed with no key written in the code.
 */
@SpringBootTest(classes = { ApplicationConfiguration.class, TestApp.class }, properties = {
        "spring.config.name=none",
        "spring.cloud.discovery.client.simple.instances.book-service[0].uri=http://localhost:1" })
class ServiceSecretKeyTest {

    @MockBean
    private IRestClient restClient;
    @Autowired
    private BookService service;

    /** BaseService keeps the load balancer it first finds in a static field: other test contexts look up their own */
    @AfterEach
    void forgetLoadBalancer() {
        BaseService.loadBalancer = null;
    }

    @Test
    @SuppressWarnings("unchecked")
    void headerWithoutConfiguredKey() {
        service.sendServiceRest("book-service", "book/get", "{}", () -> new TypeReference<RestResult<Object>>() {
        });
        ArgumentCaptor<List<KeyValuePair<String, String>>> headers = ArgumentCaptor.forClass(List.class);
        verify(restClient).post(anyString(), anyString(), anyString(), headers.capture(), any(Supplier.class));
        assertNull(EncryptUtils.aesDecode("secretKey", headers.getValue().get(0).getValue()));
    }
}
