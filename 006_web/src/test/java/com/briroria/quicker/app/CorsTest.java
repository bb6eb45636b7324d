/*
 * Starts the test application with CORS switched on and two allowed origins, separated by ';' in
 * cors.origin, then sends preflight requests through MockMvc. An origin on the list gets 200, with
 * that origin echoed back and credentials allowed; any other origin gets 403.
 */
package com.briroria.quicker.app;

import com.briroria.quicker.web.configuration.ApplicationConfiguration;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options;

/**
 * CORS from cors.enable and cors.origin (the default context, CORS off, is checked in RequestHandlingTest).
 */
@SpringBootTest(classes = { ApplicationConfiguration.class, TestApp.class },
        properties = { "cors.enable=true", "cors.origin=http://allowed.example;http://second.example" })
@AutoConfigureMockMvc
class CorsTest {

    @Autowired
    private MockMvc mvc;

    // Spring handles a request as a CORS preflight only when it is an OPTIONS request carrying
    // both an Origin header and Access-Control-Request-Method, so both headers are set.
    static MockHttpServletResponse preflight(MockMvc mvc, String origin) throws Exception {
        return mvc.perform(options("/book/listing").header("Origin", origin)
                .header("Access-Control-Request-Method", "POST")).andReturn().getResponse();
    }

    @Test
    void preflightFromAllowedOriginOnly() throws Exception {
        // The second of the two listed origins is used, which shows that the ';' split yields both
        // entries.
        MockHttpServletResponse allowed = preflight(mvc, "http://second.example");
        assertEquals(200, allowed.getStatus());
        assertEquals("http://second.example", allowed.getHeader("Access-Control-Allow-Origin"));
        assertEquals("true", allowed.getHeader("Access-Control-Allow-Credentials"));
        assertEquals(403, preflight(mvc, "http://other.example").getStatus());
    }
}
