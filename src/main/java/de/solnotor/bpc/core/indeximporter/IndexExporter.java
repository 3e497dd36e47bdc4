/*
 * Exports one search index as a ZIP stream holding settings.json, mapping.json and data.ndjson.
 * createZipOutputStream checks the index, resolves an alias to its index name and fetches settings
 * and mapping at once. It then returns a StreamingOutput that writes the archive only when the
 * caller runs it. While it runs, writeIndexData pages through all documents with the scroll API
 * and writeHits appends each hit as one line. An ObjectMapper is borrowed from a shared pool for
 * each export and given back once the data is written.
 */
package de.solnotor.bpc.core.indeximporter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.ObjectMapperPool;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.core.StreamingOutput;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.opensearch.client.Request;
import org.opensearch.client.Response;
import org.opensearch.client.RestClient;

public class IndexExporter {

    private static final Logger LOGGER = LogManager.getLogger(IndexExporter.class);
    private final OpenSearchService oss;

    public IndexExporter(OpenSearchService oss) {
        this.oss = oss;
    }

    /**
     * A missing or empty index name fails here, before any byte is streamed; failures while
     * reading documents come later, from inside the returned StreamingOutput.
     */
    public StreamingOutput createZipOutputStream(String indexNameOrAlias) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOGGER.info("createZipOutputStream indexNameOrAlias={}", indexNameOrAlias);

        if (StringUtil.isNullOrEmpty(indexNameOrAlias) || ! oss.existsIndex(indexNameOrAlias)) throw new OpenSearchIndexNotFoundException(indexNameOrAlias);

        String indexName = indexNameOrAlias;
        // Any exception from the lookup, not only an unknown alias, falls back to the name as
        // given.
        try {
            indexName = oss.getBpcIndexNameForAlias(indexNameOrAlias);
        } catch (Exception ignore) {
            // not resolvable as alias -> keep the given name
        }

        // Settings and mapping are read now, outside the lambda, so the stream only captures
        // finished strings and errors here reach the caller directly.
        String settingsJson = getSettingsJson(indexName);
        String mappingsJson = getMappingJson(indexName);

        return generateZipStream(indexName, settingsJson, mappingsJson);
    }

    @NotNull
    private StreamingOutput generateZipStream(String indexName, String settingsJson, String mappingsJson) {
        return output -> {
            // Closing the ZipOutputStream through try-with-resources writes the end of the archive
            // and also closes the output stream supplied by the caller.
            try (ZipOutputStream zipOut = new ZipOutputStream(output)) {

                zipOut.putNextEntry(new ZipEntry("settings.json"));
                zipOut.write(settingsJson.getBytes());

                // putNextEntry closes the previous entry itself, so only the last entry needs the
                // explicit closeEntry below.
                zipOut.putNextEntry(new ZipEntry("mapping.json"));
                zipOut.write(mappingsJson.getBytes());

                zipOut.putNextEntry(new ZipEntry("data.ndjson"));
                writeIndexData(indexName, zipOut);

                zipOut.closeEntry();

            } catch (IOException e) {
                LOGGER.error("Error creating index zip export.", e);
                // The IOException is logged and rethrown unchecked, with the original kept as the
                // cause.
                throw new RuntimeException("Error creating index zip export.", e);
            }
        };
    }

    private String getSettingsJson(String indexName) {
        Map<String, Object> settings = oss.getSettings(indexName);
        // The nesting yields {indexName: {settings: {index: <settings>}}}; for an index named
        // "books" the file reads {"books":{"settings":{"index":{...}}}}.
        Map<String, Map<String, Map<String, Map<String, Object>>>> settingsExportMap = new HashMap<>();
        settingsExportMap.put(indexName, new HashMap<>());
        settingsExportMap.get(indexName).put("settings", new HashMap<>());
        settingsExportMap.get(indexName).get("settings").put("index", settings);

        return JsonUtil.convertMapToJsonNode((Map) settingsExportMap).toString();
    }

    private String getMappingJson(String indexName) {
        Map<String, Object> mapping = oss.getMapping(indexName);
        Map<String, Map<String, Map<String, Object>>> mappingExportMap = new HashMap<>();
        // The result has the shape {indexName: {mappings: <mapping>}}.
        mappingExportMap.put(indexName, new HashMap<>());
        mappingExportMap.get(indexName).put("mappings", mapping);

        return JsonUtil.convertMapToJsonNode((Map) mappingExportMap).toString();
    }

    private void writeIndexData(String indexName, ZipOutputStream zipOut) throws IOException {
        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        String scrollId = null;
        try {
            RestClient client = oss.getClient().getLowLevelClient();

            // initial request
            Request initialRequest = new Request("POST", "/" + indexName + "/_search");
            // Keeps the scroll context alive for one minute; each follow-up request renews it with
            // the same value, so a gap of more than a minute between pages loses the context.
            initialRequest.addParameter("scroll", "1m");
            // Pages hold up to 1000 documents. With 2500 documents the pages hold 1000, 1000, 500
            // and then 0, so four search requests run and the empty fourth page ends the loop.
            String initialBody = """
            {
                "size":1000,
                "query": {
                    "match_all": {}
                }
            }
            """;
            initialRequest.setEntity(new StringEntity(initialBody, ContentType.APPLICATION_JSON));

            Response response = client.performRequest(initialRequest);
            JsonNode rootNode = mapper.readTree(response.getEntity().getContent());
            scrollId = rootNode.path("_scroll_id").asText();
            JsonNode hits = rootNode.path("hits").path("hits");

            writeHits(zipOut, hits);

            // loop scroll requests
            while (hits.isArray() && !hits.isEmpty()) {
                // The loop runs while the last page held hits, so an empty page, or a response
                // with no hits array, ends it.
                Request scrollRequest = new Request("POST", "/_search/scroll");
                String scrollBody = mapper.createObjectNode()
                        .put("scroll", "1m")
                        .put("scroll_id", scrollId)
                        .toString();
                scrollRequest.setEntity(new StringEntity(scrollBody, ContentType.APPLICATION_JSON));

                response = client.performRequest(scrollRequest);
                rootNode = mapper.readTree(response.getEntity().getContent());
                // The id is taken from each response, so the next scroll request always uses the
                // latest one returned.
                scrollId = rootNode.path("_scroll_id").asText();
                hits = rootNode.path("hits").path("hits");

                writeHits(zipOut, hits);
            }
        } finally {
            // The mapper goes back to the pool even when a request or a write fails.
            if (mapper != null) ObjectMapperPool.getInstance().restore(mapper);
            // The scroll context is released at once, also when the download breaks off, instead
            // of staying open on the server until it times out.
            oss.releaseScrollId(scrollId);
        }
    }

    private void writeHits(ZipOutputStream zipOut, JsonNode hitsArray) throws IOException {
        if (!hitsArray.isArray()) return;
        for (JsonNode hit : hitsArray) {
            // Hits whose _id starts with "_percolator@@@" are left out of data.ndjson; a hit with
            // no _id counts as empty and is kept.
            if (hit.path("_id").asText("").startsWith("_percolator@@@")) continue;
            // Writes the whole hit object as the search returned it, metadata included, followed
            // by a newline, giving one JSON document per line.
            zipOut.write(hit.toString().getBytes());
            zipOut.write("\n".getBytes());
        }
    }

}
