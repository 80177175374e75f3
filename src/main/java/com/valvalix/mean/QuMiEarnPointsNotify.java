/*
 * Callback interface that receives the number of points earned.
 */
package com.valvalix.mean;

public interface QuMiEarnPointsNotify {
    public void earnedQuMiPoints(int earned);
}
