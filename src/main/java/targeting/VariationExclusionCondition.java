/*
 * Allows a target variation only when no previous variation is recorded, or when the single
 * recorded entry is keyed by that same target. The input is a pair of target id and
 * previous-variation map. Non-pair input returns false, while defaultValue reports true. Example:
 * target 4 passes with {} or {4=1}, but fails with {2=1} or {4=1, 2=3}.
 */
package targeting;

import androidx.core.util.Pair;

import condition.TargetingCondition;

import java.util.Map;

public class VariationExclusionCondition extends TargetingCondition {
    @SuppressWarnings("unchecked")
    @Override
    public Boolean evaluate(Object object) {
        if (!(object instanceof Pair<?, ?>)) {
            return false;
        }
        Pair<Integer, Map<Integer, Integer>> pair = (Pair<Integer, Map<Integer, Integer>>) object;
        Integer targetVariationId = pair.first;
        Map<Integer, Integer> previousVariationIds = pair.second;
        boolean isEmpty = previousVariationIds == null || previousVariationIds.isEmpty();
        boolean isSimpleHitOnTargetVariation = !isEmpty && previousVariationIds.size() == 1 && previousVariationIds.containsKey(targetVariationId);

        return isEmpty || isSimpleHitOnTargetVariation;
    }

    @Override
    public Boolean defaultValue() {
        return true;
    }
}
