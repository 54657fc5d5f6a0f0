package t4;

/**
 * How a shop list shows its rows.
 */
public enum ListLayoutMode {
    /**
     * Rows with distance, no rank.
     */
    LIST,
    /**
     * Two shops a row, each with a cover and distance.
     */
    GRID,
    /**
     * Rows numbered by rank, with score.
     */
    RANK,
    /**
     * Rows numbered by rank, with distance.
     */
    DISTANCE_RANK,
    /**
     * Rows with distance, no rank.
     */
    SHOP
}
