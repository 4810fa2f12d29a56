// Stand-in for Firebase Instance ID com.google.firebase.iid.InstanceIdResult: the device's token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
