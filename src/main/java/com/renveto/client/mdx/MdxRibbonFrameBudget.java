package com.renveto.client.mdx;

/**
 * Ribbon quads still allowed this frame, shared by every ribbon drawn in it.
 */
final class MdxRibbonFrameBudget {
    private int remaining;

    MdxRibbonFrameBudget(final int initialBudget) {
        this.remaining = Math.max(0, initialBudget);
    }

    /** Refills the budget at the start of a frame; negative budgets count as zero. */
    void beginFrame(final int segmentBudget) {
        this.remaining = Math.max(0, segmentBudget);
    }

    /** Grants up to the requested number of quads and returns how many were granted. */
    int claim(final int requested) {
        // Negative requests get 0, and nothing is granted beyond what is left. With 5 left, a
        // request for 8 gets 5 and leaves 0.
        final int granted = Math.max(0, Math.min(requested, this.remaining));
        this.remaining -= granted;
        return granted;
    }
}
