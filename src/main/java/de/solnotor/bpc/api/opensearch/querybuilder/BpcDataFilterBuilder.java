/*
 * Mutable builder that gathers a filter's property, value or values, operator, source and invert
 * flag through chained with-methods, each returning this. build passes them unchecked to the
 * BpcDataFilter constructor. Unset fields stay null, or false for invert, and each build call
 * makes a new filter from the current fields.
 */
package de.solnotor.bpc.api.opensearch.querybuilder;

/**
 * Collects the parts of a {@link BpcDataFilter} one by one; used by its JSON deserializer.
 */
public class BpcDataFilterBuilder {
    private String property;
    private String value;
    private String[] values;
    private String operator;
    private String source;
    private boolean invert;

    public BpcDataFilterBuilder withProperty(String property) {
        this.property = property;
        return this;
    }

    public BpcDataFilterBuilder withValue(String value) {
        this.value = value;
        return this;
    }

    /**
     * The array is stored by reference, not copied.
     */
    public BpcDataFilterBuilder withValues(String[] values) {
        this.values = values;
        return this;
    }

    public BpcDataFilterBuilder withOperator(String operator) {
        this.operator = operator;
        return this;
    }

    public BpcDataFilterBuilder withSource(String source) {
        this.source = source;
        return this;
    }

    public BpcDataFilterBuilder withInvert(boolean invert) {
        this.invert = invert;
        return this;
    }

    public BpcDataFilter build() {
        return new BpcDataFilter(property, value, values, operator, source, invert);
    }
}
