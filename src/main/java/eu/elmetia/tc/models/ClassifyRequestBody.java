/*
 * Lombok-generated data holder pairing a model name and a similarityAlg value with a list of
 * Prediction entries.
 */
package eu.elmetia.tc.models;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ClassifyRequestBody {
    private String modelName;
    private String similarityAlg;
    private List<Prediction> classifyData;
}
