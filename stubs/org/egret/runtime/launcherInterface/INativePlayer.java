/*
 * Stand-in for the Egret native runtime's player interface: only the JS message callback type
 * that the app registers. The real engine is not served here.
 */
package org.egret.runtime.launcherInterface;

public interface INativePlayer {

    interface INativeInterface {
        void callback(String message);
    }
}
