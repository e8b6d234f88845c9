// Stand-in for the Play services tasks library's OnFailureListener (served only as an AAR).
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
