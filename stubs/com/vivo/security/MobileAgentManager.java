package com.vivo.security;

/**
 * Stand-in for the vivo security SDK's entry class, which no reachable registry serves. The app
 * only reads its log tag.
 */
public class MobileAgentManager {
    public static final String TAG = "MobileAgentManager";
}
