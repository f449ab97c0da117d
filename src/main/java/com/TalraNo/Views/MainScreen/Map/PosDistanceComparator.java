package com.TalraNo.Views.MainScreen.Map;

import com.TalraNo.Model.Pos;

import java.util.Comparator;

/**
 * Compares points of sale by their distance.
 * Returns 0 for items with the same id or with equal distance.
 */
public class PosDistanceComparator implements Comparator<Pos.PosListItem> {
    @Override
    public int compare(Pos.PosListItem lhs, Pos.PosListItem rhs) {
        float lhsDistance = Pos.getDistance(lhs.latitude, lhs.longitude);
        float rhsDistance = Pos.getDistance(rhs.latitude, rhs.longitude);
        float difference = lhsDistance - rhsDistance;
        // Same id counts as equal regardless of distance. A NaN difference yields 1.
        return lhs.id == rhs.id || difference == 0 ? 0 : difference < 0 ? -1 : 1;
    }
}
