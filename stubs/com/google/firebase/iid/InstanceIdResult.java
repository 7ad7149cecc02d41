// Stand-in for Firebase's InstanceIdResult (the instance-id service cannot start here): the push token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
