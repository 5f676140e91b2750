/*
 * Tests a map of integer keys to integer values against a rule. EXACT needs the entry at the
 * stored key to equal the expected value, ANY only needs the map to be non-empty, and any other
 * match type or non-map input gives false.
 */
package targeting;

import condition.TargetingCondition;

import java.util.Map;

public class MapValueCondition extends TargetingCondition {
    private Integer key;
    private Integer expectedValue;
    private String matchType;

    public MapValueCondition(Integer key, Integer expectedValue, String matchType) {
        this.key = key;
        this.expectedValue = expectedValue;
        this.matchType = matchType;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Boolean evaluate(Object object) {
        if (!(object instanceof Map<?, ?>)) {
            return false;
        }
        Map<Integer, Integer> map = (Map<Integer, Integer>) object;
        boolean hasAtLeastOneValue = !map.isEmpty();

        Integer value = map.get(key);
        switch (matchType) {
            case "EXACT":
                // Example: with key 3 and expected value 7, the map {3=7} matches, but {3=8} and
                // {4=7} do not.
                return hasAtLeastOneValue && value != null && value.equals(expectedValue);

            case "ANY":
                return hasAtLeastOneValue;

            default:
                return false;
        }
    }
}
