/*
 * Drives the test application through MockMvc with the tokens from TestSecurity and checks the
 * answers: the RestResult status text for BaseController routes, the HTTP status for
 * PlainController, and the rows captured by TestSecurity.AccessRecordService. Each test starts
 * with an empty book table and an empty record list. The business flag is set back to true after
 * each test because some tests turn it off. The helpers build a JSON POST, add an Authorization
 * header only when a token is given, and read the top-level status field of the JSON reply.
 */
package com.briroria.quicker.app;

import com.briroria.quicker.domain.security.UserInfo;
import com.briroria.quicker.domain.web.RestResult;
import com.briroria.quicker.utils.EncryptUtils;
import com.briroria.quicker.web.configuration.ApplicationConfiguration;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * Session, permissions and access records on the test application, requests as a client sends them.
 */
@SpringBootTest(classes = { ApplicationConfiguration.class, TestApp.class })
@AutoConfigureMockMvc
class RequestHandlingTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private BookDao dao;
    private final ObjectMapper mapper = new ObjectMapper();

    @BeforeEach
    void clean() {
        dao.deleteAll();
        // records is static in TestSecurity, so clearing it here keeps rows from earlier tests out
        // of the counts below.
        TestSecurity.records.clear();
    }

    @AfterEach
    void grantBusiness() {
        // business is static, so leaving it false would make later tests get NoPermission or 403
        // on admin routes.
        TestSecurity.business = true;
    }

    MockHttpServletResponse send(String uri, String token, String json) throws Exception {
        MockHttpServletRequestBuilder request = post(uri).contentType(MediaType.APPLICATION_JSON).content(json);
        if (token != null) {
            request.header("Authorization", token);
        }
        return mvc.perform(request).andReturn().getResponse();
    }

    String status(String uri, String token, String json) throws Exception {
        // Reads only the top-level status field; a reply without one makes get return null, and
        // asText then throws.
        return mapper.readTree(send(uri, token, json).getContentAsString()).get("status").asText();
    }

    // Calls /secured/get with no Authorization, only x-forwarded-service holding the service name
    // sealed with the given key; test-secret passes and reaches the query, while other-secret is
    // refused with NoAuth.
    String internalStatus(String json, String secretKey) throws Exception {
        return mapper.readTree(mvc.perform(post("/secured/get").contentType(MediaType.APPLICATION_JSON).content(json)
                .header("x-forwarded-service", EncryptUtils.aesEncode("book-service", secretKey)))
                .andReturn().getResponse().getContentAsString()).get("status").asText();
    }

    @Test
    void sessionFromAuthorization() throws Exception {
        String add = "{\"model\":{\"name\":\"n\",\"price\":1}}";
        // Both a missing header and a token absent from TOKENS fail before anything is saved.
        assertEquals("NoAuth", status("/secured/add", null, add));
        assertEquals("NoAuth", status("/secured/add", "forged", add));
        assertEquals("Success", status("/secured/add", "user", add));
        // The table was emptied in clean, so the only row is the one just saved, stamped with u1
        // and its name from the session.
        Book saved = dao.findAll().get(0);
        assertEquals("u1", saved.createBy);
        assertEquals("User One", saved.createName);
        assertEquals("Success", status("/secured/add", "admin", add));
        // Filtered by creator because the u1 row is still present and findAll returns both.
        assertEquals(1, dao.findAll().stream().filter(b -> "a1".equals(b.createBy)).count());
    }

    @Test
    void controllerPermissions() throws Exception {
        // delete is refused for everyone by SecuredBookController, even the admin token.
        assertEquals("NotAcceptable", status("/secured/delete", "admin", "{}"));
        String byId = "{\"conditions\":[{\"type\":\"id\",\"value\":\"none\"}]}";
        // get is internal, so a user token alone gives NoAuth.
        assertEquals("NoAuth", status("/secured/get", "admin", byId));
        assertEquals("NoData", internalStatus(byId, "test-secret"));
        assertEquals("NoAuth", internalStatus(byId, "other-secret"));

        Book disabled = new Book();
        disabled.name = "disabled";
        disabled.deleteStatus = true;
        // This row is in the table, yet admin still gets NoData from paging and listing, while
        // user is stopped earlier with NoPermission.
        dao.save(disabled);
        // paging needs role admin and listing the action list; user holds only reader, so both are
        // refused.
        assertEquals("NoPermission", status("/secured/paging", "user", "{}"));
        assertEquals("NoData", status("/secured/paging", "admin", "{}"));
        assertEquals("NoPermission", status("/secured/listing", "user", "{}"));
        assertEquals("NoData", status("/secured/listing", "admin", "{}"));

        TestSecurity.business = false;
        // With business permission off, even the admin token is refused on paging.
        assertEquals("NoPermission", status("/secured/paging", "admin", "{}"));
    }

    @Test
    void plainControllerThroughInterceptor() throws Exception {
        MockHttpServletResponse noAuth = send("/plain/admin", null, "{}");
        // Here the outcome also shows in the HTTP status: 401 without a session, 403 without the
        // role, 406 for a denied route.
        assertEquals(401, noAuth.getStatus());
        assertEquals("NoAuth", mapper.readTree(noAuth.getContentAsString()).get("status").asText());
        assertEquals(403, send("/plain/admin", "user", "{}").getStatus());
        assertEquals(200, send("/plain/admin", "admin", "{}").getStatus());
        assertEquals(406, send("/plain/denied", "admin", "{}").getStatus());
        // open is public, so no token is needed.
        assertEquals(200, send("/plain/open", null, "{}").getStatus());
        TestSecurity.business = false;
        assertEquals(403, send("/plain/admin", "admin", "{}").getStatus());
    }

    @Test
    void accessRecords() throws Exception {
        String body = "{\"name\":\"recorded\"}";
        // Sent without the send helper so that a User-Agent header can be set and then checked in
        // the record.
        mvc.perform(post("/plain/admin").contentType(MediaType.APPLICATION_JSON).content(body)
                .header("Authorization", "admin").header("User-Agent", "agent/1")).andReturn();
        send("/secured/add", "user", "{\"model\":{\"name\":\"r\"}}");
        // read through the request's reader, written through the response's writer
        assertEquals("echoed", send("/plain/echo", null, "echoed").getContentAsString());
        // Records may arrive after the response, so the test polls every 50 ms for up to five
        // seconds until three are present.
        long deadline = System.currentTimeMillis() + 5000;
        while (TestSecurity.records.size() < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(3, TestSecurity.records.size());
        // Index 1 is accessName and index 7 responseBody, following the parameter order of save.
        assertEquals("echoed", TestSecurity.records.stream().filter(r -> "echo".equals(r[1])).findFirst().get()[7]);
        Object[] plain = TestSecurity.records.stream().filter(r -> "admin only".equals(r[1])).findFirst().get();
        assertEquals("admin only", plain[1]);
        assertEquals("POST", plain[2]);
        assertEquals("agent/1", plain[3]);
        assertEquals("127.0.0.1", plain[4]);
        assertEquals("/plain/admin", plain[5]);
        assertEquals(body, plain[6]);
        // Index 7 holds the serialized RestResult and index 8 the object itself; both carry the
        // name echoed back by admin.
        JsonNode response = mapper.readTree((String) plain[7]);
        assertEquals("recorded", response.get("data").asText());
        assertEquals("recorded", ((RestResult) plain[8]).getData());
        assertEquals("a1", ((UserInfo) plain[9]).getId());

        // This record comes from the class-level AccessRecord on SecuredBookController for the add
        // route.
        Object[] add = TestSecurity.records.stream().filter(r -> "book".equals(r[0])).findFirst().get();
        assertEquals("add book", add[1]);
        assertTrue(((String) add[6]).contains("\"r\""));
        assertEquals("u1", ((UserInfo) add[9]).getId());
    }

    @Test
    void noCorsHeadersWhenDisabled() throws Exception {
        // With CORS not enabled in this context, a preflight from any origin gets no allow-origin
        // header back.
        assertNull(CorsTest.preflight(mvc, "http://allowed.example").getHeader("Access-Control-Allow-Origin"));
    }
}
