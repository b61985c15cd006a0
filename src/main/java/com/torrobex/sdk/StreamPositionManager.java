/*
 * Tracks the positions StreamHelper needs: the visible range, the allowed serving range, the last
 * added index and first-request flag per placement, and the place number of the next ad.
 * getTargetIndex combines these values to choose where a newly loaded ad goes. resetPosition
 * clears the per-list data while keeping the serving bounds, and all state is plain fields without
 * synchronization.
 */
package com.torrobex.sdk;

import java.util.HashMap;
import java.util.Map;

public class StreamPositionManager implements StreamHelper.IStreamPositionManager {
    public static final int DEFAULT_POSITION = -1;
    public static final int NON_VALID_TARGET_INDEX = -1;
    public static final int DEFAULT_PLACE = 1;
    public static final int NEVER_ADDED_POSITION = -1;
    private int lastVisiblePosition = DEFAULT_POSITION;
    private int firstVisiblePosition = DEFAULT_POSITION;
    /**
     * These defaults exclude every position until both setters run, which StreamHelper does in
     * resetState.
     */
    private int minimumServingPosition = 999;
    private int maximumServingPosition = -1;
    private Map<String, Integer> lastAddedPositions = new HashMap<String, Integer>();
    // place of the next ad
    private int adPlace = DEFAULT_PLACE;
    private Map<String, Boolean> firstRequests = new HashMap<String, Boolean>();

    public StreamPositionManager(){
    }

    @Override
    public boolean isFirstRequest(String placement) {
        if (firstRequests.containsKey(placement)) {
            return firstRequests.get(placement);
        }

        return true;
    }

    @Override
    public void setFirstRequest(String placement, boolean active) {
        firstRequests.put(placement, active);
    }

    @Override
    public boolean isInStreamServingRange(int position) {
        // base 0
        int index = position + 1;
        if (index < minimumServingPosition) {
            return false;
        }

        if (index > maximumServingPosition) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isOverLastAddPosition(String placement, int position, int servingFrequency){
        int lastAdded = getLastAddedPosition(placement);
        if (position >= (lastAdded + servingFrequency) ) {
            return true;
        }

        return false;
    }

    @Override
    public void increaseAdPlace() {
        adPlace++;
    }

    @Override
    public int getAdPlace() {
        return adPlace;
    }

    @Override
    public void resetPosition() {
        adPlace = DEFAULT_PLACE;
        firstVisiblePosition = DEFAULT_POSITION;
        lastVisiblePosition = DEFAULT_POSITION;
        lastAddedPositions.clear();
        firstRequests.clear();
    }

    @Override
    public void setStreamMinimumServingPosition(int pos) {
        minimumServingPosition = pos;
    }

    @Override
    public void setStreamMaximumServingPosition(int pos) {
        maximumServingPosition = pos;
    }

    @Override
    public void setLastAddedPosition(String placement, int pos) {
        if (placement != null) {
            lastAddedPositions.put(placement, pos);
        }
    }

    @Override
    public void setFirstVisiblePosition(int position) {
        firstVisiblePosition = position;
    }

    @Override
    public void setLastVisiblePosition(int position) {
        lastVisiblePosition = position;
    }

    @Override
    public int getTargetIndex(RequestInfo info) {
        if (info != null && info.getAdTagRule() != null) {
            int targetPosition;

            String placement = info.getPlacement();
            int lastAddedPosition = getLastAddedPosition(placement);

            if (info.isBlocking()) {
                // block request at user's desired position
                targetPosition = info.getRequestPositionIndex();

            } else {
                if (lastVisiblePosition == DEFAULT_POSITION) {
                    // no known last visible position yet
                    return NON_VALID_TARGET_INDEX;
                }

                int afterVisible = lastVisiblePosition + 1;
                int afterLastAdded = lastAddedPosition + info.getPlacementServingFrequency() + 1;

                if (lastAddedPosition != NEVER_ADDED_POSITION) {
                    targetPosition = Math.max(afterVisible, afterLastAdded);
                } else {
                    targetPosition = afterVisible;
                }

                if(!info.getAdTagRule().isValidPosition(targetPosition)) {
                    return NON_VALID_TARGET_INDEX;
                }
            }

            return targetPosition;
        } else {
            return NON_VALID_TARGET_INDEX;
        }
    }

    @Override
    public int getLastAddedPosition(String placement) {
        if (placement != null && lastAddedPositions.containsKey(placement)){
            return lastAddedPositions.get(placement);
        }
        return NEVER_ADDED_POSITION;
    }

    @Override
    public int getFirstVisiblePosition() {
        return firstVisiblePosition;
    }

    @Override
    public int getLastVisiblePosition() {
        return lastVisiblePosition;
    }

    @Override
    public int getStreamMinimumServingPosition() {
        return minimumServingPosition;
    }

    @Override
    public int getStreamMaximumServingPosition() {
        return maximumServingPosition;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Place[").append(adPlace).append("]");
        builder.append("FirstV[").append(firstVisiblePosition).append("]");
        builder.append("LastV[").append(lastVisiblePosition).append("]");
        return builder.toString();
    }
}
