package org.evriren.license.shared;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One plan entry: a JSON value with a human-readable title.
 */
@Data
@NoArgsConstructor
public class PlanItem {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private JsonNode value;
    private String title;

    /**
     * Any value (number, boolean, string, ...) is turned into its JSON form.
     */
    public PlanItem(Object value, String title) {
        this.value = OBJECT_MAPPER.valueToTree(value);
        this.title = title;
    }

}
