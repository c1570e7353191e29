package com.google.android.gms.tasks;

/** Stand-in for Play services' tasks: gets a successful task's result. */
public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
