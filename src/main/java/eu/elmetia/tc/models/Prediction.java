/*
 * A text with its label, weight and similarity; Lombok generates accessors, value equality,
 * toString and both constructors.
 */
package eu.elmetia.tc.models;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Prediction {
    private String text;
    private String label;
    private float weight;
    private float similarity;
}
