/*
 * A model's name and creation-time text; Lombok supplies accessors, equality and both
 * constructors.
 */
package eu.elmetia.tc.models;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Model {
    private String name;
    private String createdAt;
}
