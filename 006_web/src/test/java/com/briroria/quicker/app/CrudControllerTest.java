/*
 * Calls the generic CRUD routes of BaseController for Book through MockMvc, posting JSON to
 * /book/<route> and reading the status and data fields of each answer. Stored rows are checked
 * directly through BookDao. Rows are selected with a conditions list of type and value pairs.
 * Since clean runs before every test, each test starts with an empty table.
 */
package com.briroria.quicker.app;

import com.briroria.quicker.web.configuration.ApplicationConfiguration;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * The generic CRUD routes of BaseController, on the test application (every route public).
 */
@SpringBootTest(classes = { ApplicationConfiguration.class, TestApp.class })
@AutoConfigureMockMvc
class CrudControllerTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private BookDao dao;
    private final ObjectMapper mapper = new ObjectMapper();

    @BeforeEach
    void clean() {
        // The database is shared by every test in this context; without this, the counts below,
        // such as a listing size of 1 and a sum of 7, would include rows left by other tests.
        dao.deleteAll();
    }

    // The HTTP status is never checked; only the JSON body is parsed and returned.
    JsonNode send(MockHttpServletRequestBuilder request, String json) throws Exception {
        String body = mvc.perform(request.contentType(MediaType.APPLICATION_JSON).content(json))
                .andReturn().getResponse().getContentAsString();
        return mapper.readTree(body);
    }

    JsonNode call(String route, String json) throws Exception {
        return send(post("/book/" + route), json);
    }

    // The id is inserted without escaping, so it must not contain quotes.
    static String byId(String id) {
        return "{\"conditions\":[{\"type\":\"id\",\"value\":\"" + id + "\"}]}";
    }

    // Asserts that the add succeeded and returns the id the server generated, read from data.
    String add(String name, long price) throws Exception {
        JsonNode result = call("add", "{\"model\":{\"name\":\"" + name + "\",\"price\":" + price + "}}");
        assertEquals("Success", result.get("status").asText());
        return result.get("data").get("id").asText();
    }

    @Test
    void addEditGetAndValidation() throws Exception {
        String id = add("alpha", 3);
        JsonNode got = call("get", byId(id)).get("data");
        assertEquals("alpha", got.get("name").asText());
        assertNotNull(got.get("createTime").asText(null));

        // Leaving out name fails validation; data is a list of failures, each with a key.
        JsonNode invalid = call("add", "{\"model\":{\"price\":1}}");
        assertEquals("ParamError", invalid.get("status").asText());
        assertEquals("name", invalid.get("data").get(0).get("key").asText());

        // The edit sends only id and name, yet the get by name below still reads price 3, so
        // fields absent from the model are kept.
        JsonNode edit = call("edit", "{\"model\":{\"id\":\"" + id + "\",\"name\":\"beta\"}}");
        assertEquals("Success", edit.get("status").asText());
        JsonNode byName = call("get", "{\"conditions\":[{\"type\":\"name\",\"value\":\"beta\"}]}");
        assertEquals(3, byName.get("data").get("price").asLong());
        // A get that matches nothing answers with the status NoData instead of empty data.
        assertEquals("NoData", call("get", "{\"conditions\":[{\"type\":\"name\",\"value\":\"none\"}]}").get("status").asText());
        assertEquals("NotFound", call("unknown", "{}").get("status").asText());
    }

    @Test
    void disableActiveDeleteAndQueries() throws Exception {
        String a = add("a", 2);
        add("b", 5);
        // disable only sets deleteStatus, keeping the row, so listing then returns 1 of the 2
        // books.
        assertEquals("Success", call("disable", byId(a)).get("status").asText());
        assertTrue(dao.findById(a).get().deleteStatus);
        assertEquals(1, call("listing", "{}").get("data").size());
        assertEquals("Success", call("active", byId(a)).get("status").asText());
        assertFalse(dao.findById(a).get().deleteStatus);

        assertTrue(call("any", "{\"conditions\":[{\"type\":\"name\",\"value\":\"b\"}]}").get("data").asBoolean());
        // One pair for each row, name to price, giving 2 here.
        JsonNode pairs = call("selectlist", "{\"keyValuePair\":{\"key\":\"name\",\"value\":\"price\"}}").get("data");
        assertEquals(2, pairs.size());
        // With 2 rows and a page size of 1, there are 2 pages.
        JsonNode page = call("paging", "{\"page\":1,\"size\":1}");
        assertEquals(2, page.get("data").get("pageCount").asLong());
        // a is active again, so both rows count: 2 + 5 = 7, returned as a Book whose price holds
        // the total.
        assertEquals(7, call("sum", "{\"conditions\":[{\"type\":\"sum\",\"value\":\"price\"}]}").get("data").get("price").asLong());
        // a public route takes no permission conditions, whoever calls it
        assertEquals(7, send(post("/book/sum").header("Authorization", "user"),
                "{\"conditions\":[{\"type\":\"sum\",\"value\":\"price\"}]}").get("data").get("price").asLong());

        // A POST to delete is a soft delete, so the row remains with deleteStatus set; an unknown
        // id gives ParamError.
        assertEquals("Success", call("delete", byId(a)).get("status").asText());
        assertTrue(dao.findById(a).get().deleteStatus);
        assertEquals("ParamError", call("delete", byId("missing")).get("status").asText());
    }

    @Test
    void controllerActions() throws Exception {
        // title returns a bare string, so the raw body "ABC" is compared instead of a parsed
        // status.
        assertEquals("ABC", mvc.perform(post("/book/title").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"abc\"}"))
                .andReturn().getResponse().getContentAsString());
        // titles answers with the JSON array itself, in the order of the models sent, so index 1
        // is "y".
        JsonNode titles = call("titles", "[{\"name\":\"x\"},{\"name\":\"y\"}]");
        assertEquals("y", titles.get(1).asText());
    }

    @Test
    void removeForGood() throws Exception {
        String a = add("a", 1);
        String b = add("b", 1);
        // An HTTP DELETE to /book/{id} removes the row for good, unlike the soft delete above.
        assertEquals("Success", send(delete("/book/" + a), "{}").get("status").asText());
        assertFalse(dao.existsById(a));
        // An HTTP DELETE to /book with conditions removes every matching row.
        assertEquals("Success", send(delete("/book"), "{\"conditions\":[{\"type\":\"name\",\"value\":\"b\"}]}").get("status").asText());
        assertFalse(dao.existsById(b));
    }
}
