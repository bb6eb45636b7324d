/*
 * Integration tests for RedisCache against a live server; the Spring context built from App
 * supplies both the cache and a raw RedisTemplate used to inspect or disturb the stored data. Keys
 * follow the shape "#portal#class name#key", with the list for a type stored under an empty key,
 * for example "#Default#...Item#". Each test first deletes every key for Item under any portal, so
 * the tests do not depend on the order in which they run.
 */
package com.briroria.quicker.cache;

import com.briroria.quicker.base.Comparer;
import com.briroria.quicker.cache.base.CachePortal;
import com.briroria.quicker.cache.provider.RedisCache;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * RedisCache against the Redis server named by spring.redis.host/port (default localhost:6379).
 */
@SpringBootTest(classes = RedisCacheTest.App.class)
class RedisCacheTest {

    /**
     * Scanning the cache package registers RedisCache, RedisProperties and the template beans that
     * the tests autowire.
     */
    @SpringBootApplication(scanBasePackages = "com.briroria.quicker.cache")
    static class App {
    }

    public static class Item {
        private String id;
        private String name;

        public Item() {
        }

        Item(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Items with equal ids count as the same entry, so appending an item whose id is already in
     * the list replaces it in place instead of adding a copy.
     */
    private static final Comparer<Item> SAME_ID = (a, b) -> Objects.equals(a.getId(), b.getId());

    @Autowired
    private RedisCache<Item> cache;
    @Autowired
    private RedisTemplate<String, Item> template;

    @BeforeEach
    void clean() {
        // The wildcard in the portal segment clears entries under Default and Auth alike.
        template.delete(template.keys("#*#" + Item.class.getName() + "#*"));
    }

    private static List<String> names(List<Item> items) {
        return items.stream().map(Item::getName).collect(Collectors.toList());
    }

    @Test
    void keyedValues() throws InterruptedException {
        cache.set("k", new Item("1", "a"));
        // The same key under a different portal is a separate entry, so "k" holds "a" in Default
        // and "auth" in Auth.
        cache.set(CachePortal.Auth, "k", new Item("1", "auth"), null);
        assertEquals("a", cache.get(Item.class, "k").get().getName());
        assertEquals("auth", cache.get(CachePortal.Auth, Item.class, "k").get().getName());

        // getAndSet returns the value it replaced, and an empty Optional when the key was new.
        assertEquals("a", cache.getAndSet("k", new Item("1", "b")).get().getName());
        assertEquals("b", cache.get(Item.class, "k").get().getName());
        assertFalse(cache.getAndSet("new", new Item("2", "n")).isPresent());

        // remove reports true only when it deleted something, and deleting from Default leaves the
        // Auth entry in place.
        assertTrue(cache.remove(Item.class, "k"));
        assertFalse(cache.remove(Item.class, "k"));
        assertTrue(cache.get(CachePortal.Auth, Item.class, "k").isPresent());

        // Both entries expire one second ahead; after a 1.5 s sleep "soon" is gone, but "kept"
        // survives because the second set without a date cleared its expiry.
        cache.set("soon", new Item("3", "s"), new Date(System.currentTimeMillis() + 1000));
        cache.set("kept", new Item("4", "x"), new Date(System.currentTimeMillis() + 1000));
        cache.set("kept", new Item("4", "y"));
        assertTrue(cache.get(Item.class, "soon").isPresent());
        Thread.sleep(1500);
        assertFalse(cache.get(Item.class, "soon").isPresent());
        assertEquals("y", cache.get(Item.class, "kept").get().getName());
    }

    @Test
    void lists() {
        // Ids 1, 2 and 3 are appended in order; then id 2 is replaced in its own position, giving
        // a, b2, c.
        cache.append(SAME_ID, new Item("1", "a"), new Item("2", "b"));
        cache.append(SAME_ID, Collections.singletonList(new Item("3", "c")));
        cache.append(SAME_ID, new Item("2", "b2"));
        assertEquals(Arrays.asList("a", "b2", "c"), names(cache.getList(Item.class)));

        assertEquals("c", cache.getListItem(Item.class, i -> i.getId().equals("3")).get().getName());
        assertEquals(Arrays.asList("a", "c"), names(cache.getListItems(Item.class, i -> !i.getId().equals("2"))));

        // removeItems drops every match, so both items named "a" (ids 1 and 5) go.
        cache.append(SAME_ID, new Item("5", "a"));
        cache.removeItems(Item.class, i -> i.getName().equals("a"));
        assertEquals(Arrays.asList("b2", "c"), names(cache.getList(Item.class)));

        // another client removes "b2" after this append has read the list: "c" is overwritten where it now stands
        cache.append(SAME_ID, new Item("4", "d"));
        // Trace: the comparer sees the snapshot b2, c, d and pops b2 while comparing it, leaving
        // c, d; the match on id 3 is then written at index 0 in the live list, giving c2, d.
        cache.append((current, value) -> {
            if (current.getId().equals("2")) {
                template.opsForList().leftPop("#Default#" + Item.class.getName() + "#");
            }
            return SAME_ID.compare(current, value);
        }, new Item("3", "c2"));
        assertEquals(Arrays.asList("c2", "d"), names(cache.getList(Item.class)));
    }

    @Test
    void emptyInputFailingComparerAndNoMatch() {
        // A null array, an empty list and a list of nulls each leave the list untouched.
        cache.append(SAME_ID, (Item[]) null);
        cache.append(SAME_ID, Collections.<Item>emptyList());
        cache.append(SAME_ID, Arrays.asList(null, null));
        assertTrue(cache.getList(Item.class).isEmpty());
        assertFalse(cache.getListItem(Item.class, i -> true).isPresent());

        cache.append(SAME_ID, new Item("1", "a"));
        // A comparer that throws is treated as no match, so the item is appended instead of
        // replacing id 1 and the exception does not reach the caller.
        cache.append((a, b) -> {
            throw new IllegalStateException("comparer");
        }, new Item("1", "again"));
        assertEquals(Arrays.asList("a", "again"), names(cache.getList(Item.class)));

        // A predicate that matches nothing returns an empty list and removes nothing, so both
        // items stay.
        assertTrue(cache.getListItems(Item.class, i -> false).isEmpty());
        cache.removeItems(Item.class, i -> false);
        assertEquals(2, cache.getList(Item.class).size());

        // An empty key and a null value are both rejected up front with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> cache.get(Item.class, ""));
        assertThrows(IllegalArgumentException.class, () -> cache.set("k", null));
    }
}
