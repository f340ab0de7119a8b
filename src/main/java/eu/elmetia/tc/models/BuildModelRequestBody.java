/*
 * Lombok-generated data holder that ModelTrainCommand serializes with Jackson as each training
 * request body.
 */
package eu.elmetia.tc.models;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class BuildModelRequestBody {
    private String modelName;
    private List<Prediction> predictionExamples;
}
