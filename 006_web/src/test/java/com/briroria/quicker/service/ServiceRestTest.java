/*
 * Starts the application on a free port and registers that port as the only instance of
 * book-service in the simple discovery client, so service calls loop back into the same server
 * over HTTP. Each test first stores one book named remote and builds a byId request body for it.
 * The tests cover calls by service name through the load balancer, calls by host, and the generic
 * RestClient methods with both fastjson and Jackson type references.
 */
package com.briroria.quicker.service;

import com.alibaba.fastjson.TypeReference;
import com.briroria.quicker.app.Book;
import com.briroria.quicker.app.BookDao;
import com.briroria.quicker.app.BookService;
import com.briroria.quicker.app.BookView;
import com.briroria.quicker.app.TestApp;
import com.briroria.quicker.domain.web.RestResult;
import com.briroria.quicker.web.configuration.ApplicationConfiguration;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Service-to-service calls through the load balancer (Spring Cloud's simple discovery client, pointed at this
 * application) and RestClient, over HTTP.
 */
@SpringBootTest(classes = { ApplicationConfiguration.class, TestApp.class },
        webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class ServiceRestTest {
    // Chosen once when the class loads, before the context starts, because both properties below
    // read it.
    private static final int PORT = freePort();

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        registry.add("server.port", () -> PORT);
        registry.add("spring.cloud.discovery.client.simple.instances.book-service[0].uri", () -> "http://localhost:" + PORT);
    }

    static int freePort() {
        // Port 0 lets the operating system pick a free port, and try-with-resources closes the
        // socket before returning so the server can bind the port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    private BookService service;
    @Autowired
    private BookDao dao;
    @Autowired
    private IRestClient restClient;
    private String byId;

    @BeforeEach
    void book() {
        dao.deleteAll();
        Book book = new Book();
        book.name = "remote";
        // The saved id goes into the id condition that every call uses.
        byId = "{\"conditions\":[{\"type\":\"id\",\"value\":\"" + dao.save(book).id + "\"}]}";
    }

    @Test
    void sendServiceRestToInternalRoute() {
        // secured/get is internal and no token is sent, so the server accepts this call as a
        // service call.
        Optional<BookView> view = service.sendServiceRest("book-service", "secured/get", byId,
                () -> new TypeReference<RestResult<BookView>>() {
                });
        assertEquals("remote", view.get().name);
        // A service name with no registered instance gives an empty Optional.
        assertFalse(service.sendServiceRest("unknown-service", "secured/get", byId,
                () -> new TypeReference<RestResult<BookView>>() {
                }).isPresent());
        // Success without data
        assertFalse(service.sendServiceRest("book-service", "book/disable", byId,
                () -> new TypeReference<RestResult<Object>>() {
                }).isPresent());
    }

    @Test
    void sendRestAndJson() {
        String host = "http://localhost:" + PORT;
        // sendRest targets the host directly, bypassing discovery.
        assertEquals("remote", service.sendRest(host, "book/get", byId, null,
                () -> new TypeReference<RestResult<BookView>>() {
                }).get().name);
        assertEquals("Success", restClient.json(host, "book/get", byId, null, RestResult.class).get().getStatus().name());
        // A leading slash in the path reaches the same route as book/get.
        RestResult<BookView> result = restClient.jsonGeneric(host, "/book/get", byId, null,
                new com.fasterxml.jackson.core.type.TypeReference<RestResult<BookView>>() {
                }).get();
        assertEquals("remote", result.getData().name);
        // A port just freed has no listener, so the call fails and json returns an empty Optional.
        assertFalse(restClient.json("http://localhost:" + freePort(), "book/get", byId, null, RestResult.class).isPresent());
    }
}
