/*
 * Stand-in for com.meizu.flyme.policy.sdk.bean.PolicySdkResultBean of the Meizu policy SDK
 * (vendor library that no registry serves).
 */
package com.meizu.flyme.policy.sdk.bean;

/**
 * Result of a policy SDK call: code 0 is success.
 */
public class PolicySdkResultBean {

    public int code;

    public PolicySdkResultBean(int code) {
        this.code = code;
    }
}
