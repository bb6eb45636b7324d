/*
 * Exercises BookService directly against the repository, with an empty table before each test. It
 * covers adds and edits with include and exclude lists; existence checks, counts and removal;
 * projections into an entry class, with paging; and rollback inside doTransaction. BookEntry maps
 * its own field names onto Book columns through QueryField, so entry queries read name and price
 * into title and cost.
 */
package com.briroria.quicker.service;

import com.briroria.quicker.app.Book;
import com.briroria.quicker.app.BookDao;
import com.briroria.quicker.app.BookModel;
import com.briroria.quicker.app.BookService;
import com.briroria.quicker.app.TestApp;
import com.briroria.quicker.base.KeyValuePair;
import com.briroria.quicker.base.ProcessResult;
import com.briroria.quicker.data.annotation.QueryField;
import com.briroria.quicker.domain.BaseEntry;
import com.briroria.quicker.domain.web.PagingEntry;
import com.briroria.quicker.domain.web.ReqCondition;
import com.briroria.quicker.web.configuration.ApplicationConfiguration;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * BaseService used directly, through the test application's BookService.
 */
@SpringBootTest(classes = { ApplicationConfiguration.class, TestApp.class })
class BaseServiceTest {

    public static class BookEntry extends BaseEntry {
        @QueryField(type = String.class, field = "name")
        public String title;
        @QueryField(type = Long.class, field = "price")
        public Long cost;

        public BookEntry(String title, Long cost) {
            this.title = title;
            this.cost = cost;
        }
    }

    @Autowired
    private BookService service;
    @Autowired
    private BookDao dao;

    @BeforeEach
    void clean() {
        dao.deleteAll();
    }

    // A single equality condition on name, used for lookups and counts.
    private static List<ReqCondition> nameIs(String name) {
        return Collections.singletonList(new ReqCondition("name", name));
    }

    @Test
    void addEditWithIncludesAndExcludes() {
        // price is in the exclude list, so the saved row has a name but a null price; a new row
        // gets equal create and update times.
        assertTrue(service.add(new BookModel(null, "a", 5L), null, Collections.singletonList("price")));
        Book added = dao.findAll().get(0);
        assertNull(added.price);
        assertEquals(added.createTime, added.updateTime);

        // An id supplied in the model is not kept on add; a different id comes back.
        String id = service.addAndGet(new BookModel("ignored", "b", 7L)).get().id;
        assertFalse("ignored".equals(id));
        // Here price is the include list, so only price changes to 9 and name stays b.
        assertTrue(service.edit(new BookModel(id, "c", 9L), Collections.singletonList("price"), null));
        Book edited = dao.findById(id).get();
        assertEquals("b", edited.name);
        assertEquals(9L, edited.price);
        // Editing an id that does not exist returns false.
        assertFalse(service.edit(new BookModel("missing", "x", 1L)));
    }

    @Test
    void existsCountRemove() {
        String a = service.addAndGet(new BookModel(null, "a", 1L)).get().id;
        String b = service.addAndGet(new BookModel(null, "a", 2L)).get().id;
        assertTrue(service.exist(a));
        // One pair per id, in argument order, with true when the row exists.
        assertEquals(Arrays.asList(true, false), service.exists(a, "missing").stream()
                .map(KeyValuePair::getValue).collect(Collectors.toList()));
        // Both books are named a, so the count is 2.
        assertEquals(2, service.count(nameIs("a")));
        // An empty id among the arguments makes remove fail without deleting, so a is still there
        // for the next call, which removes both.
        assertFalse(service.remove(a, ""));
        assertTrue(service.remove(a, b));
        assertEquals(0, dao.count());
    }

    @Test
    void entries() {
        for (long i = 1; i <= 5; i++) {
            service.add(new BookModel(null, "n" + i, i));
        }
        // n3 was saved with price 3, which is read back through the cost mapping.
        assertEquals(3L, service.getEntry(BookEntry.class, nameIs("n3")).get().cost);
        List<ReqCondition> available = Collections.singletonList(new ReqCondition("deleteStatus", "false"));
        assertEquals(5, service.getEntryList(BookEntry.class, available).size());
        // Five rows in pages of two give three pages, and the requested page holds two rows.
        PagingEntry<BookEntry> page = service.getEntryPaging(BookEntry.class, available, 2, 2, true);
        assertEquals(3, page.getPageCount());
        assertEquals(2, page.getData().size());
    }

    @Test
    void failedSaveRollsBack() {
        Book ok = new Book();
        ok.name = "kept?";
        Book invalid = new Book();
        assertFalse(service.doTransaction(() -> {
            dao.save(ok);
            // saveAndFlush of the empty Book fails inside the transaction; the empty Optional and
            // the zero count show that the earlier save of ok was undone too.
            dao.saveAndFlush(invalid);
            return new ProcessResult<>(true);
        }).isPresent());
        assertEquals(0, dao.count());

        // save returns the entity, so the ProcessResult is unsuccessful; the Optional is present,
        // isSuccess is false, and ok is again not kept.
        assertFalse(service.doTransaction(() -> new ProcessResult<>(dao.save(ok) == null)).get().isSuccess());
        assertEquals(0, dao.count());
    }
}
