/*
 * Integration tests for the generic repository, run in the @DataJpaTest slice against in-memory
 * H2, with each test rolled back afterwards. Every test starts from four seeded records, a, b, c
 * and d, of which only d is marked deleted. Conditions are built as string pairs of type and
 * value, and the tests check filtering, value conversion, in-lists, sort and sum keys, paging,
 * deletion guards and the EntityUtils helpers.
 */
package com.briroria.quicker.data.jpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briroria.quicker.data.QueryFieldInfo;
import com.briroria.quicker.data.jpa.utils.EntityUtils;
import com.briroria.quicker.data.jpa.utils.PagingUtils;
import com.briroria.quicker.data.jpa.utils.QueryUtils;
import com.briroria.quicker.domain.web.PagingEntry;
import com.briroria.quicker.domain.web.ReqCondition;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.orm.jpa.DataJpaTest;
import org.springframework.boot.test.autoconfigure.orm.jpa.TestEntityManager;

/**
 * IDao(BaseDao经BaseDaoFactoryBean创建)、QueryUtils、PagingUtils及EntityUtils对内存H2的查询
 */
@DataJpaTest
class IDaoTest {
    @Autowired
    TestRecordDao dao;
    @Autowired
    TestNoteDao noteDao;
    /**
     * Used to flush and clear so that a later read goes to the database instead of the persistence
     * context.
     */
    @Autowired
    TestEntityManager entityManager;

    /** a, b, c 未删除(@OrderBy seq: b, c, a), d 已删除 */
    @BeforeEach
    void seed() {
        dao.saveAll(Arrays.asList(
                new TestRecord("a", "alpha", 10, 3, date("2024-01-01"), TimeUnit.DAYS),
                new TestRecord("b", "beta", 20, 1, date("2024-01-02"), TimeUnit.HOURS),
                new TestRecord("c", "gamma", 30, 2, date("2024-01-03"), TimeUnit.DAYS),
                new TestRecord("d", "delta", 40, 4, date("2024-01-04"), TimeUnit.DAYS)));
        // The loaded record is managed within the test transaction, so changing its delete flag is
        // written without another save, and d then counts as deleted.
        dao.findById("d").ifPresent(record -> EntityUtils.setDeleteStatus(record, true));
    }

    @Test
    void entityQueriesByConditions() {
        assertEquals(3, dao.count(TestRecord.class, conditions("deleteStatus", "false")));
        assertEquals("beta", dao.getEntity(conditions("amount", "20")).get().name);
        // Both in_id values join one IN list, and unit DAYS then drops b (HOURS), leaving a and c.
        assertEquals(Arrays.asList("a", "c"), ids(dao.getEntityList(TestRecord.class,
                conditions("in_id", "a", "in_id", "c", "unit", "DAYS"))));
        assertEquals(Optional.of("alpha"), dao.get(QueryUtils.getSpecification(TestRecord.class, conditions("id", "a")), r -> r.name));
        assertEquals(Optional.of("delta"), dao.get(conditions("deleteStatus", "true"), r -> r.name));
        assertEquals("beta", dao.get("b", r -> r.name));
        assertEquals(Collections.singletonList("gamma"), dao.getList(TestRecord.class, conditions("dueDate", "2024-01-03"), r -> r.name));

        assertTrue(dao.remove(TestRecord.class, conditions("deleteStatus", "true")));
        assertTrue(dao.remove(Arrays.asList("a", "b")));
        // Removing a again returns false because it is already gone.
        assertFalse(dao.remove(Collections.singletonList("a")));
        assertEquals(Collections.singletonList("c"), ids(dao.findAll()));
    }

    @Test
    void entryQueriesSelectQueryFields() {
        // The model's title is filled from the entity's name field, as its @QueryField says.
        RecordModel entry = dao.getEntry(RecordModel.class, conditions("id", "b")).get();
        assertEquals("beta", entry.title);
        assertEquals(20L, entry.amount);
        // Results follow the @OrderBy seq values 1, 2, 3, that is b, c, a, not insertion or id
        // order.
        assertEquals(Arrays.asList("b", "c", "a"), dao.getEntryList(RecordModel.class, conditions("deleteStatus", "false"), 10)
                .stream().map(e -> e.id).collect(Collectors.toList()));

        // Page 2 of size 2 over 3 rows: pages count from 1, the page count is 3/2 rounded up to 2,
        // and the page holds only a, the third row in seq order.
        PagingEntry<RecordModel> paging = dao.getEntryPaging(RecordModel.class, conditions("deleteStatus", "false"), 2, 2);
        assertEquals(2, paging.getPage());
        assertEquals(3, paging.getItemCount());
        assertEquals(2, paging.getPageCount());
        assertEquals("a", paging.getData().get(0).id);
    }

    @Test
    void sums() {
        // The sum condition names the field to add while deleteStatus still filters: 10+20+30 =
        // 60, leaving out d's 40.
        assertEquals(60L, dao.sum(RecordModel.class, conditions("sum", "amount", "deleteStatus", "false")).amount);
        // Here the summed field is given as a QueryFieldInfo instead of a condition: 10+20 = 30
        // over a and b.
        assertEquals(30L, dao.sum(RecordModel.class, conditions("in_id", "a", "in_id", "b"),
                Collections.singletonList(new QueryFieldInfo(Long.class, "amount", "amount"))).amount);
    }

    @Test
    void pagingOverRepository() {
        Function<TestRecord, RecordModel> mapper = r -> r.mapping(RecordModel.class);
        // Here the page follows seq order b, c, a, so page 2 of size 2 holds only a.
        PagingEntry<RecordModel> byOrderBy = PagingUtils.getPaging(dao, mapper, TestRecord.class,
                conditions("deleteStatus", "false"), 2, 2, false);
        // List equality compares boxed types, so the page is written as an Integer and both counts
        // as Longs.
        assertEquals(Arrays.asList(2, 3L, 2L), Arrays.asList(byOrderBy.getPage(), byOrderBy.getItemCount(), byOrderBy.getPageCount()));
        assertEquals(Collections.singletonList("a"), modelIds(byOrderBy));
        // The desc amount condition sorts 30, 20, 10, so page 1 of size 2 is c then b.
        assertEquals(Arrays.asList("c", "b"), modelIds(PagingUtils.getPaging(dao, mapper, TestRecord.class,
                conditions("deleteStatus", "false", "desc", "amount"), 1, 2, true)));
        assertEquals(Arrays.asList("b", "c"), modelIds(PagingUtils.getPaging(dao, mapper, TestRecord.class,
                QueryUtils.getSpecification(TestRecord.class, conditions("deleteStatus", "false")), 1, 2, false)));

        long now = System.currentTimeMillis();
        // Saved out of time order, so the results below come from sorting on createTime, not from
        // insertion order.
        noteDao.saveAll(Arrays.asList(new TestNote("n2", new Date(now)), new TestNote("n1", new Date(now - 1000)),
                new TestNote("n3", new Date(now + 1000))));
        Function<TestNote, RecordModel> noteMapper = n -> n.mapping(RecordModel.class);
        // With true the notes run n1, n2, n3 by createTime, so page 2 of size 2 holds only n3.
        assertEquals(Collections.singletonList("n3"), modelIds(PagingUtils.getPaging(noteDao, noteMapper, 2, 2, TestNote.class, true)));
        // With false the order is reversed, n3, n2, n1, so page 1 holds n3 and n2.
        assertEquals(Arrays.asList("n3", "n2"), modelIds(PagingUtils.getPaging(noteDao, noteMapper, 1, 2, TestNote.class, false)));
    }

    @Test
    void entityUtilsHelpersInQueries() {
        TestRecord record = new TestRecord();
        record.id = "e";
        Date createTime = new Date();
        EntityUtils.setCreateTime(record, createTime);
        EntityUtils.setCreateBy(record, "u1");
        EntityUtils.setUpdateBy(record, "u1");
        EntityUtils.setDeleteStatus(record, false);
        dao.save(record);
        entityManager.flush();
        // Clearing forces the next read to load e from the database, so the assertion checks what
        // was stored rather than the same object.
        entityManager.clear();

        assertEquals("id", EntityUtils.getPrimaryKeyName(TestRecord.class));
        assertEquals("e", EntityUtils.getPrimaryKeyValue(TestRecord.class, new RecordModel("e", null, null)));
        TestRecord found = dao.getEntity(EntityUtils.getIdConditions("e")).get();
        assertEquals(Arrays.asList("u1", false, createTime), Arrays.asList(found.createBy, found.deleteStatus, found.createTime));
        // The empty id adds no match, so only a and e come back.
        assertEquals(Arrays.asList("a", "e"), ids(dao.getEntityList(TestRecord.class,
                EntityUtils.getInPKConditions(Arrays.asList("e", "", "a")))));
    }

    @Test
    void unknownFieldNamesAreRejected() {
        assertRejected(() -> dao.count(TestRecord.class, conditions("nosuch", "x")));
        assertRejected(() -> dao.getEntityList(TestRecord.class, conditions("in_nosuch", "x")));
        assertRejected(() -> dao.sum(RecordModel.class, conditions("sum", "nosuch")));
        // One unknown name rejects the whole removal; the count of 4 below shows that not even the
        // deleteStatus false rows were deleted.
        assertRejected(() -> dao.remove(TestRecord.class, conditions("deleteStatus", "false", "nosuch", "x")));
        assertEquals(4, dao.count());
    }

    @Test
    void emptyValuesAndListsFilterNothingAndRemoveNothing() {
        // Null conditions filter nothing and the deleted d is counted too, so there is no implicit
        // delete-flag filter.
        assertEquals(4, dao.count(TestRecord.class, null));
        // Empty values, including an empty in_id, are skipped instead of matching empty strings.
        assertEquals(4, dao.count(TestRecord.class, conditions("name", "", "in_id", "")));
        assertEquals(4, dao.count(TestRecord.class, Collections.singletonList(new ReqCondition("name", null))));
        // The empty entry is dropped from the IN list while a still filters.
        assertEquals(1, dao.count(TestRecord.class, conditions("in_id", "a", "in_id", "")));

        assertFalse(dao.remove(TestRecord.class, Collections.emptyList()));
        // Sort keys, sum keys and empty values are not filters, so these conditions count as empty
        // and remove nothing.
        assertFalse(dao.remove(TestRecord.class, conditions("name", "", "asc", "id", "sum", "amount")));
        assertFalse(dao.remove(Collections.emptyList()));
        assertFalse(dao.remove(Arrays.asList("", null)));
        assertEquals(4, dao.count());
        // 无过滤条件的查询对象查询不执行
        assertNull(dao.getEntryList(RecordModel.class, conditions("asc", "id"), 10));
    }

    @Test
    void valuesConvertToFieldTypeOrAreRejected() {
        assertEquals(1, dao.count(TestRecord.class, conditions("dueDate", String.valueOf(date("2024-01-02").getTime()))));
        // A yyyy-MM-dd HH:mm:ss value at midnight matches the same day as the plain date form.
        assertEquals(1, dao.count(TestRecord.class, conditions("dueDate", "2024-01-02 00:00:00")));
        assertRejected(() -> dao.count(TestRecord.class, conditions("deleteStatus", "yes")));
        assertRejected(() -> dao.count(TestRecord.class, conditions("amount", "ten")));
        assertRejected(() -> dao.count(TestRecord.class, conditions("dueDate", "01/02/2024")));
        assertRejected(() -> dao.count(TestRecord.class, conditions("unit", "WEEKS")));
    }

    @Test
    void specificationJoinsWithAndOrOr() {
        List<ReqCondition> conditions = conditions("id", "a", "id", "b");
        // With true the conditions are joined by AND, and no row has both ids, so the count is 0;
        // with false they are joined by OR, matching a and b.
        assertEquals(0, dao.count(dao.getSpecification(TestRecord.class, conditions, true, Optional.empty())));
        assertEquals(2, dao.count(dao.getSpecification(TestRecord.class, conditions, false, Optional.empty())));
    }

    /** 抛出IllegalArgumentException(或经仓储转换后以其为原因) */
    private static void assertRejected(Executable executable) {
        Throwable thrown = assertThrows(RuntimeException.class, executable);
        assertTrue(thrown instanceof IllegalArgumentException || thrown.getCause() instanceof IllegalArgumentException,
                thrown::toString);
    }

    private static List<ReqCondition> conditions(String... typeValues) {
        // Arguments are read as type, value pairs and an odd trailing argument is ignored, e.g.
        // ("a", "1", "b") gives one condition.
        return java.util.stream.IntStream.range(0, typeValues.length / 2)
                .mapToObj(i -> new ReqCondition(typeValues[2 * i], typeValues[2 * i + 1]))
                .collect(Collectors.toList());
    }

    private static List<String> ids(List<TestRecord> records) {
        return records.stream().map(r -> r.id).sorted().collect(Collectors.toList());
    }

    private static List<String> modelIds(PagingEntry<RecordModel> paging) {
        return paging.getData().stream().map(m -> m.id).collect(Collectors.toList());
    }

    private static Date date(String value) {
        try {
            // Parsed at midnight in the JVM's default time zone; the checked ParseException is
            // rethrown unchecked so callers need no throws clause.
            return new SimpleDateFormat("yyyy-MM-dd").parse(value);
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }
}
