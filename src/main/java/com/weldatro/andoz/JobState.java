package com.weldatro.andoz;

/**
 * State of a PlaylistStore or PlaylistExpander job.
 */
public enum JobState {
    PENDING,
    RUNNING,
    CANCELLED,
    FAILED,
    FINISHED
}
