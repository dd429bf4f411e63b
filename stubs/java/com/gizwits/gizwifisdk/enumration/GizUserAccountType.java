// Stand-in for the Gizwits SDK's account type enum (not served by any registry): the type the app passes to resetPassword.
package com.gizwits.gizwifisdk.enumration;

public enum GizUserAccountType {
    GizUserEmail
}
