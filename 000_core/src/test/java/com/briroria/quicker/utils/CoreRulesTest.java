/*
 * Checks the core helpers end to end: field copying between entries that share field names but
 * differ in field types, validation and JSON parsing, hashing and AES round trips, permission
 * matching, and collection and string helpers. The nested types are fixtures: Source and Target
 * mirror each other's field names so each assertion shows whether a given field was copied,
 * skipped or left at its default.
 */
package com.briroria.quicker.utils;

import com.briroria.quicker.base.KeyValuePair;
import com.briroria.quicker.base.Permission;
import com.briroria.quicker.base.Validation;
import com.briroria.quicker.base.web.RestResultStatus;
import com.briroria.quicker.domain.BaseEntry;
import com.briroria.quicker.domain.security.UserInfo;
import com.briroria.quicker.domain.web.RestResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CoreRulesTest {

    /**
     * Source has name, count and code set; note is null, which lets the tests check whether a null
     * source value overwrites the target.
     */
    public static class Source extends BaseEntry {
        String name = "n";
        String note;
        Integer count = 3;
        String code = "x";
    }

    /**
     * Target's note starts as "kept" so overwrites are visible; count is a primitive int against
     * Source's Integer, and code is a Long against Source's String, so code can never be assigned
     * by name.
     */
    public static class Target extends BaseEntry {
        String name;
        String note = "kept";
        int count;
        Long code;
    }

    public static class Checked {
        @NotNull
        Integer amount;
        @Validation(regex = "^\\d{3}$")
        String required;
        @Validation(regex = "^\\d{3}$", require = false)
        String optional = "12";
    }

    /**
     * The annotation is read back by reflection in the permission test, so it lists exactly one
     * role and one group type.
     */
    @Permission(roles = "admin", groupTypes = "staff")
    static class Guarded {
    }

    @Test
    void cloneCopiesAssignableFieldsByName() {
        // The test expects name to be copied, note to stay "kept" before the callback appends "!",
        // count to stay 0 because it is listed in the last argument, and code to stay null because
        // a String cannot go into a Long.
        Target target = new Source().mapping(Target.class, t -> t.note += "!", true, null, Collections.singletonList("count"));
        assertEquals("n", target.name);
        assertEquals("kept!", target.note);
        assertEquals(0, target.count);
        assertNull(target.code);

        // With the field list in this position, only note and count are copied: the null note
        // overwrites "kept", name is not touched, and the Integer 3 lands in the int count.
        Target cleared = EntryUtils.clone(new Source(), new Target(), null, false, Arrays.asList("note", "count"), null, 0, false);
        assertNull(cleared.note);
        assertNull(cleared.name);
        assertEquals(3, cleared.count);
    }

    @Test
    void validationAndParsing() {
        // The keys are field names; sorting makes the check independent of the order in which
        // violations are reported.
        List<String> fields = EntryUtils.validateJSR303(new Checked()).stream()
                .map(KeyValuePair::getKey).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("amount", "optional", "required"), fields);
        // Malformed JSON yields null instead of an exception.
        assertNull(EntryUtils.parse(Checked.class, "{broken"));
        // The status code 204 survives a serialize and parse round trip and is read back as the
        // NoData status.
        assertEquals(RestResultStatus.NoData,
                EntryUtils.parse(RestResult.class, EntryUtils.toString(new RestResult<>(204, "m", 1))).getStatus());
    }

    @Test
    void encryption() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", EncryptUtils.md5("abc"));
        assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8",
                EncryptUtils.hmacSha256("The quick brown fox jumps over the lazy dog", "key"));
        // aesEncode takes the plain text first, but aesDecode takes the key first; decoding with
        // the wrong key or non-Base64 input returns null.
        String encoded = EncryptUtils.aesEncode("service", "secret");
        assertEquals("service", EncryptUtils.aesDecode("secret", encoded));
        assertNull(EncryptUtils.aesDecode("other", encoded));
        assertNull(EncryptUtils.aesDecode("secret", "not-base64!"));
    }

    @Test
    void userPermissionMatchesAnyListedValue() {
        // Access is granted when any listed role or any listed group type matches: "admin" passes,
        // "reader" alone fails, adding group "staff" passes again, and an empty session always
        // fails.
        List<Permission> permissions = Collections.singletonList(Guarded.class.getAnnotation(Permission.class));
        UserInfo user = new UserInfo();
        user.setRoles(Collections.singletonList("admin"));
        assertTrue(UserInfo.checkPermission(Optional.of(user), permissions));
        user.setRoles(Collections.singletonList("reader"));
        assertFalse(UserInfo.checkPermission(Optional.of(user), permissions));
        user.setGroupTypes(Collections.singletonList("staff"));
        assertTrue(UserInfo.checkPermission(Optional.of(user), permissions));
        assertFalse(UserInfo.checkPermission(Optional.empty(), permissions));
    }

    @Test
    void collectionsAndStrings() {
        // Null list arguments are skipped and the rest are flattened in argument order; concat
        // likewise treats a null second list as empty.
        List<Object> all = CollectionUtils.connect(null, Collections.singletonList("a"), Arrays.asList("b", "c"));
        assertEquals(Arrays.asList("a", "b", "c"), all);
        assertEquals(Collections.singletonList("a"), CollectionUtils.concat(Collections.singletonList("a"), null));
        assertTrue(StringUtils.equalsIgnoreCase("Add", "edit", "ADD"));
        assertFalse(StringUtils.equalsIgnoreCase(null, "add"));
        assertEquals("User", StringUtils.getLastPart("com.a.User", "."));
    }
}
