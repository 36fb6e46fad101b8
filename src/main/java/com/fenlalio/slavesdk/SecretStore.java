package com.fenlalio.slavesdk;

/**
 * The parameters of the terminal frame being handled; BaseTask.process puts each frame here before
 * the task reads it.
 */
class SecretStore {
    static MposResponse current = new MposResponse();

    static byte[] get(String name) {
        return current.getParam(name);
    }

    static boolean has(String name) {
        return current.hasParam(name);
    }
}
