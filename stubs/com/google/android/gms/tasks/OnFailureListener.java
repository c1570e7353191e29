package com.google.android.gms.tasks;

/** Stand-in for Play services' tasks: gets a failed task's exception. */
public interface OnFailureListener {
    void onFailure(Exception e);
}
