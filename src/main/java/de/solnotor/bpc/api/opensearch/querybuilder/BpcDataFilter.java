/*
 * Holds one immutable search-filter condition and turns JSON into such conditions. The static
 * parsers borrow an ObjectMapper from a shared pool and always return it. Jackson hands every
 * BpcDataFilter it reads to the nested FilterDeserializer, which fills in defaults and passes the
 * fields to a BpcDataFilterBuilder. The boolean helpers read the stored strings as yes/no words so
 * that callers can treat the filter as a boolean condition.
 */
package de.solnotor.bpc.api.opensearch.querybuilder;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.solnotor.bpc.util.ObjectMapperPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@JsonDeserialize(using = BpcDataFilter.FilterDeserializer.class)
public class BpcDataFilter {
    private final String property;
    private final String value;
    /**
     * A non-null array marks a multi-value filter: hasMultiValues checks only this field, and
     * getValueAsBoolean and toString then ignore value.
     */
    private final String[] values;
    private final String operator;
    private final String source;
    private final boolean invert;


    public static BpcDataFilter fromJsonObject(String jsonString) throws IOException
    {
        ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();

        // The finally block gives the mapper back to the pool even when readValue throws on bad
        // JSON, so a parse error does not drain the pool.
        try
        {
            return objectMapper.readValue(jsonString, BpcDataFilter.class);
        } finally
        {
            //returns the object back to the pool
            if (objectMapper != null)
            {
                ObjectMapperPool.getInstance().restore(objectMapper);
            }
        }
    }

    public static List<BpcDataFilter> fromJsonArray(String jsonArrayString) throws IOException
    {
        ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();

        try
        {
            // The anonymous TypeReference keeps the element type at runtime, so each array element
            // is read through FilterDeserializer and not as a plain map.
            return objectMapper.readValue(jsonArrayString, new TypeReference<List<BpcDataFilter>>() {});
        } finally
        {
            //returns the object back to the pool
            if (objectMapper != null)
            {
                ObjectMapperPool.getInstance().restore(objectMapper);
            }
        }
    }

    public BpcDataFilter(String property, String value, String[] values, String operator, String source, boolean invert) {
        this.property = property;
        this.value = value;
        this.values = values;
        this.operator = operator;
        this.source = source;
        this.invert = invert;
    }
    public String getProperty() { return this.property; }
    public String getValue() { return this.value; }

    /**
     * Tells us if the filter value is a boolean true value.
     * @return true if the filter value is a boolean true value.
     */
    public boolean getValueAsBoolean() {
        // In multi-value mode a single truthy element is enough, so ["0", "yes"] gives true and
        // ["0", "off"] gives false.
        if(hasMultiValues()) {
            for (String value : getValues()) {
                if(isBooleanTrue(value)) {
                    return true;
                }
            }
            return false;
        }
        return isBooleanTrue(getValue());
    }

    private static boolean isBooleanTrue(String filterValue) {
        // Matching is case-insensitive because the input is lowercased first, so "Ja" and "ON"
        // count as true; null and any other word give false.
        return filterValue != null && Arrays.asList("true", "1", "ja", "yes", "on").contains(filterValue.toLowerCase());
    }

    public boolean isBooleanTrueFilter() {
        if(hasMultiValues()) {
            for (String value : getValues()) {
                if(isBooleanTrue(value)) {
                    return true;
                }
            }
            return false;
        }
        return isBooleanTrue(getValue());
    }

    /**
     * Tells us if the filter is a boolean field filter.
     * @return true if the filter is a boolean field filter.
     */
    public boolean isFilterForBoolean() {
        // A single-value filter is never a boolean filter. The values are compared as a set, so
        // order and duplicates do not matter, but case does: ["on", "yes", "1", "ja", "true"]
        // matches, while ["true"] alone or ["TRUE", ...] does not.
        if (!hasMultiValues()) {
            return false;
        }
        Set<String> trueValues = Set.of("true", "1", "ja", "yes", "on");
        Set<String> falseValues = Set.of("false", "0", "nein", "no", "off");
        Set<String> valuesSet = new HashSet<>(Arrays.asList(values));
        return valuesSet.equals(trueValues) || valuesSet.equals(falseValues);
    }
    public boolean hasMultiValues() { return this.values != null; }
    public String[] getValues() { return this.values; }
    public String getOperator() { return this.operator; }
    public String getSource() { return this.source; }
    public boolean isInvert() { return this.invert; }


    @Override
    public String toString() {
        // Prints, for example, <status = [a, b]> for a multi-value filter and <status = a> for a
        // single value.
        return this.hasMultiValues() ? "<" + getProperty() + " " + getOperator() + " " + Arrays.toString(this.getValues()) + ">" : "<" + getProperty() + " " + getOperator() + " " + getValue() + ">";
    }

    public static class FilterDeserializer extends JsonDeserializer<BpcDataFilter>
    {

        @Override
        public BpcDataFilter deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException
        {
            JsonNode node = jp.getCodec().readTree(jp);
            BpcDataFilterBuilder dataFilterBuilder = new BpcDataFilterBuilder();
            // A missing operator defaults to "=", a missing source to "analyzed" and a missing
            // invert to false.
            if (node.has("operator"))
            {
                dataFilterBuilder.withOperator(node.get("operator").asText());
            } else
            {
                dataFilterBuilder.withOperator("=");
            }
            if (node.has("source"))
            {
                dataFilterBuilder.withSource(node.get("source").asText());
            } else
            {
                dataFilterBuilder.withSource("analyzed");
            }
            // property and value have no default: node.get returns null for an absent key, so
            // reading either without it throws a NullPointerException.
            dataFilterBuilder.withProperty(node.get("property").asText());
            // A JSON array makes a multi-value filter, and each element is turned to text by
            // asText, so [1, true] becomes ["1", "true"].
            if (node.get("value").isArray())
            {
                Iterator<JsonNode> valueIterator = node.get("value").elements();
                ArrayList<String> values = new ArrayList<>();
                while (valueIterator.hasNext())
                {
                    String value = valueIterator.next().asText();
                    values.add(value);
                }
                dataFilterBuilder.withValues(values.toArray(new String[values.size()]));
            } else
            {
                String value = node.get("value").asText();
                dataFilterBuilder.withValue(value);
            }
            if (node.has("invert"))
            {
                // Jackson's asBoolean also accepts the text "true" and non-zero numbers; any other
                // value gives false.
                dataFilterBuilder.withInvert(node.get("invert").asBoolean());
            } else
            {
                dataFilterBuilder.withInvert(false);
            }
            return dataFilterBuilder.build();
        }
    }
}
