/*
 * Evaluates a string-based targeting rule against a list of data items. evaluate maps each item
 * through DataMapper and keeps only custom data whose id equals experimentId. It then hands the
 * values of the last kept datum to matchesAnyValue, which applies the operator and succeeds as
 * soon as any single value passes. The setters configure experimentId, operator and targetValue;
 * operator must be set before evaluate, because both the empty-list check and the switch
 * dereference it.
 */
package targeting;

import com.lanmetix.helpers.JsonUtils;

import condition.DataMapper;
import condition.TargetingCondition;

import data.Data;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class StringTargetingCondition extends TargetingCondition {
    private int experimentId;
    private String operator;
    private String targetValue;

    @Override
    public Boolean evaluate(Object input) {
        if (!(input instanceof List<?>)) {
            return false;
        }
        List<Data.CustomDatum> dataList = ((List<?>) input).stream()
                .map(data -> DataMapper.toData(data))
                .filter(data -> matchesExperimentId(data))
                .map(data -> asExperimentDatum(data))
                .collect(Collectors.toList());

        if (dataList.isEmpty()) {
            // With no datum for this experiment there are no values to test, so only the UNDEFINED
            // operator succeeds.
            return operator.equals("UNDEFINED");
        }

        // Only the last kept datum counts. Example: two data with id 5 and experimentId 5 means
        // only the second one's values are tested.
        List<String> values = Arrays.asList(dataList.get(dataList.size() - 1).getValues());

        return matchesAnyValue(values);
    }

    private boolean matchesAnyValue(List<String> values) {
        switch (operator) {
            case "EXACT":
                return values.contains(targetValue);

            case "CONTAINS":
                return values.stream()
                        .anyMatch(this::containsTargetValue);

            // These three cases parse targetValue once. A non-numeric target gives false. A datum
            // value that fails to parse in compareFloatValue also lands in this catch, so the
            // whole check gives false even if a later value would pass.
            case "EQUAL":
            case "LOWER":
            case "GREATER":
                try {
                    float targetFloat = Float.parseFloat(targetValue);
                    return !Float.isNaN(targetFloat) && values.stream()
                            .anyMatch(value -> compareFloatValue(targetFloat, value));
                } catch (NumberFormatException e) {
                    return false;
                }

            // matches() requires the whole value to fit the pattern, not just a substring; an
            // invalid targetValue makes Pattern.compile throw PatternSyntaxException.
            case "REGULAR_EXPRESSION":
                Pattern pattern = Pattern.compile(targetValue);
                return values.stream()
                        .anyMatch(value -> matchesPattern(pattern, value));

            case "AMONG_VALUES":
                // targetValue is parsed into a list of strings, and the check succeeds when any
                // datum value is one of them.
                Set<String> valuesSet = new HashSet<>(JsonUtils.parseStringArray(targetValue));
                return values.stream()
                        .anyMatch(valuesSet::contains);

            // The TRUE and FALSE cases ignore case, so "True" and "FALSE" both count.
            case "TRUE":
                return values.stream()
                        .anyMatch(StringTargetingCondition::isTrueString);

            case "FALSE":
                return values.stream()
                        .anyMatch(StringTargetingCondition::isFalseString);

            default:
                return false;
        }
    }

    private boolean matchesExperimentId(Data data) {
        return data instanceof Data.CustomDatum
                && ((Data.CustomDatum) data).getId() == experimentId;
    }

    private static Data.CustomDatum asExperimentDatum(Data data) {
        return (Data.CustomDatum) data;
    }

    private boolean containsTargetValue(String value) {
        return value.contains(targetValue);
    }

    private static boolean matchesPattern(Pattern pattern, String value) {
        return pattern.matcher(value).matches();
    }

    private boolean compareFloatValue(float targetFloat, String value) {
        float floatValue = Float.parseFloat(value);
        if (!Float.isNaN(floatValue)) {
            switch (operator) {
                case "EQUAL":
                    // Example: target "3.5" and value "3.50" parse to the same float, so EQUAL
                    // returns true.
                    return floatValue == targetFloat;

                case "LOWER":
                    return floatValue < targetFloat;

                case "GREATER":
                    return floatValue > targetFloat;

                default:
                    return false;
            }
        }
        return false;
    }

    private static boolean isTrueString(String value) {
        return value.equalsIgnoreCase("true");
    }

    private static boolean isFalseString(String value) {
        return value.equalsIgnoreCase("false");
    }

    public void setExperimentId(int experimentId) {
        this.experimentId = experimentId;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setTargetValue(String targetValue) {
        this.targetValue = targetValue;
    }
}
