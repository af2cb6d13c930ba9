/*
 * Exercises small static helpers one test at a time: number conversion, JSON reading and map
 * building, list searches by predicate, reflective method matching, dimension-map merging and
 * counting, exception rethrowing, a length-limited string writer and a zip round trip. The tests
 * share no state, and the zip test writes only under a JUnit temporary directory.
 */
package kd.epm.eb.common.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.core.util.BufferRecycler;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.TextNode;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.MethodUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.ThrowableUtils;
import kd.epm.eb.common.utils.compress.ZipFileUtil;

class GeneralHelpersTest {

    @Test
    void objUtilsGivesNullForTextThatIsNoWholeNumber() {
        // A Long converts to Integer and a signed decimal string to Long, but a decimal, exponent
        // or hex string, or an arbitrary object, gives null instead of throwing.
        assertEquals(Integer.valueOf(42), ObjUtils.getInteger(42L));
        assertEquals(Long.valueOf(-7), ObjUtils.getLong("-7"));
        assertNull(ObjUtils.getInteger("2.0"));
        assertNull(ObjUtils.getLong("1e3"));
        assertNull(ObjUtils.getInteger("0x1F"));
        assertNull(ObjUtils.getInteger(new Object()));
    }

    @Test
    void jsonUtilsReadsScalarNodesAndMaps() {
        assertEquals("abc", JsonUtils.readValue(TextNode.valueOf("abc"), String.class));
        assertEquals(Integer.valueOf(5), JsonUtils.readValue(IntNode.valueOf(5), Integer.class));
        // An empty object node read as a Map comes back null rather than as an empty map.
        assertNull(JsonUtils.readValue(JsonUtils.createObjectNode(), Map.class));
        // getMapString takes alternating keys and values and renders them as JSON in argument
        // order.
        assertEquals("{\"a\":1,\"b\":2}", JsonUtils.getMapString("a", 1, "b", 2));
        // In the arguments a, 1, 2, 3 the third item is in a key position and is not a string, so
        // getMap throws and names its 1-based position.
        RuntimeException ex = assertThrows(RuntimeException.class, () -> JsonUtils.getMap("a", 1, 2, 3));
        assertEquals("The 3th item of the array is not a string.", ex.getMessage());
    }

    @Test
    void lambdaUtilsFindsTargetsByPredicateAndIndex() {
        List<String> list = Arrays.asList("a", "bb", "cc", "d");
        // In a, bb, cc, d the first length-2 element is bb at index 1; the starts-with-c search
        // returns cc; the index predicate i % 2 == 0 keeps indices 0 and 2, giving a and cc; the
        // one-letter elements sit at 0 and 3.
        assertEquals(Integer.valueOf(1), LambdaUtils.getTargetIndexInteger(list, s -> s.length() == 2));
        assertEquals("cc", LambdaUtils.getTargetPojo(list, s -> s.startsWith("c")).getTarget());
        assertEquals(Arrays.asList("a", "cc"), LambdaUtils.getTargetList(list, (i, s) -> i % 2 == 0));
        assertEquals(Arrays.asList(0, 3), LambdaUtils.getTargetIndexIntegerList(list, (i, s) -> s.length() == 1));
        // getParamPojo pairs keys with values; a key given without a value reads back as null.
        assertEquals("x", LambdaUtils.getParamPojo(1, "x").get(1));
        assertNull(LambdaUtils.getParamPojo(1).get(1));
    }

    @Test
    void methodUtilsMatchesAssignableParameters() {
        assertTrue(MethodUtils.hasMatchingMethod(StringBuilder.class, "append", String.class));
        // Parameter types match by assignability, so a String argument finds List.add, whose
        // parameter is Object; a null type array matches the no-argument isEmpty.
        assertTrue(MethodUtils.hasMatchingMethod(List.class, "add", String.class));
        assertFalse(MethodUtils.hasMatchingMethod(String.class, "nothing"));
        assertTrue(MethodUtils.hasMatchingMethod(String.class, "isEmpty", (Class<?>[]) null));
    }

    @Test
    void mapUtilsMergesAndCounts() {
        Map<String, Set<String>> src = new HashMap<>();
        src.put("Entity", new HashSet<>(Arrays.asList("E1", "E2")));
        src.put("Account", Collections.singleton("A1"));
        Map<String, Set<String>> tar = new HashMap<>();
        // Account is excluded, so only Entity is copied into the target.
        MapUtils.mergeMapExcludeDims(src, tar, Collections.singleton("Account"));
        assertEquals(Collections.singleton("Entity"), tar.keySet());
        // The cartesian count multiplies set sizes: Entity 2 times Account 1 gives 2, and an empty
        // map gives zero, not one.
        assertEquals(BigInteger.valueOf(2), MapUtils.calcDescartes(src));
        assertEquals(BigInteger.ZERO, MapUtils.calcDescartes(new HashMap<>()));
        // Each row's values go by position to the listed dimension names and are collected into
        // one set per dimension, so Entity gathers E1 and E2.
        Map<String, Set<String>> rel = MapUtils.relRowToMap(Arrays.asList(new String[]{"E1", "A1"}, new String[]{"E2", "A1"}), Arrays.asList("Entity", "Account"));
        assertEquals(new HashSet<>(Arrays.asList("E1", "E2")), rel.get("Entity"));
    }

    @Test
    void throwableUtilsRethrowsUncheckedAndWrapsChecked() {
        IllegalStateException unchecked = new IllegalStateException("x");
        // An unchecked exception is rethrown as the same instance; a checked one is wrapped in
        // KDBizException, whose message here is the exception's class name.
        assertSame(unchecked, assertThrows(IllegalStateException.class, () -> ThrowableUtils.throwException("k", unchecked)));
        KDBizException wrapped = assertThrows(KDBizException.class, () -> ThrowableUtils.throwException(null, new IOException()));
        assertEquals("java.io.IOException", wrapped.getMessage());
    }

    @Test
    void segmentedWriterStopsPastItsLimit() {
        // With a limit of 5, abcd (4 chars) is written and efg is still accepted, taking the
        // length to 7; the limit is now passed, so hij is dropped and the text is abcdefg.
        MaxLengthSegmentedStringWriter writer = new MaxLengthSegmentedStringWriter(new BufferRecycler(), 5);
        writer.write("abcd");
        writer.write("efg");
        writer.write("hij");
        assertEquals("abcdefg", writer.getAndClear());
    }

    @Test
    void zipDirAndUnzipRoundTrip(@TempDir Path tmp) throws IOException {
        Path dir = Files.createDirectories(tmp.resolve("in/sub"));
        Files.write(dir.resolve("a.txt"), "hello".getBytes(StandardCharsets.UTF_8));
        File zip = tmp.resolve("out.zip").toFile();
        // Entries are stored relative to the zipped folder, so in/sub/a.txt unzips to
        // out/sub/a.txt with the same bytes.
        ZipFileUtil.zipDir(tmp.resolve("in").toFile(), zip);
        File out = tmp.resolve("out").toFile();
        ZipFileUtil.unZipToDir(zip, out);
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(out.toPath().resolve("sub/a.txt")));
    }
}
