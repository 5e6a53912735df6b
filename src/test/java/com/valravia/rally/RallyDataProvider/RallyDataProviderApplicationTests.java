/*
 * Integration tests that start the Spring Boot application with its `dataBasePath` property
 * pointed at a per-class temporary folder, fill that folder with fixture files, and then call the
 * `/data` endpoints through MockMvc. The `hello` endpoint is checked for its text and content
 * type, `truncateFile` for the files it writes and its JSON-string replies, and `retrieve` for how
 * it streams JSON lines, applies limits and handles missing folders.
 */
package com.valravia.rally.RallyDataProvider;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest(classes = RallyDataProviderApplication.class)
@AutoConfigureMockMvc
class RallyDataProviderApplicationTests {

    @TempDir
    static Path dataBase;

    @Autowired
    MockMvc mvc;

    @DynamicPropertySource
    static void dataBasePath(DynamicPropertyRegistry registry) {
        registry.add("dataBasePath", dataBase::toString);
    }

    @BeforeAll
    static void writeData() throws Exception {
        Files.createDirectories(dataBase.resolve("logs"));
        // The non-ASCII values check that text survives byte-level streaming. `a.json` and
        // `b.json` give five JSON lines in all, and `c.txt` is left out of every retrieve
        // expectation.
        Files.write(dataBase.resolve("logs/a.json"), List.of("{\"city\":\"東京\"}", "{\"name\":\"Zoë\"}", "{\"a\":3}"));
        Files.write(dataBase.resolve("logs/b.json"), List.of("{\"b\":1}", "{\"b\":2}"));
        Files.write(dataBase.resolve("logs/c.txt"), List.of("not json"));
        Files.createDirectories(dataBase.resolve("copies"));
        Files.write(dataBase.resolve("copies/from.txt"), List.of("one", "two", "three"));
    }

    private String body(String url) throws Exception {
        // The raw bytes are decoded as UTF-8 here so that the multi-byte fixture text compares
        // correctly whatever charset the response declares.
        return new String(mvc.perform(get(url)).andReturn().getResponse().getContentAsByteArray(), StandardCharsets.UTF_8);
    }

    private List<String> retrievedLines(String url) throws Exception {
        // Splitting on an optional carriage return accepts both line-ending styles, and `split`
        // drops any trailing empty strings.
        return List.of(body(url).split("\r?\n"));
    }

    @Test
    void helloAnswersTheName() throws Exception {
        mvc.perform(get("/data/hello/{name}", "rally")).andExpect(content().string("hello rally"));
        // HTML is listed first in the Accept header, yet the reply must still be plain text.
        mvc.perform(get("/data/hello/{name}", "rally").accept(MediaType.TEXT_HTML, MediaType.ALL))
                .andExpect(content().contentTypeCompatibleWith(MediaType.TEXT_PLAIN));
    }

    @Test
    void truncateFileCopiesTheFirstLimitLines() throws Exception {
        // A limit of 2 on the three-line source keeps "one" and "two", and success is answered as
        // the JSON string "OK".
        assertThat(body("/data/truncateFile/copies/from.txt/to.txt/2")).isEqualTo("\"OK\"");
        assertThat(Files.readAllLines(dataBase.resolve("copies/to.txt"))).containsExactly("one", "two");
    }

    @Test
    void truncateFileWithLimitZeroOverwritesWithNothing() throws Exception {
        Files.write(dataBase.resolve("copies/full.txt"), List.of("old"));
        // A limit of 0 must still overwrite the existing target, leaving it empty.
        assertThat(body("/data/truncateFile/copies/from.txt/full.txt/0")).isEqualTo("\"OK\"");
        assertThat(dataBase.resolve("copies/full.txt")).isEmptyFile();
    }

    @Test
    void truncateFileAnswersErrorsAsJsonStrings() throws Exception {
        assertThat(body("/data/truncateFile/copies/missing.txt/out.txt/2"))
                .startsWith("\"").contains("missing.txt").endsWith("\"");
        // A `..` segment is rejected by name rather than being resolved outside the data folder.
        assertThat(body("/data/truncateFile/copies/../out.txt/2")).isEqualTo("\"invalid data path: ..\"");
    }

    @Test
    void retrieveStreamsEveryJsonLineIntact() throws Exception {
        assertThat(retrievedLines("/data/retrieve/logs")).containsExactlyInAnyOrder(
                "{\"city\":\"東京\"}", "{\"name\":\"Zoë\"}", "{\"a\":3}", "{\"b\":1}", "{\"b\":2}");
    }

    @Test
    void retrieveLimitCapsTheTotalAcrossFiles() throws Exception {
        // The limit of 4 applies to the combined five lines of both JSON files, not to each file.
        assertThat(retrievedLines("/data/retrieve/logs?limit=4")).hasSize(4);
    }

    @Test
    void retrieveWithUnparseableLimitStreamsEverything() throws Exception {
        // A limit that cannot be parsed returns all five lines.
        assertThat(retrievedLines("/data/retrieve/logs?limit=many")).hasSize(5);
    }

    @Test
    void retrieveOfMissingFolderAnswersNothing() throws Exception {
        assertThat(body("/data/retrieve/none")).isEmpty();
    }
}
